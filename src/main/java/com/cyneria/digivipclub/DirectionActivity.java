package com.cyneria.digivipclub;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

/**
 * Hands the route from here to the "PlaceRoute" place over to the device's maps app and closes.
 */
public class DirectionActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Place place = getIntent().getParcelableExtra(Constants.PLACE_ROUTE);
		// Coordinates may arrive with a decimal comma, e.g. "41,0082" is read as 41.0082.
		String destination = place.Latitude.replace(',', '.') + "," + place.Longitude.replace(',', '.');
		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://maps.google.com/maps?daddr=" + destination)));
		finish();
	}
}
