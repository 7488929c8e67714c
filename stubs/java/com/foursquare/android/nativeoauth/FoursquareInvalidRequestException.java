// Stand-in for the Foursquare native OAuth library's FoursquareInvalidRequestException: the
// result carries no answer, or the error "invalid_request".
package com.foursquare.android.nativeoauth;

public class FoursquareInvalidRequestException extends Exception {
}
