/*
 * Robolectric tests for every screen that shows a place's detail: reached from the category list,
 * from a map marker, and from the tablet list beside the map. They cover the image pager, calling,
 * the card and its logging request, the route to the maps app and sharing. Sharing goes through a
 * link shortener to Mail, Twitter, Facebook and Foursquare. Static helpers carry the shared steps
 * and are also used by other tests, such as rebuilt in MainMenuTest. Each step notes the
 * request-log size in from before it acts, so served checks only later requests. share must come
 * before facebook or foursquare, which consume the activities started for a result. Clearing the
 * active Facebook session makes the first Facebook share ask for a login.
 */
package com.cyneria.digivipclub;

import static com.cyneria.digivipclub.AppRun.byText;
import static com.cyneria.digivipclub.AppRun.served;
import static com.cyneria.digivipclub.NearbyTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Parcel;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.cyneria.digivipclub.tablet.TabletDirectionActivity;
import com.cyneria.digivipclub.tablet.TabletListActivity;
import com.cyneria.digivipclub.tablet.TabletPlaceDetailActivity;
import com.cyneria.digivipclub.tablet.TabletShowCardActivity;
import com.cyneria.digivipclub.tablet.TabletSinglePlaceDetailActivity;
import com.facebook.Session;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/** A place's detail: images, call, card with its log, route, and sharing, on every screen that shows one. */
@RunWith(RobolectricTestRunner.class)
public class PlaceDetailTest {

	@Test
	public void phoneDetailFromCategoryList() throws Exception {
		Activity privileges = NearbyTest.privileges(false);
		// With no active Facebook session, the later share must first go through the Facebook
		// login.
		Session.setActiveSession(null);
		tap(privileges, R.string.place_cafe_restaurants);
		Activity list = next(privileges);
		((StickyListHeadersListView) list.findViewById(R.id.stickyListView)).getWrappedList().performItemClick(null, 0, 0);
		// The first row of the category list opens the phone detail screen of its place.
		Activity detail = next(list);
		assertEquals(PlaceDetailActivity.class, detail.getClass());
		assertEquals("Ada Restoran", ((TextView) detail.findViewById(R.id.placeDetailTitle)).getText().toString());
		// Three image pages, with the first showing "%15" in red.
		pager(detail, R.id.detail_pager, 3, "%15", R.color.red);
		// The same pager must come back when the detail is rebuilt from its saved state.
		pager(rebuilt(detail), R.id.detail_pager, 3, "%15", R.color.red);

		tap(detail, R.string.button_call);
		Intent dial = shadowOf(detail).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:02122630101", dial.getDataString());
		// The card logs place 101. The route destination is the place's latitude and longitude
		// with decimal dots: "41.0430,29.0050".
		cardAndRoute(detail, byText(detail.getWindow().getDecorView(), detail.getString(R.string.button_show_card)),
				byText(detail.getWindow().getDecorView(), detail.getString(R.string.button_route)),
				ShowCardActivity.class, DirectionActivity.class, "101", "41.0430,29.0050");

		View shareButton = byText(detail.getWindow().getDecorView(), detail.getString(R.string.button_share));
		// no Twitter client: no Twitter choice; Mail sends the place's text
		Dialog popup = share(shareButton, R.id.digiSharePopupMail);
		assertEquals(View.GONE, popup.findViewById(R.id.digiSharePopupTwitter).getVisibility());
		Intent chooser = shadowOf(detail).getNextStartedActivity();
		// Mail goes through a chooser, whose EXTRA_INTENT holds the actual ACTION_SEND with the
		// subject and text.
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).startsWith("DIGI VIPCLUB ile Ada Restoran %15 indirim"));
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).startsWith("Ada Restoran\n\n%15 indirim\n\n02122630101"));
		// with a Twitter client: the tweet goes to it with the short link of the place's page
		ComponentName twitter = new ComponentName("com.twitter.android", "com.twitter.android.PostActivity");
		// Registering an activity with a text/plain SEND filter lets the package manager resolve
		// it, which makes the Twitter choice appear and send the tweet straight to it.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(twitter);
		IntentFilter send = new IntentFilter(Intent.ACTION_SEND);
		send.addDataType("text/plain");
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(twitter, send);
		share(shareButton, R.id.digiSharePopupTwitter);
		Intent tweet = shadowOf(detail).getNextStartedActivity();
		assertEquals(twitter, tweet.getComponent());
		String text = tweet.getStringExtra(Intent.EXTRA_TEXT);
		// The short link is the tweet's last word; shortens checks that it redirects to page 101.
		shortens(text.substring(text.lastIndexOf(' ') + 1), "101");

		share(shareButton, R.id.digiSharePopupFacebook);
		// The session is still empty, so the share asks for a login first. An OK result with the
		// "post" gesture shows the success message.
		facebook(detail, true, Activity.RESULT_OK, "post", "101");
		assertEquals(detail.getString(R.string.warning_facebook_share_success), AppRun.dialogText(R.id.digiPopupMessage));
		// With a connect-capable app installed, the Foursquare share first goes through connect
		// and token requests.
		foursquareApp();
		// Taken before the share, so the check-in request is looked for only among the requests
		// that follow.
		int from = AppRun.requests().size();
		share(shareButton, R.id.digiSharePopupFoursquare);
		foursquare(detail, from, true, "101");
	}

	@Test
	public void tabletDetailFromCategoryList() throws Exception {
		Activity privileges = NearbyTest.privileges(true);
		Session.setActiveSession(null);
		tap(privileges, R.string.place_cafe_restaurants);
		// On the tablet the category list and the detail share one screen, so tapping a row
		// changes the detail in place.
		Activity detail = next(privileges);
		assertEquals(TabletPlaceDetailActivity.class, detail.getClass());
		((StickyListHeadersListView) detail.findViewById(R.id.tabletPlaceDetailStickyListView)).getWrappedList()
				.performItemClick(null, 2, 2);
		// Row 2 shows Ela Restoran, place 109.
		assertEquals("Ela Restoran", ((TextView) detail.findViewById(R.id.tabletPlaceDetailTitle)).getText().toString());
		cardAndRoute(detail, byText(detail.getWindow().getDecorView(), detail.getString(R.string.button_show_card)),
				byText(detail.getWindow().getDecorView(), detail.getString(R.string.button_route)),
				TabletShowCardActivity.class, TabletDirectionActivity.class, "109", "39.9100,32.8600");

		View shareButton = byText(detail.getWindow().getDecorView(), detail.getString(R.string.button_share));
		share(shareButton, R.id.digiSharePopupFacebook);
		// A cancelled share shows the failure message, even though the login before it succeeded.
		facebook(detail, true, Activity.RESULT_CANCELED, null, "109");
		assertEquals(detail.getString(R.string.warning_facebook_share_fail), AppRun.dialogText(R.id.digiPopupMessage));
		// a member already connected to Foursquare checks in at once
		new SharedPreferencesManager(detail).saveString(Constants.FOURSQUARE_TOKEN, "fsq-token-ayse-0001");
		// A Foursquare token is already stored, so connect is false and no connect or token
		// request is expected before the check-in.
		int from = AppRun.requests().size();
		share(shareButton, R.id.digiSharePopupFoursquare);
		foursquare(detail, from, false, "109");
	}

	@Test
	public void tabletDetailFromMap() throws Exception {
		Activity privileges = NearbyTest.privileges(true);
		Session.setActiveSession(null);
		Activity map = NearbyTest.nearby(privileges, R.id.tabletMapView);
		// Row 0 of the map's marker rows is a header, so row 1 is the first place, Ada Restoran
		// (101).
		NearbyTest.markers((android.support.v4.app.FragmentActivity) map, R.id.tabletMapView).getChildAt(1).performClick();
		Activity detail = AppRun.follow(map);
		assertEquals(TabletSinglePlaceDetailActivity.class, detail.getClass());
		assertEquals("Ada Restoran", ((TextView) detail.findViewById(R.id.tabletSinglePlaceDetailTitle)).getText().toString());
		cardAndRoute(detail, byText(detail.getWindow().getDecorView(), detail.getString(R.string.button_show_card)),
				byText(detail.getWindow().getDecorView(), detail.getString(R.string.button_route)),
				TabletShowCardActivity.class, TabletDirectionActivity.class, "101", "41.0430,29.0050");

		View shareButton = byText(detail.getWindow().getDecorView(), detail.getString(R.string.button_share));
		share(shareButton, R.id.digiSharePopupFacebook);
		facebook(detail, true, Activity.RESULT_OK, "post", "101");
		assertEquals(detail.getString(R.string.warning_facebook_share_success), AppRun.dialogText(R.id.digiPopupMessage));
		foursquareApp();
		int from = AppRun.requests().size();
		share(shareButton, R.id.digiSharePopupFoursquare);
		foursquare(detail, from, true, "101");
	}

	/** The tablet list beside the map: discount colour, the place kept over rotations, and a share with no gesture. */
	@Test
	public void tabletListFromMap() throws Exception {
		Activity privileges = NearbyTest.privileges(true);
		Session.setActiveSession(null);
		Activity map = NearbyTest.nearby(privileges, R.id.tabletMapView);
		NearbyTest.actionBar(map).findViewById(R.id.tabletActionbarMapList).performClick();
		// The list screen is built through a controller from the intent the map started, so it can
		// be recreated afterwards.
		ActivityController<TabletListActivity> controller = Robolectric
				.buildActivity(TabletListActivity.class, shadowOf(map).getNextStartedActivity()).setup();
		// the first place's discount shows in its own colour
		pager(controller.get(), R.id.tabletMapListDetailPager, 3, "%15", R.color.red);
		((StickyListHeadersListView) controller.get().findViewById(R.id.tabletMapListStickyListView)).getWrappedList()
				.performItemClick(null, 2, 2);
		// two rotations keep the place chosen
		for (int i = 0; i < 2; i++) {
			// Each recreate rebuilds the screen, and the place chosen at row 2 must survive both
			// times.
			controller.recreate();
			assertEquals("Bella Butik Otel",
					((TextView) controller.get().findViewById(R.id.tabletMapListDetailTitle)).getText().toString());
		}
		Activity list = controller.get();
		cardAndRoute(list, list.findViewById(R.id.tabletMapListDetailShowCard), list.findViewById(R.id.tabletMapListDetailRoute),
				TabletShowCardActivity.class, TabletDirectionActivity.class, "104", "41.0320,28.9830");

		View shareButton = list.findViewById(R.id.tabletMapListDetailShare);
		// a share that returns no completion gesture shows nothing
		share(shareButton, R.id.digiSharePopupFacebook);
		// The session is empty here, so a login comes first. An OK result with no completion
		// gesture shows no message.
		facebook(list, true, Activity.RESULT_OK, null, "104");
		assertNull(AppRun.dialogText(R.id.digiPopupMessage));
		share(shareButton, R.id.digiSharePopupFacebook);
		// The login above left the session active, so this share goes straight to the SHARE
		// request.
		facebook(list, false, Activity.RESULT_OK, "post", "104");
		assertEquals(list.getString(R.string.warning_facebook_share_success), AppRun.dialogText(R.id.digiPopupMessage));
		foursquareApp();
		int from = AppRun.requests().size();
		share(shareButton, R.id.digiSharePopupFoursquare);
		foursquare(list, from, true, "104");
	}

	/** A place lacking a key, or no place at all, closes the detail screen. */
	@Test
	public void detailWithoutPlaceCloses() throws Exception {
		AppRun.prepare(true);
		for (Class<? extends Activity> screen : Arrays.asList(PlaceDetailActivity.class, TabletSinglePlaceDetailActivity.class)) {
			// The first place holds only Id and Title and lacks the other keys; the second is a
			// missing extra. Both screens must finish in either case.
			for (String place : new String[] { "{\"Id\":\"101\",\"Title\":\"Ada Restoran\"}", null }) {
				Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("place", place);
				assertTrue(Robolectric.buildActivity(screen, intent).setup().get().isFinishing());
			}
		}
	}

	@Test
	public void pagerCountStaysWithinOneToTen() throws Exception {
		AppRun.prepare(false);
		// A pager adapter with two items, on which only the count is exercised.
		DetailPagerFragmentAdapter adapter = new DetailPagerFragmentAdapter(null, Arrays.asList("a", "b"), "15", R.color.red);
		adapter.setCount(0);
		assertEquals(0, adapter.getCount());
		adapter.setCount(1);
		assertEquals(1, adapter.getCount());
		// After 11 and then -1 the count still reads 1, the value it held before these two calls.
		adapter.setCount(11);
		adapter.setCount(-1);
		assertEquals(1, adapter.getCount());
		adapter.setCount(10);
		assertEquals(10, adapter.getCount());
	}

	/** Every field comes back in its place. */
	@Test
	public void placeParcelRoundTrip() throws Exception {
		AppRun.prepare(false);
		Place place = new Place();
		// Every public non-static field gets its own name plus " value", so a field read back from
		// a swapped slot would fail its assertion. Setting a String this way requires each such
		// field to be a String.
		for (Field field : Place.class.getFields()) {
			if (!Modifier.isStatic(field.getModifiers())) {
				field.set(place, field.getName() + " value");
			}
		}
		Parcel parcel = Parcel.obtain();
		place.writeToParcel(parcel, 0);
		// A marker string written after the place must be read back right after it. This shows
		// createFromParcel reads exactly as much as writeToParcel wrote.
		parcel.writeString("after");
		// Rewinds so reading starts at the place's first field.
		parcel.setDataPosition(0);
		Place back = Place.CREATOR.createFromParcel(parcel);
		assertEquals("after", parcel.readString());
		for (Field field : Place.class.getFields()) {
			if (!Modifier.isStatic(field.getModifiers())) {
				assertEquals(field.getName(), field.get(place), field.get(back));
			}
		}
	}

	/** Waits for the screen the activity starts after a background answer, and starts it. */
	static Activity next(Activity activity) throws Exception {
		// Waits because the next screen starts only after a background answer; follow then builds
		// it.
		AppRun.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
		return AppRun.follow(activity);
	}

	/** The activity rebuilt from its saved state, as after the process was killed in the background. */
	static Activity rebuilt(Activity activity) {
		Bundle state = new Bundle();
		// Calls Activity's internal performSaveInstanceState through reflection, filling the
		// bundle as the system would before killing the process.
		ReflectionHelpers.callInstanceMethod(Activity.class, activity, "performSaveInstanceState", ClassParameter.from(Bundle.class, state));
		// A new instance of the same class with the same intent gets the saved bundle through
		// setup, as on a restart.
		return Robolectric.buildActivity(activity.getClass(), activity.getIntent()).setup(state).get();
	}

	/** The image pager holds this many pages, the first showing the discount in its colour. */
	static void pager(Activity activity, int pagerId, int pages, String discount, int color) throws Exception {
		ViewPager pager = (ViewPager) activity.findViewById(pagerId);
		assertEquals(pages, pager.getAdapter().getCount());
		// The page views are attached after the adapter is set, so the discount text is waited
		// for.
		AppRun.waitFor(() -> pager.findViewById(R.id.discount_rate_txt) != null);
		TextView rate = (TextView) pager.findViewById(R.id.discount_rate_txt);
		assertEquals(discount, rate.getText().toString());
		// The colour is compared as the resolved resource value against the text's current colour.
		assertEquals(activity.getResources().getColor(color), rate.getCurrentTextColor());
	}

	/** The card opens and is logged for the member and the place; the route opens the maps app's directions. */
	static void cardAndRoute(Activity activity, View card, View route, Class<?> cardScreen, Class<?> routeScreen,
			String placeId, String destination) throws Exception {
		// Request count before the tap, so only the card's logging request is searched.
		int from = AppRun.requests().size();
		card.performClick();
		assertEquals(cardScreen.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		// The log request carries the member number and the place id.
		served(from, "GET service.members.example /iphone/LogMemberCardTransaction.ashx?MemberNo=10020030&PlaceID=" + placeId + " 200");
		route.performClick();
		Intent routeIntent = shadowOf(activity).getNextStartedActivity();
		assertEquals(routeScreen.getName(), routeIntent.getComponent().getClassName());
		// The direction screen starts the maps app with ACTION_VIEW and finishes itself, so it
		// never stays on the stack.
		Activity direction = AppRun.start(routeIntent);
		Intent maps = shadowOf(direction).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, maps.getAction());
		// The destination is passed as daddr in latitude,longitude form.
		assertEquals("http://maps.google.com/maps?daddr=" + destination, maps.getDataString());
		assertTrue(direction.isFinishing());
	}

	/** Taps share; once the shortener has answered, taps the choice in the share popup. */
	static Dialog share(View shareButton, int choice) throws Exception {
		// The share popup appears only once the shortener has answered, so the request count is
		// taken before the tap.
		int from = AppRun.requests().size();
		shareButton.performClick();
		served(from, "https POST www.shortlinks.example /Services/UrlShorter.aspx 200");
		// Waits until the latest dialog is the share popup, recognized by its Mail row, and is
		// showing, since an earlier dialog may still be the latest one.
		AppRun.waitFor(() -> ShadowDialog.getLatestDialog().isShowing()
				&& ShadowDialog.getLatestDialog().findViewById(R.id.digiSharePopupMail) != null);
		Dialog popup = ShadowDialog.getLatestDialog();
		popup.findViewById(choice).performClick();
		return popup;
	}

	/** The link redirects to the place's page. */
	static void shortens(String link, String placeId) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(link).openConnection();
		// Redirects are not followed, so the Location header of the short link's own answer can be
		// read.
		connection.setInstanceFollowRedirects(false);
		assertEquals("http://www.members.example/mekan/" + placeId, connection.getHeaderField("Location"));
	}

	/** Answers the Facebook app: a login first if asked, then the share of the place's short link. */
	static void facebook(Activity activity, boolean login, int resultCode, String gesture, String placeId) throws Exception {
		ShadowActivity shadow = shadowOf(activity);
		// Takes the next activity started for a result; when login is true, this must be the
		// Facebook login.
		ShadowActivity.IntentForResult asked = shadow.getNextStartedActivityForResult();
		if (login) {
			assertEquals("com.facebook.LOGIN", asked.intent.getAction());
			// Answers the login with an access token and user id, after which the screen asks for
			// the share.
			shadow.receiveResult(asked.intent, Activity.RESULT_OK,
					new Intent().putExtra("access_token", "fb-token-1").putExtra("user_id", "700001"));
			asked = shadow.getNextStartedActivityForResult();
		}
		assertEquals("com.facebook.SHARE", asked.intent.getAction());
		// The share carries the short link, which must redirect to this place's page.
		shortens(asked.intent.getStringExtra("com.facebook.platform.extra.LINK"), placeId);
		Intent result = new Intent();
		// The completion gesture is added only when given, so a null gesture mimics a share that
		// returns none.
		if (gesture != null) {
			result.putExtra("com.facebook.platform.extra.COMPLETION_GESTURE", gesture);
		}
		shadow.receiveResult(asked.intent, resultCode, result);
	}

	/** Puts a Foursquare app on the device that answers the connect request. */
	static void foursquareApp() throws Exception {
		// Registering an activity for the connect action lets that intent resolve, so the screen
		// starts it for a result.
		ComponentName app = new ComponentName("com.example.checkins", "com.example.checkins.Connect");
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(app);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.addIntentFilterForActivity(app, new IntentFilter("com.foursquare.android.nativeoauth.CONNECT"));
	}

	/** Answers the connect and token requests if asked; the check-in at the place's venue succeeds. */
	static void foursquare(Activity activity, int from, boolean connect, String placeId) throws Exception {
		ShadowActivity shadow = shadowOf(activity);
		if (connect) {
			ShadowActivity.IntentForResult asked = shadow.getNextStartedActivityForResult();
			// Request codes 200 and 201 tell the connect answer from the token answer; the code
			// answered to carries the token the check-in uses.
			assertEquals(200, asked.requestCode);
			shadow.receiveResult(asked.intent, Activity.RESULT_OK, new Intent().putExtra("code", "fsq-code-1"));
			asked = shadow.getNextStartedActivityForResult();
			assertEquals(201, asked.requestCode);
			shadow.receiveResult(asked.intent, Activity.RESULT_OK, new Intent().putExtra("access_token", "fsq-token-ayse-0001"));
		}
		// The check-in is a POST to Foursquare's checkins/add with the place id at the end of the
		// venue id and the member's OAuth token.
		served(from, "POST api.foursquare.com /v2/checkins/add?venueId=4f0000000000000000000" + placeId + "&",
				"oauth_token=fsq-token-ayse-0001", " 200");
		String success = activity.getString(R.string.warning_foursquare_checkin_success);
		// The check-in answer arrives asynchronously, so the test waits until the popup shows the
		// success text.
		AppRun.waitFor(() -> success.equals(AppRun.dialogText(R.id.digiPopupMessage)));
	}
}
