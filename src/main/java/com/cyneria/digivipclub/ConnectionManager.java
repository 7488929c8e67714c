/*
 * Picks the live or the test web service base according to Constants.LIVE.
 */
package com.cyneria.digivipclub;

public class ConnectionManager {

    public static String getServiceLink() {
        return Constants.LIVE ? Constants.WEBSERVICE_LINK_LIVE : Constants.WEBSERVICE_LINK_TEST;
    }
}
