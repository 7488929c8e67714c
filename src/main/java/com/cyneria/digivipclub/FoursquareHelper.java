/*
 * Connects an Activity to Foursquare, then posts a check-in or fetches the user's id over HTTP.
 * shareAtFoursquare checks for a stored token. Without one, login2Foursquare launches the native
 * connect flow. The caller passes that result to onCompleteConnect, which launches the token
 * exchange. onCompleteTokenExchange then saves the token and, if mPlaceId is set, posts the
 * check-in. The check-in and user-info requests run on AsyncTasks behind a cancelable progress
 * dialog held in a shared field. mPreferencesManager is assigned only in checkSession, so any
 * method that reads or writes the token relies on checkSession having run first.
 */
package com.cyneria.digivipclub;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.foursquare.android.nativeoauth.FoursquareCancelException;
import com.foursquare.android.nativeoauth.FoursquareDenyException;
import com.foursquare.android.nativeoauth.FoursquareInvalidRequestException;
import com.foursquare.android.nativeoauth.FoursquareOAuth;
import com.foursquare.android.nativeoauth.FoursquareOAuthException;
import com.foursquare.android.nativeoauth.FoursquareUnsupportedVersionException;
import com.foursquare.android.nativeoauth.model.AccessTokenResponse;
import com.foursquare.android.nativeoauth.model.AuthCodeResponse;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class FoursquareHelper {

	private static final String CLIENT_ID = "YOUR_FOURSQUARE_CLIENT_ID";
	private static final String CLIENT_SECRET = "YOUR_FOURSQUARE_CLIENT_SECRET";
	/**
	 * These request codes tag the connect and token-exchange launches, so the host Activity can
	 * tell the two results apart when it forwards them here.
	 */
	private static final int REQUEST_CODE_FSQ_CONNECT = 200;
	private static final int REQUEST_CODE_FSQ_TOKEN_EXCHANGE = 201;
	/**
	 * Venue id that shareAtFoursquare posts, and that onCompleteTokenExchange posts after login;
	 * callers set it before sharing.
	 */
	public String mPlaceId;
	private Activity mActivity;
	private SharedPreferencesManager mPreferencesManager;
	/**
	 * Shared by publishCheckin and saveUserInfo, and each call replaces it. A task's onPostExecute
	 * dismisses whatever dialog the field holds at that moment.
	 */
	private CustomProgressDialog progressDialog;
	
	public FoursquareHelper(Activity activity) {
		mActivity = activity;
	}
	
	/**
	 * With a saved token the check-in is posted at once. Otherwise login starts, and the check-in
	 * follows from onCompleteTokenExchange once a token arrives.
	 */
	public void shareAtFoursquare() {
		if (checkSession())
			publishCheckin(mPlaceId);
		else
			login2Foursquare();
	}

	
	public void login2Foursquare() {
		Intent intent = FoursquareOAuth.getConnectIntent(mActivity, CLIENT_ID);
		// If the device does not have the Foursquare app installed, we'd get
		// an intent back that would open the Play Store for download.
		// Otherwise we start the auth flow.
		if (FoursquareOAuth.isPlayStoreIntent(intent)) {
			// Started without a request code, so no connect result comes back; the flow stops here
			// until the user installs the app and shares again.
			mActivity.startActivity(intent);
		} else {
			mActivity.startActivityForResult(intent, REQUEST_CODE_FSQ_CONNECT);
		}		
	}
	
	public void logoutFromFoursquare() {
		// Depends on mPreferencesManager from an earlier checkSession call. Removing the key makes
		// the next checkSession return false.
		mPreferencesManager.deleteValue("foursquare_token");
	}
	
	public boolean checkSession() {
		// A new manager is built on every check and kept in the field for the token reads and
		// writes that follow.
		mPreferencesManager = new SharedPreferencesManager(mActivity);
		if (!TextUtils.isEmpty(mPreferencesManager.getString("foursquare_token")))
			return true;
		else
			return false;
	}
	
	public void onCompleteConnect(int resultCode, Intent data) {
		AuthCodeResponse codeResponse = FoursquareOAuth.getAuthCodeFromResult(
				resultCode, data);
		// A null exception means the user approved and the response carries a one-time code that
		// is exchanged for a token.
		Exception exception = codeResponse.getException();

		if (exception == null) {
			// Success.
			String code = codeResponse.getCode();
			// Now get the access token.
			performTokenExchange(code);
		} else {
			// The instanceof tests run in this order, so the first match wins. Only the
			// FoursquareOAuthException branch shows anything: a popup with the exception's
			// message.
			if (exception instanceof FoursquareCancelException) {
				// Cancel.
			}
			else
			if (exception instanceof FoursquareDenyException) {
				// Deny.
			}
			else
			if (exception instanceof FoursquareOAuthException) {
				// OAuth error.
				String errorMessage = exception.getMessage();
				DigiPopup digiPopup = new DigiPopup(mActivity);
				digiPopup.setMessage(errorMessage);
				digiPopup.show();
			}
			else
			if (exception instanceof FoursquareUnsupportedVersionException) {
				// Unsupported Fourquare app version on the device.
			}
			else
			if (exception instanceof FoursquareInvalidRequestException) {
				// Invalid request.
			}
		}
	}
	
	public void onCompleteTokenExchange(int resultCode, Intent data) {
		AccessTokenResponse tokenResponse = FoursquareOAuth.getTokenFromResult(
				resultCode, data);
		Exception exception = tokenResponse.getException();

		// The token is saved under the same key checkSession reads, so later shares skip the
		// login.
		if (exception == null) {
			String accessToken = tokenResponse.getAccessToken();
			// Success.
			mPreferencesManager.saveString("foursquare_token", accessToken);
			// mPlaceId is null when login2Foursquare was called directly, without a venue; then
			// only the token is kept.
			if (mPlaceId != null)
				publishCheckin(mPlaceId);
		} else {
			if (exception instanceof FoursquareOAuthException) {
				// OAuth error.
			}
		}
	}
	
	private void performTokenExchange(String code) {
		Intent intent = FoursquareOAuth.getTokenExchangeIntent(mActivity,
				CLIENT_ID, CLIENT_SECRET, code);
		// The client secret travels in this intent, and the result comes back tagged with
		// REQUEST_CODE_FSQ_TOKEN_EXCHANGE for onCompleteTokenExchange.
		mActivity.startActivityForResult(intent, REQUEST_CODE_FSQ_TOKEN_EXCHANGE);
	}
	
	public void publishCheckin(String placeId) {
		
		// Cancelable so the user can stop the request. The listener below cancels the task, and a
		// cancelled AsyncTask runs onCancelled instead of onPostExecute.
		progressDialog = CustomProgressDialog.show(mActivity, "", "");
		progressDialog.setCancelable(true);
		
		String foursquareToken = mPreferencesManager.getString("foursquare_token");
		// Venue and token go in the query string of a POST with no body. The shout text is already
		// percent-encoded; placeId is appended exactly as given.
		String checkinLink = "https://api.foursquare.com/v2/checkins/add?venueId=" + placeId + "&shout=by%20DigiVipClub&broadcast=public&v=20131020&oauth_token=" + foursquareToken;
		final FoursquareCheckinTask foursqCheckin = new FoursquareCheckinTask();
		progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

		    @Override
		    public void onCancel(DialogInterface dialog) {
		    	foursqCheckin.cancel(true);
		    }
		});
		foursqCheckin.execute(checkinLink);		
	
	}
	
	public void saveUserInfo() {
		
		progressDialog = CustomProgressDialog.show(mActivity, "", "");
		progressDialog.setCancelable(true);
		
		String foursquareToken = mPreferencesManager.getString("foursquare_token");
		// GET on the self endpoint with the stored token; the task parses the reply and stores the
		// user id.
		String userInfoLink = "https://api.foursquare.com/v2/users/self?oauth_token=" + foursquareToken + "&v=20131031";
		final GetUserInfoTask getUserInfo = new GetUserInfoTask();
		progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

		    @Override
		    public void onCancel(DialogInterface dialog) {
		    	getUserInfo.cancel(true);
		    }
		});
		getUserInfo.execute(userInfoLink);		
	}

	private class FoursquareCheckinTask extends AsyncTask<String, Void, Boolean> {

		@Override
		protected Boolean doInBackground(String... uri) {
			HttpClient httpclient = new DefaultHttpClient();
			HttpPost request = new HttpPost(uri[0]);
			
			try {
				HttpResponse response = httpclient.execute(request);
				StatusLine statusLine = response.getStatusLine();
				int statusCode = statusLine.getStatusCode();
				// Only HTTP 200 counts as success; the body is read into memory and discarded.
				if (statusCode == HttpStatus.SC_OK) {

					ByteArrayOutputStream out = new ByteArrayOutputStream();
					response.getEntity().writeTo(out);
					out.close();
					
					return true;
				}
				else
				{
					// Any other status closes the body stream and throws. The catch-all below
					// turns this, like network errors, into false.
					response.getEntity().getContent().close();
					throw new IOException(statusLine.getReasonPhrase());
				}
			} catch (Exception e) {
				return false;
			}
		}

		@Override
		protected void onPostExecute(Boolean result) {
			progressDialog.dismiss();
			// The popup reports the boolean from doInBackground: true only after a 200 reply.
			if (result) {
				DigiPopup digiPopup = new DigiPopup(mActivity);
				digiPopup.setMessage(mActivity.getString(R.string.warning_foursquare_checkin_success));
				digiPopup.show();
			}
			else
			{
				DigiPopup digiPopup = new DigiPopup(mActivity);
				digiPopup.setMessage(mActivity.getString(R.string.warning_foursquare_checkin_fail));
				digiPopup.show();
			}
		
		}

		@Override
		protected void onCancelled(Boolean result) {
		
		}
	}

	
	private class GetUserInfoTask extends AsyncTask<String, Void, Boolean> {

		@Override
		protected Boolean doInBackground(String... uri) {
			HttpClient httpclient = new DefaultHttpClient();
			HttpGet request = new HttpGet(uri[0]);
			
			try {
				HttpResponse response = httpclient.execute(request);
				StatusLine statusLine = response.getStatusLine();
				int statusCode = statusLine.getStatusCode();
				if (statusCode == HttpStatus.SC_OK) {

					ByteArrayOutputStream out = new ByteArrayOutputStream();
					response.getEntity().writeTo(out);
					out.close();
					String responseString = out.toString();
					JSONObject jsonObj = new JSONObject(responseString);
					JSONObject responseObj = jsonObj.getJSONObject("response");
					JSONObject userObj = responseObj.getJSONObject("user");
					String userId = userObj.getString("id");
					// Reads response.user.id. A missing key throws JSONException, the catch
					// returns false, and nothing is saved.
					mPreferencesManager.saveString("foursquare_user_id", userId);
					
					return true;
				}
				else
				{
					response.getEntity().getContent().close();
					throw new IOException(statusLine.getReasonPhrase());
				}
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				
				e.printStackTrace();
			} catch (JSONException e) {
			
				e.printStackTrace();
			}
			
			return false;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// Only dismisses the dialog; the boolean result is not used.
			progressDialog.dismiss();
		
		}

		@Override
		protected void onCancelled(Boolean result) {
		
		}
	}
}
