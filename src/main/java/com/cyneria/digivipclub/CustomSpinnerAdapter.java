/*
 * Adapts one list to a spinner in which the first item is a plain String title and the rest are
 * category, city or district records, chosen by the type given at construction. getView builds the
 * closed spinner row and getDropDownView builds each list row. Both inflate the same row layout
 * when no view is offered for reuse, paint the title grey and the other rows black, and take the
 * text from the record field that matches type.
 */
package com.cyneria.digivipclub;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.cyneria.models.SearchCategoryItems;
import com.cyneria.models.SearchCityItems;
import com.cyneria.models.SearchCountyItems;

import java.util.List;

public class CustomSpinnerAdapter extends BaseAdapter implements SpinnerAdapter {
	/**
	 * A mixed list: element 0 must be a String, and every later element must be of the class that
	 * type selects, or the cast in the views throws ClassCastException.
	 */
	private List<Object> data;
	private LayoutInflater inflater;
	private TextView rowSpinnerText;
	/**
	 * 1 for SearchCategoryItems, 2 for SearchCityItems, 3 for SearchCountyItems; any other value
	 * sets no text on the rows after the title.
	 */
	private int type;
	private Context ctx;

	public CustomSpinnerAdapter(Context ctx, List<Object> data, int type) {
		this.data = data;
		this.inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.type = type;
		this.ctx = ctx;
	}

	@Override
	public int getCount() {
		// Counts the title row too, so three records give 4.
		return data.size();
	}

	@Override
	public Object getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null)
			convertView = inflater.inflate(R.layout.row_spinner, null);
		
		// Looked up on every call because a reused view may come from any position; the field only
		// keeps the latest one.
		rowSpinnerText = (TextView) convertView.findViewById(R.id.spinnerText);
		
		// Item 0 must be a String, or the cast throws ClassCastException. Only this row gets the
		// grey colour; the others get the row's black again when a view is reused.
		if (position == 0) {
			String title = (String) data.get(position);
			rowSpinnerText.setTextColor(ctx.getResources().getColor(android.R.color.darker_gray));
			rowSpinnerText.setText(title);
		} else {
			rowSpinnerText.setTextColor(ctx.getResources().getColor(R.color.black));
			switch (type) {
			// Set Categories
			case 1:
				SearchCategoryItems categoryItem = (SearchCategoryItems) data.get(position);
				rowSpinnerText.setText(categoryItem.typeText);
				break;

			// Set Cities
			case 2:
				SearchCityItems cityItem = (SearchCityItems) data.get(position);
				rowSpinnerText.setText(cityItem.cityText);
				break;

			// Set Districts
			case 3:
				SearchCountyItems countyItem = (SearchCountyItems) 
				data.get(position);
				rowSpinnerText.setText(countyItem.districtText);
				break;
				
			// A reused view keeps the text it showed before.
			default:
				break;
			}
		}
		
		return convertView;
	}
	
	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		if (convertView == null)
			convertView = inflater.inflate(R.layout.row_spinner, null);
		
		rowSpinnerText = (TextView) convertView.findViewById(R.id.spinnerText);
		
		// Same as getView, except that the title uses the app's grey colour resource instead of
		// the platform's darker grey.
		if (position == 0) {
			String title = (String) data.get(position);
			rowSpinnerText.setTextColor(ctx.getResources().getColor(R.color.grey));
			rowSpinnerText.setText(title);
		} else {
			rowSpinnerText.setTextColor(ctx.getResources().getColor(R.color.black));
			switch (type) {
			// Set Categories
			case 1:
				SearchCategoryItems categoryItem = (SearchCategoryItems) data.get(position);
				rowSpinnerText.setText(categoryItem.typeText);
				break;

			// Set Cities
			case 2:
				SearchCityItems cityItem = (SearchCityItems) data.get(position);
				rowSpinnerText.setText(cityItem.cityText);
				break;

			// Set Districts
			case 3:
				SearchCountyItems countyItem = (SearchCountyItems) 
				data.get(position);
				rowSpinnerText.setText(countyItem.districtText);
				break;
				
			default:
				break;
			}
		}
		
		return convertView;
	}

}
