// Stand-in for the Foursquare native OAuth library's FoursquareUnsupportedVersionException: the
// Foursquare app on the device is too old for the request (error "unsupported_version").
package com.foursquare.android.nativeoauth;

public class FoursquareUnsupportedVersionException extends Exception {
}
