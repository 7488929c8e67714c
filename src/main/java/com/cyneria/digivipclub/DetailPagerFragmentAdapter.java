package com.cyneria.digivipclub;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import java.util.List;

public class DetailPagerFragmentAdapter extends FragmentStatePagerAdapter {
	
	private List<String> mImageLinks = null;
	private int mCount = 0;
	private String mDiscountRate;
	private int mDiscountColor;
	
	/**
         * DetailPagerFragmentAdapter'un ilk degerlerini belirleyen constructor'dur.
         * @param fm
	 * @param imgs
	 * @param discountRate
	 * @param discountColor
         */
    	public DetailPagerFragmentAdapter(FragmentManager fm, List<String> imgs, String discountRate, int discountColor) {
        	super(fm);
        	mImageLinks = imgs;
        	mDiscountRate = discountRate;
        	mDiscountColor = discountColor;
    	}

        /**
         * Method to return fragment according to position.
         * @param position
         * @return
         */
    	@Override
    	public Fragment getItem(int position) {
        	// The position wraps over the links, so 3 links with position 4 gives link 1. The list
        	// must be non-empty. The same link is passed as both content and image.
        	return DetailPageImagesFragment.newInstance(mImageLinks.get(position % mImageLinks.size()), mImageLinks.get(position % mImageLinks.size()), mDiscountRate, mDiscountColor);
    	}

	/**
	 * Method to return total count of fragments.
	 * @return
	 */
	@Override
	public int getCount() {
		// Stays 0 until setCount, so the pager shows no pages before that.
		return mCount;
	}

	/**
	 * Method to set total count of fragments.
	 * @param count
	 */
	public void setCount(int count) {
		// Only 1 to 10 is accepted. Other values are ignored and the previous count is kept.
		if (count > 0 && count <= 10) {
			mCount = count;
			notifyDataSetChanged();
		}
	}
}
