/*
 * Shortens a URL on a background thread. onPreExecute shows a cancellable progress dialog over the
 * given activity, doInBackground posts the long URL and description as a form to the shortening
 * service and returns the response body, and onPostExecute dismisses the dialog and passes the
 * finished link to the activity's shortUrl method. The activity, URL and description are fixed at
 * construction and read by the later steps. A failed request or an empty reply ends in shortUrl
 * being called with an empty string.
 */
package com.cyneria.digivipclub;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.AsyncTask;

import com.cyneria.digivipclub.tablet.TabletBrandPrivilegeActivity;
import com.cyneria.digivipclub.tablet.TabletListActivity;
import com.cyneria.digivipclub.tablet.TabletPlaceDetailActivity;
import com.cyneria.digivipclub.tablet.TabletSingleBrandDetailActivity;
import com.cyneria.digivipclub.tablet.TabletSinglePlaceDetailActivity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class UrlShorter extends AsyncTask<Void, Void, String> {

	/**
	 * Receives both the progress dialog and the result callback; it must be one of the seven
	 * activity types tested in onPostExecute, or the result is silently dropped.
	 */
	private Activity mActivity;
	private CustomProgressDialog progressDialog;

	private String longUrl;
	private String description;
	
	public UrlShorter(Activity activity, String url, String des) {
		mActivity = activity;

		longUrl = url;
		description = des;
	}

	@Override
	protected void onPreExecute() {

		super.onPreExecute();
		// Created here on the UI thread so that onPostExecute, also on the UI thread, can dismiss
		// it.
		progressDialog = CustomProgressDialog.show(mActivity, "", "");
		progressDialog.setCancelable(true);
		// Cancelling the dialog cancels the task; AsyncTask then calls onCancelled instead of
		// onPostExecute, so shortUrl is not called at all in that case.
		progressDialog
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						UrlShorter.this.cancel(true);
					}
				});
	}

	@Override
	protected String doInBackground(Void... params) {
		// Create a new HttpClient and Post Header

		HttpClient httpClient = new DefaultHttpClient();

		HttpPost post = new HttpPost(
				"https://www.shortlinks.example/Services/UrlShorter.aspx");

		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);

		nameValuePairs.add(new BasicNameValuePair(
				"un", "shortener-user@mail.example"));
		nameValuePairs.add(new BasicNameValuePair(
				"up", "YOUR_PASSWORD"));
		// Form fields sent to the service: u carries the long URL and d the description, both as
		// given to the constructor.
		nameValuePairs.add(new BasicNameValuePair("u",longUrl));
		nameValuePairs.add(new BasicNameValuePair("d",description));
		nameValuePairs.add(new BasicNameValuePair("s","99"));

		try {
			// If encoding fails, the post is still sent without a body.
			post.setEntity(new UrlEncodedFormEntity(nameValuePairs));
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}

		try {

			HttpResponse response = httpClient.execute(post);

			StatusLine statusLine = response.getStatusLine();
			// Only a 200 reply yields a result; any other status is turned into an IOException so
			// it falls into the same catch and the method returns null.
			if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
				ByteArrayOutputStream out = new ByteArrayOutputStream();

				response.getEntity().writeTo(out);
				out.close();

				// Decoded with the platform default charset; the body is expected to be just the
				// short code, not a full URL.
				String responseString = out.toString();

				return responseString;
			} else {
				// Closes the connection.
				response.getEntity().getContent().close();
				throw new IOException(statusLine.getReasonPhrase());
			}

		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		// Reached on any network or protocol error, signalling failure to onPostExecute.
		return null;
	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		progressDialog.dismiss();

		String url = "";
		
		if(result != null && !result.equals("")){
			url = "http://www.shortlinks.example/" + result;
			
			// Each activity type declares its own shortUrl, so the call needs a cast per type; the
			// first matching type wins.
			if(mActivity instanceof PlaceDetailActivity){
				PlaceDetailActivity activity = (PlaceDetailActivity) mActivity;
				activity.shortUrl(url);
			}else if(mActivity instanceof BrandDetailActivity){
				BrandDetailActivity activity = (BrandDetailActivity) mActivity;
				activity.shortUrl(url);
			}else if(mActivity instanceof TabletBrandPrivilegeActivity){
				TabletBrandPrivilegeActivity activity = (TabletBrandPrivilegeActivity) mActivity;
				activity.shortUrl(url);
			}else if(mActivity instanceof TabletPlaceDetailActivity){
				TabletPlaceDetailActivity activity = (TabletPlaceDetailActivity) mActivity;
				activity.shortUrl(url);
			}else if(mActivity instanceof TabletSingleBrandDetailActivity){
				TabletSingleBrandDetailActivity activity = (TabletSingleBrandDetailActivity) mActivity;
				activity.shortUrl(url);
			}else if(mActivity instanceof TabletSinglePlaceDetailActivity){
				TabletSinglePlaceDetailActivity activity = (TabletSinglePlaceDetailActivity) mActivity;
				activity.shortUrl(url);
			}else if(mActivity instanceof TabletListActivity){
				TabletListActivity activity = (TabletListActivity) mActivity;
				activity.shortUrl(url);
			}
		}else{
			// Failure still notifies the activity, with an empty string, so it can continue
			// without a short link.
			url = "";
			
			if(mActivity instanceof PlaceDetailActivity){
				PlaceDetailActivity activity = (PlaceDetailActivity) mActivity;
				activity.shortUrl(url);
			}else if(mActivity instanceof BrandDetailActivity){
				BrandDetailActivity activity = (BrandDetailActivity) mActivity;
				activity.shortUrl(url);
			}else if(mActivity instanceof TabletBrandPrivilegeActivity){
				TabletBrandPrivilegeActivity activity = (TabletBrandPrivilegeActivity) mActivity;
				activity.shortUrl(url);
			}else if(mActivity instanceof TabletPlaceDetailActivity){
				TabletPlaceDetailActivity activity = (TabletPlaceDetailActivity) mActivity;
				activity.shortUrl(url);
			}else if(mActivity instanceof TabletSingleBrandDetailActivity){
				TabletSingleBrandDetailActivity activity = (TabletSingleBrandDetailActivity) mActivity;
				activity.shortUrl(url);
			}else if(mActivity instanceof TabletSinglePlaceDetailActivity){
				TabletSinglePlaceDetailActivity activity = (TabletSinglePlaceDetailActivity) mActivity;
				activity.shortUrl(url);
			}else if(mActivity instanceof TabletListActivity){
				TabletListActivity activity = (TabletListActivity) mActivity;
				activity.shortUrl(url);
			}
		}
	}
}
