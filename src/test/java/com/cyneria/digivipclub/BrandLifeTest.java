/*
 * Exercises the brand and life privilege screens on phone and tablet against the backend
 * replacement. Each test logs in through member(), which stores a login and launches the app to
 * its main screen. Navigation goes through open(), which clicks a view by id, and click(), which
 * finds a Button by its label breadth-first; both then follow the activities the click started.
 * Server effects are checked in the request log with served(), each time from a line count taken
 * just before the action, so older requests cannot match. The turned-screen test swaps the
 * AsyncTask executor for a paused one, holding the loads until after recreation.
 */
package com.cyneria.digivipclub;

import static com.cyneria.digivipclub.AppRun.served;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.cyneria.digivipclub.tablet.TabletShowCardActivity;
import com.cyneria.digivipclub.tablet.TabletSingleBrandDetailActivity;
import com.facebook.Session;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayDeque;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Brand privileges with their detail, card and share; life privileges. */
@RunWith(RobolectricTestRunner.class)
public class BrandLifeTest {

	@Test
	public void phoneBrandListDetailCardAndShare() throws Exception {
		Activity main = member(false);
		Activity list = open(main, R.id.mark_privilege_btn);
		ListView listView = (ListView) list.findViewById(R.id.brandPrivilegeListView);
		AppRun.waitFor(() -> listView.getAdapter() != null);
		// The backend's brand list is expected to hold four entries.
		assertEquals(4, listView.getAdapter().getCount());
		// Position 1 is the second entry, whose detail must carry the title checked next.
		listView.performItemClick(null, 1, 1);
		Activity detail = AppRun.follow(list);
		assertEquals("Moda Giyim", text(detail, R.id.brandDetailTitle));

		// Taken before the card click, so served matches only the card log request this click
		// sends, for member 10020030 and brand 202.
		int from = AppRun.requests().size();
		assertEquals(ShowCardActivity.class, click(detail, R.string.button_show_card).getClass());
		served(from, "/iphone/LogMemberCardTransaction.ashx?MemberNo=10020030&MarkID=202 200");

		// Share: the link is shortened first; no Twitter app, so the popup offers Mail and Facebook.
		Dialog share = sharePopup(detail);
		assertEquals(View.GONE, share.findViewById(R.id.digiSharePopupTwitter).getVisibility());
		assertEquals(View.GONE, share.findViewById(R.id.digiSharePopupFoursquare).getVisibility());
		share.findViewById(R.id.digiSharePopupMail).performClick();
		// The mail action is wrapped in a chooser, so the real mail intent sits in its
		// EXTRA_INTENT.
		Intent mail = shadowOf(detail).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("DIGI VIPCLUB ile Moda Giyim " + detail.getString(R.string.ayricalik_yararlandim),
				mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("Moda Giyim\n\nKadın ve erkek giyim", mail.getStringExtra(Intent.EXTRA_TEXT));

		// Facebook: logs in first, then shares the short link, which leads to the brand's page.
		sharePopup(detail).findViewById(R.id.digiSharePopupFacebook).performClick();
		// The Facebook login is answered with a fake access token and user id as its activity
		// result, which lets the share go on to the post dialog.
		IntentForResult login = shadowOf(detail).getNextStartedActivityForResult();
		shadowOf(detail).receiveResult(login.intent, Activity.RESULT_OK,
				new Intent().putExtra("access_token", "fb-token-9").putExtra("user_id", "9009"));
		IntentForResult post = shadowOf(detail).getNextStartedActivityForResult();
		// The description must end with a space followed by this shortened link.
		String link = post.intent.getStringExtra("com.facebook.platform.extra.LINK");
		assertTrue(post.intent.getStringExtra("com.facebook.platform.extra.DESCRIPTION").endsWith(" " + link));
		// Redirects are turned off so that the short link's own Location header is read, not the
		// page it points to.
		HttpURLConnection shortLink = (HttpURLConnection) new URL(link).openConnection();
		shortLink.setInstanceFollowRedirects(false);
		assertEquals("http://www.members.example/marka/202", shortLink.getHeaderField("Location"));
		// A completion gesture of "post" marks the share as done, which must bring up the success
		// popup.
		shadowOf(detail).receiveResult(post.intent, Activity.RESULT_OK,
				new Intent().putExtra("com.facebook.platform.extra.COMPLETION_GESTURE", "post"));
		assertEquals(detail.getString(R.string.warning_facebook_share_success), AppRun.dialogText(R.id.digiPopupMessage));
	}

	@Test
	public void tabletBrandGridPaneAndSingleDetail() throws Exception {
		Activity main = member(true);
		Activity brands = open(main, R.id.navBrandPrivilegeButton);
		GridView grid = (GridView) brands.findViewById(R.id.tabletBrandPrivilegeGridView);
		AppRun.waitFor(() -> grid.getAdapter() != null);
		assertEquals(4, grid.getAdapter().getCount());
		// The detail pane is filled before any grid tap; tapping position 2 must then replace its
		// title.
		assertEquals("Lezzet Çikolata", text(brands, R.id.tabletBrandPrivilegeDetailTitle));
		grid.performItemClick(null, 2, 2);
		assertEquals("Tekno Market", text(brands, R.id.tabletBrandPrivilegeDetailTitle));
		int from = AppRun.requests().size();
		assertEquals(TabletShowCardActivity.class, click(brands, R.string.button_show_card).getClass());
		// Position 2 of the grid is brand 203, so the card log must name that mark.
		served(from, "MemberNo=10020030&MarkID=203 200");

		// The carousel's first article is Mark 201: it opens the single brand detail.
		ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
		AppRun.waitFor(() -> pager.getAdapter() != null);
		pager.findViewById(R.id.place_image).performClick();
		// The article may open its detail only after background work, so the test waits for a
		// started activity before following.
		AppRun.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
		Activity single = AppRun.follow(main);
		assertEquals(TabletSingleBrandDetailActivity.class, single.getClass());
		assertEquals("Lezzet Çikolata", text(single, R.id.tabletSingleBrandDetailTitle));
		from = AppRun.requests().size();
		assertEquals(TabletShowCardActivity.class, click(single, R.string.button_show_card).getClass());
		served(from, "MemberNo=10020030&MarkID=201 200");
	}

	@Test
	public void tabletScreensTurnedWhileLoading() throws Exception {
		Activity main = member(true);
		// AsyncTask work is held in a paused executor, so no screen can finish loading before the
		// recreate and the wait dialog is still up when it is captured.
		PausedExecutorService loads = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(loads);
		// Nav button, category searched before the turn (or 0) and the view the turned screen fills.
		int[][] screens = { { R.id.navBrandPrivilegeButton, 0, R.id.tabletBrandPrivilegeDetailTitle },
				{ R.id.navLifePrivilegeButton, 0, R.id.tabletLifePrivilegeDetailText },
				{ R.id.navPlacePrivilegeButton, R.string.place_club_bars, R.id.tabletPlacePrivilegeLatestPlacesTitle } };
		for (int[] s : screens) {
			main.findViewById(s[0]).performClick();
			Intent next = shadowOf(main).getNextStartedActivity();
			// Built by hand, not followed, so the controller is kept for the recreate.
			ActivityController<? extends Activity> screen = Robolectric.buildActivity(
					Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup();
			// Only the place screen needs a category tap to start its load; an s[1] of 0 skips the
			// tap.
			if (s[1] != 0) {
				click(screen.get(), s[1]);
			}
			// The wait dialog of the screen that is about to be destroyed.
			Dialog loading = ShadowDialog.getLatestDialog();
			screen.recreate();
			// The turned screen loads again; the old one's wait dialog is gone with it.
			assertFalse(next.getComponent().getShortClassName(), loading.isShowing());
			// Releases the held loads, including the one the recreated screen started, so its
			// target view gets filled.
			loads.runAll();
			AppRun.waitFor(() -> text(screen.get(), s[2]).length() > 0);
		}
	}

	@Test
	public void phoneLifeButtonsOpenTheirPrivilege() throws Exception {
		// Index i pairs each button with the header text expected once its detail has loaded.
		Activity life = open(member(false), R.id.life_privilege_btn);
		// Buttons of PrivilegeTypeID 3 to 8, and the type text the server gives for each.
		int[] buttons = { R.id.vipTrip, R.id.vipVehicle, R.id.vipHouse, R.id.vipReservation, R.id.vipConsultant, R.id.vipInfo };
		String[] types = { "Seyahat", "Araç", "Ev", "Rezervasyon", "Danışman", "Bilgi" };
		// Kept after the loop so that the last detail, type 8, can be checked.
		Activity detail = null;
		for (int i = 0; i < buttons.length; i++) {
			detail = open(life, buttons[i]);
			TextView header = (TextView) detail.findViewById(R.id.lifePrivilegeVipDetailHeader);
			AppRun.waitFor(() -> header.length() > 0);
			assertEquals(types[i], header.getText().toString());
		}
		// Type 8 has two privileges: the last one is shown.
		assertTrue(text(detail, R.id.lifePrivilegeVipDetailText).startsWith("Kulüp ayrıcalıkları"));
	}

	@Test
	public void tabletLifeButtonsShowTheirPrivilege() throws Exception {
		Activity life = open(member(true), R.id.navLifePrivilegeButton);
		TextView text = (TextView) life.findViewById(R.id.tabletLifePrivilegeDetailText);
		// An entry of 0 means no click, so the first step only checks what the screen shows on
		// opening; the last step taps the vehicle button to see that text come back.
		int[] buttons = { 0, R.string.vip_trip, R.string.vip_house, R.string.vip_reservation, R.string.vip_consultant,
				R.string.vip_info, R.string.vip_vehicle };
		// The screen opens on the vehicle privilege (type 4), then each button shows its own.
		String[] texts = { "Araç kiralamada", "Havalimanı", "Ev temizliği", "Restoran ve gösteri", "Kişisel danışmanınız",
				"Kulüp ayrıcalıkları", "Araç kiralamada" };
		for (int i = 0; i < buttons.length; i++) {
			if (buttons[i] != 0) {
				click(life, buttons[i]);
			}
			// Copied into a local so that the lambda captures a fixed value, since the loop index
			// changes.
			String expected = texts[i];
			AppRun.waitFor(() -> text.getText().toString().startsWith(expected));
		}
	}

	/** Logged in as the VIP member (name stored as LoginBuilder does), the app launched to its main screen. */
	static Activity member(boolean tablet) throws Exception {
		AppRun.prepare(tablet);
		// Clears any Facebook session, so sharing must go through the Facebook login.
		Session.setActiveSession(null);
		AppRun.loggedIn("10020030", "5321234567");
		// The display name is stored on its own, because AppRun.loggedIn stores only the login
		// flag and the two numbers.
		new SharedPreferencesManager(org.robolectric.RuntimeEnvironment.getApplication()).saveString("userName", "Ayşe Yılmaz");
		return AppRun.launch();
	}

	/** Clicks the view with this id (menu, navigation or screen button) and follows what it starts. */
	static Activity open(Activity activity, int id) throws Exception {
		activity.findViewById(id).performClick();
		return AppRun.follow(activity);
	}

	/** Clicks the button with this text and follows what it starts. */
	static Activity click(Activity activity, int textId) throws Exception {
		String label = activity.getString(textId);
		// Breadth-first from the decor view, so the shallowest matching button wins; if no button
		// matches, an AssertionError is thrown.
		ArrayDeque<View> views = new ArrayDeque<>(List.of(activity.getWindow().getDecorView()));
		while (!views.isEmpty()) {
			View view = views.pop();
			if (view instanceof Button && label.contentEquals(((Button) view).getText())) {
				view.performClick();
				// Follows from the clicked screen, so the returned activity is the last one
				// started, or the same screen if nothing was started.
				return AppRun.follow(activity);
			}
			for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
				views.add(((ViewGroup) view).getChildAt(i));
			}
		}
		throw new AssertionError("no button " + label);
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** Taps Share and waits for the share popup that follows the shortened link. */
	private static Dialog sharePopup(Activity detail) throws Exception {
		// The latest dialog before the tap is kept, so a popup left over from an earlier share
		// cannot satisfy the wait; checking for the Mail view also passes over any other dialog
		// that shows up first.
		Dialog before = ShadowDialog.getLatestDialog();
		click(detail, R.string.button_share);
		AppRun.waitFor(() -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().isShowing()
				&& ShadowDialog.getLatestDialog().findViewById(R.id.digiSharePopupMail) != null);
		return ShadowDialog.getLatestDialog();
	}
}
