/*
 * Drives the app through AppRun under Robolectric to check three behaviours: background music
 * following the isMusicPlaying preference and the foreground task, device registration and its id
 * in the next launch's usage-log request, and the crash-report prompt. Each test calls
 * AppRun.prepare first, because that waits for the backend replacement and binds MusicService.
 * Results are then read from SharedPreferencesManager and from the backend's request log. State
 * carries from one launch to the next within a test through the shared preferences, which is how a
 * later launch sees what an earlier one stored.
 */
package com.cyneria.digivipclub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

/** Background music, device registration with the usage logs, and the crash-report prompt. */
@RunWith(RobolectricTestRunner.class)
public class AppServicesTest {

	@Test
	public void phoneMusicFollowsIsMusicPlaying() throws Exception {
		// Shared body with the tablet variant; only the qualifiers that AppRun.prepare sets
		// differ.
		music(false);
	}

	@Test
	public void tabletMusicFollowsIsMusicPlaying() throws Exception {
		music(true);
	}

	/** Off: the launcher leaves it silent. On: the launcher starts it, background pauses it, coming back resumes it. */
	private static void music(boolean tablet) throws Exception {
		AppRun.prepare(tablet);
		// The player is read by reflection from MusicService's field "player", so renaming that
		// field breaks this test; it can only be read after prepare has created the service.
		MediaPlayer player = ReflectionHelpers.getField(AppRun.music, "player");
		AppRun.launch();
		// The first launch runs with the preference unset, so the player must stay stopped.
		assertFalse(player.isPlaying());
		prefs().saveBoolean("isMusicPlaying", true);
		// A fresh splash start picks up the preference; AppRun.start does not follow on, so the
		// splash screen's next intent is still there to be taken below.
		Activity splash = AppRun.start(launcher());
		assertTrue(player.isPlaying());
		Intent next = shadowOf(splash).getNextStartedActivity();
		// Built by hand rather than through AppRun.follow, so the controller stays available to
		// drive pause, stop, restart and resume.
		ActivityController<? extends Activity> login = Robolectric.buildActivity(
				Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup();
		ActivityManager am = (ActivityManager) login.get().getSystemService(Context.ACTIVITY_SERVICE);
		ActivityManager.RunningTaskInfo home = new ActivityManager.RunningTaskInfo();
		// A running task whose top activity is a home-screen launcher is set before stopping, so
		// the app finds another app on top; the player must then pause.
		home.topActivity = new ComponentName("com.android.launcher3", "com.android.launcher3.Launcher");
		shadowOf(am).setTasks(List.of(home));
		login.pause().stop();
		assertFalse(player.isPlaying());
		// With the task list empty before restarting, no other app is reported on top, and the
		// player must resume.
		shadowOf(am).setTasks(List.of());
		login.restart().resume();
		assertTrue(player.isPlaying());
	}

	/** The login registers the device; the next start's logs carry its id and the member's data. */
	@Test
	public void registrationIdReachesTheNextStartsLogs() throws Exception {
		AppRun.prepare(false);
		Activity login = AppRun.launch();
		((EditText) login.findViewById(R.id.login_userinfo_txt)).setText("5321234567");
		((EditText) login.findViewById(R.id.login_password_txt)).setText("vip2024");
		login.findViewById(R.id.login_btn).performClick();
		// Waits for both the closing login screen and a non-empty registration_id, because the id
		// can arrive after the login has already finished.
		AppRun.waitFor(() -> login.isFinishing() && !TextUtils.isEmpty(prefs().getString("registration_id")));
		String id = prefs().getString("registration_id");
		// The social-media POST count is taken before the relaunch, so the wait at the end passes
		// only on a new post.
		long posts = socialPosts();
		AppRun.launch();
		AppRun.served(0, "GET service.loungeapp.example /iphone/LogMobileApplicationTransaction.ashx?Uuid=" + id + "&",
				"&device_type=1&", "&Username=10020030&");
		AppRun.waitFor(() -> socialPosts() > posts);
	}

	@Test
	public void registrationIdOfAnotherAppVersionIsDropped() throws Exception {
		AppRun.prepare(false);
		AppRun.loggedIn("10020031", "5427654321");
		// An id stored under app version 0 does not match the running version, which the test
		// expects to be 1 afterwards; so the launch must replace the id and store the current
		// version.
		prefs().saveString("registration_id", "id-of-version-0");
		prefs().saveInt("appVersion", 0);
		AppRun.launch();
		AppRun.waitFor(() -> !"id-of-version-0".equals(prefs().getString("registration_id")));
		assertEquals(1, prefs().getInt("appVersion"));
	}

	/** A crash is recorded; the next start asks about it; Close drops the record, so the start after asks no more. */
	@Test
	public void recordedCrashIsPromptedOnce() throws Exception {
		AppRun.prepare(false);
		AppRun.launch();
		// This thread has no handler of its own, so its uncaught exception goes to the default
		// uncaught-exception handler; join makes sure the crash is recorded before the relaunch.
		Thread crashing = new Thread(() -> {
			throw new IllegalStateException("card screen broke");
		});
		crashing.start();
		crashing.join();
		AppRun.launch();
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(prompt);
		assertTrue(prompt.isShowing());
		// The prompt's view is a ScrollView whose first child holds the recorded crash text.
		TextView text = (TextView) ((ScrollView) shadowOf(prompt).getView()).getChildAt(0);
		assertTrue(text.getText().toString().contains("card screen broke"));
		// The neutral button is Close; idling the main looper lets its click dismiss the dialog
		// and drop the record.
		prompt.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(prompt.isShowing());
		AppRun.launch();
		// The same dialog still being the latest shows that the third launch opened no new prompt.
		assertSame(prompt, ShadowAlertDialog.getLatestAlertDialog());
	}

	private static long socialPosts() {
		try {
			// Only exact matches count, so a line is counted only for a successful https POST to
			// the social-media path with status 200.
			return AppRun.requests().stream()
					.filter("https POST service.loungeapp.example /vipclub/socialmedia 200"::equals).count();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	private static Intent launcher() {
		return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClass(RuntimeEnvironment.getApplication(), SplashActivity.class);
	}

	private static SharedPreferencesManager prefs() {
		return new SharedPreferencesManager(RuntimeEnvironment.getApplication());
	}
}
