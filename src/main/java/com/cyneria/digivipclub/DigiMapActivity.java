package com.cyneria.digivipclub;

import android.content.DialogInterface;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.cyneria.menu.BaseActivity;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.location.LocationClient;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Phone map of the places near the device's last known location: MapViewFragment, or
 * MapListFragment after the action-bar button, both showing the same search response.
 */
public class DigiMapActivity extends BaseActivity implements
		GooglePlayServicesClient.ConnectionCallbacks,
		GooglePlayServicesClient.OnConnectionFailedListener {

	private static final int MENU_SWITCH = 1;

	private LocationClient mLocationClient;
	private CustomProgressDialog progressDialog;
	// Arguments of both fragments; null until a search found places.
	private Bundle placesArgs;
	private boolean showingMap = true;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_digi_map);
		// Dragging the map must not open the menu.
		getSlidingMenu().setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
		mLocationClient = new LocationClient(this, this, this);
	}

	@Override
	public void onStart() {
		super.onStart();
		mLocationClient.connect();
	}

	@Override
	protected void onStop() {
		mLocationClient.disconnect();
		super.onStop();
	}

	@Override
	public void onConnected(Bundle dataBundle) {
		// Coming back to the screen (from a place or the location settings) reconnects; places
		// already found stay.
		if (placesArgs != null) {
			return;
		}
		Location location = mLocationClient.getLastLocation();
		if (location == null) {
			DigiAlertPopup popup = new DigiAlertPopup(this);
			popup.setMessage(getString(R.string.warning_location_is_unavailable));
			popup.show();
			return;
		}
		String listUrl = ConnectionManager.getServiceLink() + "/iphone/SearchPlaces.ashx?" + "Latitude="
				+ location.getLatitude() + "&Longitude=" + location.getLongitude()
				+ "&NumberOfItemsPerPage=" + 99999;
		new GetNearbyPlacesTask(location).execute(listUrl);
	}

	@Override
	public void onDisconnected() {
	}

	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {
		finishWithMessage(R.string.warning_location_is_unavailable);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		if (placesArgs != null) {
			menu.add(Menu.NONE, MENU_SWITCH, Menu.NONE,
					showingMap ? R.string.digimap_show_list : R.string.digimap_show_map)
					.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == MENU_SWITCH) {
			showPlaces(!showingMap);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Puts the map or the list of the found places in the container.
	 */
	private void showPlaces(boolean map) {
		showingMap = map;
		Fragment fragment = map ? new MapViewFragment() : new MapListFragment();
		fragment.setArguments(placesArgs);
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction transaction = fm.beginTransaction();
		// MapViewFragment's layout adds its map to this activity's fragments; the map leaves with
		// the page, or the page's next view would inflate a second map under the same id.
		Fragment mapView = fm.findFragmentById(R.id.mapView);
		if (mapView != null) {
			transaction.remove(mapView);
		}
		transaction.replace(R.id.digiMapContainer, fragment).commitAllowingStateLoss();
		supportInvalidateOptionsMenu();
	}

	private void finishWithMessage(int messageId) {
		DigiPopup popup = new DigiPopup(this, new DigiPopup.PopupListener() {
			@Override
			public void listener() {
				finish();
			}
		});
		popup.setMessage(getString(messageId));
		popup.show();
	}

	/**
	 * Returns the response only for HTTP 200 with a non-empty "Place" array, else null.
	 */
	private class GetNearbyPlacesTask extends AsyncTask<String, Void, String> {
		private final Location location;

		GetNearbyPlacesTask(Location location) {
			this.location = location;
		}

		@Override
		protected void onPreExecute() {
			progressDialog = CustomProgressDialog.show(DigiMapActivity.this, "", "");
			progressDialog.setCancelable(true);
			// Cancelling the search closes the screen.
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					cancel(true);
					finish();
				}
			});
		}

		@Override
		protected String doInBackground(String... uri) {
			try {
				HttpResponse response = new DefaultHttpClient().execute(new HttpGet(uri[0]));
				StatusLine statusLine = response.getStatusLine();
				if (statusLine.getStatusCode() != HttpStatus.SC_OK) {
					response.getEntity().getContent().close();
					throw new IOException(statusLine.getReasonPhrase());
				}
				ByteArrayOutputStream outBuffer = new ByteArrayOutputStream();
				response.getEntity().writeTo(outBuffer);
				outBuffer.close();
				String body = outBuffer.toString();
				if (new JSONObject(body).getJSONArray("Place").length() > 0) {
					return body;
				}
			} catch (IOException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			progressDialog.dismiss();
			if (result != null) {
				placesArgs = new Bundle();
				placesArgs.putString(Constants.MAP_PLACE_PASS_TO_FRAGMENT, result);
				placesArgs.putDouble("lat", location.getLatitude());
				placesArgs.putDouble("lng", location.getLongitude());
				showPlaces(true);
			} else {
				finishWithMessage(R.string.warning_search);
			}
		}
	}
}
