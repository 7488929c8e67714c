/*
 * Shared key names, request codes, timings, service endpoints and ID strings used across the app;
 * there is no logic here.
 */
package com.cyneria.digivipclub;

public class Constants {
    /**
     * These values are key names, not user data.
     */
    public static final String USER_NAME = "userName";
    public static final String USER_PASSWORD = "password";
    public static final String USER_ACC_NO = "accountNo";
    public static final String USER_TEL_NO = "phoneNo";

    /**
     * Request codes 200 and 201 must differ from each other and from any other request code
     * handled in the same activity.
     */
    public static final int REQUEST_CODE_FSQ_CONNECT = 200;
    public static final int REQUEST_CODE_FSQ_TOKEN_EXCHANGE = 201;

    /**
     * Both are in milliseconds: 5000 and 3000.
     */
    public static final int SPLASH_VISIBILITY_TIME = 5 * 1000;
    public static final int SET_VIEW_TIME = 3 * 1000;

    public static final String DIGI_VIPCLUB_URL = "http://www.members.example/";

    public static final String MAP_PLACE_PASS_TO_FRAGMENT = "MapPlacePassToFragment";

    public static final String PLACE_SEARCH_RESPONSE = "PlaceSearchResponse";

    public static final String SESSION_ID = "sessionId";

    public static final String PLACE_ROUTE = "PlaceRoute";

    public static final String SAVED_PLACE = "savedPlace";

    public static final String LOGIN_DONE = "login_done";

    public static final String FACEBOOK_TOKEN = "facebook_token";

    public static final String FACEBOOK_USER_ID = "facebook_user_id";

    public static final String FOURSQUARE_TOKEN = "foursquare_token";

    public static final String FOURSQUARE_USER_ID = "foursquare_user_id";

    public static final String IS_MUSIC_PLAYING = "isMusicPlaying";

    public static final String IS_NOTIFICATION_CLOSED = "isNotificationClosed";

    public static final String IS_PHONE = "isPhone";

    /**
     * Must equal the literal "BrandDetailObject" that BrandPrivilegeActivity uses when it puts the
     * extra.
     */
    public static final String BRAND_DETAIL_OBJECT = "BrandDetailObject";

    public static final String WEBSERVICE_LINK_LIVE = "https://service.members.example";
    public static final String WEBSERVICE_LINK_TEST = "https://servicest.members.example";

    /**
     * A boxed Boolean that ConnectionManager unboxes; true selects WEBSERVICE_LINK_LIVE and false
     * selects WEBSERVICE_LINK_TEST.
     */
    public static final Boolean LIVE = true;

    /**
     * These IDs are Strings, so compare them with equals rather than ==.
     */
    public static final String VIP_TRIP_ID = "3";
    public static final String VIP_VEHICLE_ID = "4";
    public static final String VIP_HOUSE_ID = "5";
    public static final String VIP_RESERVATION_ID = "6";
    public static final String VIP_CONSULTANT_ID = "7";
    public static final String VIP_INFO_ID = "8";

    /**
     * A key name, not an ID value.
     */
    public static final String PRIVILEGE_TYPE_ID = "PrivilegeTypeId";

    public static final String URL_SHORTER_URL = "https://www.shortener.example/Services/UrlShorter.aspx";
    public static final String URL_SHORTER_USER_NAME = "user@mail.example";
    public static final String URL_SHORTER_USER_PASSWORD = "PASSWORD_PLACEHOLDER";
    public static final String URL_SHORTER_S = "99";
}
