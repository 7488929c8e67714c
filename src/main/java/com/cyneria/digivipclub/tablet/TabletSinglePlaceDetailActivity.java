/*
 * Shows one place on a tablet screen. onCreate reads the place as JSON from the "place" intent
 * extra, or from the "savedPlace" preference when that extra is absent, builds a Place with
 * convertPlace, and fills the text views and the image pager from it. The card, route and share
 * click handlers all act on that Place. Sharing takes two steps: the share click starts a
 * UrlShorter for the place Url, and shortUrl(String) takes a shortened link, keeps it and opens a
 * popup whose Twitter, mail, Facebook and Foursquare actions each build their own text. Each
 * lifecycle call and activity result is forwarded to a UiLifecycleHelper so Facebook dialogs and
 * sessions follow this screen.
 */
package com.cyneria.digivipclub.tablet;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.text.Spanned;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import com.cyneria.digivipclub.Constants;
import com.cyneria.digivipclub.DetailPagerFragmentAdapter;
import com.cyneria.digivipclub.DigiLogHelper;
import com.cyneria.digivipclub.DigiPopup;
import com.cyneria.digivipclub.DigiSharePopup;
import com.cyneria.digivipclub.FacebookHelper;
import com.cyneria.digivipclub.FoursquareHelper;
import com.cyneria.digivipclub.Place;
import com.cyneria.digivipclub.R;
import com.cyneria.digivipclub.SharedPreferencesManager;
import com.cyneria.digivipclub.UrlShorter;
import com.cyneria.digivipclub.Utils;
import com.cyneria.menu.TabletBaseActivity;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.widget.FacebookDialog;
import com.viewpagerindicator.CirclePageIndicator;
import com.viewpagerindicator.PageIndicator;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class TabletSinglePlaceDetailActivity extends TabletBaseActivity {

    /**
     * Set once in onCreate and never reassigned; every click handler and share action reads it
     * without a null check, which holds because onCreate finishes the screen whenever parsing
     * fails.
     */
    Place mPlace = null;
    DetailPagerFragmentAdapter mAdapter;
    ViewPager mPager;
    PageIndicator mIndicator;

    private ScrollView scrollView;
    private TextView placeDetailTitle;
    private TextView placeDetailText;
    private TextView placeDetailCity;
    private TextView placeDetailDistrict;
    private TextView placeDetailPhone;
    private SharedPreferencesManager preferencesManager;
    private String placeJSon;

    private FoursquareHelper mFsHelper;
    private FacebookHelper mFbHelper;
    /**
     * Filled only by shortUrl(String) when it gets a non-empty link; shareFeed puts it in both the
     * text and the link, so shareFeed needs shortUrl to have run first.
     */
    private String shortUrl;

    private UiLifecycleHelper uiLifecycleHelper;
    /**
     * Empty body: changes in Facebook session state are not acted on by this screen.
     */
    private Session.StatusCallback callback = new Session.StatusCallback() {
        @Override
        public void call(Session session, SessionState sessionState, Exception e) {

        }
    };

    /**
     * Given to uiLifecycleHelper in onActivityResult, so it reports how a share dialog started by
     * shareFeed ended.
     */
    private FacebookDialog.Callback dialogCallback = new FacebookDialog.Callback() {
        @Override
        public void onError(FacebookDialog.PendingCall pendingCall, Exception e, Bundle bundle) {
            DigiPopup mPopup = new DigiPopup(TabletSinglePlaceDetailActivity.this);
            mPopup.setMessage(getString(R.string.warning_facebook_share_fail));
            mPopup.show();
        }

        @Override
        public void onComplete(FacebookDialog.PendingCall pendingCall, Bundle bundle) {
            // Only a completion gesture equal to "post" shows the success popup; a cancel, a
            // missing gesture or any other value shows nothing, and "post".equals also copes with
            // a null result.
            Object result = bundle.get("com.facebook.platform.extra.COMPLETION_GESTURE");
            if ("post".equals(result)) {
                DigiPopup mPopup = new DigiPopup(TabletSinglePlaceDetailActivity.this);
                mPopup.setMessage(getString(R.string.warning_facebook_share_success));
                mPopup.show();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created before the place is parsed, so the onDestroy override still finds a helper after
        // the early finish() below.
        uiLifecycleHelper = new UiLifecycleHelper(this, callback);
        uiLifecycleHelper.onCreate(savedInstanceState);

        setContentView(R.layout.activity_tablet_single_place_detail);

        placeDetailTitle = (TextView) findViewById(R.id.tabletSinglePlaceDetailTitle);
        placeDetailText = (TextView) findViewById(R.id.tabletSinglePlaceDetailText);
        placeDetailCity = (TextView) findViewById(R.id.tabletSinglePlaceDetailCity);
        placeDetailDistrict = (TextView) findViewById(R.id.tabletSinglePlaceDetailDistrict);
        placeDetailPhone = (TextView) findViewById(R.id.tabletSinglePlaceDetailPhone);
        scrollView = (ScrollView) findViewById(R.id.tabletSinglePlaceDetailScrollView);

        preferencesManager = new SharedPreferencesManager(TabletSinglePlaceDetailActivity.this);
        preferencesManager.getString("savedPlace");

        Intent i = getIntent();
        placeJSon = i.getStringExtra("place");

        // Fall back to the last saved place when none is passed in
        if (placeJSon == null) {
            preferencesManager = new SharedPreferencesManager(TabletSinglePlaceDetailActivity.this);
            placeJSon = preferencesManager.getString("savedPlace");
        }

        // With no place that parses, the screen closes.
        try {
            // new JSONObject rejects a null or malformed string, and convertPlace throws on any
            // missing key; the broad catch turns all of these into closing the screen.
            mPlace = convertPlace(new JSONObject(placeJSon));
        } catch (Exception e) {
            e.printStackTrace();
            finish();
            // Returning here stops the view setup below from dereferencing a null mPlace.
            return;
        }
        scrollView.scrollTo(0, 0);
        placeDetailTitle.setText(mPlace.Title);
        // MobileText holds HTML markup, so it is rendered as styled text instead of being shown as
        // raw tags.
        Spanned htmlData = Html.fromHtml(mPlace.MobileText);
        placeDetailText.setText(htmlData);
        // The city gets a leading slash, so a CityText of "Kadikoy" is shown as "/Kadikoy" beside
        // the district.
        placeDetailCity.setText("/" + mPlace.CityText);
        placeDetailDistrict.setText(mPlace.DistrictText);
        placeDetailPhone.setText(mPlace.Phone);

        loadPagerImages();
    }

    public void TabletSinglePlaceDetailShowCardClick(final View view) {
        DigiLogHelper dlh = new DigiLogHelper(getApplicationContext());
        // The card view is logged against the place Id before the card screen opens.
        dlh.logCardTransaction(mPlace.Id, DigiLogHelper.CardTransactionFlag.PLACE);

        Intent intent = new Intent(TabletSinglePlaceDetailActivity.this, TabletShowCardActivity.class);
        startActivity(intent);
    }

    public void TabletSinglePlaceDetailRouteClick(final View view) {
        boolean isConnected = Utils.isConnectingToInternet(TabletSinglePlaceDetailActivity.this);
        if (isConnected) {
            // The warning shows only when both coordinates are empty strings; if just one is
            // empty, the route screen still opens.
            if (mPlace.Latitude.equals("") && mPlace.Longitude.equals("")) {
                DigiPopup mError = new DigiPopup(TabletSinglePlaceDetailActivity.this);
                mError.setMessage(getString(R.string.warning_location_is_unavailable));
                mError.show();
            } else {
                Intent intent = new Intent(TabletSinglePlaceDetailActivity.this, TabletDirectionActivity.class);
                // Passing the whole Place as an extra compiles only because Place is Serializable
                // or Parcelable.
                intent.putExtra("PlaceRoute", mPlace);
                startActivity(intent);
            }
        } else {
            DigiPopup mError = new DigiPopup(TabletSinglePlaceDetailActivity.this);
            mError.setMessage(getString(R.string.warning_check_internet_connection));
            mError.show();
        }
    }

    public void TabletSinglePlaceDetailShareClick(final View view) {
        boolean isConnected = Utils.isConnectingToInternet(TabletSinglePlaceDetailActivity.this);
        if (isConnected) {
            // No connection check happens after this point; the shortened link comes back through
            // shortUrl(String).
            UrlShorter urlShorter = new UrlShorter(TabletSinglePlaceDetailActivity.this, mPlace.Url, "");
            urlShorter.execute();
        } else {
            DigiPopup mError = new DigiPopup(TabletSinglePlaceDetailActivity.this);
            mError.setMessage(getString(R.string.warning_check_internet_connection));
            mError.show();
        }
    }

    public void shareFeed() {
        // The discount follows a percent sign, so a DiscountAmount of "20" yields "... %20 indirim
        // ..." followed by the shortened link.
        String faceText = "#DIGIVIPCLUB ile " + mPlace.Title + " %" + mPlace.DiscountAmount
                + " indirim " + getString(R.string.ayricalik_yararlandim) + " #DIGIVIPCLUB " + shortUrl;

        FacebookDialog shareDialog = new FacebookDialog.ShareDialogBuilder(this)
                .setName("DIGIVIPCLUB")
                .setDescription(faceText)
                .setPicture(mPlace.MobileSmallImageUrl)
                .setLink(shortUrl)
                .build();
        // Tracking the pending call lets onActivityResult pass the dialog's outcome to
        // dialogCallback.
        uiLifecycleHelper.trackPendingDialogCall(shareDialog.present());
    }

    public void shortUrl(String url) {
        // An empty string counts as a failed shortening: a warning is shown and no share popup
        // opens.
        if (url.equals("")) {
            DigiPopup mError = new DigiPopup(this);
            mError.setMessage(getString(R.string.warning_url_short));
            mError.show();
        } else {
            shortUrl = url;
            // Whether the Twitter app is installed is passed to the popup along with the listener.
            boolean twitterExist = Utils.isTwitterApplicationExist(TabletSinglePlaceDetailActivity.this);
            DigiSharePopup mSharePopup = new DigiSharePopup(this, twitterExist,
                    DigiSharePopup.SharePopupFlag.PLACE, new DigiSharePopup.PlaceSharePopupListener() {
                @Override
                public void shareTwitter() {
                    // Uses the url parameter, which at this point equals the shortUrl field set
                    // above.
                    String tweet = "#DIGIVIPCLUB ile " + mPlace.Title + " %" + mPlace.DiscountAmount
                            + " indirim " + getString(R.string.ayricalik_yararlandim) + " #DIGIVIPCLUB " + url;
                    Intent share = new Intent(Intent.ACTION_SEND);
                    share.setType("*/*");
                    share.putExtra(Intent.EXTRA_TEXT, tweet);

                    // Send directly to the first activity whose name contains "twitter"
                    List<ResolveInfo> resInfo = getPackageManager().queryIntentActivities(share, 0);
                    if (!resInfo.isEmpty()) {
                        for (ResolveInfo info : resInfo) {
                            // The match is case-sensitive and the first match wins; if no activity
                            // name contains "twitter", nothing is sent and no message is shown.
                            if (info.activityInfo.name.contains("twitter")) {
                                ActivityInfo activity = info.activityInfo;
                                ComponentName name = new ComponentName(activity.applicationInfo.packageName, activity.name);
                                share.setComponent(name);
                                startActivity(share);
                                break;
                            }
                        }
                    }
                }

                @Override
                public void shareMail() {
                    String Subject = "DIGI VIPCLUB ile " + mPlace.Title + " %" + mPlace.DiscountAmount
                            + " indirim " + getString(R.string.ayricalik_yararlandim);
                    // The body puts title, discount, phone, then city, district and area on one
                    // line, and finally the HTML text converted to plain text, with blank lines
                    // between blocks.
                    String text = mPlace.Title + "\n\n" + "%" + mPlace.DiscountAmount + " " + "indirim"
                            + "\n\n" + mPlace.Phone + "\n\n" + mPlace.CityText + " " + mPlace.DistrictText
                            + " " + mPlace.AreaText + "\n\n" + Html.fromHtml("" + mPlace.MobileText);

                    final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
                    emailIntent.setType("application/octet-stream");
                    // An empty recipient array leaves the address for the user to fill in within
                    // the chosen app.
                    emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{});
                    emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, Subject);
                    emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                    // A chooser is used so the user picks the mail app, instead of a default being
                    // picked.
                    startActivity(Intent.createChooser(emailIntent, "Send Email..."));
                }

                @Override
                public void shareFacebook() {
                    // Facebook sharing from this popup goes through FacebookHelper, which logs in
                    // first when needed and then calls shareFeed.
                    mFbHelper = new FacebookHelper(TabletSinglePlaceDetailActivity.this);
                    String faceText = "#DIGIVIPCLUB ile " + mPlace.Title + " %" + mPlace.DiscountAmount
                            + " indirim " + getString(R.string.ayricalik_yararlandim) + " #DIGIVIPCLUB " + url;
                    mFbHelper.shareAtFacebook(faceText, url, mPlace.MobileSmallImageUrl);
                }

                @Override
                public void shareFoursquare() {
                    // Kept in a field because onActivityResult sends the Foursquare request codes
                    // to this same helper.
                    mFsHelper = new FoursquareHelper(TabletSinglePlaceDetailActivity.this);
                    // The Foursquare venue id has to be set on the helper before shareAtFoursquare
                    // runs.
                    mFsHelper.mPlaceId = mPlace.FoursquareId;
                    mFsHelper.shareAtFoursquare();
                }
            });
            mSharePopup.show();
        }
    }

    private void loadPagerImages() {
        // Only non-null, non-empty URLs are added, in order 1, 2, 3; with only MobileImageUrl2
        // set, the pager has one page showing that image.
        List<String> imageList = new ArrayList<String>();

        if (mPlace.MobileImageUrl != null && !mPlace.MobileImageUrl.equals("")) {
            imageList.add(mPlace.MobileImageUrl);
        }
        if (mPlace.MobileImageUrl2 != null && !mPlace.MobileImageUrl2.equals("")) {
            imageList.add(mPlace.MobileImageUrl2);
        }
        if (mPlace.MobileImageUrl3 != null && !mPlace.MobileImageUrl3.equals("")) {
            imageList.add(mPlace.MobileImageUrl3);
        }
        mAdapter = new DetailPagerFragmentAdapter(getSupportFragmentManager(), imageList,
                mPlace.DiscountAmount, Utils.chooseDiscountColor(mPlace.DiscountColor));

        // The page count follows the list size, so a place with no image URLs gets an empty pager.
        mAdapter.setCount(imageList.size());
        mPager = (ViewPager) findViewById(R.id.tabletSinglePlaceDetailPager);
        mPager.setAdapter(mAdapter);
        // Keep the enclosing scroll view from stealing horizontal swipes
        mPager.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                view.getParent().requestDisallowInterceptTouchEvent(true);
                // Returning false leaves the event unconsumed, so the pager still scrolls
                // normally.
                return false;
            }
        });

        CirclePageIndicator indicator = (CirclePageIndicator) findViewById(R.id.tabletSinglePlaceDetailIndicator);
        mIndicator = indicator;
        indicator.setViewPager(mPager);
        // Snap makes the indicator jump between pages instead of following the swipe.
        indicator.setSnap(true);
    }

    /**
     * Every key is read with getString, so a JSON object lacking any of these 25 keys throws
     * JSONException, and onCreate then closes the screen.
     */
    private Place convertPlace(JSONObject obj) throws JSONException {
        Place place = new Place();

        place.Id = obj.getString("Id");
        place.PlaceTypeId = obj.getString("PlaceTypeId");
        place.CityId = obj.getString("CityId");
        place.CityText = obj.getString("CityText");
        place.DistrictId = obj.getString("DistrictId");
        place.DistrictText = obj.getString("DistrictText");
        place.AreaId = obj.getString("AreaId");
        place.AreaText = obj.getString("AreaText");
        place.Title = obj.getString("Title");
        place.ShortDesc = obj.getString("ShortDesc");
        place.MobileText = obj.getString("MobileText");
        place.Phone = obj.getString("Phone");
        place.DiscountAmount = obj.getString("DiscountAmount");
        place.DiscountColor = obj.getString("DiscountColor");
        place.MobileSmallImageUrl = obj.getString("MobileSmallImageUrl");
        place.MobileImageUrl = obj.getString("MobileImageUrl");
        place.MobileImageUrl2 = obj.getString("MobileImageUrl2");
        place.MobileImageUrl3 = obj.getString("MobileImageUrl3");
        place.GroupBy = obj.getString("GroupBy");
        place.GroupByUrl = obj.getString("GroupByUrl");
        place.Latitude = obj.getString("Latitude");
        place.Longitude = obj.getString("Longitude");
        place.FacebookId = obj.getString("FacebookId");
        place.FoursquareId = obj.getString("FoursquareId");
        place.Url = obj.getString("Url");

        return place;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each lifecycle override calls its super method first and then the matching helper
        // method.
        uiLifecycleHelper.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        uiLifecycleHelper.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        uiLifecycleHelper.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        uiLifecycleHelper.onSaveInstanceState(bundle);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The Foursquare connect and token codes go to the helper. Every other code
        // goes to the active Facebook session.
        switch (requestCode) {
            case Constants.REQUEST_CODE_FSQ_CONNECT:
                mFsHelper.onCompleteConnect(resultCode, data);
                break;
            case Constants.REQUEST_CODE_FSQ_TOKEN_EXCHANGE:
                mFsHelper.onCompleteTokenExchange(resultCode, data);
                break;
            default:
                // Results that are not Foursquare codes also go to the active Facebook session, so
                // logins started by FacebookHelper can finish.
                Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
                super.onActivityResult(requestCode, resultCode, data);
        }

        // Runs after the switch for every request code, Foursquare ones included.
        uiLifecycleHelper.onActivityResult(requestCode, resultCode, data, dialogCallback);
    }
}
