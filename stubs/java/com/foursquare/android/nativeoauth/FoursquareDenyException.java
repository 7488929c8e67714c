// Stand-in for the Foursquare native OAuth library's FoursquareDenyException: the user refused
// the app access (error "access_denied").
package com.foursquare.android.nativeoauth;

public class FoursquareDenyException extends Exception {
}
