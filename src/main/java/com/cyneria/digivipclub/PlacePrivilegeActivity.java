/*
 * Place-category menu screen. Four category handlers build a SearchPlaces URL that differs only in
 * its GroupBy value (1 to 4), show a cancelable progress dialog and run ListDataTask. The task
 * does an HTTP GET off the main thread. It returns the raw body only for status 200 with a
 * non-empty "Place" array. It then either opens PlaceSearchDetailActivity with that body or shows
 * a search warning. The search and map handlers open their screens directly, without a
 * connectivity check.
 */
package com.cyneria.digivipclub;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;

import com.cyneria.menu.BaseActivity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlacePrivilegeActivity extends BaseActivity {

	/**
	 * Holds the most recently shown dialog; onPostExecute dismisses whichever dialog is stored
	 * here.
	 */
	private CustomProgressDialog progressDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_place_privilege);

	}

	public void CafeAndRestaurantsClick(View v) {

		if (Utils.isConnectingToInternet(PlacePrivilegeActivity.this)) {
			// A page size of 99999 asks for the whole category in a single response.
			final String urlList = ConnectionManager.getServiceLink()
					+ "/iphone/SearchPlaces.ashx?GroupBy=1&NumberOfItemsPerPage=99999";


			final ListDataTask listDataTask = new ListDataTask();

			// Show dialog
			progressDialog = CustomProgressDialog.show(
					PlacePrivilegeActivity.this, "", "");

			// Cancelling the dialog cancels the task with interruption. A cancelled AsyncTask
			// calls onCancelled instead of onPostExecute, so no screen or warning follows.
			progressDialog.setCancelable(true);
			progressDialog
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							listDataTask.cancel(true);
						}
					});
			listDataTask.execute(urlList);

		} else {
			DigiPopup popup = new DigiPopup(PlacePrivilegeActivity.this);
			popup.setMessage(getString(R.string.warning_check_internet_connection));
			popup.show();
		}

	}

	public void HotelsClick(View v) {

		if (Utils.isConnectingToInternet(PlacePrivilegeActivity.this)) {
			// Same flow as CafeAndRestaurantsClick, with GroupBy=2.
			final String urlList = ConnectionManager.getServiceLink()
					+ "/iphone/SearchPlaces.ashx?GroupBy=2&NumberOfItemsPerPage=99999";


			final ListDataTask listDataTask = new ListDataTask();

			// Show dialog
			progressDialog = CustomProgressDialog.show(
					PlacePrivilegeActivity.this, "", "");

			progressDialog.setCancelable(true);
			progressDialog
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							listDataTask.cancel(true);
						}
					});
			listDataTask.execute(urlList);

		} else {
			DigiPopup popup = new DigiPopup(PlacePrivilegeActivity.this);
			popup.setMessage(getString(R.string.warning_check_internet_connection));
			popup.show();
		}

	}

	public void HealthAndBeautyCenterClick(View v) {

		if (Utils.isConnectingToInternet(PlacePrivilegeActivity.this)) {
			// Same flow, with GroupBy=3.
			final String urlList = ConnectionManager.getServiceLink()
					+ "/iphone/SearchPlaces.ashx?GroupBy=3&NumberOfItemsPerPage=99999";


			final ListDataTask listDataTask = new ListDataTask();

			// Show dialog
			progressDialog = CustomProgressDialog.show(
					PlacePrivilegeActivity.this, "", "");

			progressDialog.setCancelable(true);
			progressDialog
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							listDataTask.cancel(true);
						}
					});
			listDataTask.execute(urlList);

		} else {
			DigiPopup popup = new DigiPopup(PlacePrivilegeActivity.this);
			popup.setMessage(getString(R.string.warning_check_internet_connection));
			popup.show();
		}

	}

	public void ClubAndBarsClick(View v) {

		if (Utils.isConnectingToInternet(PlacePrivilegeActivity.this)) {
			// Same flow, with GroupBy=4.
			final String urlList = ConnectionManager.getServiceLink()
					+ "/iphone/SearchPlaces.ashx?GroupBy=4&NumberOfItemsPerPage=99999";


			final ListDataTask listDataTask = new ListDataTask();

			// Show dialog
			progressDialog = CustomProgressDialog.show(
					PlacePrivilegeActivity.this, "", "");

			progressDialog.setCancelable(true);
			progressDialog
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							listDataTask.cancel(true);
						}
					});
			listDataTask.execute(urlList);

		} else {
			DigiPopup popup = new DigiPopup(PlacePrivilegeActivity.this);
			popup.setMessage(getString(R.string.warning_check_internet_connection));
			popup.show();
		}

	}

	public void SearchPlaceClick(View v) {
		Intent intent = new Intent(PlacePrivilegeActivity.this,
				PlaceSearchActivity.class);
		startActivity(intent);
	}
	
	public void NearNegotiatedSpotsClick(View v){
		Intent intent = new Intent(PlacePrivilegeActivity.this,
				DigiMapActivity.class);
		startActivity(intent);
	}

	private class ListDataTask extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... params) {
			// Stays null on every failure path, and null is what onPostExecute treats as "no
			// results".
			String responseString = null;
			HttpClient httpclient = new DefaultHttpClient();

			HttpGet request = new HttpGet(params[0]);

			try {
				HttpResponse response = httpclient.execute(request);
				StatusLine statusLine = response.getStatusLine();
				int statusCode = statusLine.getStatusCode();
				if (statusCode == HttpStatus.SC_OK) {

					ByteArrayOutputStream out = new ByteArrayOutputStream();
					// Buffers the whole body in memory; toString decodes it with the platform
					// default charset.
					response.getEntity().writeTo(out);
					out.close();
					responseString = out.toString();

					// The JSON is parsed only to check the "Place" array. The unparsed string is
					// what gets returned, so {"Place":[]} yields null and the warning.
					JSONObject json = new JSONObject(responseString);
					JSONArray object = json.getJSONArray("Place");
					if (object.length() > 0) {

						return responseString;
					}
				} else {
					// Closes the connection.
					response.getEntity().getContent().close();
					throw new IOException(statusLine.getReasonPhrase());
				}
			} catch (ClientProtocolException e) {
				// Do not Action
			} catch (IOException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			} finally {
				// Runs on every path, including the successful return, and releases the client's
				// connections.
				httpclient.getConnectionManager().shutdown();
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {

			// Runs on the UI thread; the dialog is dismissed before either outcome.
			progressDialog.dismiss();
			if (result != null) {
				Intent intent = new Intent(PlacePrivilegeActivity.this,
						PlaceSearchDetailActivity.class);
				intent.putExtra("PlaceSearchResponse", result);
				startActivity(intent);
			} else {
				DigiPopup popup = new DigiPopup(PlacePrivilegeActivity.this);
				popup.setMessage(getString(R.string.warning_search));
				popup.show();
			}
		}

		/**
		 * Empty on purpose: after a cancel the dialog is already gone and nothing else should
		 * happen.
		 */
		@Override
		protected void onCancelled(String result) {
		}

	}
}
