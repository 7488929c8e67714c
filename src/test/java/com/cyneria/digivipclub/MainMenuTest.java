/*
 * Robolectric tests that drive a logged-in member's main screen on phone and tablet: carousel taps
 * open brand or place detail screens, the call buttons dial, the privilege page opens, the menus
 * navigate and logout clears the stored login. Every test calls AppRun.prepare before anything
 * else, either directly or through carousel or login. Started intents are read from each
 * activity's shadow queue. getNextStartedActivity removes the intent it returns, so the order of
 * clicks and reads must match.
 */
package com.cyneria.digivipclub;

import static com.cyneria.digivipclub.AppRun.byText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.cyneria.digivipclub.tablet.TabletLoginActivity;
import com.cyneria.digivipclub.tablet.TabletSingleBrandDetailActivity;
import com.cyneria.digivipclub.tablet.TabletSinglePlaceDetailActivity;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;


import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Main carousel and its taps, the phone call buttons, the club privilege page, navigation and logout. */
@RunWith(RobolectricTestRunner.class)
public class MainMenuTest {

	/** The next activity the given one starts, waiting for background work. */
	static Intent started(Activity activity) throws Exception {
		// peekNextStartedActivity leaves the intent queued, so the get on the next line returns
		// that same intent and removes it.
		AppRun.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
		return shadowOf(activity).getNextStartedActivity();
	}

	/** Taps the carousel page showing this title and returns what it opens. */
	private static Intent tapArticle(Activity main, String title) throws Exception {
		ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
		// The page's title only appears once its data has loaded, so the lookup waits for it
		// before climbing two parents to the page's image.
		AppRun.waitFor(() -> byText(pager, title) != null);
		((View) byText(pager, title).getParent().getParent()).findViewById(R.id.place_image).performClick();
		return started(main);
	}

	/**
	 * Returns the original main activity, not the rebuilt one, so callers can keep tapping its
	 * buttons.
	 */
	private static Activity carousel(boolean tablet, Class<?> brandScreen, Class<?> placeScreen) throws Exception {
		AppRun.prepare(tablet);
		AppRun.loggedIn("10020030", "5321234567");
		Activity main = AppRun.launch();
		ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
		AppRun.waitFor(() -> pager.getAdapter() != null);
		// Four carousel pages are expected for the logged-in member's data.
		assertEquals(4, pager.getAdapter().getCount());

		Intent brand = tapArticle(main, "Lezzet Çikolata");
		assertEquals(brandScreen.getName(), brand.getComponent().getClassName());
		// The brand travels as a JSON string in the BrandDetailObject extra; parsing it shows
		// which brand, here Id 201, was opened.
		assertEquals("201", new JSONObject(brand.getStringExtra("BrandDetailObject")).getString("Id"));

		// The place article sits on the second page (index 1), so the pager is moved there before
		// the tap.
		pager.setCurrentItem(1);
		Intent place = tapArticle(main, "Boğaz Otel");
		assertEquals(placeScreen.getName(), place.getComponent().getClassName());
		assertEquals("103", new JSONObject(place.getStringExtra("place")).getString("Id"));
		// rebuilt after the process was killed in the background, the page still opens its article
		place = tapArticle(PlaceDetailTest.rebuilt(main), "Boğaz Otel");
		// The rebuilt activity has its own shadow queue, so started reads the intent from the
		// rebuilt activity and not from main.
		assertEquals("103", new JSONObject(place.getStringExtra("place")).getString("Id"));
		return main;
	}

	@Test
	public void phoneCarouselOpensMarkAndPlaceAndCallButtonsDial() throws Exception {
		Activity main = carousel(false, BrandDetailActivity.class, PlaceDetailActivity.class);
		View root = main.getWindow().getDecorView();
		// The dial intent is read without waiting, so each call button must start it during the
		// click itself.
		byText(root, main.getString(R.string.call_turkiye)).performClick();
		Intent dial = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		// The number goes in a tel: URI as the intent's data; the second button dials a different
		// number.
		assertEquals("tel:08505550123", dial.getDataString());
		byText(root, main.getString(R.string.call_kktc)).performClick();
		assertEquals("tel:03926660123", shadowOf(main).getNextStartedActivity().getDataString());
	}

	@Test
	public void clubPrivilegePageShowsTitleAndText() throws Exception {
		AppRun.prepare(false);
		AppRun.loggedIn("10020030", "5321234567");
		Activity main = AppRun.launch();
		main.findViewById(R.id.digi_privilege_btn).performClick();
		// AppRun.follow gives the activity the click started, here the privilege page.
		Activity page = AppRun.follow(main);
		assertEquals(CyneriaPrivilegeActivity.class, page.getClass());
		assertEquals(page.getString(R.string.cyneria_privilege_title),
				((TextView) page.findViewById(R.id.cyneriaPrivilegeTitle)).getText().toString());
		String text = ((TextView) page.findViewById(R.id.cyneriaPrivilegeText)).getText().toString();
		// Passing the text as the assertion message shows the actual text on failure; no '<' may
		// remain, so markup in the source text must not show raw.
		assertTrue(text, text.contains("Anlaşmalı mekanlarda indirim") && !text.contains("<"));
	}

	/** Logs the VIP member in through the login screen and the server, then starts the app again. */
	static Activity login(boolean tablet) throws Exception {
		// Unlike carousel, this goes through the real login screen. The field and button ids
		// differ between phone and tablet layouts.
		AppRun.prepare(tablet);
		Activity login = AppRun.launch();
		((TextView) login.findViewById(tablet ? R.id.tabletLoginUserInfo : R.id.login_userinfo_txt)).setText("5321234567");
		((TextView) login.findViewById(tablet ? R.id.tabletLoginPassword : R.id.login_password_txt)).setText("vip2024");
		login.findViewById(tablet ? R.id.tabletLoginButton : R.id.login_btn).performClick();
		// The started intent is dropped; waiting for it only makes sure the login answer arrived
		// before the app is launched again as a logged-in member.
		started(login);
		return AppRun.launch();
	}

	/** Taps each button and returns the class names of the screens opened, in order. */
	private static String opened(Activity activity, View root, int... buttons) {
		// Each click's intent is taken at once with no waiting, so every button must start its
		// screen synchronously.
		StringBuilder names = new StringBuilder();
		for (int id : buttons) {
			root.findViewById(id).performClick();
			Intent next = shadowOf(activity).getNextStartedActivity();
			// A button that starts nothing adds "-". getShortClassName is relative to the package,
			// e.g. ".AboutActivity" or ".tablet.TabletAboutActivity". Buttons home then about give
			// "- .AboutActivity".
			names.append(next == null ? "-" : next.getComponent().getShortClassName()).append(' ');
		}
		return names.toString().trim();
	}

	@Test
	public void phoneMenuSlidesOpensScreensAndLogsOut() throws Exception {
		Activity main = login(false);
		SlidingMenu menu = ((DigiMainActivity) main).getSlidingMenu();
		// The home menu item toggles the sliding menu: the first click opens it and the second
		// closes it.
		shadowOf(main).clickMenuItem(android.R.id.home);
		assertTrue(menu.isMenuShowing());
		shadowOf(main).clickMenuItem(android.R.id.home);
		assertFalse(menu.isMenuShowing());

		// The home entry on the home screen only closes the menu; the others open their screens above it.
		assertEquals("- .CyneriaPrivilegeActivity .PlacePrivilegeActivity .BrandPrivilegeActivity "
				+ ".LifePrivilegeActivity .ShowCardActivity .PreferenceActivity .ContactActivity .AboutActivity",
				opened(main, main.getWindow().getDecorView(), R.id.menuHomeButton, R.id.menuCyneriaPrivilegeButton,
						R.id.menuPlacePrivilegeButton, R.id.menuBrandPrivilegeButton, R.id.menuLifePrivilegeButton,
						R.id.menuShowCardButton, R.id.menuPreferenceButton, R.id.menuContactButton, R.id.menuAboutButton));
		// The screens opened above it must not finish the main screen.
		assertFalse(main.isFinishing());

		// Another screen's menu opens home in its place.
		Activity about = AppRun.start(new Intent(main, AboutActivity.class));
		about.findViewById(R.id.menuHomeButton).performClick();
		Intent home = shadowOf(about).getNextStartedActivity();
		assertEquals(DigiMainActivity.class.getName(), home.getComponent().getClassName());
		// Home is started with CLEAR_TOP and the about screen finishes, so home replaces it
		// instead of stacking a second copy.
		assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0 && about.isFinishing());

		main.findViewById(R.id.menuLogoutButton).performClick();
		Intent login = started(main);
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
		// Only these two flags are masked out, so any other flags on the login intent do not
		// affect the check.
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK,
				login.getFlags() & (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
		// After logout the stored login flag reads false, so a later launch would not count as
		// logged in.
		assertFalse(new SharedPreferencesManager(main).getBoolean(Constants.LOGIN_DONE));
		// The ended session is not kept for a later lost-password request.
		assertNull(new SharedPreferencesManager(main).getString(Constants.SESSION_ID));
	}

	@Test
	public void tabletNavigationOpensScreensAndLogsOut() throws Exception {
		Activity main = login(true);
		View bar = ((SherlockFragmentActivity) main).getSupportActionBar().getCustomView();
		// The tablet's logout button lives in the action bar's custom view and must be visible for
		// a logged-in member.
		assertEquals(View.VISIBLE, bar.findViewById(R.id.navLogoutButton).getVisibility());
		// The tablet bar has no entry for the club privilege page. Its home button on the home
		// screen starts nothing, hence the leading "-".
		assertEquals("- .tablet.TabletPlacePrivilegeActivity .tablet.TabletBrandPrivilegeActivity "
				+ ".tablet.TabletLifePrivilegeActivity .tablet.TabletShowCardActivity .tablet.TabletPreferenceActivity "
				+ ".tablet.TabletContactActivity .tablet.TabletAboutActivity",
				opened(main, bar, R.id.navHomeButton, R.id.navPlacePrivilegeButton, R.id.navBrandPrivilegeButton,
						R.id.navLifePrivilegeButton, R.id.navShowCardButton, R.id.navPreferenceButton,
						R.id.navContactButton, R.id.navAboutButton));

		bar.findViewById(R.id.navLogoutButton).performClick();
		Intent login = started(main);
		assertEquals(TabletLoginActivity.class.getName(), login.getComponent().getClassName());
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK,
				login.getFlags() & (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
		assertFalse(new SharedPreferencesManager(main).getBoolean(Constants.LOGIN_DONE));
	}

	@Test
	public void tabletCarouselOpensTabletDetails() throws Exception {
		// The returned main activity is not needed here; carousel's own assertions are the whole
		// test.
		carousel(true, TabletSingleBrandDetailActivity.class, TabletSinglePlaceDetailActivity.class);
	}
}
