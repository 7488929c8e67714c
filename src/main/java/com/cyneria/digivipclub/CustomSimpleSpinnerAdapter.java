package com.cyneria.digivipclub;

import android.content.Context;
import android.widget.ArrayAdapter;

/**
 * Spinner adapter for plain texts, such as the contact subjects, drawn with the row_spinner row.
 */
public class CustomSimpleSpinnerAdapter extends ArrayAdapter<String> {

	public CustomSimpleSpinnerAdapter(Context ctx, String[] items) {
		super(ctx, R.layout.row_spinner, R.id.spinnerText, items);
	}
}
