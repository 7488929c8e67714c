/*
 * Shows one discount venue. It reads the place as JSON from the launching intent's "place" extra,
 * or from the "savedPlace" preference when that extra is absent, parses it with convertPlace into
 * mPlace, fills the text views and builds an image pager. View handlers dial the phone, log a card
 * use, open directions or start sharing. Sharing takes two steps: PlaceDetailShareClick starts a
 * UrlShorter task, and shortUrl(String) stores a shortened link that every share option then
 * embeds. uiLifecycleHelper receives every lifecycle event and activity result, so that Facebook
 * share-dialog outcomes reach dialogCallback.
 */
package com.cyneria.digivipclub;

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
import android.widget.TextView;

import com.cyneria.menu.BaseActivity;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.widget.FacebookDialog;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.viewpagerindicator.CirclePageIndicator;
import com.viewpagerindicator.PageIndicator;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PlaceDetailActivity extends BaseActivity {
	DetailPagerFragmentAdapter mAdapter;
	ViewPager mPager;
	PageIndicator mIndicator;

	/**
	 * Stays null until onCreate parses the place; every handler below dereferences it without
	 * checking.
	 */
	Place mPlace = null;

	private String placeJSon;
	/**
	 * Assigned only in shortUrl(String) with a non-empty value, then read by shareFeed and by each
	 * share option.
	 */
	private String shortUrl;

	private TextView placeDetailTitle;
	private TextView placeDetailDistrict;
	private TextView placeDetailCity;
	private TextView placeDetailPhone;
	private TextView placeDetailText;
	private SharedPreferencesManager mPreferencesManager;
	
	private UiLifecycleHelper uiLifecycleHelper;
	/**
	 * Facebook session state changes are ignored; UiLifecycleHelper still requires a callback
	 * object.
	 */
	private Session.StatusCallback callback = new Session.StatusCallback() {
		public void call(Session session, SessionState state,
				Exception exception) {
		}
	};
	
	/**
	 * Created anew on each Facebook or Foursquare share.
	 */
	private FacebookHelper mFbHelper;

	/**
	 * onActivityResult calls this helper for the Foursquare request codes, so shareFoursquare must
	 * have created it before those results arrive.
	 */
	private FoursquareHelper mFsHelper;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The helper has to exist and receive onCreate before the later lifecycle methods forward
		// to it.
		uiLifecycleHelper = new UiLifecycleHelper(this, callback);
		uiLifecycleHelper.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_place_detail);
		// Margin mode lets the sliding menu open only from an edge drag, so swipes on the image
		// pager are not taken by the menu.
		getSlidingMenu().setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
		
		mPreferencesManager = new SharedPreferencesManager(this);
		mPreferencesManager.getString("savedPlace");
		
		// The intent extra takes priority; the stored preference is only the fallback.
		placeJSon = getIntent().getStringExtra("place");

		if (placeJSon == null) {
			mPreferencesManager = new SharedPreferencesManager(this);
			placeJSon = mPreferencesManager.getString("savedPlace");
		}

		// Every later step reads mPlace, so the JSON must parse here; with no place the screen closes.
		try {
			mPlace = convertPlace(new JSONObject(placeJSon));

		} catch (Exception e) {
			e.printStackTrace();
			finish();
			return;
		}
		placeDetailTitle = (TextView) findViewById(R.id.placeDetailTitle);
		placeDetailDistrict = (TextView) findViewById(R.id.placeDetailDistrict);
		placeDetailCity = (TextView) findViewById(R.id.placeDetailCity);
		placeDetailPhone = (TextView) findViewById(R.id.placeDetailPhone);
		placeDetailText = (TextView) findViewById(R.id.placeDetailText);

		placeDetailTitle.setText(mPlace.Title);
		placeDetailDistrict.setText(mPlace.DistrictText);
		placeDetailCity.setText(mPlace.CityText);
		placeDetailPhone.setText(mPlace.Phone);

		// MobileText carries HTML markup, and fromHtml turns its tags into styled spans for the
		// TextView.
		Spanned mobileTextSpanned = Html.fromHtml(mPlace.MobileText);

		placeDetailText.setText(mobileTextSpanned);

		// Must run after a successful parse, because the pager reads the image URLs and discount
		// fields from mPlace.
		loadPagerImages();

	}

	public void PlaceDetailPhoneClick(View v) {

		Utils.actionCall(this, mPlace.Phone);

	}

	public void PlaceDetailShowCardClick(View v) {
		// The card use is logged with this place's Id under the PLACE flag before the card screen
		// opens.
		DigiLogHelper log = new DigiLogHelper(getApplicationContext());
		log.logCardTransaction(mPlace.Id,
				DigiLogHelper.CardTransactionFlag.PLACE);
		Intent mShowCardIntent = new Intent(PlaceDetailActivity.this,
				ShowCardActivity.class);
		startActivity(mShowCardIntent);
	}

	public void PlaceDetailRouteClick(View v) {
		if (Utils.isConnectingToInternet(PlaceDetailActivity.this)) {
			// The warning appears only when both coordinates are empty strings. Otherwise
			// DirectionActivity receives the whole Place object under "PlaceRoute".
			if (mPlace.Latitude.equals("") && mPlace.Longitude.equals("")) {
				DigiPopup popup = new DigiPopup(PlaceDetailActivity.this);
				popup.setMessage(getString(R.string.warning_location_is_unavailable));
				popup.show();
			} else {
				Intent mDirectionIntent = new Intent(
						PlaceDetailActivity.this, DirectionActivity.class);
				mDirectionIntent.putExtra("PlaceRoute", mPlace);
				startActivity(mDirectionIntent);

			}
		} else {
			DigiPopup popup = new DigiPopup(PlaceDetailActivity.this);
			popup.setMessage(getString(R.string.warning_check_internet_connection));
			popup.show();
		}
	}

	public void PlaceDetailShareClick(View v) {
		if (Utils.isConnectingToInternet(PlaceDetailActivity.this)) {
			// The task receives the place's Url and an empty second argument; the shortened link
			// comes back through shortUrl(String).
			UrlShorter task = new UrlShorter(
					PlaceDetailActivity.this,
					mPlace.Url, "");
			task.execute();
		} else {
			DigiPopup popup = new DigiPopup(PlaceDetailActivity.this);
			popup.setMessage(getString(R.string.warning_check_internet_connection));
			popup.show();
		}

	}
	
	/**
	 * Builds the same promotional text as the Twitter and Facebook options: title, "%" plus the
	 * discount, a string resource, a hashtag and the short link. For a Title "Cafe X" with
	 * DiscountAmount "20", the text contains "Cafe X %20". The native share dialog is tracked so
	 * that its result returns through onActivityResult to dialogCallback.
	 */
	public void shareFeed() {
		String description = "#DIGIVIPCLUB ile " + mPlace.Title + " %"
				+ mPlace.DiscountAmount + " indirim "
				+ getString(R.string.ayricalik_yararlandim) + " #DIGIVIPCLUB "
				+ shortUrl;

		FacebookDialog publishDialog;
		publishDialog = new FacebookDialog.ShareDialogBuilder(this).setName("DIGIVIPCLUB")
				.setDescription(description).setPicture(mPlace.MobileSmallImageUrl).setLink(shortUrl)
				.build();
		
		uiLifecycleHelper.trackPendingDialogCall(publishDialog.present());
	}

	public void shortUrl(String shortUrl) {
		// An empty result means shortening failed, so only a warning is shown and no share popup
		// opens.
		if (shortUrl.equals("")) {
			DigiPopup popup = new DigiPopup(PlaceDetailActivity.this);
			popup.setMessage(getString(R.string.warning_url_short));
			popup.show();

		} else {
			this.shortUrl = shortUrl;

			// Tells the popup whether to offer the Twitter option.
			boolean mIsTwitterClientVisible = Utils
					.isTwitterApplicationExist(PlaceDetailActivity.this);

			DigiSharePopup sPopup = new DigiSharePopup(PlaceDetailActivity.this,
					mIsTwitterClientVisible, DigiSharePopup.SharePopupFlag.PLACE,
					new DigiSharePopup.PlaceSharePopupListener() {

						@Override
						public void shareTwitter() {
							String tweetText = "#DIGIVIPCLUB ile "
									+ mPlace.Title + " %"
									+ mPlace.DiscountAmount + " indirim "
									+ getString(R.string.ayricalik_yararlandim)
									+ " #DIGIVIPCLUB " + shortUrl;
							Intent i = new Intent(Intent.ACTION_SEND);
							i.setType("*/*");
							i.putExtra(Intent.EXTRA_TEXT, tweetText);
							// Override share intent by twitter android
							// application if exist.
							String aDesiredPackage = "twitter";
							// Lists every activity that can handle this send intent. The first one
							// whose class name contains "twitter" is targeted and started; if none
							// matches, nothing is launched.
							List<ResolveInfo> list = getPackageManager()
									.queryIntentActivities(i, 0);
							for (final ResolveInfo app : list) {
								if (app.activityInfo.name.contains(aDesiredPackage)) {
									final ActivityInfo activity = app.activityInfo;
									final ComponentName name = new ComponentName(
											activity.applicationInfo.packageName,
											activity.name);
									i.setComponent(name);
									startActivity(i);
									break;
								}
							}
						}

						@Override
						public void shareMail() {
							String subject = "DIGI VIPCLUB ile " + mPlace.Title
									+ " %" + mPlace.DiscountAmount + " indirim "
									+ getString(R.string.ayricalik_yararlandim);
							// The body separates its parts with blank lines and converts the HTML
							// in MobileText to styled text.
							String shareBody = mPlace.Title + "\n\n" + "%"
									+ mPlace.DiscountAmount + " "
									+ "indirim" + "\n\n" + mPlace.Phone + "\n\n"
									+ mPlace.CityText + " "
									+ mPlace.DistrictText + " "
									+ mPlace.AreaText + "\n\n" + Html
									.fromHtml("" + mPlace.MobileText);

							Intent sendIntent = new Intent();
							sendIntent.setAction(Intent.ACTION_SEND);
							sendIntent.setType("application/octet-stream");
							// The recipient list is empty, so the user enters the address in the
							// mail app that the chooser opens.
							sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{});
							sendIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
							sendIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
							startActivity(Intent.createChooser(sendIntent,
									"Send Email..."));
						}

						@Override
						public void shareFacebook() {
							mFbHelper = new FacebookHelper(
									PlaceDetailActivity.this);
							String description = "#DIGIVIPCLUB ile "
									+ mPlace.Title + " %"
									+ mPlace.DiscountAmount + " indirim "
									+ getString(R.string.ayricalik_yararlandim)
									+ " #DIGIVIPCLUB " + shortUrl;

							mFbHelper.shareAtFacebook(description,
									shortUrl, (mPlace.MobileSmallImageUrl));

						}

						@Override
						public void shareFoursquare() {
							mFsHelper = new FoursquareHelper(PlaceDetailActivity.this);
							// The helper needs the place's Foursquare id before sharing; its
							// connect and token-exchange results return through onActivityResult.
							mFsHelper.mPlaceId = mPlace.FoursquareId;
							mFsHelper.shareAtFoursquare();
						}

					});

			sPopup.show();

		}

	}


	private void loadPagerImages() {

		// Only non-null, non-empty URLs are collected, in the order 1, 2, 3. If only the first and
		// third are set, the list holds two items and the pager shows two pages.
		List<String> alist = new ArrayList<String>();

		if (mPlace.MobileImageUrl != null && !mPlace.MobileImageUrl.equals("")) {
			alist.add(mPlace.MobileImageUrl);
		}
		
		if (mPlace.MobileImageUrl2 != null && !mPlace.MobileImageUrl2.equals("")) {
			alist.add(mPlace.MobileImageUrl2);
		}
		

		if (mPlace.MobileImageUrl3 != null && !mPlace.MobileImageUrl3.equals("")) {
			alist.add(mPlace.MobileImageUrl3);
		}


		mAdapter = new DetailPagerFragmentAdapter(
				getSupportFragmentManager(), alist,
				mPlace.DiscountAmount, Utils.chooseDiscountColor(mPlace.DiscountColor));
		mAdapter.setCount(alist.size());
		mPager = (ViewPager) findViewById(R.id.detail_pager);
		mPager.setAdapter(mAdapter);
		mPager.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(final View v, final MotionEvent event) {
				// Stops the parent view from intercepting touches, so horizontal swipes reach the
				// pager. Returning false lets the pager handle the event itself.
				v.getParent().requestDisallowInterceptTouchEvent(true);
				return false;
			}
		});
		CirclePageIndicator indicator = (CirclePageIndicator) findViewById(R.id.indicator);
		mIndicator = indicator;
		indicator.setViewPager(mPager);
		// In snap mode the indicator jumps to a page when the page settles, instead of tracking
		// the drag.
		indicator.setSnap(true);
	}


	@Override
	protected void onResume() {
		super.onResume();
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
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		uiLifecycleHelper.onSaveInstanceState(outState);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The two Foursquare request codes belong to the Foursquare helper; all other codes go to
		// the Facebook session.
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
			break;
		}
		// Every request code, including the Foursquare ones, is also passed here so that a tracked
		// share dialog can report to dialogCallback.
		uiLifecycleHelper.onActivityResult(requestCode, resultCode, data, dialogCallback);
	}
	
	private FacebookDialog.Callback dialogCallback = new FacebookDialog.Callback() {
		@Override
		public void onError(FacebookDialog.PendingCall pendingCall, Exception error, Bundle data) {
			DigiPopup popup = new DigiPopup(PlaceDetailActivity.this);
			popup.setMessage(getString(R.string.warning_facebook_share_fail));
			popup.show();
		}

		@Override
		public void onComplete(FacebookDialog.PendingCall pendingCall, Bundle data) {
			// The success popup appears only when the completion gesture is "post"; a cancel or
			// any other gesture shows nothing.
			if ("post".equals(data.get("com.facebook.platform.extra.COMPLETION_GESTURE"))) {
				DigiPopup popup = new DigiPopup(PlaceDetailActivity.this);
				popup.setMessage(getString(R.string.warning_facebook_share_success));
				popup.show();
			}
		}
	};

	/**
	 * Every field is read with getString, which throws JSONException for a missing key, so
	 * onCreate closes the screen. A numeric JSON value comes back as its text.
	 */
	private Place convertPlace(JSONObject obj) throws JSONException {
		Place place = new Place();
		place.Id = obj.getString("Id");
		place.PlaceTypeId = obj.getString("PlaceTypeId");
		place.CityId = obj.getString("CityId");
		place.CityText = obj.getString("CityText");
		place.DistrictId = obj.getString("DistrictId");
		place.DistrictText = obj
				.getString("DistrictText");
		place.AreaId = obj.getString("AreaId");
		place.AreaText = obj.getString("AreaText");
		place.Title = obj.getString("Title");
		place.ShortDesc = obj.getString("ShortDesc");
		place.MobileText = obj.getString("MobileText");
		place.Phone = obj.getString("Phone");
		place.DiscountAmount = obj
				.getString("DiscountAmount");
		place.DiscountColor = obj
				.getString("DiscountColor");
		place.MobileSmallImageUrl = obj
				.getString("MobileSmallImageUrl");
		place.MobileImageUrl = obj
				.getString("MobileImageUrl");
		place.MobileImageUrl2 = obj.getString("MobileImageUrl2");
		place.MobileImageUrl3 = obj
				.getString("MobileImageUrl3");
		place.GroupBy = obj.getString("GroupBy");
		place.GroupByUrl = obj.getString("GroupByUrl");
		place.Latitude = obj.getString("Latitude");
		place.Longitude = obj.getString("Longitude");
		place.FacebookId = obj.getString("FacebookId");
		place.FoursquareId = obj.getString("FoursquareId");
		place.Url = obj.getString("Url");
		return place;
	}
}
