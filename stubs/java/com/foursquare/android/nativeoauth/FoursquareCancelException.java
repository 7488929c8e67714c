// Stand-in for the Foursquare native OAuth library's FoursquareCancelException: the user
// cancelled the sign-in (the result is RESULT_CANCELED).
package com.foursquare.android.nativeoauth;

public class FoursquareCancelException extends Exception {
}
