/*
 * Serves a fixed array of latest places to a state-saving pager: each page is built on demand from
 * the place at its position, and the page count is the array length.
 */
package com.cyneria.digivipclub.tablet;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.cyneria.digivipclub.DetailPageImagesFragment;
import com.cyneria.digivipclub.Utils;
import com.cyneria.models.GetLatestPlacesItems;

/**
 * Latest places pager: one image page per place, with its discount in the place's colour.
 */
public class TabletLatestPlacesPagerFragmentAdapter extends FragmentStatePagerAdapter {

	private GetLatestPlacesItems[] mPlaces;

	public TabletLatestPlacesPagerFragmentAdapter(FragmentManager fm, GetLatestPlacesItems[] places) {
		super(fm);
		mPlaces = places;
	}

	@Override
	public Fragment getItem(int position) {
		GetLatestPlacesItems place = mPlaces[position];
		// The same image link fills both of the first two arguments; chooseDiscountColor turns the
		// colour name into a colour resource id, or white for any name it does not know.
		return DetailPageImagesFragment.newInstance(place.mobileImageUrl, place.mobileImageUrl,
				place.discountAmount, Utils.chooseDiscountColor(place.discountColor));
	}

	@Override
	public int getCount() {
		return mPlaces.length;
	}
}
