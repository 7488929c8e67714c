/*
 * Drives the social-network screen through its whole flow on phone and tablet, with the Facebook
 * and Foursquare apps answered in place. Each test opens the screen as a logged-in member,
 * connects Facebook, then Foursquare, then taps Done and checks which screen opens. The helpers
 * assert what each step should store in the app's preferences, so a test stops at the first step
 * that goes wrong.
 */
package com.cyneria.digivipclub;

import static com.cyneria.digivipclub.AppRun.byText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.CompoundButton;

import com.cyneria.digivipclub.tablet.TabletDigiMainActivity;
import com.cyneria.digivipclub.tablet.TabletSocialNetworkActivity;
import com.facebook.Session;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/** The social-network screen after login: Facebook and Foursquare connect, then Done opens main. */
@RunWith(RobolectricTestRunner.class)
public class SocialNetworkTest {

	/**
	 * A request-log entry as AppRun.requests() lists it: a POST to the social-media path answered
	 * with 200.
	 */
	private static final String SOCIAL_POST = "https POST service.loungeapp.example /vipclub/socialmedia 200";

	@Test
	public void phoneConnectsBothThenDoneOpensMain() throws Exception {
		AppRun.prepare(false);
		Activity screen = open(SocialNetworkActivity.class);
		CompoundButton facebook = (CompoundButton) screen.findViewById(R.id.socialNetworkFacebookCheckBox);
		facebookLogin(screen, facebook, Activity.RESULT_OK);
		foursquareConnect(screen, R.id.socialNetworkFoursquareCheckBox);
		assertEquals(DigiMainActivity.class.getName(), done(screen).getComponent().getClassName());
		// Unticking Facebook logs out and forgets what DigiLogHelper would send.
		press(facebook);
		assertNull(prefs().getString("facebook_token"));
		assertNull(prefs().getString("facebook_user_id"));
	}

	@Test
	public void tabletConnectsBothThenDoneOpensMain() throws Exception {
		AppRun.prepare(true);
		Activity screen = open(TabletSocialNetworkActivity.class);
		CompoundButton facebook = (CompoundButton) screen.findViewById(R.id.tabletSocialNetworkFacebookCheckBox);
		// A canceled login must leave the box unticked and store no token, and the box can be
		// ticked again to log in for real.
		facebookLogin(screen, facebook, Activity.RESULT_CANCELED);
		assertFalse(facebook.isChecked());
		assertNull(prefs().getString("facebook_token"));
		facebookLogin(screen, facebook, Activity.RESULT_OK);
		foursquareConnect(screen, R.id.tabletSocialNetworkFoursquareCheckBox);
		assertEquals(TabletDigiMainActivity.class.getName(), done(screen).getComponent().getClassName());
	}

	/** The screen as LoginActivity opens it once the VIP member is logged in. */
	private static Activity open(Class<? extends Activity> screen) throws Exception {
		// The active session is a static field, so it would carry an earlier test's session and
		// callbacks over; clearing it makes the screen create a fresh one.
		Session.setActiveSession(null);
		AppRun.loggedIn("10020030", "5321234567");
		return AppRun.start(new Intent(RuntimeEnvironment.getApplication(), screen));
	}

	/** Ticks the Facebook box and answers the Facebook app's login; OK stores its token and user id. */
	private static void facebookLogin(Activity screen, CompoundButton box, int resultCode) {
		press(box);
		// Ticking the box must have asked for a login by starting the Facebook login action for a
		// result.
		IntentForResult login = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals("com.facebook.LOGIN", login.intent.getAction());
		// The extras are sent with every result code, so a canceled login is only told apart by
		// its result code.
		shadowOf(screen).receiveResult(login.intent, resultCode,
				new Intent().putExtra("access_token", "fb-token-ayse").putExtra("user_id", "100000000000777"));
		if (resultCode == Activity.RESULT_OK) {
			assertTrue(box.isChecked());
			assertEquals("fb-token-ayse", prefs().getString("facebook_token"));
			assertEquals("100000000000777", prefs().getString("facebook_user_id"));
		}
	}

	/** Ticks the Foursquare box with the Foursquare app present: connect, token exchange, token stored. */
	private static void foursquareConnect(Activity screen, int boxId) throws Exception {
		ComponentName app = new ComponentName("com.example.checkins", "com.example.checkins.Connect");
		// An activity answering the connect action is registered so
		// FoursquareOAuth.getConnectIntent resolves it and does not fall back to the Play Store
		// intent.
		shadowOf(screen.getPackageManager()).addActivityIfNotPresent(app);
		shadowOf(screen.getPackageManager()).addIntentFilterForActivity(app,
				new IntentFilter("com.foursquare.android.nativeoauth.CONNECT"));
		CompoundButton box = (CompoundButton) screen.findViewById(boxId);
		press(box);
		IntentForResult connect = shadowOf(screen).getNextStartedActivityForResult();
		// The screen must start the connect with request code 200 and then the token exchange with
		// 201, each only after the previous result.
		assertEquals(200, connect.requestCode);
		shadowOf(screen).receiveResult(connect.intent, Activity.RESULT_OK, new Intent().putExtra("code", "fsq-code-1"));
		IntentForResult exchange = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(201, exchange.requestCode);
		shadowOf(screen).receiveResult(exchange.intent, Activity.RESULT_OK,
				new Intent().putExtra("access_token", "fsq-token-ayse-0001"));
		assertTrue(box.isChecked());
		assertEquals("fsq-token-ayse-0001", prefs().getString("foursquare_token"));
	}

	/** Taps Done: the Foursquare user id is fetched, the social-media info is posted; returns the screen opened. */
	private static Intent done(Activity screen) throws Exception {
		// Posts are counted before the tap, so the wait below passes only on a new post and not on
		// one made earlier.
		long posts = AppRun.requests().stream().filter(SOCIAL_POST::equals).count();
		byText(screen.getWindow().getDecorView(), screen.getString(R.string.button_done)).performClick();
		AppRun.waitFor(() -> "81000001".equals(prefs().getString("foursquare_user_id")));
		AppRun.waitFor(() -> {
			try {
				// Any exception from reading the requests is rethrown unchecked, so it ends the
				// wait instead of being lost.
				return AppRun.requests().stream().filter(SOCIAL_POST::equals).count() > posts;
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		return shadowOf(screen).getNextStartedActivity();
	}

	private static void press(CompoundButton box) {
		// The box is held pressed for the click, as it is during a user's tap.
		box.setPressed(true);
		box.performClick();
		box.setPressed(false);
	}

	private static SharedPreferencesManager prefs() {
		// A new manager on each call reads the stored values as they are at that moment.
		return new SharedPreferencesManager(RuntimeEnvironment.getApplication());
	}
}
