/*
 * Shows, on a tablet, a list of discount places parsed from the JSON string in the intent extra
 * "MapPlacePassToFragment", with a detail pane for the selected place. onCreate parses the array
 * through addObjectToArray and convertPlace, which fill places and placeJson together. Each
 * selection goes through startPlaceDetail, which rebuilds mPlaceDetail from that place's stored
 * JSON and fills the text views and image pager. The card, route and share buttons all read
 * mPlaceDetail. shortUrl then opens a share popup for Twitter, mail, Facebook or Foursquare, and
 * lifecycle and activity results are forwarded to the Facebook UiLifecycleHelper.
 */
package com.cyneria.digivipclub.tablet;

import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ScrollView;
import android.widget.TextView;

import com.cyneria.digivipclub.Constants;
import com.cyneria.digivipclub.CustomProgressDialog;
import com.cyneria.digivipclub.CustomStickyListAdapter;
import com.cyneria.digivipclub.DetailPagerFragmentAdapter;
import com.cyneria.digivipclub.DigiLogHelper;
import com.cyneria.digivipclub.DigiPopup;
import com.cyneria.digivipclub.DigiSharePopup;
import com.cyneria.digivipclub.FacebookHelper;
import com.cyneria.digivipclub.FoursquareHelper;
import com.cyneria.digivipclub.Place;
import com.cyneria.digivipclub.R;
import com.cyneria.digivipclub.UrlShorter;
import com.cyneria.digivipclub.Utils;
import com.cyneria.menu.TabletBaseActivity;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.widget.FacebookDialog;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class TabletListActivity extends TabletBaseActivity
        implements AdapterView.OnItemClickListener,
        StickyListHeadersListView.OnHeaderClickListener {

    private StickyListHeadersListView mapList;
    private CustomStickyListAdapter adapter;

    /**
     * Rows in the order given to the adapter; the position from onItemClick and the saved position
     * are used directly as indexes into this list.
     */
    private List<Place> places;

    private ScrollView scrollView;

    private ViewPager mPager;
    private CirclePageIndicator mIndicator;
    private DetailPagerFragmentAdapter mAdapter;

    private TextView tabletMapListDetailTitle;
    private TextView tabletMapListDetailText;
    private TextView detailPhone;
    private TextView detailCity;
    private TextView detailDistrict;

    private Button tabletActionBarMap;
    private ImageButton showCardButton;
    private ImageButton routeButton;
    private ImageButton shareButton;
    /**
     * Set by shortUrl only when it gets a non-empty link; shareFeed puts it into the Facebook text
     * and link, so before that call it is null and the text ends in "null".
     */
    private String shortUrl;
    /**
     * The place now in the detail pane, rebuilt by startPlaceDetail. It stays null until the first
     * place is shown, and every button handler dereferences it.
     */
    private Place mPlaceDetail = null;

    private UiLifecycleHelper uiLifecycleHelper;
    /**
     * Empty callback, so Facebook session state changes are ignored here; it exists only to build
     * uiLifecycleHelper.
     */
    private Session.StatusCallback callback = new Session.StatusCallback() {
        @Override
        public void call(Session session, SessionState state, Exception exception) {
        }
    };

    /**
     * Created anew on each Foursquare share and kept in a field so that onActivityResult can hand
     * the Foursquare request codes to that same instance.
     */
    private FoursquareHelper mFsHelper;
    private CustomProgressDialog progressDialog;

    /**
     * Index of the shown place, written to the saved state and used again by onCreate after
     * recreation.
     */
    private int placeDetailPosition;
    /**
     * JSON text of the shown place. It is saved under "placeJson", but onCreate restores only the
     * position and rebuilds the list from the intent extra.
     */
    private String placeString;

    /**
     * Raw JSON per place Id. If two places share an Id, the later object overwrites the earlier,
     * so both rows show the later place's details.
     */
    private HashMap<String, JSONObject> placeJson;
    private FacebookHelper mFbHelper;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created before setContentView and given every lifecycle call below, so Facebook dialog
        // calls tracked in shareFeed can be matched with their results in onActivityResult.
        uiLifecycleHelper = new UiLifecycleHelper(this, callback);
        uiLifecycleHelper.onCreate(savedInstanceState);

        setContentView(R.layout.tablet_maplist_fragment);

        // Inflated with no parent because the action bar takes it as a custom view, not as part of
        // the content layout.
        View navigationView = LayoutInflater.from(this).inflate(R.layout.actionbar_tablet_map_navgiation, null);
        getSupportActionBar().setCustomView(navigationView);
        getSupportActionBar().setDisplayShowCustomEnabled(true);

        tabletActionBarMap = (Button) navigationView.findViewById(R.id.tabletActionbarMapList);
        tabletActionBarMap.setText(getString(R.string.digimap_show_map));
        tabletActionBarMap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes this list screen, and the slide pair animates it out to the right.
                finish();
                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
            }
        });

        // Dismissed in addObjectToArray, which runs only when the extra parses and holds at least
        // one place, or below when there is none. Cancelling it closes the screen.
        progressDialog = CustomProgressDialog.show(this, "", "");
        progressDialog.setCancelable(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                finish();

            }
        });

        mapList = (StickyListHeadersListView) findViewById(R.id.tabletMapListStickyListView);

        // Shown whenever the list has no rows, including when no adapter is ever set.
        mapList.setEmptyView(findViewById(R.id.tabletMapListEmpty));

        mapList.setDrawingListUnderStickyHeader(true);
        mapList.setAreHeadersSticky(true);
        mapList.setOnItemClickListener(this);
        mapList.setOnHeaderClickListener(this);

        mPager = (ViewPager) findViewById(R.id.tabletMapListDetailPager);
        mIndicator = (CirclePageIndicator) findViewById(R.id.tabletMapListDetailIndicator);
        tabletMapListDetailTitle = (TextView) findViewById(R.id.tabletMapListDetailTitle);
        tabletMapListDetailText = (TextView) findViewById(R.id.tabletMapListDetailText);
        detailPhone = (TextView) findViewById(R.id.tabletMapListDetailPhone);
        detailCity = (TextView) findViewById(R.id.tabletMapListDetailCity);
        detailDistrict = (TextView) findViewById(R.id.tabletMapListDetailDistrict);
        scrollView = (ScrollView) findViewById(R.id.tabletMapListDetailScrollView);

        Utils.setImageHeight(mPager);

        Bundle extras = getIntent().getExtras();

        if (extras != null) {
            if (extras.getString("MapPlacePassToFragment") != null) {
                String responseString = extras.getString("MapPlacePassToFragment");

                JSONObject jsonObject;
                // Any JSONException, from a malformed string, a missing "Place" array or a missing
                // key in any single place, stops the whole parse, so no adapter is built and the
                // empty-list branch below runs.
                try {
                    jsonObject = new JSONObject(responseString);
                    JSONArray jsonArray = jsonObject.getJSONArray("Place");
                    if (jsonArray.length() > 0) {
                        addObjectToArray(jsonArray);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        // A fresh start shows the first place; a recreated activity shows the position saved in
        // onSaveInstanceState. With no list of places (no adapter) the list shows its empty view
        // and no detail pane.
        if (adapter == null) {
            progressDialog.dismiss();
            scrollView.setVisibility(View.GONE);
        } else if (savedInstanceState == null) {
            startPlaceDetail(0);
        } else {
            placeDetailPosition = savedInstanceState.getInt("place_detail_position");
            startPlaceDetail(placeDetailPosition);
        }

        showCardButton = (ImageButton) findViewById(R.id.tabletMapListDetailShowCard);
        routeButton = (ImageButton) findViewById(R.id.tabletMapListDetailRoute);
        shareButton = (ImageButton) findViewById(R.id.tabletMapListDetailShare);

        showCardButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                final DigiLogHelper log = new DigiLogHelper(TabletListActivity.this);
                // Records a card transaction for the shown place's Id before the card screen
                // opens.
                log.logCardTransaction(mPlaceDetail.Id, DigiLogHelper.CardTransactionFlag.PLACE);

                final Intent showCardIntent = new Intent(TabletListActivity.this, TabletShowCardActivity.class);
                startActivity(showCardIntent);
            }
        });

        routeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                if (Utils.isConnectingToInternet(TabletListActivity.this)) {

                    // The warning needs both coordinates to be empty; with only one empty, for
                    // example Latitude "41.0" and Longitude "", the route screen still opens.
                    if (mPlaceDetail.Latitude.equals("") && mPlaceDetail.Longitude.equals("")) {
                        final DigiPopup popup = new DigiPopup(TabletListActivity.this);
                        popup.setMessage(getString(R.string.warning_location_is_unavailable));
                        popup.show();
                    } else {
                        final Intent routeIntent = new Intent(TabletListActivity.this, TabletDirectionActivity.class);
                        // The whole Place object is passed as an extra, so Place must be
                        // Serializable or Parcelable for this call to compile.
                        routeIntent.putExtra("PlaceRoute", mPlaceDetail);
                        startActivity(routeIntent);
                    }

                } else {
                    final DigiPopup popup = new DigiPopup(TabletListActivity.this);
                    popup.setMessage(getString(R.string.warning_check_internet_connection));
                    popup.show();
                }
            }
        });

        shareButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                if (Utils.isConnectingToInternet(TabletListActivity.this)) {

                    // Starts shortening of the place's Url; this handler opens nothing itself and
                    // does not wait for the result.
                    final UrlShorter urlShorter = new UrlShorter(TabletListActivity.this, mPlaceDetail.Url, "");
                    urlShorter.execute();

                } else {
                    final DigiPopup popup = new DigiPopup(TabletListActivity.this);
                    popup.setMessage(getString(R.string.warning_check_internet_connection));
                    popup.show();
                }

            }
        });
    }

    /**
     * Builds a Facebook share dialog from the shown place and shortUrl. For Title "Cafe" and
     * DiscountAmount "20" the text begins "#DIGIVIPCLUB ile Cafe %20 indirim", then the string
     * resource, "#DIGIVIPCLUB" and the short link. The pending call is tracked so its result
     * reaches dialogCallback through onActivityResult.
     */
    public void shareFeed() {

        final String faceText = "#DIGIVIPCLUB ile " + mPlaceDetail.Title + " %" + mPlaceDetail.DiscountAmount + " indirim " +
                getString(R.string.ayricalik_yararlandim) + " #DIGIVIPCLUB " + shortUrl;

        final FacebookDialog shareDialog = new FacebookDialog.ShareDialogBuilder(this)
                .setName("DIGIVIPCLUB")
                .setDescription(faceText)
                .setPicture(mPlaceDetail.MobileSmallImageUrl)
                .setLink(shortUrl)
                .build();
        uiLifecycleHelper.trackPendingDialogCall(shareDialog.present());

    }

    /**
     * Takes a shortened link. An empty string only shows a warning and leaves the shortUrl field
     * unchanged, while a non-empty one is stored and opens the share popup. The argument must not
     * be null, because equals is called on it.
     */
    public void shortUrl(final String url) {

        if (url.equals("")) {
            final DigiPopup popup = new DigiPopup(this);
            popup.setMessage(getString(R.string.warning_url_short));
            popup.show();
        } else {
            shortUrl = url;
            boolean isTwitterVisible;
            // The Twitter choice is offered in the popup only when a Twitter app is installed.
            if (Utils.isTwitterApplicationExist(this)) {
                isTwitterVisible = true;
            } else {
                isTwitterVisible = false;
            }
            final DigiSharePopup popup = new DigiSharePopup(this, isTwitterVisible, DigiSharePopup.SharePopupFlag.PLACE, new DigiSharePopup.PlaceSharePopupListener() {

                @Override
                public void shareTwitter() {

                    final String tweetText = "#DIGIVIPCLUB ile " + mPlaceDetail.Title + " %" + mPlaceDetail.DiscountAmount + " indirim " +
                            getString(R.string.ayricalik_yararlandim) + " #DIGIVIPCLUB " + url;


                    final Intent twitterIntent = new Intent(Intent.ACTION_SEND);
                    twitterIntent.setType("*/*");

                    twitterIntent.putExtra(
                            Intent.EXTRA_TEXT,
                            tweetText);
                    String appName = "twitter";
                    final List<ResolveInfo> matches = getPackageManager().queryIntentActivities(twitterIntent, 0);
                    for (final ResolveInfo info : matches) {
                        if (info.activityInfo.name.contains(appName)) {
                            final ActivityInfo activity = info.activityInfo;
                            final ComponentName name = new ComponentName(activity.applicationInfo.packageName, activity.name);
                            twitterIntent.setComponent(name);
                            startActivity(twitterIntent);
                            break;
                        }
                    }
                }

                @Override
                public void shareMail() {


                    // The subject uses "DIGI VIPCLUB" with no hashtags, unlike the Twitter and
                    // Facebook texts.
                    final String mailSubject = "DIGI VIPCLUB ile " + mPlaceDetail.Title + " %" + mPlaceDetail.DiscountAmount + " indirim " +
                            getString(R.string.ayricalik_yararlandim);

                    // Html.fromHtml turns MobileText markup into styled text, and concatenation
                    // keeps only its plain characters. The "" prefix means a null MobileText
                    // becomes the text "null" rather than a null argument.
                    final String mailText = mPlaceDetail.Title + "\n\n" +
                            "%" + mPlaceDetail.DiscountAmount + " " + "indirim" + "\n\n" +
                            mPlaceDetail.Phone + "\n\n" +
                            mPlaceDetail.CityText + " " + mPlaceDetail.DistrictText + " " + mPlaceDetail.AreaText + "\n\n" +
                            Html.fromHtml("" + mPlaceDetail.MobileText);

                    final Intent mailIntent = new Intent(Intent.ACTION_SEND);
                    mailIntent.setType("application/octet-stream");
                    // Empty recipient list, so the user enters the address in the mail app.
                    mailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{});
                    mailIntent.putExtra(Intent.EXTRA_SUBJECT, mailSubject);
                    mailIntent.putExtra(Intent.EXTRA_TEXT, mailText);
                    startActivity(Intent.createChooser(mailIntent, "Send Email..."));

                }

                @Override
                public void shareFacebook() {
                    // Uses the url argument rather than the shortUrl field; both hold the same
                    // link, because the field was set from it before the popup opened.
                    mFbHelper = new FacebookHelper(TabletListActivity.this);

                    final String faceText = "#DIGIVIPCLUB ile " + mPlaceDetail.Title + " %" + mPlaceDetail.DiscountAmount + " indirim " +
                            getString(R.string.ayricalik_yararlandim) + " #DIGIVIPCLUB " + url;

                    mFbHelper.shareAtFacebook(faceText, url, mPlaceDetail.MobileSmallImageUrl);

                }

                @Override
                public void shareFoursquare() {
                    // The Foursquare venue id comes from the shown place, and the helper's later
                    // activity results arrive through onActivityResult.
                    mFsHelper = new FoursquareHelper(TabletListActivity.this);
                    mFsHelper.mPlaceId = mPlaceDetail.FoursquareId;
                    mFsHelper.shareAtFoursquare();
                }

            });

            popup.show();
        }
    }

    /**
     * Receives results of tracked Facebook dialogs through uiLifecycleHelper.onActivityResult. The
     * success popup appears only when the completion gesture is "post"; a cancel or any other
     * gesture shows nothing.
     */
    private FacebookDialog.Callback dialogCallback = new FacebookDialog.Callback() {
        @Override
        public void onError(FacebookDialog.PendingCall pendingCall, Exception error, Bundle data) {
            final DigiPopup popup = new DigiPopup(TabletListActivity.this);
            popup.setMessage(getString(R.string.warning_facebook_share_fail));
            popup.show();
        }

        @Override
        public void onComplete(FacebookDialog.PendingCall pendingCall, Bundle data) {
            if ("post".equals(data.get("com.facebook.platform.extra.COMPLETION_GESTURE"))) {
                final DigiPopup popup = new DigiPopup(TabletListActivity.this);
                popup.setMessage(getString(R.string.warning_facebook_share_success));
                popup.show();
            }
        }
    };

    /**
     * Header clicks are registered but do nothing.
     */
    @Override
    public void onHeaderClick(StickyListHeadersListView l, View header, int itemPosition, long headerId,
                              boolean currentlySticky) {
    }

    /**
     * The position is stored first so onSaveInstanceState keeps the selection, then the detail
     * pane is refilled.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        placeDetailPosition = position;
        startPlaceDetail(position);
    }

    /**
     * Yerlerin bulunduğu JSONArray nesnesini al ve ArrayList içerisine ekle
     */
    private void addObjectToArray(JSONArray result) throws JSONException {
        // Both collections are replaced and filled in the same loop through convertPlace, so every
        // listed Place has a placeJson entry under its Id, which startPlaceDetail relies on.
        places = new ArrayList<Place>();
        placeJson = new HashMap<String, JSONObject>();

        for (int i = 0; i < result.length(); i++)
            places.add(convertPlace(result.getJSONObject(i)));

        adapter = new CustomStickyListAdapter(TabletListActivity.this, places);
        mapList.setAdapter(adapter);

        // Dismissed only after the adapter is set; an exception during the loop skips this line,
        // and onCreate's adapter check dismisses the dialog instead.
        progressDialog.dismiss();
    }

    /**
     * JSONObject içerisindeki bilgileri Place nesnesine atar
     *
     * @return Place nesnesi
     */
    private Place convertPlace(JSONObject obj) throws JSONException {
        // Every key is required: getString throws JSONException for any missing key, which aborts
        // the whole list in onCreate. Unlike convertPlaceDetail, this also reads Distance.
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
        place.Phone = obj.getString("Phone");
        place.MobileText = obj.getString("MobileText");
        place.DiscountAmount = obj.getString("DiscountAmount");
        place.DiscountColor = obj.getString("DiscountColor");
        place.MobileSmallImageUrl = obj.getString("MobileSmallImageUrl");
        place.MobileImageUrl = obj.getString("MobileImageUrl");
        place.MobileImageUrl2 = obj.getString("MobileImageUrl2");
        place.MobileImageUrl3 = obj.getString("MobileImageUrl3");
        place.GroupBy = obj.getString("GroupBy");
        place.GroupByUrl = obj.getString("GroupByUrl");
        place.Distance = obj.getString("Distance");
        place.Latitude = obj.getString("Latitude");
        place.Longitude = obj.getString("Longitude");
        place.FacebookId = obj.getString("FacebookId");
        place.FoursquareId = obj.getString("FoursquareId");
        place.Url = obj.getString("Url");

        // The raw object is kept so the detail pane can be rebuilt from it later.
        placeJson.put(place.Id, obj);
        return place;
    }

    /**
     * Finds the place at the position, serialises its stored JSON into placeString and parses it
     * again with convertPlaceDetail. A position outside places throws IndexOutOfBoundsException.
     */
    private void startPlaceDetail(int position) {

        Place place = places.get(position);
        placeString = placeJson.get(place.Id).toString();
        try {
            mPlaceDetail = convertPlaceDetail(new JSONObject(placeString));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Scrolls back to the top so a newly selected place is not shown at the previous place's
        // scroll offset.
        scrollView.scrollTo(0, 0);

        tabletMapListDetailTitle.setText(mPlaceDetail.Title);
        Spanned mobileTextSpanned = Html.fromHtml(mPlaceDetail.MobileText);
        tabletMapListDetailText.setText(mobileTextSpanned);
        detailPhone.setText(mPlaceDetail.Phone);
        detailCity.setText(mPlaceDetail.CityText);
        detailDistrict.setText(mPlaceDetail.DistrictText);
        loadPagerImages();
    }

    /**
     * Pager üzerindeki imageleri doldur
     */
    private void loadPagerImages() {

        // Keeps only non-null, non-empty image URLs, in the order 1, 2, 3. With none the pager
        // gets a count of 0 and shows no page.
        List<String> imageLinks = new ArrayList<String>();

        if (mPlaceDetail.MobileImageUrl != null && !mPlaceDetail.MobileImageUrl.equals(""))
            imageLinks.add(mPlaceDetail.MobileImageUrl);
        if (mPlaceDetail.MobileImageUrl2 != null && !mPlaceDetail.MobileImageUrl2.equals(""))
            imageLinks.add(mPlaceDetail.MobileImageUrl2);
        if (mPlaceDetail.MobileImageUrl3 != null && !mPlaceDetail.MobileImageUrl3.equals(""))
            imageLinks.add(mPlaceDetail.MobileImageUrl3);

        //1- PagerAdapter Oluştur ve ayarla
        mAdapter = new DetailPagerFragmentAdapter(getSupportFragmentManager(), imageLinks, mPlaceDetail.DiscountAmount, chooseDiscountColor(mPlaceDetail.DiscountColor));
        mAdapter.setCount(imageLinks.size());
        mPager.setAdapter(mAdapter);

        //2- Pager üzerinde dokunulduğunda onInterceptTouchEvent eventını disable et
        mPager.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // Stops the pager's parent from taking over the touch, so horizontal swipes stay
                // with the pager. Returning false lets the pager still handle the event itself.
                v.getParent().requestDisallowInterceptTouchEvent(true);
                return false;
            }
        });

        //3- CirclePageIndicator aktif et
        mIndicator.setViewPager(mPager); //bağla
        mIndicator.setSnap(true);
    }

    /**
     * Maps a color name to a color resource id, not a color value. Matching is exact and
     * case-sensitive, so "Red", "orange" or "" fall back to R.color.white. The argument must be
     * non-null.
     */
    private int chooseDiscountColor(String discountColor) {

        int color = R.color.white;

        if (discountColor.equals("black"))
            color = R.color.black;
        else if (discountColor.equals("white"))
            color = R.color.white;
        else if (discountColor.equals("lightgray"))
            color = R.color.lightgray;
        else if (discountColor.equals("darkgray"))
            color = R.color.darkgray;
        else if (discountColor.equals("red"))
            color = R.color.red;
        else if (discountColor.equals("blue"))
            color = R.color.blue;
        else if (discountColor.equals("brown"))
            color = R.color.brown;
        else if (discountColor.equals("green"))
            color = R.color.green;
        else if (discountColor.equals("yellow"))
            color = R.color.yellow;
        else if (discountColor.equals("gray"))
            color = R.color.gray;

        return color;

    }

    /**
     * Same field reads as convertPlace except that Distance is not read, so mPlaceDetail.Distance
     * keeps Place's default value. This method does not touch placeJson.
     */
    private Place convertPlaceDetail(JSONObject obj) throws JSONException {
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
        // Each lifecycle call is forwarded to uiLifecycleHelper after the superclass call, as the
        // Facebook SDK helper expects.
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
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Both values come from the last startPlaceDetail or onItemClick. The position is read
        // back in onCreate when the activity is recreated.
        outState.putString("placeJson", placeString);
        outState.putInt("place_detail_position", placeDetailPosition);
        uiLifecycleHelper.onSaveInstanceState(outState);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // The Foursquare codes go to the Foursquare helper. Every other code goes to the active Facebook
        // session and then to the superclass.
        switch (requestCode) {
            /*Foursquare için olan sonuçlar*/
            case Constants.REQUEST_CODE_FSQ_CONNECT:
                // mFsHelper is set only by shareFoursquare, so these codes are expected only after
                // a Foursquare share has started.
                mFsHelper.onCompleteConnect(resultCode, data);
                break;

            case Constants.REQUEST_CODE_FSQ_TOKEN_EXCHANGE:
                mFsHelper.onCompleteTokenExchange(resultCode, data);
                break;
            default:
                Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
                super.onActivityResult(requestCode, resultCode, data);
        }
        // Runs for every request code, Foursquare ones included, so a tracked Facebook share
        // dialog result reaches dialogCallback.
        uiLifecycleHelper.onActivityResult(requestCode, resultCode, data, dialogCallback);
    }

}
