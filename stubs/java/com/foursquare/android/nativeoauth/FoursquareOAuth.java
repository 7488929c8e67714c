// Stand-in for the Foursquare native OAuth library's FoursquareOAuth: a plain sign-in through the
// Foursquare app. The connect intent (ACTION_CONNECT, extra client_id) goes to whatever on the
// device answers it; when nothing does, getConnectIntent gives the Play Store page of the
// Foursquare app instead. The token exchange (ACTION_TOKEN_EXCHANGE, extras client_id,
// client_secret, code) goes to the same app. Results are read from their extras: EXTRA_CODE or
// EXTRA_ACCESS_TOKEN on success, EXTRA_ERROR ("access_denied", "invalid_request",
// "unsupported_version" or any other OAuth error) on failure; RESULT_CANCELED is a cancel.
package com.foursquare.android.nativeoauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.foursquare.android.nativeoauth.model.AccessTokenResponse;
import com.foursquare.android.nativeoauth.model.AuthCodeResponse;

public final class FoursquareOAuth {

	public static final String ACTION_CONNECT = "com.foursquare.android.nativeoauth.CONNECT";
	public static final String ACTION_TOKEN_EXCHANGE = "com.foursquare.android.nativeoauth.TOKEN_EXCHANGE";
	public static final String EXTRA_CODE = "code";
	public static final String EXTRA_ACCESS_TOKEN = "access_token";
	public static final String EXTRA_ERROR = "error";
	private static final String PLAY_STORE_URI = "market://search?q=foursquare";

	private FoursquareOAuth() {
	}

	public static Intent getConnectIntent(Context context, String clientId) {
		Intent intent = new Intent(ACTION_CONNECT).putExtra("client_id", clientId);
		if (context.getPackageManager().resolveActivity(intent, 0) == null)
			return new Intent(Intent.ACTION_VIEW, Uri.parse(PLAY_STORE_URI));
		return intent;
	}

	public static boolean isPlayStoreIntent(Intent intent) {
		return PLAY_STORE_URI.equals(intent.getDataString());
	}

	public static Intent getTokenExchangeIntent(Context context, String clientId, String clientSecret, String code) {
		return new Intent(ACTION_TOKEN_EXCHANGE).putExtra("client_id", clientId)
				.putExtra("client_secret", clientSecret).putExtra(EXTRA_CODE, code);
	}

	public static AuthCodeResponse getAuthCodeFromResult(int resultCode, Intent data) {
		Exception exception = failure(resultCode, data, EXTRA_CODE);
		return new AuthCodeResponse(exception == null ? data.getStringExtra(EXTRA_CODE) : null, exception);
	}

	public static AccessTokenResponse getTokenFromResult(int resultCode, Intent data) {
		Exception exception = failure(resultCode, data, EXTRA_ACCESS_TOKEN);
		return new AccessTokenResponse(exception == null ? data.getStringExtra(EXTRA_ACCESS_TOKEN) : null, exception);
	}

	/** Null when the result carries the value under key and no error. */
	private static Exception failure(int resultCode, Intent data, String key) {
		if (resultCode == Activity.RESULT_CANCELED)
			return new FoursquareCancelException();
		String error = data == null ? null : data.getStringExtra(EXTRA_ERROR);
		if (error == null && data != null && data.getStringExtra(key) != null)
			return null;
		if ("access_denied".equals(error))
			return new FoursquareDenyException();
		if ("unsupported_version".equals(error))
			return new FoursquareUnsupportedVersionException();
		if (error == null || "invalid_request".equals(error))
			return new FoursquareInvalidRequestException();
		return new FoursquareOAuthException(error);
	}
}
