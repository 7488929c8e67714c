package com.cyneria.digivipclub;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

/**
 * Main page carousel: one MainPageImagesFragment per article.
 */
public class PagerFragmentAdapter extends FragmentStatePagerAdapter {

	private MainPageArticle[] mArticles;

	public PagerFragmentAdapter(FragmentManager fm, MainPageArticle[] articles) {
		super(fm);
		mArticles = articles;
	}

	@Override
	public Fragment getItem(int position) {
		// The article's image link doubles as the fragment's saved content, as on the detail pager.
		return MainPageImagesFragment.newInstance(mArticles[position].MobileImageUrl, mArticles[position]);
	}

	@Override
	public int getCount() {
		return mArticles.length;
	}
}
