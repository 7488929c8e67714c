// Stand-in for the Facebook SDK 3 com.facebook.UiLifecycleHelper: makes the active Session when
// there is none, lets the activity's StatusCallback hear it while the activity lives, keeps the
// tracked share dialog call (across a saved instance state too) and hands that call's result to a
// FacebookDialog.Callback.
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.widget.FacebookDialog;

public class UiLifecycleHelper {

	private static final String SAVED_CALL = "com.facebook.UiLifecycleHelper.pendingCall";

	private final Activity activity;
	private final Session.StatusCallback callback;
	private FacebookDialog.PendingCall pendingCall;

	public UiLifecycleHelper(Activity activity, Session.StatusCallback callback) {
		this.activity = activity;
		this.callback = callback;
	}

	public void onCreate(Bundle savedInstanceState) {
		if (Session.getActiveSession() == null)
			Session.setActiveSession(new Session(activity));
		Session.getActiveSession().addCallback(callback);
		if (savedInstanceState != null && savedInstanceState.containsKey(SAVED_CALL))
			pendingCall = new FacebookDialog.PendingCall(savedInstanceState.getInt(SAVED_CALL));
	}

	/** The session lives as long as the process, so there is nothing to refresh here. */
	public void onResume() {
	}

	/** Nothing is held that a paused activity must let go of. */
	public void onPause() {
	}

	public void onDestroy() {
		Session.getActiveSession().removeCallback(callback);
	}

	public void onSaveInstanceState(Bundle outState) {
		if (pendingCall != null)
			outState.putInt(SAVED_CALL, pendingCall.getRequestCode());
	}

	public void trackPendingDialogCall(FacebookDialog.PendingCall call) {
		pendingCall = call;
	}

	/** Only the result of the tracked call reaches the callback, and only once. */
	public void onActivityResult(int requestCode, int resultCode, Intent data, FacebookDialog.Callback dialogCallback) {
		if (pendingCall == null || pendingCall.getRequestCode() != requestCode)
			return;
		FacebookDialog.PendingCall call = pendingCall;
		pendingCall = null;
		Bundle extras = data != null && data.getExtras() != null ? data.getExtras() : new Bundle();
		String error = extras.getString(FacebookDialog.EXTRA_ERROR);
		if (resultCode != Activity.RESULT_OK || error != null)
			dialogCallback.onError(call, new Exception(error != null ? error : "Share canceled"), extras);
		else
			dialogCallback.onComplete(call, extras);
	}
}
