/*
 * Shows one place at a time from a JSON search response passed in the launching intent, with a
 * sticky-header list for switching between the places it contains. The "Place" array is parsed
 * into Place objects by addObjectToArray and convertPlace, bound to the list adapter, and
 * startPlaceDetail fills the text views and image pager for the chosen index. placesDetailPosition
 * is the shared cursor that the card, route and share handlers all read; it is saved together with
 * the raw response string so a recreated activity can re-parse the data and show the same place.
 * Sharing runs in two steps: shortUrl(String) takes a shortened link and opens a popup whose
 * listener builds the Twitter, mail, Facebook or Foursquare share. Facebook dialog results and
 * Foursquare auth results come back through onActivityResult.
 */
package com.cyneria.digivipclub.tablet;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.text.Spanned;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.cyneria.digivipclub.Constants;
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
import com.viewpagerindicator.PageIndicator;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class TabletPlaceDetailActivity extends TabletBaseActivity implements AdapterView.OnItemClickListener, StickyListHeadersListView.OnHeaderClickListener {
	
	/**
	 * Created in shareFoursquare and kept in a field because onActivityResult forwards both
	 * Foursquare request codes to this same instance.
	 */
	private FoursquareHelper mFsHelper;
    /**
     * Replaced with a new helper on every Facebook share from the popup.
     */
    private FacebookHelper mFbHelper;
	private DetailPagerFragmentAdapter mAdapter;
	private PageIndicator mIndicator;
	
	private ViewPager mPager;
    private TextView tabletPlaceDetailTitle;
    private TextView tabletPlaceDetailText;
    
    private TextView placeDetailPhone;
    private TextView placeDetailDistrict;
    private TextView placeDetailCity;
    private ScrollView scrollView;
    private StickyListHeadersListView stickyListView;
    private CustomStickyListAdapter adapter;
    /**
     * convertPlace writes each new Place here, so after parsing this holds the last entry of the
     * array.
     */
    private Place place;
    /**
     * The raw JSON is kept rather than the parsed list, because it can go into the saved-state
     * bundle as a string and be parsed again on restore.
     */
    private String responseString;
    
    /**
     * Index into places of the place on screen. It starts at 0 to match startPlaceDetail(0) in
     * onCreate, is changed by onItemClick, and is restored from "last_item".
     */
    private int placesDetailPosition = 0;
    
    private List<Place> places;

    private UiLifecycleHelper uiLifecycleHelper;
	
	/**
	 * Set only by shortUrl(String) when it gets a non-empty link. The share texts and shareFeed
	 * all read it.
	 */
	private String shortUrl;
    
    /**
     * Passed to UiLifecycleHelper. Its body ignores every session state change.
     */
    private Session.StatusCallback callback = new Session.StatusCallback() {
		@Override
		public void call(Session session, SessionState state, Exception exception) {	
		}
	};
	
	/**
	 * Handed to uiLifecycleHelper in onActivityResult, so it fires when a tracked Facebook share
	 * dialog returns.
	 */
	private FacebookDialog.Callback dialogCallback = new FacebookDialog.Callback() {
		@Override
		public void onError(FacebookDialog.PendingCall pendingCall, Exception error, Bundle data) {
			DigiPopup errorPopup = new DigiPopup(TabletPlaceDetailActivity.this);			
			errorPopup.setMessage(getString(R.string.warning_facebook_share_fail));
			errorPopup.show();
		}
	
		@Override
		public void onComplete(FacebookDialog.PendingCall pendingCall, Bundle data) {
			// The completion gesture may be missing from the result
			Object gesture = data.get("com.facebook.platform.extra.COMPLETION_GESTURE");
	        
			// Only a "post" gesture counts as success. A cancel, or a missing gesture (null, which
			// equals() accepts), shows no popup.
			if("post".equals(gesture)){
				DigiPopup successPopup = new DigiPopup(TabletPlaceDetailActivity.this);
				successPopup.setMessage(getString(R.string.warning_facebook_share_success));
				successPopup.show();
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
		
		// Created and given the saved bundle before any view work, so pending dialog state stored
		// by onSaveInstanceState is available again.
		uiLifecycleHelper = new UiLifecycleHelper(this, callback);
		uiLifecycleHelper.onCreate(savedInstanceState);
	
		setContentView(R.layout.activity_tablet_place_detail);
		
		tabletPlaceDetailTitle = (TextView)findViewById(R.id.tabletPlaceDetailTitle);
		tabletPlaceDetailText = (TextView)findViewById(R.id.tabletPlaceDetailText);
		
		placeDetailPhone = (TextView)findViewById(R.id.tabletPlaceDetailPhone);
		placeDetailDistrict = (TextView)findViewById(R.id.tabletPlaceDetailDistrict);
		placeDetailCity = (TextView)findViewById(R.id.tabletPlaceDetailCity);
		
		// Scroll view for scrolling up to top
		scrollView = (ScrollView)findViewById(R.id.tabletPlaceDetailScrollView);
				
		/*** Sticky List Implementation starts***/
		
		stickyListView = (StickyListHeadersListView) findViewById(R.id.tabletPlaceDetailStickyListView);	
		
		stickyListView.setOnItemClickListener(this);
		stickyListView.setOnHeaderClickListener(this);
		// Shown while the list has no adapter or no rows.
		stickyListView.setEmptyView(findViewById(R.id.empty));
		stickyListView.setDrawingListUnderStickyHeader(true);
		stickyListView.setAreHeadersSticky(true);
		
		// Only a fresh start reads the intent. On recreation the list is rebuilt in
		// onRestoreInstanceState from the saved string, and that method runs after onCreate.
		if (savedInstanceState == null) {
		
			Bundle extras = getIntent().getExtras();
			if(extras != null){
				// Without this key, responseString keeps its current value.
				if(extras.containsKey("PlaceSearchResponse")){
					responseString = extras.getString("PlaceSearchResponse");
				}
			}
			
			try {
				JSONObject resultObj = new JSONObject(responseString);
				JSONArray resultArray = resultObj.getJSONArray("Place");	
				
				// An empty array builds no list and no adapter.
				if(resultArray.length() > 0){
					addObjectToArray(resultArray);
				}
				
			} catch (JSONException e) {
				// Parse errors are only logged, and execution still goes on to show index 0.
				e.printStackTrace();
			}

			startPlaceDetail(0);
		}
	}

	// Log the card transaction and show the card
		public void TabletPlaceDetailShowCardClick(View view){					
			// The log entry and the card are both tied to the place currently on screen, as chosen
			// by placesDetailPosition.
			DigiLogHelper logHelper = new DigiLogHelper(getApplicationContext());
			logHelper.logCardTransaction(places.get(placesDetailPosition).Id, DigiLogHelper.CardTransactionFlag.PLACE);			
			
			Intent tabletShowCardIntent = new Intent(TabletPlaceDetailActivity.this, TabletShowCardActivity.class);
			startActivity(tabletShowCardIntent);
		}
		
	public void TabletPlaceDetailRouteClick(View view){
		
		// Connectivity is checked first, so with no connection the location check never runs.
		if(Utils.isConnectingToInternet(TabletPlaceDetailActivity.this)){
			
			// The warning needs both coordinates to be empty strings. If only one is empty, the
			// place still goes to the direction screen.
			if(places.get(placesDetailPosition).Latitude.equals("") && places.get(placesDetailPosition).Longitude.equals("")){

				DigiPopup popup = new DigiPopup(TabletPlaceDetailActivity.this);
				popup.setMessage(getString(R.string.warning_location_is_unavailable));
				popup.show();
				
			}
			else{
				Intent tableDirectionIntent = new Intent(TabletPlaceDetailActivity.this, TabletDirectionActivity.class);
				tableDirectionIntent.putExtra("PlaceRoute", places.get(placesDetailPosition));
				startActivity(tableDirectionIntent);
			}
		}
		else{
			
			DigiPopup popup = new DigiPopup(TabletPlaceDetailActivity.this);
			popup.setMessage(getString(R.string.warning_check_internet_connection));
			popup.show();
		}
    }
	
	public void TabletPlaceDetailShareClick(View view){	
		if(Utils.isConnectingToInternet(TabletPlaceDetailActivity.this)){						
			// No popup opens here. Sharing continues in shortUrl(String), which opens the share
			// popup once it is given a shortened link.
			UrlShorter urlShorter = new UrlShorter(TabletPlaceDetailActivity.this, places.get(placesDetailPosition).Url, "");
			urlShorter.execute();
		}
		else{				
			DigiPopup popup = new DigiPopup(TabletPlaceDetailActivity.this);
			popup.setMessage(getString(R.string.warning_check_internet_connection));
			popup.show();
		}
	}
	
	/**
	 * Builds the native Facebook share dialog with the short link and the place's small image.
	 */
	public void shareFeed(){
		
		// Composes the share line, for example Title "Cafe" and DiscountAmount "20" give "... Cafe
		// %20 indirim ...", followed by the localized string and shortUrl.
		String description = "#DIGIVIPCLUB ile "+ places.get(placesDetailPosition).Title + " %" + places.get(placesDetailPosition).DiscountAmount + " indirim" + " "+ getString(R.string.ayricalik_yararlandim) + " #DIGIVIPCLUB "+ shortUrl;
		
		FacebookDialog.ShareDialogBuilder builder = new FacebookDialog.ShareDialogBuilder(this)
	    .setName("DIGIVIPCLUB")
	    .setDescription(description)
	    .setPicture(places.get(placesDetailPosition).MobileSmallImageUrl)
	    .setLink(shortUrl);
		
		FacebookDialog dialog = builder.build();
		// present() returns the pending call. Tracking it lets the helper match the later activity
		// result and pass it to dialogCallback.
		uiLifecycleHelper.trackPendingDialogCall(dialog.present());
	}
		
	public void shortUrl(String url){
		
		// An empty string means shortening failed. The warning is shown, and shortUrl keeps its
		// previous value.
		if(url.equals("")){
			DigiPopup popup = new DigiPopup(TabletPlaceDetailActivity.this);
    		popup.setMessage(getString(R.string.warning_url_short));
    		popup.show();
    	}
    	else{
    		shortUrl = url;
    		boolean isTwitterVisible;
    		
    		// The Twitter option appears in the popup only when Utils reports the app as
    		// installed.
    		if(Utils.isTwitterApplicationExist(TabletPlaceDetailActivity.this)){
    			isTwitterVisible = true;
    		}
    		else{
    			isTwitterVisible = false;
    		}
    		
    		DigiSharePopup sharePopup = new DigiSharePopup(TabletPlaceDetailActivity.this, isTwitterVisible, DigiSharePopup.SharePopupFlag.PLACE, new DigiSharePopup.PlaceSharePopupListener() {
    			
    			@Override
    			public void shareTwitter() {

    				// Same text as the Facebook feed description, including the short link.
    				String description = "#DIGIVIPCLUB ile "+ places.get(placesDetailPosition).Title + " %" + places.get(placesDetailPosition).DiscountAmount + " indirim" + " "+ getString(R.string.ayricalik_yararlandim) + " #DIGIVIPCLUB "+ shortUrl;
    				
    				Intent intent = new Intent(Intent.ACTION_SEND);  
    				intent.setType("*/*");
    				intent.putExtra(Intent.EXTRA_TEXT, description);
    				
    				// Picks the first resolved activity whose class name contains "twitter" and
    				// launches it directly. If nothing matches, the tap does nothing.
    				String ePostaUygulama = "twitter"; 
    				final PackageManager pm = getPackageManager();
    				final List<ResolveInfo> matches = pm.queryIntentActivities(intent, 0);
    				
    				for(final ResolveInfo info : matches){
    					if(info.activityInfo.name.contains(ePostaUygulama)){
    						final ActivityInfo activity = info.activityInfo;
    						final ComponentName name = new ComponentName(activity.applicationInfo.packageName, activity.name);
    						intent.setComponent(name);
    						startActivity(intent);								
    						break;
    					}								
    				}
    			}
    			
    			@Override
    			public void shareMail() {

    				// The subject leaves out the short link. The body lists title, discount,
    				// phone, and city, district and area, then MobileText with its HTML converted
    				// by Html.fromHtml.
    				String subject = "DIGI VIPCLUB ile "+ places.get(placesDetailPosition).Title + " %" + places.get(placesDetailPosition).DiscountAmount + " indirim" + " "+ getString(R.string.ayricalik_yararlandim);
    				
    				String text = places.get(placesDetailPosition).Title + "\n\n" + "%" + places.get(placesDetailPosition).DiscountAmount + " " 
    						+ "indirim" + "\n\n" + places.get(placesDetailPosition).Phone + "\n\n" + places.get(placesDetailPosition).CityText
    						+ " " + places.get(placesDetailPosition).DistrictText + " " + places.get(placesDetailPosition).AreaText + "\n\n" + Html.fromHtml(""+places.get(placesDetailPosition).MobileText);

    				
    				Intent intent = new Intent(Intent.ACTION_SEND); 
    				// The chooser lets the user pick the mail app, and the recipient array is left
    				// empty for them to fill in.
    				intent.setType("application/octet-stream");
    				intent.putExtra(Intent.EXTRA_EMAIL, new String[]{});
    				intent.putExtra(Intent.EXTRA_SUBJECT, subject);
    				intent.putExtra(Intent.EXTRA_TEXT, text);
    				startActivity(Intent.createChooser(intent, "Send Email..."));
    			}
    			
    			@Override
    			public void shareFacebook() {
    				
    				// A fresh helper is built per tap, using the same description and short link
    				// as the other shares.
    				mFbHelper = new FacebookHelper(TabletPlaceDetailActivity.this);
    				
    				String description = "#DIGIVIPCLUB ile "+ places.get(placesDetailPosition).Title + " %" + places.get(placesDetailPosition).DiscountAmount + " indirim" + " "+ getString(R.string.ayricalik_yararlandim) + " #DIGIVIPCLUB "+ shortUrl;
    				
    				mFbHelper.shareAtFacebook(description, shortUrl, places.get(placesDetailPosition).MobileSmallImageUrl);
    			}

    			@Override
    			public void shareFoursquare() {
    				mFsHelper = new FoursquareHelper(TabletPlaceDetailActivity.this);
    				// The place id must be set before shareAtFoursquare is called.
    				mFsHelper.mPlaceId = places.get(placesDetailPosition).FoursquareId;
    				mFsHelper.shareAtFoursquare();
    			}
    		});
    		sharePopup.show();
    	}
	}

	@Override
	public void onHeaderClick(StickyListHeadersListView l, View header,
			int itemPosition, long headerId, boolean currentlySticky) {
		
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		
		// The list position is used directly as an index into places, the same list that backs the
		// adapter.
		this.placesDetailPosition = position;
		
		startPlaceDetail(position);
		
	}
	
	private void addObjectToArray(JSONArray result) throws JSONException{
		
		// Replaces any earlier list and binds a new adapter, so a restore does not add duplicate
		// entries.
		places = new ArrayList<Place>();
		for (int i=0; i< result.length(); i++) {
	    	places.add(convertPlace(result.getJSONObject(i)));
	    }
		
		adapter = new CustomStickyListAdapter(this, places);
		stickyListView.setAdapter(adapter);
	}
	
	private Place convertPlace(JSONObject obj) throws JSONException {

        // Each getString throws JSONException on a missing key. That aborts the loop in
        // addObjectToArray, so no adapter gets bound.
        place = new Place();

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
	    place.Distance = obj.getString("Distance");
	    place.Latitude = obj.getString("Latitude");
        place.Longitude = obj.getString("Longitude");
        place.FacebookId = obj.getString("FacebookId");
        place.FoursquareId = obj.getString("FoursquareId");
        place.Url = obj.getString("Url");

        return place;
    }
	
	private void startPlaceDetail(int position){
    	
    	// Resets the scroll so that switching places starts the new place at its top.
    	scrollView.scrollTo(0, 0);
    	
		tabletPlaceDetailTitle.setText(places.get(position).Title);
		
		Spanned spaned = Html.fromHtml(places.get(position).MobileText);
		tabletPlaceDetailText.setText(spaned);
		
		// The city gets a leading slash, so CityText "X" shows as "/X".
		placeDetailCity.setText("/"+places.get(position).CityText);
		placeDetailDistrict.setText(places.get(position).DistrictText);
		placeDetailPhone.setText(places.get(position).Phone);
		
		loadPagerImages(position);
		
    }
	
	private void loadPagerImages(int position){
		// Collects only non-null, non-empty image URLs, in the order 1, 2, 3. For example, an
		// empty MobileImageUrl2 yields two pages: image 1, then image 3.
		List<String> mImagesPaths = new ArrayList<String>();
		
		if(places.get(position).MobileImageUrl != null && !places.get(position).MobileImageUrl.equals("")){
			mImagesPaths.add(places.get(position).MobileImageUrl);
		}
		if(places.get(position).MobileImageUrl2 != null && !places.get(position).MobileImageUrl2.equals("")){
			mImagesPaths.add(places.get(position).MobileImageUrl2);
		}
		if(places.get(position).MobileImageUrl3 != null && !places.get(position).MobileImageUrl3.equals("")){
			mImagesPaths.add(places.get(position).MobileImageUrl3);
		}
		
		// A new adapter is built on every switch so the pager shows the new place's images,
		// discount amount and color resource.
		mAdapter = new DetailPagerFragmentAdapter(getSupportFragmentManager(), mImagesPaths, places.get(position).DiscountAmount, chooseDiscountColor(places.get(position).DiscountColor));
		// The page count is set explicitly to the number of collected paths, which is 0 to 3.
		mAdapter.setCount(mImagesPaths.size());
		
		mPager = (ViewPager) findViewById(R.id.tabletPlaceDetailPager);
		
		Utils.setImageHeight(mPager);
		
		mPager.setAdapter(mAdapter);
		// Keep parent views from stealing the pager's swipe gestures
		mPager.setOnTouchListener(new View.OnTouchListener() {
		    @Override
		    public boolean onTouch(View v, MotionEvent event) {
		        // Stops the parent (such as the scroll view) from intercepting the swipe.
		        // Returning false still lets the pager handle the event itself.
		        v.getParent().requestDisallowInterceptTouchEvent(true);
		        return false;
		    }
		}); 
		
        
        CirclePageIndicator pagerIndicator = (CirclePageIndicator) findViewById(R.id.tabletPlaceDetailIndicator);
        mIndicator = pagerIndicator;
		mIndicator.setViewPager(mPager);
		// Snap makes the indicator jump between pages instead of following the scroll offset.
		pagerIndicator.setSnap(true);
		
		mPager.invalidate();
	}
	
	/**
	 * Maps a color name to a color resource id, not a color value. The match is exact and
	 * case-sensitive, so "Red" or an unknown name falls back to white.
	 */
	private int chooseDiscountColor(String color){		
		
    	int c = R.color.white;
    	
    	if(color.equals("black")){
    		c = R.color.black;
    	}
    	else if(color.equals("white")){
    		c = R.color.white;
    	}
    	else if(color.equals("lightgray")){
    		c = R.color.lightgray;
    	}
    	else if(color.equals("darkgray")){
    		c = R.color.darkgray;
    	}
    	else if(color.equals("red")){
    		c = R.color.red;
    	}
    	else if(color.equals("blue")){
    		c = R.color.blue;
    	}
    	else if(color.equals("brown")){
    		c = R.color.brown;
    	}
    	else if(color.equals("green")){
    		c = R.color.green;
    	}
    	else if(color.equals("yellow")){
    		c = R.color.yellow;
    	}
    	else if(color.equals("gray")){
    		c = R.color.gray;
    	}
		
    	return c;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    // The two Foursquare codes go to mFsHelper. Every other code goes to the Facebook session
	    // and to the superclass.
	    switch (requestCode) {
	        case Constants.REQUEST_CODE_FSQ_CONNECT:
	            mFsHelper.onCompleteConnect(resultCode, data);
	            break;
	
	        case Constants.REQUEST_CODE_FSQ_TOKEN_EXCHANGE:
	            mFsHelper.onCompleteTokenExchange(resultCode, data);
	
	            break;
	            
	        default:
	        	Session.getActiveSession().onActivityResult(this, requestCode,
					resultCode, data);
	        	super.onActivityResult(requestCode, resultCode, data);
	    }
	    
	    // Runs for every request code, including the Foursquare codes, so a pending Facebook share dialog
	    // always gets its result delivered to dialogCallback.
	    uiLifecycleHelper.onActivityResult(requestCode, resultCode, data, dialogCallback);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		
		// Runs only when a saved bundle exists. It rebuilds the list the same way onCreate does
		// and shows the saved position instead of 0.
		placesDetailPosition = savedInstanceState.getInt("last_item");
		
		responseString = savedInstanceState.getString("response_string");
		
		try {
			JSONObject resultObj = new JSONObject(responseString);
			JSONArray resultArray = resultObj.getJSONArray("Place");	
			
			if(resultArray.length() > 0){
				addObjectToArray(resultArray);
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		startPlaceDetail(placesDetailPosition);
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// These keys must match the ones read in onRestoreInstanceState.
		outState.putInt("last_item", placesDetailPosition);
		outState.putString("response_string", responseString);
		// Saves the helper's state, including any pending share dialog, for its onCreate on
		// recreation.
		uiLifecycleHelper.onSaveInstanceState(outState);
	}
}
