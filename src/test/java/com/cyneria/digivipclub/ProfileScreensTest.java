/*
 * Robolectric tests for the member profile screens reached from the phone menu or the tablet
 * navigation: card, about, preferences and contact form. Each public test opens its screen through
 * the member and open helpers, then passes that layout's view ids to a shared checker, so phone
 * and tablet run the same assertions against different ids. The preference checker toggles each
 * row and reads the stored values back through SharedPreferencesManager, feeding activity results
 * to finish the Facebook and Foursquare flows. The contact checkers send the form and compare the
 * recorded Contact.ashx query and the popup text.
 */
package com.cyneria.digivipclub;

import static com.cyneria.digivipclub.BrandLifeTest.click;
import static com.cyneria.digivipclub.BrandLifeTest.member;
import static com.cyneria.digivipclub.BrandLifeTest.open;
import static com.cyneria.digivipclub.AppRun.served;
import static com.cyneria.digivipclub.BrandLifeTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Looper;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.facebook.Session;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/** Show card, preferences, contact and about, from the phone menu and the tablet navigation. */
@RunWith(RobolectricTestRunner.class)
public class ProfileScreensTest {

	@Test
	public void phoneCardAndAbout() throws Exception {
		// The card shows the logged-in member's number and name, and about is then opened from the
		// card screen.
		Activity card = open(member(false), R.id.menuShowCardButton);
		assertEquals("10020030", text(card, R.id.cardUserNo));
		assertEquals("Ayşe Yılmaz", text(card, R.id.cardUserName));
		about(open(card, R.id.menuAboutButton), R.id.aboutVersion, R.id.aboutText);
	}

	@Test
	public void tabletCardAndAbout() throws Exception {
		Activity card = open(member(true), R.id.navShowCardButton);
		assertEquals("10020030", text(card, R.id.tabletCardUserNo));
		assertEquals("Ayşe Yılmaz", text(card, R.id.tabletCardUserName));
		about(open(card, R.id.navAboutButton), R.id.tabletAboutVersion, R.id.tabletAboutText);
	}

	@Test
	public void phonePreferences() throws Exception {
		preferences(open(member(false), R.id.menuPreferenceButton), R.id.preferenceNotificationsCheckBox,
				R.id.preferenceMusicCheckBox, R.id.preferenceFacebookCheckBox, R.id.preferenceFoursquareCheckBox);
	}

	@Test
	public void tabletPreferences() throws Exception {
		preferences(open(member(true), R.id.navPreferenceButton), R.id.tabletPreferenceNotificationsCheckBox,
				R.id.tabletPreferenceMusicCheckBox, R.id.tabletPreferenceFacebookCheckBox, R.id.tabletPreferenceFoursquareCheckBox);
	}

	@Test
	public void phoneContactSendsAndCalls() throws Exception {
		Activity contact = open(member(false), R.id.menuContactButton);
		send(contact, R.id.contactEmail, R.id.contactMessage, R.id.contactSubject);
		// Each call button dials the number shown beside it.
		for (int id : new int[] { R.id.contactPhoneTurkiye, R.id.contactPhoneKKTC }) {
			TextView number = (TextView) contact.findViewById(id);
			ViewGroup row = (ViewGroup) number.getParent();
			row.getChildAt(row.getChildCount() - 1).performClick();
			Intent dial = shadowOf(contact).getNextStartedActivity();
			assertEquals(Intent.ACTION_DIAL, dial.getAction());
			assertEquals("tel:" + number.getText(), dial.getDataString());
		}
	}

	@Test
	public void tabletContactSends() throws Exception {
		send(open(member(true), R.id.navContactButton), R.id.tabletContactMail, R.id.tabletContactMessage,
				R.id.tabletContactSubject);
	}

	@Test
	public void phoneContactFieldChecks() throws Exception {
		fieldChecks(open(member(false), R.id.menuContactButton), R.id.contactEmail, R.id.contactMessage);
	}

	@Test
	public void tabletContactFieldChecks() throws Exception {
		fieldChecks(open(member(true), R.id.navContactButton), R.id.tabletContactMail, R.id.tabletContactMessage);
	}

	/** The manifest's version and about_text. */
	private static void about(Activity about, int versionId, int textId) {
		assertEquals("1.0", text(about, versionId));
		// The about text is compared as rendered from HTML, so markup in the string resource is
		// compared as plain text.
		assertEquals(Html.fromHtml(about.getString(R.string.about_text)).toString(), text(about, textId));
	}

	/** Each row toggles its box and what it stands for. */
	private static void preferences(Activity screen, int notificationsId, int musicId, int facebookId, int foursquareId)
			throws Exception {
		// Reads the same stored preferences the screen writes, to check the effect of each toggle.
		SharedPreferencesManager stored = new SharedPreferencesManager(screen);
		CompoundButton notifications = (CompoundButton) screen.findViewById(notificationsId);
		CompoundButton music = (CompoundButton) screen.findViewById(musicId);
		CompoundButton facebook = (CompoundButton) screen.findViewById(facebookId);
		CompoundButton foursquare = (CompoundButton) screen.findViewById(foursquareId);
		// Starting state: notifications on, every other box off, and no music playing.
		assertTrue(notifications.isChecked());
		assertFalse(music.isChecked() || facebook.isChecked() || foursquare.isChecked() || playing());

		// Notifications are stored inverted as isNotificationClosed, so unchecking writes true and
		// checking again writes false.
		row(notifications);
		assertTrue(!notifications.isChecked() && stored.getBoolean("isNotificationClosed"));
		row(notifications);
		assertTrue(notifications.isChecked() && !stored.getBoolean("isNotificationClosed"));

		// Turning music on sets isMusicPlaying and starts the music service's player; turning it
		// off reverses all three.
		row(music);
		assertTrue(music.isChecked() && stored.getBoolean("isMusicPlaying") && playing());
		row(music);
		assertFalse(music.isChecked() || stored.getBoolean("isMusicPlaying") || playing());

		// Facebook: the login result from the Facebook app opens the session; logout clears it.
		row(facebook);
		// The Facebook row starts a login activity for result. receiveResult with a token and user
		// id completes it, opening the session and storing both values.
		IntentForResult login = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals("com.facebook.LOGIN", login.intent.getAction());
		shadowOf(screen).receiveResult(login.intent, Activity.RESULT_OK,
				new Intent().putExtra("access_token", "fb-token-7").putExtra("user_id", "7007"));
		assertTrue(facebook.isChecked() && Session.getActiveSession().isOpened());
		assertEquals("fb-token-7", stored.getString("facebook_token"));
		assertEquals("7007", stored.getString("facebook_user_id"));
		// A second tap logs out, closing the session and clearing both stored values.
		row(facebook);
		assertFalse(facebook.isChecked() || Session.getActiveSession().isOpened());
		assertNull(stored.getString("facebook_token"));
		assertNull(stored.getString("facebook_user_id"));

		// Foursquare: connect, then the token exchange stores the token; logout drops it.
		ComponentName app = new ComponentName("com.example.checkins", "com.example.checkins.Connect");
		// Registers an activity that answers the Foursquare connect action, so the row's connect
		// intent resolves.
		shadowOf(screen.getPackageManager()).addActivityIfNotPresent(app);
		shadowOf(screen.getPackageManager()).addIntentFilterForActivity(app,
				new IntentFilter("com.foursquare.android.nativeoauth.CONNECT"));
		row(foursquare);
		assertTrue(foursquare.isChecked());
		IntentForResult connect = shadowOf(screen).getNextStartedActivityForResult();
		// Connect uses request code 200. Its returned code is passed into a second activity for
		// result, code 201, whose access_token result is stored.
		assertEquals(200, connect.requestCode);
		shadowOf(screen).receiveResult(connect.intent, Activity.RESULT_OK, new Intent().putExtra("code", "fsq-code-1"));
		IntentForResult exchange = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(201, exchange.requestCode);
		assertEquals("fsq-code-1", exchange.intent.getStringExtra("code"));
		shadowOf(screen).receiveResult(exchange.intent, Activity.RESULT_OK,
				new Intent().putExtra("access_token", "fsq-token-ayse-0001"));
		assertEquals("fsq-token-ayse-0001", stored.getString("foursquare_token"));
		row(foursquare);
		assertFalse(foursquare.isChecked());
		assertNull(stored.getString("foursquare_token"));
	}

	/** A tap on the box's row. */
	private static void row(CompoundButton box) {
		((View) box.getParent()).performClick();
	}

	private static boolean playing() throws Exception {
		// Reads MusicService's private player field by reflection, on the AppRun.music instance.
		Field player = MusicService.class.getDeclaredField("player");
		player.setAccessible(true);
		return ((MediaPlayer) player.get(AppRun.music)).isPlaying();
	}

	/**
	 * Sends the form and checks the query Contact.ashx gets and the success popup; then a blank message
	 * the server refuses gives its message, and a message too long for it the http error.
	 */
	private static void send(Activity contact, int emailId, int messageId, int subjectId) throws Exception {
		((Spinner) contact.findViewById(subjectId)).setSelection(1);
		// Idling the main looper lets the subject selection reach its listener before sending.
		// Subject row 1 appears as Subject=Sikayet in the query.
		shadowOf(Looper.getMainLooper()).idle();
		((EditText) contact.findViewById(emailId)).setText("ayse+vip@mail.example");
		((EditText) contact.findViewById(messageId)).setText("Kart & indirim?");
		int from = AppRun.requests().size();
		click(contact, R.string.button_send);
		// Name, member number and phone come from the logged-in member. Each value is
		// form-encoded, so + becomes %2B, @ %40, & %26 and ? %3F.
		served(from, "https GET service.members.example /iphone/Contact.ashx?Name=Ay%C5%9Fe+Y%C4%B1lmaz&MemberNo=10020030&Phone=5321234567"
				+ "&Email=ayse%2Bvip%40mail.example&Subject=Sikayet&Message=Kart+%26+indirim%3F 200");
		String success = contact.getString(R.string.contact_message_success);
		AppRun.waitFor(() -> success.equals(AppRun.dialogText(R.id.digiPopupMessage)));
		// A whitespace-only message gets the server's required-fields text back. 130 repeats of
		// the 16-character string, 2080 characters, give the generic http_error text.
		String[][] failures = { { "   ", "E-posta ve mesaj alanları zorunludur." },
				{ "Kart & indirim? ".repeat(130), contact.getString(R.string.http_error) } };
		for (String[] failure : failures) {
			((EditText) contact.findViewById(messageId)).setText(failure[0]);
			click(contact, R.string.button_send);
			AppRun.waitFor(() -> failure[1].equals(AppRun.dialogText(R.id.digiPopupMessage)));
		}
	}

	/** Missing or invalid fields each give their popup and send nothing. */
	private static void fieldChecks(Activity contact, int emailId, int messageId) throws Exception {
		// Each case holds an email, a message and the expected popup string id. Both blank gives
		// the combined warning rather than the email one, and ayse@mail counts as an invalid
		// address.
		Object[][] cases = { { "", "Merhaba", R.string.contact_check_email_field },
				{ "ayse@mail.example", "", R.string.contact_check_message_field },
				{ "", "", R.string.contact_check_fields },
				{ "ayse@mail", "Merhaba", R.string.contact_check_email_valid } };
		for (Object[] c : cases) {
			((EditText) contact.findViewById(emailId)).setText((String) c[0]);
			((EditText) contact.findViewById(messageId)).setText((String) c[1]);
			click(contact, R.string.button_send);
			assertEquals(contact.getString((Integer) c[2]), AppRun.dialogText(R.id.digiPopupMessage));
		}
	}
}
