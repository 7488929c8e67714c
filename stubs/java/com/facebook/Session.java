// Stand-in for the Facebook SDK 3 com.facebook.Session: a plain sign-in. openForRead asks the
// Facebook app for a login by starting ACTION_LOGIN for result with DEFAULT_AUTHORIZE_ACTIVITY_CODE;
// onActivityResult opens the session with the token and user id the result's extras carry
// (EXTRA_ACCESS_TOKEN, EXTRA_USER_ID) and leaves it closed otherwise. The token is kept in the
// session's own preferences file, so a later process starts with the session open.
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

public class Session {

	public static final int DEFAULT_AUTHORIZE_ACTIVITY_CODE = 0xFACE;
	public static final String ACTION_LOGIN = "com.facebook.LOGIN";
	public static final String EXTRA_ACCESS_TOKEN = "access_token";
	public static final String EXTRA_USER_ID = "user_id";

	private static Session activeSession;

	private final SharedPreferences cache;
	private final List<StatusCallback> callbacks = new ArrayList<StatusCallback>();
	private StatusCallback openCallback;
	private SessionState state;
	private String accessToken;
	private String userId;

	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	public Session(Context context) {
		cache = context.getApplicationContext().getSharedPreferences("com.facebook.Session", Context.MODE_PRIVATE);
		accessToken = cache.getString(EXTRA_ACCESS_TOKEN, null);
		userId = cache.getString(EXTRA_USER_ID, null);
		state = accessToken != null ? SessionState.OPENED : SessionState.CREATED;
	}

	public static Session getActiveSession() {
		return activeSession;
	}

	public static void setActiveSession(Session session) {
		activeSession = session;
	}

	public boolean isOpened() {
		return state == SessionState.OPENED;
	}

	public String getAccessToken() {
		return accessToken;
	}

	public String getUserId() {
		return userId;
	}

	public void addCallback(StatusCallback callback) {
		callbacks.add(callback);
	}

	public void removeCallback(StatusCallback callback) {
		callbacks.remove(callback);
	}

	/** callback hears the outcome of this login only. */
	public void openForRead(Activity activity, StatusCallback callback) {
		openCallback = callback;
		state = SessionState.OPENING;
		activity.startActivityForResult(new Intent(ACTION_LOGIN), DEFAULT_AUTHORIZE_ACTIVITY_CODE);
	}

	/** Takes the login result; results of other request codes are not the session's. */
	public boolean onActivityResult(Activity currentActivity, int requestCode, int resultCode, Intent data) {
		if (requestCode != DEFAULT_AUTHORIZE_ACTIVITY_CODE)
			return false;
		String token = data == null ? null : data.getStringExtra(EXTRA_ACCESS_TOKEN);
		Exception exception = null;
		if (resultCode == Activity.RESULT_OK && token != null) {
			accessToken = token;
			userId = data.getStringExtra(EXTRA_USER_ID);
			cache.edit().putString(EXTRA_ACCESS_TOKEN, accessToken).putString(EXTRA_USER_ID, userId).commit();
			state = SessionState.OPENED;
		} else {
			exception = new Exception(resultCode == Activity.RESULT_CANCELED ? "Login canceled" : "Login failed");
			state = accessToken != null ? SessionState.OPENED : SessionState.CLOSED_LOGIN_FAILED;
		}
		StatusCallback callback = openCallback;
		openCallback = null;
		if (callback != null)
			callback.call(this, state, exception);
		notifyCallbacks(exception);
		return true;
	}

	public void closeAndClearTokenInformation() {
		accessToken = null;
		userId = null;
		cache.edit().clear().commit();
		state = SessionState.CLOSED;
		notifyCallbacks(null);
	}

	private void notifyCallbacks(Exception exception) {
		for (StatusCallback callback : new ArrayList<StatusCallback>(callbacks))
			callback.call(this, state, exception);
	}
}
