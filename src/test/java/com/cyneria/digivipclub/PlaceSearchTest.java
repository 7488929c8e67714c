/*
 * Robolectric tests that drive the place-privilege screens on phone and tablet layouts, from the
 * main screen through a category button or the search form to a results list. They check the
 * SearchPlaces.ashx query each path sends and the titles the result adapter lists. The helpers
 * share one flow: privileges logs in and opens the privilege screen, tap opens the next screen,
 * spinner waits for an adapter of known size, and pick sets a row until it holds. Each request
 * check first records the request count, so served compares only the requests made after that
 * point. The last test checks the sticky list adapter's section indexing directly.
 */
package com.cyneria.digivipclub;

import static com.cyneria.digivipclub.AppRun.byText;
import static com.cyneria.digivipclub.AppRun.served;
import static com.cyneria.digivipclub.MainMenuTest.started;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.cyneria.digivipclub.tablet.TabletPlaceDetailActivity;
import com.cyneria.digivipclub.tablet.TabletPlaceSearchActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/** Place privileges by category and the place search, with the query and list rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class PlaceSearchTest {

	/** The place privilege screen, opened from the main screen. */
	private static Activity privileges(boolean tablet) throws Exception {
		// The tablet flag picks the layout that the rest of this helper navigates.
		AppRun.prepare(tablet);
		AppRun.loggedIn("10020030", "5321234567");
		Activity main = AppRun.launch();
		// On tablet the privilege button sits in the action bar's custom view, not in the activity
		// layout, so it is looked up there.
		View button = tablet ? ((SherlockFragmentActivity) main).getSupportActionBar().getCustomView()
				.findViewById(R.id.navPlacePrivilegeButton) : main.findViewById(R.id.place_privilege_btn);
		button.performClick();
		return AppRun.follow(main);
	}

	/** Taps the button showing the text and returns the screen it opens. */
	private static Activity tap(Activity activity, int text) throws Exception {
		// The view is found by its visible string, so the same call works on phone and tablet
		// layouts whose view ids differ.
		byText(activity.getWindow().getDecorView(), activity.getString(text)).performClick();
		// started(activity) gives the intent the click recorded, and AppRun.start builds the next
		// screen from it.
		return AppRun.start(started(activity));
	}

	/** The titles a result screen lists. */
	private static List<String> titles(Activity results, int list) {
		StickyListHeadersListView view = (StickyListHeadersListView) results.findViewById(list);
		List<String> titles = new ArrayList<String>();
		// Reads the adapter rather than the child views, so rows not laid out on screen still
		// count. Each item is cast to Place, so the list must hold places.
		for (int i = 0; i < view.getAdapter().getCount(); i++) {
			titles.add(((Place) view.getAdapter().getItem(i)).Title);
		}
		return titles;
	}

	/**
	 * Returns the spinner only once its adapter holds exactly count rows, hint row at position 0
	 * included. For example, the city spinner is awaited at 3 rows: the hint and two cities.
	 */
	private static Spinner spinner(Activity activity, int id, int count) throws Exception {
		Spinner spinner = (Spinner) activity.findViewById(id);
		AppRun.waitFor(() -> spinner.getAdapter() != null && spinner.getAdapter().getCount() == count);
		return spinner;
	}

	/** Picks the row again while a late list (a city pick may fetch its districts twice) resets it. */
	private static void pick(Spinner spinner, int position) throws Exception {
		// Up to five attempts. A late adapter refresh can reset the selection after setSelection,
		// so the loop repeats until the position holds, and the assert below fails the test if it
		// never does.
		for (int i = 0; i < 5 && spinner.getSelectedItemPosition() != position; i++) {
			spinner.setSelection(position);
			AppRun.waitFor(() -> spinner.getSelectedItemPosition() == position);
			// The sleep and the main-looper idle let background loads finish and post their list
			// updates before the next check.
			Thread.sleep(300);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(position, spinner.getSelectedItemPosition());
	}

	/** Offline, the step shows the no-connection warning on the screen itself. */
	private static void offline(Activity search, Callable<?> step) throws Exception {
		ConnectivityManager connectivity = (ConnectivityManager) search.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo online = connectivity.getActiveNetworkInfo();
		// The active network is cleared only around the step. The saved one is restored
		// afterwards, so later requests in the same test go through again.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		step.call();
		shadowOf(connectivity).setActiveNetworkInfo(online);
		assertEquals(search.getString(R.string.warning_check_internet_connection), AppRun.dialogText(R.id.digiPopupMessage));
		// The dialog's base context being the search screen shows the warning was raised there
		// rather than on a newly opened screen.
		assertSame(search, ((ContextWrapper) ShadowDialog.getLatestDialog().getContext()).getBaseContext());
	}

	@Test
	public void phoneCategoryListsServerPlaces() throws Exception {
		Activity screen = privileges(false);
		// Count taken before the tap, so requests made while opening the privilege screen are not
		// compared.
		int from = AppRun.requests().size();
		Activity results = tap(screen, R.string.place_hotels);
		assertEquals(PlaceSearchDetailActivity.class, results.getClass());
		// A category button sends only a GroupBy value with no other filters: hotels send
		// GroupBy=2 here, and club bars send GroupBy=4 in the tablet test.
		served(from, "/iphone/SearchPlaces.ashx?GroupBy=2&NumberOfItemsPerPage=99999 200");
		assertEquals(List.of("Bella Butik Otel", "Boğaz Otel"), titles(results, R.id.stickyListView));
	}

	@Test
	public void tabletLatestPlacesAndCategoryList() throws Exception {
		Activity screen = privileges(true);
		ViewPager pager = (ViewPager) screen.findViewById(R.id.tabletPlacePrivilegeLatestPlacesPager);
		// The latest-places pager fills asynchronously, so the test waits for its adapter before
		// counting its five pages.
		AppRun.waitFor(() -> pager.getAdapter() != null);
		TextView title = (TextView) screen.findViewById(R.id.tabletPlacePrivilegeLatestPlacesTitle);
		assertEquals(5, pager.getAdapter().getCount());
		assertEquals("Ela Restoran", title.getText().toString());
		// Turning the page updates the shared title and text views to that page's place.
		pager.setCurrentItem(1);
		assertEquals("Bella Butik Otel", title.getText().toString());
		assertEquals("Hafta sonu konaklamada indirim.",
				((TextView) screen.findViewById(R.id.tabletPlacePrivilegeLatestPlacesText)).getText().toString());

		int from = AppRun.requests().size();
		Activity results = tap(screen, R.string.place_club_bars);
		assertEquals(TabletPlaceDetailActivity.class, results.getClass());
		served(from, "/iphone/SearchPlaces.ashx?GroupBy=4&NumberOfItemsPerPage=99999 200");
		assertEquals(List.of("Dans Kulübü", "Deniz Bar"), titles(results, R.id.tabletPlaceDetailStickyListView));
	}

	/** The first city (position 1) sets CityID and loads its districts. */
	@Test
	public void phoneSearchWithFirstCityAndItsDistrict() throws Exception {
		Activity search = tap(privileges(false), R.string.place_search);
		assertEquals(PlaceSearchActivity.class, search.getClass());
		// The category spinner is only awaited, not picked, so no PlaceTypeID enters the query
		// below.
		spinner(search, R.id.searchPlacePickCategory, 9);
		// City row 1 gives CityID=34 and loads five county rows, the hint plus four districts.
		// County row 1 then gives DistrictID=1.
		pick(spinner(search, R.id.searchPlacePickCity, 3), 1);
		pick(spinner(search, R.id.searchPlacePickCounty, 5), 1);
		int from = AppRun.requests().size();
		Activity results = tap(search, R.string.button_search);
		served(from, "/iphone/SearchPlaces.ashx?CityID=34&DistrictID=1&NumberOfItemsPerPage=99999 200");
		assertEquals(List.of("Ada Restoran", "Boğaz Otel"), titles(results, R.id.stickyListView));
	}

	@Test
	public void tabletSearchWithCategoryAndCity() throws Exception {
		Activity search = tap(privileges(true), R.string.place_search);
		assertEquals(TabletPlaceSearchActivity.class, search.getClass());
		// Category row 1 gives PlaceTypeID=1, and city row 2 gives CityID=6 with three county
		// rows. The county stays on its hint, so no DistrictID is sent.
		pick(spinner(search, R.id.tabletSearchPlacePickCategory, 9), 1);
		pick(spinner(search, R.id.tabletSearchPlacePickCity, 3), 2);
		spinner(search, R.id.tabletSearchPlacePickCounty, 3);
		int from = AppRun.requests().size();
		Activity results = tap(search, R.string.button_search);
		assertEquals(TabletPlaceDetailActivity.class, results.getClass());
		served(from, "/iphone/SearchPlaces.ashx?PlaceTypeID=1&CityID=6&NumberOfItemsPerPage=99999 200");
		assertEquals(List.of("Ela Restoran"), titles(results, R.id.tabletPlaceDetailStickyListView));

		// The search screen is still used after its results opened, and its button drives the
		// remaining searches.
		View button = byText(search.getWindow().getDecorView(), search.getString(R.string.button_search));
		// A city pick fetches districts, so offline it raises the warning; a search click offline
		// does the same.
		offline(search, () -> { pick(spinner(search, R.id.tabletSearchPlacePickCity, 3), 1); return null; });
		offline(search, () -> button.performClick());
		// Category and city set back to their hints leave the query.
		pick(spinner(search, R.id.tabletSearchPlacePickCategory, 9), 0);
		pick(spinner(search, R.id.tabletSearchPlacePickCity, 3), 0);
		((TextView) search.findViewById(R.id.tabletSearchPlaceKeyword)).setText("Ela");
		from = AppRun.requests().size();
		button.performClick();
		// With both pickers back on their hints, only the keyword remains in the query.
		served(from, "/iphone/SearchPlaces.ashx?SearchText=Ela&NumberOfItemsPerPage=99999 200");
	}

	private static TextView row(View row) {
		return (TextView) row.findViewById(R.id.spinnerText);
	}

	/** Spinner hint rows, and the query: nothing picked warns, a dropped district, trailing & trimmed, keyword encoded. */
	@Test
	public void searchSpinnersAndQueryRules() throws Exception {
		Activity search = tap(privileges(false), R.string.place_search);
		Spinner category = spinner(search, R.id.searchPlacePickCategory, 9);
		Spinner city = spinner(search, R.id.searchPlacePickCity, 3);
		CustomSpinnerAdapter categories = (CustomSpinnerAdapter) category.getAdapter();
		// Position 0 is the hint. In the closed spinner it renders in darker_gray, while
		// getDropDownView renders the same row in R.color.grey.
		TextView hint = row(categories.getView(0, null, category));
		assertEquals(search.getString(R.string.hint_search_place_pick_category), hint.getText().toString());
		assertEquals(search.getResources().getColor(android.R.color.darker_gray), hint.getCurrentTextColor());
		assertEquals(search.getResources().getColor(R.color.grey),
				row(categories.getDropDownView(0, null, category)).getCurrentTextColor());
		assertEquals("Restoran", row(categories.getView(1, null, category)).getText().toString());
		assertEquals("İstanbul", row(city.getAdapter().getDropDownView(1, null, city)).getText().toString());
		// Before any city is picked, the county spinner holds just its hint row.
		Spinner county = spinner(search, R.id.searchPlacePickCounty, 1);
		assertEquals(search.getString(R.string.hint_search_place_pick_county),
				row(county.getAdapter().getView(0, null, county)).getText().toString());

		View button = byText(search.getWindow().getDecorView(), search.getString(R.string.button_search));
		// With no category, city or keyword set, the search warns and starts no screen.
		button.performClick();
		assertEquals(search.getString(R.string.warning_search_place_pick), AppRun.dialogText(R.id.digiPopupMessage));
		assertNull(shadowOf(search).getNextStartedActivity());

		// A district picked and then set back to the hint leaves the query.
		pick(category, 5);
		// Category row 5 gives PlaceTypeID=5, and city row 1 gives CityID=34.
		pick(city, 1);
		county = spinner(search, R.id.searchPlacePickCounty, 5);
		// A district picked and then set back to row 0 drops DistrictID, so the query below
		// carries only PlaceTypeID and CityID.
		pick(county, 2);
		pick(county, 0);
		int from = AppRun.requests().size();
		button.performClick();
		assertEquals(PlaceSearchDetailActivity.class.getName(), started(search).getComponent().getClassName());
		served(from, "/iphone/SearchPlaces.ashx?PlaceTypeID=5&CityID=34&NumberOfItemsPerPage=99999 200");

		// The keyword goes last, encoded; nothing found warns.
		((TextView) search.findViewById(R.id.searchPlaceKeyword)).setText("Spa & Bar");
		from = AppRun.requests().size();
		button.performClick();
		// The keyword is form-encoded: spaces become + and & becomes %26. It is placed after the
		// other filters and before NumberOfItemsPerPage.
		served(from, "/iphone/SearchPlaces.ashx?PlaceTypeID=5&CityID=34&SearchText=Spa+%26+Bar&NumberOfItemsPerPage=99999 200");
		// The response arrives asynchronously, so the test waits for the empty-result warning. No
		// results screen is started.
		AppRun.waitFor(() -> search.getString(R.string.warning_search).equals(AppRun.dialogText(R.id.digiPopupMessage)));
		assertNull(shadowOf(search).getNextStartedActivity());

		// Offline, a city pick warns; category and city set back to their hints leave the query.
		offline(search, () -> { pick(city, 2); return null; });
		pick(category, 0);
		pick(city, 0);
		from = AppRun.requests().size();
		button.performClick();
		// With category and city on their hints, only SearchText is sent.
		served(from, "/iphone/SearchPlaces.ashx?SearchText=Spa+%26+Bar&NumberOfItemsPerPage=99999 200");
	}

	/** Sections by title initial: indices, letters, clamped sections, positions and headers. */
	@Test
	public void stickyListSectionsByInitial() throws Exception {
		// The adapter is built directly over six places, with the test application as its context.
		AppRun.prepare(false);
		List<Place> places = new ArrayList<Place>();
		for (String title : new String[] { "Ada", "Akdeniz", "Bella", "Cennet", "Cila", "Dans" }) {
			Place place = new Place();
			place.Title = title;
			places.add(place);
		}
		CustomStickyListAdapter adapter = new CustomStickyListAdapter(RuntimeEnvironment.getApplication(), places);
		// One section per distinct initial, in list order: A, B, C, D.
		assertArrayEquals(new Object[] { 'A', 'B', 'C', 'D' }, adapter.getSections());
		int[] positions = new int[6];
		// Probes sections -1 to 4. Both -1 and 0 give 0 (Ada), 1 gives 2 (Bella), 2 gives 3
		// (Cennet), and 3 gives 5 (Dans). Section 4, past the last one, is clamped to 5.
		for (int section = -1; section < 5; section++) {
			positions[section + 1] = adapter.getPositionForSection(section);
		}
		assertArrayEquals(new int[] { 0, 0, 2, 3, 5, 5 }, positions);
		int[] sections = new int[6];
		// Each position maps to its initial's section: Ada and Akdeniz to 0, Bella to 1, Cennet
		// and Cila to 2, Dans to 3.
		for (int position = 0; position < 6; position++) {
			sections[position] = adapter.getSectionForPosition(position);
		}
		assertArrayEquals(new int[] { 0, 0, 1, 2, 2, 3 }, sections);
		// Rows sharing an initial share a header id, so the sticky header changes only where Bella
		// starts the B rows.
		assertEquals(adapter.getHeaderId(0), adapter.getHeaderId(1));
		assertTrue(adapter.getHeaderId(1) != adapter.getHeaderId(2));
		// Position 4 is Cila, so its header shows C. With a null convertView and parent, the
		// adapter inflates a new header view.
		View header = adapter.getHeaderView(4, null, null);
		assertEquals("C", ((TextView) header.findViewById(R.id.stickyHeaderText)).getText().toString());
	}
}
