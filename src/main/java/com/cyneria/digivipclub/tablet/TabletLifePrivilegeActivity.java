/*
 * Shows one life-privilege entry on a tablet screen, loading the vehicle category on start and
 * another category whenever one of six click handlers runs. setDetail checks connectivity, opens a
 * cancelable progress dialog and starts GetVipDetailTask, which downloads the category's JSON over
 * HTTP GET off the UI thread. The task then dismisses the dialog and renders the entry's HTML text
 * and image. Cancelling the dialog, or having no connection, closes the activity. progressDialog
 * is shared by setDetail, the task and onDestroy, and is replaced on every fetch.
 */
package com.cyneria.digivipclub.tablet;

import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.cyneria.digivipclub.ConnectionManager;
import com.cyneria.digivipclub.Constants;
import com.cyneria.digivipclub.CustomProgressDialog;
import com.cyneria.digivipclub.DigiPopup;
import com.cyneria.digivipclub.R;
import com.cyneria.digivipclub.Utils;
import com.cyneria.menu.TabletBaseActivity;
import com.cyneria.models.LifePrivilegeItems;
import com.nostra13.universalimageloader.core.ImageLoader;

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

public class TabletLifePrivilegeActivity extends TabletBaseActivity {
	private TextView tabletVipDetailText;
	private ImageView tabletVipDetailImage;
	private ScrollView scrollView;
	/**
	 * Holds only the latest dialog; each setDetail call overwrites it, so an earlier dialog still
	 * showing is no longer reachable here.
	 */
	private CustomProgressDialog progressDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tablet_life_privilege);

		tabletVipDetailText = (TextView) findViewById(R.id.tabletLifePrivilegeDetailText);
		tabletVipDetailImage = (ImageView) findViewById(R.id.tabletLifePrivilegeDetailImage);
		scrollView = (ScrollView) findViewById(R.id.tabletLifePrivilegeDetailScrollView);

		Utils.setImageHeight(tabletVipDetailImage);

		setDetail(Constants.VIP_VEHICLE_ID);
	}

	private void setDetail(String typeId) {
		if (Utils.isConnectingToInternet(this)) {
			final GetVipDetailTask vipDetailTask = new GetVipDetailTask();
			progressDialog = CustomProgressDialog.show(this, "", "");
			progressDialog.setCancelable(true);
			// Cancelling stops the running fetch and closes the whole screen rather than returning
			// to the previously shown category.
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					vipDetailTask.cancel(true);
					TabletLifePrivilegeActivity.this.finish();
				}
			});
			// The category id is appended to the query string as is, without URL encoding.
			vipDetailTask.execute(ConnectionManager.getServiceLink() + "/iphone/GetPrivilege.ashx?PrivilegeTypeID=" + typeId);
		} else {
			// With no connection no request is made, and dismissing the popup finishes the
			// activity.
			final DigiPopup popup = new DigiPopup(this, new DigiPopup.PopupListener() {
				@Override
				public void listener() {
					TabletLifePrivilegeActivity.this.finish();
				}
			});
			popup.setMessage(getString(R.string.warning_check_internet_connection));
			popup.show();
		}
	}

	/**
	 * Each of these handlers differs only in the category id it passes to setDetail.
	 */
	public void TabletVipVehicleClick(View view) {
		setDetail(Constants.VIP_VEHICLE_ID);
	}

	public void TabletVipConsultantClick(View view) {
		setDetail(Constants.VIP_CONSULTANT_ID);
	}

	public void TabletVipInfoClick(View view) {
		setDetail(Constants.VIP_INFO_ID);
	}

	public void TabletVipHouseClick(View view) {
		setDetail(Constants.VIP_HOUSE_ID);
	}

	public void TabletVipTripClick(View view) {
		setDetail(Constants.VIP_TRIP_ID);
	}

	public void TabletVipReservationClick(View view) {
		setDetail(Constants.VIP_RESERVATION_ID);
	}
	
	/**
	 * Returns null on any network, status or parsing failure, so onPostExecute leaves the
	 * currently shown entry unchanged.
	 */
	private class GetVipDetailTask extends AsyncTask<String, Void, LifePrivilegeItems> {
		protected LifePrivilegeItems doInBackground(String... uri) {
			LifePrivilegeItems result = new LifePrivilegeItems();
			HttpClient httpclient = new DefaultHttpClient();
			HttpGet request = new HttpGet(uri[0]);
			HttpResponse response;
			try {
				response = httpclient.execute(request);
				StatusLine statusLine = response.getStatusLine();
				if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					response.getEntity().writeTo(out);
					out.close();
					String responseString = out.toString();
					JSONObject privilegeJSonObject = new JSONObject(responseString);
					JSONArray lifePrivilegeJson = privilegeJSonObject.getJSONArray("Privilege");
					// An empty "Privilege" array falls through to the final return null.
					if (lifePrivilegeJson.length() > 0) {
						// Each pass overwrites result, so only the last element is shown; with
						// three privileges in the array, the third one is displayed.
						for (int j = 0; j < lifePrivilegeJson.length(); j++) {
							JSONObject obj = lifePrivilegeJson.getJSONObject(j);
							result = convertPrivilege(obj);
						}
						return result;
					}
				} else {
					// Closes the connection.
					response.getEntity().getContent().close();
					// For a non-200 status the body stream is closed to release the connection,
					// and the thrown IOException is caught below, giving null.
					throw new IOException(statusLine.getReasonPhrase());
				}
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			} finally {
				// Runs on every path, including the early return of a result, so the client's
				// connections are always released.
				httpclient.getConnectionManager().shutdown();
			}
			return null;
		}

		/**
		 * After cancel the task does not call onPostExecute, so nothing is rendered.
		 */
		protected void onCancelled(LifePrivilegeItems result) {

		}

		protected void onPostExecute(LifePrivilegeItems result) {
			// The dialog is dismissed before the null check so a failed fetch also clears it.
			progressDialog.dismiss();
			if (result != null) {
				setTextAndImage(result);
			}
		}

		/**
		 * getString throws JSONException if any of the five keys is missing, which makes the whole
		 * fetch return null.
		 */
		private LifePrivilegeItems convertPrivilege(JSONObject obj) throws JSONException {
			LifePrivilegeItems lifePrivilege = new LifePrivilegeItems();
			lifePrivilege.Id = obj.getString("Id");
			lifePrivilege.PrivilegeTypeId = obj.getString("PrivilegeTypeId");
			lifePrivilege.PrivilegeTypeText = obj.getString("PrivilegeTypeText");
			lifePrivilege.MobileImageUrl = obj.getString("MobileImageUrl");
			lifePrivilege.MobileText = obj.getString("MobileText");
			
			return lifePrivilege;
		}
	}

	private void setTextAndImage(LifePrivilegeItems lifePrivilege) {
		// Resets the scroll position so a newly loaded entry starts at its top.
		scrollView.scrollTo(0, 0);
		
		// MobileText is treated as HTML markup and converted to styled spans.
		Spanned textSpanned = Html.fromHtml(lifePrivilege.MobileText);
		tabletVipDetailText.setText(textSpanned);
		ImageLoader.getInstance().displayImage(lifePrivilege.MobileImageUrl, tabletVipDetailImage);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// A fetch still running when the screen is recreated must not leave its dialog behind.
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
	}
}
