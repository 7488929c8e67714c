/*
 * Shows one image page with a discount rate drawn in a given colour. newInstance packs the image
 * link, rate and colour into the arguments, onCreate reads them back, and onCreateView loads the
 * image through the shared ImageLoader and fills the rate and description texts. The fragment is
 * retained across configuration changes, and only mContent is written to and restored from saved
 * state.
 */
package com.cyneria.digivipclub;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

public class DetailPageImagesFragment extends Fragment {
	
	private static final String KEY_CONTENT = "TestFragment:Content";
	private String mContent = "???";
	private String imageLink = null;
	private String discountRate = null;
	/**
	 * A colour resource id, not a colour value, since it is passed to getResources().getColor.
	 */
	private int mDiscountColor;
	
	ImageView imageView;
	
	/**
	 * Verilen resim linki ve indirim bilgileriyle yeni bir fragment yaratiyor.
 	 * @param content
	 * @param imgLink
	 * @param discountR
	 * @param discountColor
 	 * @return
	 */
    public static DetailPageImagesFragment newInstance(String content, String imgLink, String discountR, int discountColor) {
        // The image and discount go into the arguments, so a page rebuilt from saved state reads
        // them back in onCreate. Only mContent is written to the saved-state bundle.
        DetailPageImagesFragment fragment = new DetailPageImagesFragment();
        
        fragment.mContent = content;
        Bundle args = new Bundle();
        args.putString("imageLink", imgLink);
        args.putString("discountRate", discountR);
        args.putInt("discountColor", discountColor);
        fragment.setArguments(args);

        return fragment;
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setRetainInstance(true);
		// Needs the arguments set by newInstance; a fragment built any other way has none, and
		// getArguments() then returns null.
		imageLink = getArguments().getString("imageLink");
		discountRate = getArguments().getString("discountRate");
		mDiscountColor = getArguments().getInt("discountColor");
		// mContent is restored only when the saved bundle holds it; otherwise the value from
		// newInstance, or the default, remains.
		if ((savedInstanceState != null) && savedInstanceState.containsKey(KEY_CONTENT)) {
			mContent = savedInstanceState.getString(KEY_CONTENT);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.detail_images_frame, null);

        imageView = (ImageView) v.findViewById(R.id.detail_place_image);
        ImageLoader.getInstance().displayImage(imageLink, imageView);
        
		TextView discountAmn = (TextView) v.findViewById(R.id.discount_rate_txt);
		TextView discountDesc = (TextView) v.findViewById(R.id.discount_desc_txt);
        
        discountDesc.setTextColor(getResources().getColor(mDiscountColor));
        
        // A rate of 15 shows as %15.
        discountAmn.setText("%" + discountRate);
        discountAmn.setTextColor(getResources().getColor(mDiscountColor));
        
        return v;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString(KEY_CONTENT, mContent);
	}
}
