package com.cyneria.digivipclub;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

/**
 * Helper class to store configs and initialize GoogleCloudMessaging.
 */
public class GcmHelper {

	static final String TAG = "GCM Helper";
	private SharedPreferencesManager sharedPreferences;

	public static final String EXTRA_MESSAGE = "message";
	public static final String PROPERTY_REG_ID = "registration_id";
	private static final String PROPERTY_APP_VERSION = "appVersion";
	public static final String SENDER_ID = "YOUR_GCM_SENDER_ID";

	GoogleCloudMessaging gcm;
	String regid;

	Context mCtx;

	public GcmHelper(Context ctx) {
		mCtx = ctx;
		// Make shared preferences available.
		sharedPreferences = new SharedPreferencesManager(mCtx);
	}

	/**
	 * Check play service and return register id if exist otherwise contact with
	 * GCM server
	 * 
	 * @return stored registration ID, or empty string if there is none yet
	 */
	public String getRegisterId() {
		// Stays empty when Play Services is missing or no valid id is stored yet. In the second
		// case registration starts in the background, and a later call returns the stored id.
		String registerID = "";
	
		if (checkPlayServices()) {
			gcm = GoogleCloudMessaging.getInstance(mCtx);
			regid = getRegistrationId();

			// Each call made while no id is stored starts another registration task.
			if (regid == null || regid.equals("")) {
				registerInBackground();
			} else {
				registerID = regid;
			}

		}
		return registerID;
	}

	/**
	 * Check the device to make sure it has the Google Play Services APK.
	 */
	private boolean checkPlayServices() {
		int resultCode = GooglePlayServicesUtil
				.isGooglePlayServicesAvailable(mCtx);

		// Any non-success result returns false, recoverable or not, and nothing is shown to the
		// user.
		if (resultCode != ConnectionResult.SUCCESS) {
			if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {

			} else {

				return false;
			}
			return false;
		}
		return true;
	}

	/**
	 * Stores the registration ID and the app versionCode in the
	 * shared preferences.
	 * 
	 * @param context
	 *            application's context.
	 * @param regId
	 *            registration ID
	 */
	private void storeRegistrationId(Context context, String regId) {

		// The version code is stored with the id so that getRegistrationId can reject ids saved by
		// an older build.
		int appVersion = getAppVersion(context);

		sharedPreferences.saveString(PROPERTY_REG_ID, regId);
		sharedPreferences.saveInt(PROPERTY_APP_VERSION, appVersion);
	}

	/**
	 * @return Application's version code from the {@code PackageManager}.
	 */
	private static int getAppVersion(Context context) {
		try {
			PackageInfo packageInfo = context.getPackageManager()
					.getPackageInfo(context.getPackageName(), 0);
			return packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			// should never happen
			throw new RuntimeException("Could not get package name: " + e);
		}
	}

	/**
	 * Gets the current registration ID for application on GCM service, if there
	 * is one.
	 * <p>
	 * If result is empty, the app needs to register.
	 * 
	 * @return registration ID, or empty string if there is no existing
	 *         registration ID.
	 */
	public String getRegistrationId() {
		String registrationId = sharedPreferences.getString(PROPERTY_REG_ID);

		// Null and empty are treated alike.
		if (registrationId == null || registrationId.equals("")) {
			registrationId = "";
		} else {

			// Check if app was updated; if so, it must clear the registration
			int registeredVersion = sharedPreferences
					.getInt(PROPERTY_APP_VERSION);
			int currentVersion = getAppVersion(mCtx);
			// After an app update the stored id counts as absent, which forces a new registration.
			// The id itself stays in preferences until it is overwritten.
			if (registeredVersion != currentVersion) {
				registrationId = "";
			}
		}
		return registrationId;
	}

	/**
	 * Registers the application with GCM servers asynchronously.
	 * <p>
	 * Stores the registration ID and the app versionCode in the application's
	 * shared preferences.
	 */
	private void registerInBackground() {
		new AsyncTask<Void, Void, String>() {

			@Override
			protected String doInBackground(Void... params) {
				String msg = "";
				try {
					if (gcm == null) {
						gcm = GoogleCloudMessaging.getInstance(mCtx);
					}
					// register blocks on the network, hence the background thread. An IOException
					// leaves preferences unchanged, so the next getRegisterId retries.
					regid = gcm.register(SENDER_ID);
					msg = "Device registered, registration ID=" + regid;

					// Persist the registration ID - no need to register again.
					sendRegistrationIdToBackend();
					// The id is stored only after the backend call returns.
					storeRegistrationId(mCtx, regid);
				} catch (IOException ex) {
					msg = "Error :" + ex.getMessage();
				}
				return msg;
			}

			@Override
			protected void onPostExecute(String msg) {

			}
		}.execute(null, null, null);
	}

	private void sendRegistrationIdToBackend() {

	
	}
}
