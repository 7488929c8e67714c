// Stand-in for the Foursquare native OAuth library's AccessTokenResponse: the access token a
// token-exchange result carries, or the exception telling why there is none.
package com.foursquare.android.nativeoauth.model;

public class AccessTokenResponse {

	private final String accessToken;
	private final Exception exception;

	public AccessTokenResponse(String accessToken, Exception exception) {
		this.accessToken = accessToken;
		this.exception = exception;
	}

	public String getAccessToken() {
		return accessToken;
	}

	public Exception getException() {
		return exception;
	}
}
