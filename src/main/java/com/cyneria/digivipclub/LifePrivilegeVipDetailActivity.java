/*
 * Shows the header, body text and banner for one privilege type, chosen by the "PrivilegeTypeId"
 * extra. onCreate checks connectivity. With a connection, it fetches the service's privilege JSON
 * on an AsyncTask behind a cancelable progress dialog, and onPostExecute fills the views through
 * setTextAndImage. Without a connection it shows a popup that finishes the Activity when closed.
 * Cancelling the dialog also finishes it.
 */
package com.cyneria.digivipclub;

import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyneria.menu.BaseActivity;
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

public class LifePrivilegeVipDetailActivity extends BaseActivity {

	private TextView vipDetailHeader;
	private TextView vipDetailText;
	private ImageView bannerVipDetail;

	private String privilegeTypeId;
	private String imageUrl;
	private CustomProgressDialog progressDialog;
	/**
	 * Built once per instance from the service base link. onCreate appends the query, e.g. the
	 * base link plus "/iphone/GetPrivilege.ashx?PrivilegeTypeID=" and the extra's value.
	 */
	private final String URL = ConnectionManager.getServiceLink() + "/iphone/GetPrivilege.ashx?";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Pass savedInstanceState to super's onCreate.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_life_privilege_detail);

		// Define labels.
		vipDetailHeader = (TextView) findViewById(R.id.lifePrivilegeVipDetailHeader);
		vipDetailText = (TextView) findViewById(R.id.lifePrivilegeVipDetailText);
		bannerVipDetail = (ImageView) findViewById(R.id.bannerLifePrivilegeVipDetail);

		final Bundle extras = getIntent().getExtras();
		// privilegeTypeId stays null when there are no extras or no such key, and string
		// concatenation then puts the text null in the query.
		if (extras != null)
			if (extras.containsKey("PrivilegeTypeId"))
				privilegeTypeId = extras.getString("PrivilegeTypeId");

		// Check internet connection.
		if (Utils.isConnectingToInternet(this)) {
			final GetVipDetailTask vipDetailTask = new GetVipDetailTask();
			progressDialog = CustomProgressDialog.show(this, "", "");
			progressDialog.setCancelable(true);
			// Cancelling stops the task and closes the screen, since there is nothing else to
			// show.
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					vipDetailTask.cancel(true);
					finish();
				}
			});
			vipDetailTask.execute(URL + "PrivilegeTypeID=" + privilegeTypeId);
		}
		// If there is no connection show proper message.
		else {
			DigiPopup digiPopup = new DigiPopup(LifePrivilegeVipDetailActivity.this, new DigiPopup.PopupListener() {
				@Override
				public void listener() {
					finish();
					return;
				}
			});
			digiPopup.setMessage(getString(R.string.warning_check_internet_connection));
			digiPopup.show();
			// Returns without starting a request; the screen stays until the popup's listener
			// finishes it.
			return;
		}
	}

	private void setTextAndImage(LifePrivilegeItems lifePrivilege) {

		// Header and body arrive as HTML, and Html.fromHtml renders them as styled text.
		final Spanned headerSpanned = Html.fromHtml(lifePrivilege.PrivilegeTypeText);
		final Spanned textSpanned = Html.fromHtml(lifePrivilege.MobileText);
		imageUrl = lifePrivilege.MobileImageUrl;

		vipDetailHeader.setText(headerSpanned);
		vipDetailText.setText(textSpanned);

		// The banner loads asynchronously through the shared ImageLoader instance, so the text can
		// appear before the image.
		ImageLoader.getInstance().displayImage(imageUrl, bannerVipDetail);
	}

	private class GetVipDetailTask extends AsyncTask<String, Void, LifePrivilegeItems> {

		@Override
		protected LifePrivilegeItems doInBackground(String... uri) {
			// This default item is returned only if convertPrivilege succeeds. Every error path
			// and an empty array return null instead.
			LifePrivilegeItems lifePrivilege = new LifePrivilegeItems();
			final HttpClient httpclient = new DefaultHttpClient();
			final HttpGet request = new HttpGet(uri[0]);
			HttpResponse response;
			try {
				// Get response.
				response = httpclient.execute(request);

				// Convert response to string.
				final StatusLine statusLine = response.getStatusLine();
				final int statusCode = statusLine.getStatusCode();
				if (statusCode == HttpStatus.SC_OK) {
					final ByteArrayOutputStream out = new ByteArrayOutputStream();
					response.getEntity().writeTo(out);
					out.close();
					final String responseString = out.toString();

					// Set json array.
					final JSONObject jsonObj = new JSONObject(responseString);
					// Expects a top-level object holding a Privilege array. If the key is missing,
					// a JSONException is thrown and caught below.
					final JSONArray lifePrivilegeJson = jsonObj.getJSONArray("Privilege");

					// If there are privilege entries, parse them.
					if (lifePrivilegeJson.length() > 0) {
						// Each entry replaces the previous one, so only the last is returned. With
						// three entries, the item at index 2 is shown.
						for (int j = 0; j < lifePrivilegeJson.length(); j++)
							lifePrivilege = convertPrivilege(lifePrivilegeJson.getJSONObject(j));
						
						return lifePrivilege;
					}
					// If there is no privilege, return null.
					else
						return null;
				}
				else
				{
					response.getEntity().getContent().close();
					throw new IOException(statusLine.getReasonPhrase());
				}
			} catch (final ClientProtocolException e) {
				e.printStackTrace();
			} catch (final IOException e) {
				e.printStackTrace();
			} catch (final JSONException e) {
				e.printStackTrace();

			} finally {
				// Runs on every path, including the early returns above, so the client's
				// connections are always shut down.
				httpclient.getConnectionManager().shutdown();
			}
			return null;
		}

		@Override
		protected void onPostExecute(LifePrivilegeItems result) {
			// The dialog is dismissed first. On null (HTTP error, bad JSON or an empty array), the
			// views stay empty and no message is shown.
			progressDialog.dismiss();
			// If connection is good, show text and image.
			if (result != null)
				setTextAndImage(result);
		}

		@Override
		protected void onCancelled(LifePrivilegeItems result) {
		}

		/**
		 * Every field is required: getString throws JSONException for an absent key, which aborts
		 * the whole parse and yields null.
		 */
		private LifePrivilegeItems convertPrivilege(JSONObject obj) throws JSONException {
			// Create current privilege item.
			LifePrivilegeItems lifePrivilege = new LifePrivilegeItems();

			// Set current privilege item.
			lifePrivilege.Id = obj.getString("Id");
			lifePrivilege.PrivilegeTypeId = obj.getString("PrivilegeTypeId");
			lifePrivilege.PrivilegeTypeText = obj.getString("PrivilegeTypeText");
			lifePrivilege.MobileImageUrl = obj.getString("MobileImageUrl");
			lifePrivilege.MobileText = obj.getString("MobileText");

			return lifePrivilege;
		}
	}
}
