package com.cyneria.digivipclub;

import static com.cyneria.digivipclub.AppRun.byText;
import static com.cyneria.digivipclub.AppRun.served;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.cyneria.digivipclub.tablet.TabletListActivity;
import com.cyneria.digivipclub.tablet.TabletMapActivity;
import com.cyneria.digivipclub.tablet.TabletSinglePlaceDetailActivity;
import com.google.android.gms.common.ConnectionResult;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;


import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/** Nearby places: the map of the places around the last known location, its list, and the way to a place. */
@RunWith(RobolectricTestRunner.class)
public class NearbyTest {

	/** Row of the first place (Ada Restoran, written "41,0430" / "29,0050") on the map stand-in. */
	static final String ADA_ON_MAP = "Ada Restoran\nBoğaz kıyısında balık\n41.043, 29.005";

	@Test
	public void phoneMapListAndDetail() throws Exception {
		Activity privileges = privileges(false);
		tap(privileges, R.string.place_nearby);
		Activity noFix = AppRun.follow(privileges);
		assertEquals(DigiMapActivity.class, noFix.getClass());
		AppRun.waitFor(() -> AppRun.dialogText(R.id.digiAlertPopupMessage) != null);
		assertEquals(noFix.getString(R.string.warning_location_is_unavailable), AppRun.dialogText(R.id.digiAlertPopupMessage));

		FragmentActivity map = nearby(privileges, R.id.mapView);
		// the action-bar button switches to the list of the same places, and a row opens its place
		shadowOf(map).clickMenuItem(1);
		AppRun.waitFor(() -> map.findViewById(R.id.mapListStickyListView) != null);
		StickyListHeadersListView list = (StickyListHeadersListView) map.findViewById(R.id.mapListStickyListView);
		assertEquals(9, list.getAdapter().getCount());
		list.getWrappedList().performItemClick(null, 3, 3);
		assertEquals("Boğaz Otel", opened(map, PlaceDetailActivity.class).getString("Title"));
		// and back to the map, whose info window opens the place's detail
		shadowOf(map).clickMenuItem(1);
		ViewGroup rows = markers(map, R.id.mapView);
		rows.getChildAt(1).performClick();
		assertEquals("101", opened(map, PlaceDetailActivity.class).getString("Id"));
	}

	@Test
	public void tabletMapListAndDetail() throws Exception {
		Activity privileges = privileges(true);
		tap(privileges, R.string.place_nearby);
		Activity map = AppRun.follow(privileges);
		assertEquals(TabletMapActivity.class, map.getClass());
		AppRun.waitFor(() -> AppRun.dialogText(R.id.digiPopupMessage) != null);
		assertEquals(map.getString(R.string.warning_location_is_unavailable), AppRun.dialogText(R.id.digiPopupMessage));
		ShadowDialog.getLatestDialog().findViewById(R.id.digiPopupOk).performClick();
		AppRun.waitFor(map::isFinishing);

		FragmentActivity tabletMap = nearby(privileges, R.id.tabletMapView);
		markers(tabletMap, R.id.tabletMapView).getChildAt(1).performClick();
		assertEquals("101", opened(tabletMap, TabletSinglePlaceDetailActivity.class).getString("Id"));
		// the action-bar button shows the list of the same places, the first one in detail
		actionBar(tabletMap).findViewById(R.id.tabletActionbarMapList).performClick();
		Intent next = shadowOf(tabletMap).getNextStartedActivity();
		assertEquals(TabletListActivity.class.getName(), next.getComponent().getClassName());
		SherlockFragmentActivity list = (SherlockFragmentActivity) AppRun.start(next);
		assertEquals(9, ((StickyListHeadersListView) list.findViewById(R.id.tabletMapListStickyListView)).getAdapter().getCount());
		assertEquals("Ada Restoran", ((TextView) list.findViewById(R.id.tabletMapListDetailTitle)).getText().toString());
		actionBar(list).findViewById(R.id.tabletActionbarMapList).performClick();
		assertTrue(list.isFinishing());
	}

	/** A list of no places shows its empty view, with no wait over it. */
	@Test
	public void phoneListOfNoPlaces() throws Exception {
		FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		MapListFragment list = new MapListFragment();
		Bundle args = new Bundle();
		args.putString(Constants.MAP_PLACE_PASS_TO_FRAGMENT, "{\"Place\":[]}");
		list.setArguments(args);
		host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, list).commit();
		host.getSupportFragmentManager().executePendingTransactions();
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertTrue(list.getView().findViewById(R.id.empty).isShown());
	}

	/** The list the tablet map opens before it found places shows its empty view and no place. */
	@Test
	public void tabletListOfNoPlaces() throws Exception {
		AppRun.prepare(true);
		AppRun.loggedIn("10020030", "5321234567");
		Activity list = AppRun.start(new Intent(RuntimeEnvironment.getApplication(), TabletListActivity.class)
				.putExtra("MapPlacePassToFragment", (String) null));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertTrue(list.findViewById(R.id.tabletMapListEmpty).isShown());
		assertFalse(list.findViewById(R.id.tabletMapListDetailShowCard).isShown());
	}

	/** Cancelling the wait closes the tablet map, and the search it cancels shows nothing afterwards. */
	@Test
	public void tabletSearchCancelled() throws Exception {
		AppRun.prepare(true);
		AppRun.loggedIn("10020030", "5321234567");
		fix(38.42, 27.14); // no place near: the answer would warn that none was found
		// the search waits until the wait is cancelled
		CountDownLatch hold = new CountDownLatch(1);
		AsyncTask.SERIAL_EXECUTOR.execute(() -> {
			try {
				hold.await(30, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
			}
		});
		Activity map = Robolectric.buildActivity(TabletMapActivity.class).setup().get();
		ShadowDialog.getLatestDialog().cancel();
		AppRun.waitFor(map::isFinishing);
		hold.countDown();
		AtomicBoolean done = new AtomicBoolean();
		AsyncTask.SERIAL_EXECUTOR.execute(() -> done.set(true));
		AppRun.waitFor(done::get);
		assertNull(AppRun.dialogText(R.id.digiPopupMessage));
	}

	/** A Play services error on the tablet map stays shown over a turn. */
	@Test
	public void tabletMapErrorOverTurn() throws Exception {
		AppRun.prepare(true);
		AppRun.loggedIn("10020030", "5321234567");
		ActivityController<TabletMapActivity> controller = Robolectric.buildActivity(TabletMapActivity.class).setup();
		controller.get().onConnectionFailed(new ConnectionResult(2, null));
		controller.recreate();
		AppRun.waitFor(() -> true);
		DialogFragment error = (DialogFragment) controller.get().getSupportFragmentManager().findFragmentByTag("");
		assertTrue(error.getDialog().isShowing());
	}

	/** The place privileges screen of a logged-in member, reached from the main screen. */
	static Activity privileges(boolean tablet) throws Exception {
		AppRun.prepare(tablet);
		AppRun.loggedIn("10020030", "5321234567");
		Activity main = AppRun.launch();
		if (tablet) {
			actionBar(main).findViewById(R.id.navPlacePrivilegeButton).performClick();
		} else {
			main.findViewById(R.id.place_privilege_btn).performClick();
		}
		return AppRun.follow(main);
	}

	/** Opens the nearby places from the privileges screen with a fix at the nearby spot; waits for the markers. */
	static FragmentActivity nearby(Activity privileges, int mapId) throws Exception {
		fix(41.045, 29.000);
		int from = AppRun.requests().size();
		tap(privileges, R.string.place_nearby);
		FragmentActivity map = (FragmentActivity) AppRun.follow(privileges);
		served(from, "GET service.members.example /iphone/SearchPlaces.ashx?Latitude=41.045&Longitude=29.0&", " 200");
		ViewGroup rows = markers(map, mapId);
		// the map stand-in's header, then one row per place; coordinates written with a decimal comma are read as dots
		assertEquals(10, rows.getChildCount());
		assertEquals(ADA_ON_MAP, ((TextView) rows.getChildAt(1)).getText().toString());
		return map;
	}

	/** Makes this the device's last known location. */
	static void fix(double latitude, double longitude) {
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(latitude);
		here.setLongitude(longitude);
		LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
	}

	/** The rows of the map stand-in, once the markers are drawn. */
	static ViewGroup markers(FragmentActivity map, int mapId) throws Exception {
		ViewGroup[] rows = new ViewGroup[1];
		AppRun.waitFor(() -> {
			android.support.v4.app.Fragment fragment = map.getSupportFragmentManager().findFragmentById(mapId);
			View view = fragment == null ? null : fragment.getView();
			while (view instanceof FrameLayout) {
				view = ((ViewGroup) view).getChildAt(0);
			}
			rows[0] = (ViewGroup) view;
			return view != null && rows[0].getChildCount() > 1;
		});
		return rows[0];
	}

	/** The "place" extra of the detail screen the activity started last. */
	static JSONObject opened(Activity from, Class<?> screen) throws Exception {
		Intent next = shadowOf(from).getNextStartedActivity();
		assertEquals(screen.getName(), next.getComponent().getClassName());
		return new JSONObject(next.getStringExtra("place"));
	}

	static View actionBar(Activity activity) {
		return ((SherlockFragmentActivity) activity).getSupportActionBar().getCustomView();
	}

	/** Clicks the view showing this text, as the user would. */
	static void tap(Activity activity, int textId) {
		byText(activity.getWindow().getDecorView(), activity.getString(textId)).performClick();
	}

}
