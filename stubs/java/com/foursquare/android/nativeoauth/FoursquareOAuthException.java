// Stand-in for the Foursquare native OAuth library's FoursquareOAuthException: any other OAuth
// error the result names; the message is that error.
package com.foursquare.android.nativeoauth;

public class FoursquareOAuthException extends Exception {

	public FoursquareOAuthException(String error) {
		super(error);
	}
}
