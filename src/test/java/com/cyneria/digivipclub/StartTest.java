/*
 * Checks where AppRun.launch() lands: the login screen before anyone is logged in, then the main
 * screen once a member is. AppRun.prepare's flag picks phone or tablet, and each device type must
 * get its own screens.
 */
package com.cyneria.digivipclub;

import static org.junit.Assert.assertEquals;

import com.cyneria.digivipclub.tablet.TabletDigiMainActivity;
import com.cyneria.digivipclub.tablet.TabletLoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Start and routing: the launcher opens login, or main once logged in, for the device type. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void phoneRoutesToLoginThenMain() throws Exception {
		AppRun.prepare(false);
		assertEquals(LoginActivity.class, AppRun.launch().getClass());
		// Only the stored login changes between the two launches, so it alone decides the route.
		AppRun.loggedIn("10020030", "5321234567");
		assertEquals(DigiMainActivity.class, AppRun.launch().getClass());
	}

	@Test
	public void tabletRoutesToLoginThenMain() throws Exception {
		AppRun.prepare(true);
		assertEquals(TabletLoginActivity.class, AppRun.launch().getClass());
		AppRun.loggedIn("10020030", "5321234567");
		assertEquals(TabletDigiMainActivity.class, AppRun.launch().getClass());
	}
}
