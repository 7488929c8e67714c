/*
 * Covers the login screen on phone and tablet against the backend replacement: the logins that
 * succeed and what they store, refusals, the order of the form's checks, the lost-password popup
 * and server calls that fail. Interactions go through tap(), which clicks, waits until either a
 * popup with a message is showing or the screen is finishing, then closes the popup and returns
 * its text. A null result therefore means the screen moved on. Stored state is read back through
 * SharedPreferencesManager under the keys the app writes.
 */
package com.cyneria.digivipclub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.SocketAddress;
import java.net.URI;
import java.util.List;

import com.cyneria.digivipclub.tablet.TabletSocialNetworkActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Login on phone and tablet: the members' outcomes, the form's checks, lost password and the register note. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

	@Test
	public void phoneVipLogsInByPhoneNumber() throws Exception {
		AppRun.prepare(false);
		Activity login = AppRun.launch();
		type(login, R.id.login_userinfo_txt, "5321234567");
		type(login, R.id.login_password_txt, "vip2024");
		// Null means no popup was shown: the screen finished and started the social network screen
		// checked next.
		assertNull(tap(login, login.findViewById(R.id.login_btn)));
		assertEquals(SocialNetworkActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
		SharedPreferencesManager prefs = prefs();
		assertTrue(prefs.getBoolean("login_done"));
		// A login by phone number still stores the account number the server returns.
		assertEquals("10020030", prefs.getString("accountNo"));
		assertEquals("5321234567", prefs.getString("phoneNo"));
		assertEquals("Ayşe Yılmaz", prefs.getString("userName"));
	}

	@Test
	public void tabletVipLogsInByAccountNumber() throws Exception {
		AppRun.prepare(true);
		Activity login = AppRun.launch();
		// The account-number tab must be chosen before a customer number is typed.
		login.findViewById(R.id.tabletLoginUserNoButton).performClick();
		type(login, R.id.tabletLoginUserInfo, "10020030");
		type(login, R.id.tabletLoginPassword, "vip2024");
		assertNull(tap(login, login.findViewById(R.id.tabletLoginButton)));
		assertEquals(TabletSocialNetworkActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
		assertTrue(prefs().getBoolean("login_done"));
		assertEquals("10020030", prefs().getString("accountNo"));
		assertEquals("Ayşe Yılmaz", prefs().getString("userName"));
	}

	/** A wrong password shows the server's message; a member without the VIP profile the club-members-only one. */
	@Test
	public void tabletRefusesWrongPasswordAndNonVipMember() throws Exception {
		AppRun.prepare(true);
		Activity login = AppRun.launch();
		type(login, R.id.tabletLoginUserInfo, "5321234567");
		type(login, R.id.tabletLoginPassword, "vip2025");
		// This message comes from the server, so the test depends on the backend replacement's
		// text.
		assertEquals("Şifreniz hatalı.", tap(login, login.findViewById(R.id.tabletLoginButton)));
		type(login, R.id.tabletLoginUserInfo, "5427654321");
		type(login, R.id.tabletLoginPassword, "uye2024");
		assertEquals("Bu uygulamadan sadece DIGI VIPCLUB üyeleri yararlanabilir.",
				tap(login, login.findViewById(R.id.tabletLoginButton)));
		// After both refusals the screen stays open and no login flag is stored.
		assertFalse(login.isFinishing());
		assertFalse(prefs().getBoolean("login_done"));
	}

	@Test
	public void phoneFormChecksInOrderAndRegisterNote() throws Exception {
		AppRun.prepare(false);
		formChecks(AppRun.launch(), R.id.login_userinfo_txt, R.id.login_password_txt, R.id.login_btn, R.id.userno_btn,
				R.id.loginRegisterText);
	}

	@Test
	public void tabletFormChecksInOrderAndRegisterNote() throws Exception {
		AppRun.prepare(true);
		formChecks(AppRun.launch(), R.id.tabletLoginUserInfo, R.id.tabletLoginPassword, R.id.tabletLoginButton,
				R.id.tabletLoginUserNoButton, R.id.tabletLoginRegisterText);
	}

	/** The popup takes only a mobile number; a member's gets the reset, anyone else's the server's answer. */
	@Test
	public void phoneLostPasswordReachesServer() throws Exception {
		AppRun.prepare(false);
		Activity login = AppRun.launch();
		// The first number belongs to a member and gets the app's own reset message; the second is
		// unknown, so the server's text is shown.
		assertEquals(str(R.string.login_lost_password_message), lostPassword(login, R.id.lostpass_btn, "5321234567"));
		assertEquals("Bu telefon numarasına kayıtlı üye bulunamadı.", lostPassword(login, R.id.lostpass_btn, "5009998877"));
		login.findViewById(R.id.lostpass_btn).performClick();
		Dialog popup = ShadowDialog.getLatestDialog();
		((EditText) popup.findViewById(R.id.digiLostPasswordPopupPhoneNo)).setText("6321234567");
		popup.findViewById(R.id.digiLostPasswordPopupDone).performClick();
		TextView hint = (TextView) popup.findViewById(R.id.digiLostPasswordPopupHint);
		assertTrue(popup.isShowing());
		assertEquals(View.VISIBLE, hint.getVisibility());
		assertEquals(str(R.string.login_empty_phone), hint.getText().toString());
	}

	/** A server call that fails gives the http_error message (login, lost password, logout). */
	@Test
	public void tabletFailedServerCallsShowHttpError() throws Exception {
		AppRun.prepare(true);
		Activity login = AppRun.launch();
		// The way to the login server breaks: every connection to it is dropped at once.
		ProxySelector direct = ProxySelector.getDefault();
		// Port 0 picks a free port on the loopback address.
		try (ServerSocket deadEnd = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
			new Thread(() -> {
				try {
					while (true) {
						// Each accepted connection is closed at once, so a request sent through
						// this proxy gets no answer; accept throws once try-with-resources closes
						// the socket, which ends the thread.
						deadEnd.accept().close();
					}
				} catch (IOException closed) {
				}
			}).start();
			// Every URI is routed through the dead proxy, so each server call fails in the same
			// way.
			ProxySelector.setDefault(new ProxySelector() {
				@Override
				public List<Proxy> select(URI uri) {
					return List.of(new Proxy(Proxy.Type.HTTP, deadEnd.getLocalSocketAddress()));
				}

				@Override
				public void connectFailed(URI uri, SocketAddress address, IOException e) {
				}
			});
			type(login, R.id.tabletLoginUserInfo, "5321234567");
			type(login, R.id.tabletLoginPassword, "vip2024");
			assertEquals(str(R.string.http_error), tap(login, login.findViewById(R.id.tabletLoginButton)));
			assertEquals(str(R.string.http_error), lostPassword(login, R.id.tabletLoginLostPasswordButton, "5321234567"));
		} finally {
			ProxySelector.setDefault(direct);
		}
		// The failed login must leave no login flag behind.
		assertFalse(prefs().getBoolean("login_done"));
		// Logout with a session the server has already ended.
		AppRun.loggedIn("10020030", "5321234567");
		// The stored session id is sent with the logout; since that call fails, the member must
		// stay logged in.
		prefs().saveString("sessionId", "ended-session");
		Activity main = AppRun.launch();
		// The logout button lives in the action bar's custom view, not in the content view, so it
		// is looked up there.
		View logout = ((com.actionbarsherlock.app.SherlockFragmentActivity) main).getSupportActionBar().getCustomView()
				.findViewById(R.id.navLogoutButton);
		assertEquals(str(R.string.http_error), tap(main, logout));
		assertTrue(prefs().getBoolean("login_done"));
	}

	/**
	 * Each step changes just enough that the next check is reached, which pins their order:
	 * register note, connection, empty password, empty phone, password length, phone format, then
	 * the account tab's empty and non-numeric cases.
	 */
	private static void formChecks(Activity login, int user, int password, int button, int accountTab, int register)
			throws Exception {
		View loginButton = login.findViewById(button);
		assertEquals(str(R.string.register_popup_message), tap(login, login.findViewById(register)));
		ConnectivityManager connectivity = (ConnectivityManager) login.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo online = connectivity.getActiveNetworkInfo();
		// With a null active network the app sees no connection; the original info is put back
		// right after.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		assertEquals(str(R.string.warning_check_internet_connection), tap(login, loginButton));
		shadowOf(connectivity).setActiveNetworkInfo(online);
		assertEquals(str(R.string.login_empty_password), tap(login, loginButton));
		type(login, password, "vip2024");
		assertEquals(str(R.string.login_empty_phone), tap(login, loginButton));
		type(login, user, "6321234567");
		// 129 characters is expected to go over the password limit; the phone is invalid too, so
		// the password check must run before the phone-format check.
		type(login, password, "x".repeat(129));
		assertEquals(str(R.string.warning_login_password), tap(login, loginButton));
		type(login, password, "vip2024");
		assertEquals(str(R.string.warning_login_phone_no), tap(login, loginButton));
		// Nine digits is one short of the ten-digit numbers used elsewhere, and it fails the same
		// check.
		type(login, user, "532123456");
		assertEquals(str(R.string.warning_login_phone_no), tap(login, loginButton));
		login.findViewById(accountTab).performClick();
		type(login, user, "");
		assertEquals(str(R.string.login_empty_accno), tap(login, loginButton));
		// A letter in the account number fails the customer-number check.
		type(login, user, "1002003a");
		assertEquals(str(R.string.warning_login_customer_no), tap(login, loginButton));
	}

	/** Sends the number from the lost-password popup and returns the message of the popup that answers. */
	private static String lostPassword(Activity login, int button, String phoneNo) throws Exception {
		login.findViewById(button).performClick();
		Dialog popup = ShadowDialog.getLatestDialog();
		((EditText) popup.findViewById(R.id.digiLostPasswordPopupPhoneNo)).setText(phoneNo);
		return tap(login, popup.findViewById(R.id.digiLostPasswordPopupDone));
	}

	/** Taps the view, waits for a popup or the screen to close, and returns the popup's message (closing it). */
	private static String tap(Activity activity, View view) throws Exception {
		view.performClick();
		// isFinishing covers a successful login, which closes the screen without showing a popup.
		AppRun.waitFor(() -> activity.isFinishing() || AppRun.dialogText(R.id.digiPopupMessage) != null);
		String message = AppRun.dialogText(R.id.digiPopupMessage);
		if (message != null) {
			// Closing the popup lets the next tap wait for a fresh message; a popup still showing
			// would satisfy that wait at once.
			ShadowDialog.getLatestDialog().findViewById(R.id.digiPopupOk).performClick();
		}
		return message;
	}

	private static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	private static String str(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	private static SharedPreferencesManager prefs() {
		return new SharedPreferencesManager(RuntimeEnvironment.getApplication());
	}
}
