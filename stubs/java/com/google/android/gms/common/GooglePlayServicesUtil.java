// Stand-in for Google Play services' GooglePlayServicesUtil. The stand-ins are the services, and
// they are part of the app, so they are always available and nothing needs installing or updating.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

public final class GooglePlayServicesUtil {

	public static int isGooglePlayServicesAvailable(Context context) {
		return ConnectionResult.SUCCESS;
	}

	/** No error can be fixed by installing or updating the services. */
	public static boolean isUserRecoverableError(int errorCode) {
		return false;
	}

	/** Null for SUCCESS, else a dialog naming the error code. */
	public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
		if (errorCode == ConnectionResult.SUCCESS) {
			return null;
		}
		return new AlertDialog.Builder(activity).setMessage("Google Play services error " + errorCode)
				.setPositiveButton(android.R.string.ok, null).create();
	}
}
