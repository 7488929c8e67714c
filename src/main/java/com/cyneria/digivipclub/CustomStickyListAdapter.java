/*
 * Shows places in a list whose sticky headers and fast-scroll sections are the first character of
 * each place title. The constructor scans the list once into the start positions of sections and
 * their letters. getHeaderId and getHeaderView group rows by that same first character, and
 * getView fills a row with the discount, image, title and city-district text through a ViewHolder
 * cached in the row's tag. The places list is held, not copied; it must not be empty, and no title
 * may be empty.
 */
package com.cyneria.digivipclub;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

/**
 * ListView Adapter
 *
 */
public class CustomStickyListAdapter extends BaseAdapter implements StickyListHeadersAdapter, SectionIndexer {
	private LayoutInflater inflater;
	/**
	 * The start position of each run of rows whose titles share a first character; ascending, and
	 * always beginning with 0.
	 */
	private int[] sectionIndices;
	/**
	 * The letter of each run, index for index with sectionIndices.
	 */
	private Character[] sectionLetters;
	private List<Place> places;

	public CustomStickyListAdapter(Context context, List<Place> data) {
		inflater = LayoutInflater.from(context);
		places = data;
		// The order matters here: getSectionLetters reads sectionIndices, so sectionIndices must
		// be computed first.
		sectionIndices = getSectionIndices();
		sectionLetters = getSectionLetters();
	}

	private int[] getSectionIndices() {
		ArrayList<Integer> sectionIndices = new ArrayList<Integer>();
		// places.get(0) throws on an empty list, so the adapter needs at least one place.
		char lastFirstChar = places.get(0).Title.charAt(0);
		sectionIndices.add(0);
		for (int i = 1; i < places.size(); i++) {
			// Only a change from the previous title's first character opens a section, and the
			// test is case-sensitive. Sorted titles Ada, Alp, Bar, Cem, Can give starts [0, 2, 3];
			// unsorted Ada, Bar, Alp give three sections A, B, A.
			if (places.get(i).Title.charAt(0) != lastFirstChar) {
				lastFirstChar = places.get(i).Title.charAt(0);
				sectionIndices.add(i);
			}
		}
		int[] sections = new int[sectionIndices.size()];
		for (int i = 0; i < sectionIndices.size(); i++) {
			sections[i] = sectionIndices.get(i);
		}
		return sections;
	}

	private Character[] getSectionLetters() {
		Character[] letters = new Character[sectionIndices.length];
		for (int i = 0; i < sectionIndices.length; i++) {
			letters[i] = places.get(sectionIndices[i]).Title.charAt(0);
		}
		return letters;
	}

	@Override
	public int getCount() {
		return places.size();
	}

	@Override
	public Object getItem(int position) {
		return places.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final ViewHolder holder;

		if (convertView == null) {
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.row_sticky_listview_item, parent, false);
			
			holder.listDiscountAmount = (TextView) convertView.findViewById(R.id.listDiscountAmount);
			holder.listImage = (ImageView) convertView.findViewById(R.id.listImage);
			holder.listTitle = (TextView) convertView.findViewById(R.id.listTitle);
			holder.listCityAndDistrict = (TextView) convertView.findViewById(R.id.listCityAndDistrict);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		// Prefixes the amount with a percent sign, so 20 shows as %20.
		holder.listDiscountAmount.setText("%" + places.get(position).DiscountAmount);

		// Image
		ImageLoader.getInstance().displayImage(places.get(position).MobileSmallImageUrl, holder.listImage);

		// Title
		holder.listTitle.setText(places.get(position).Title);
		holder.listCityAndDistrict.setText(places.get(position).CityText + " - " + places.get(position).DistrictText);
		
		return convertView;
	}

	@Override
	public int getPositionForSection(int section) {
		// A section out of range is clamped to the first or last section.
		if (section >= sectionIndices.length) {
			section = sectionIndices.length - 1;
		} else if (section < 0) {
			section = 0;
		}
		return sectionIndices[section];
	}

	@Override
	public int getSectionForPosition(int position) {
		// Returns the section before the first start that is greater than position. With starts
		// [0, 2, 3], position 2 stops at start 3 and gives section 1, and position 4 passes every
		// start and gives the last section, 2.
		for (int i = 0; i < sectionIndices.length; i++) {
			if (position < sectionIndices[i]) {
				return i - 1;
			}
		}
		return sectionIndices.length - 1;
	}

	@Override
	public Object[] getSections() {
		return sectionLetters;
	}

	@Override
	public View getHeaderView(int position, View convertView, ViewGroup parent) {

		final HeaderViewHolder headerHolder;
		
		if (convertView == null) {
			headerHolder = new HeaderViewHolder();
			convertView = inflater.inflate(R.layout.row_sticky_listview_header, parent, false);
			headerHolder.stickyHeaderText = (TextView) convertView.findViewById(R.id.stickyHeaderText);

			convertView.setTag(headerHolder);
		} else {
			headerHolder = (HeaderViewHolder) convertView.getTag();
		}
		
		char headerChar = places.get(position).Title.subSequence(0, 1).charAt(0);
		headerHolder.stickyHeaderText.setText(String.valueOf(headerChar));
		
		return convertView;

	}

	@Override
	public long getHeaderId(int position) {
		// The character's numeric value serves as the id, so consecutive rows with the same first
		// character share one header.
		return places.get(position).Title.subSequence(0, 1).charAt(0);
	}
	
	/**
	 * View holder class for caching
	 *
	 */
	class ViewHolder {
	    TextView listDiscountAmount;
	    ImageView listImage;
	    TextView listTitle;
	    TextView listCityAndDistrict;
	}
	
	/**
	 * View holder class for caching
	 *
	 */
	class HeaderViewHolder {
	    TextView stickyHeaderText;
	}
}
