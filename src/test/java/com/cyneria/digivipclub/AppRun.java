package com.cyneria.digivipclub;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Runs the app under Robolectric as the OS would: waits for the backend replacement, binds MusicService,
 * starts activities and follows the ones they start.
 */
public final class AppRun {

	public static final String TABLET = "sw800dp-w1280dp-h800dp-xlarge-land";

	public static MusicService music;

	/** Picks phone or tablet qualifiers, waits for the backend and makes MusicService bindable. */
	public static void prepare(boolean tablet) throws Exception {
		if (tablet) {
			RuntimeEnvironment.setQualifiers(TABLET);
		}
		for (int i = 0; ; i++) {
			try (Socket socket = new Socket("127.0.0.1", 80)) {
				break;
			} catch (Exception notYet) {
				if (i == 100) {
					throw new AssertionError("the backend replacement is not up", notYet);
				}
				Thread.sleep(200);
			}
		}
		// The host's media engine: any track plays for a second.
		ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		Application app = RuntimeEnvironment.getApplication();
		music = Robolectric.setupService(MusicService.class);
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MusicService.class),
				music.onBind(new Intent(app, MusicService.class)));
	}

	/** Starts the launcher activity and follows the activities started from it. */
	public static Activity launch() throws Exception {
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClass(RuntimeEnvironment.getApplication(), SplashActivity.class);
		return follow(start(intent));
	}

	/** Starts the activity the intent names. */
	public static Activity start(Intent intent) throws Exception {
		Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	/** Starts each activity the given one started, in turn; returns the last one. */
	public static Activity follow(Activity activity) throws Exception {
		Intent next;
		while ((next = shadowOf(activity).getNextStartedActivity()) != null && next.getComponent() != null) {
			activity = start(next);
		}
		return activity;
	}

	/** Stores a login as LoginBuilder does for the member with this account number and phone. */
	public static void loggedIn(String accountNo, String phoneNo) {
		SharedPreferencesManager preferences = new SharedPreferencesManager(RuntimeEnvironment.getApplication());
		preferences.saveBoolean(Constants.LOGIN_DONE, true);
		preferences.saveString(Constants.USER_ACC_NO, accountNo);
		preferences.saveString(Constants.USER_TEL_NO, phoneNo);
	}

	/** Runs the main looper until the condition holds (background work and network answers arrive meanwhile). */
	public static void waitFor(BooleanSupplier condition) throws Exception {
		for (int i = 0; i < 600 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		shadowOf(Looper.getMainLooper()).idle();
		if (!condition.getAsBoolean()) {
			throw new AssertionError("timed out");
		}
	}

	/** The text of the latest dialog's view with this id, or null while there is none. */
	public static String dialogText(int id) {
		android.app.Dialog dialog = ShadowDialog.getLatestDialog();
		TextView view = dialog == null || !dialog.isShowing() ? null : (TextView) dialog.findViewById(id);
		return view == null ? null : view.getText().toString();
	}

	/** The request lines the backend replacement has served so far. */
	public static List<String> requests() throws Exception {
		Path log = Path.of(System.getProperty("backend.log", "target/backend.log"));
		return Files.exists(log) ? Files.readAllLines(log) : List.of();
	}

	/** Waits for a request line after the first `from` lines that holds all the parts. */
	public static String served(int from, String... parts) throws Exception {
		String[] line = new String[1];
		waitFor(() -> {
			try {
				List<String> lines = requests();
				for (int i = from; i < lines.size() && line[0] == null; i++) {
					boolean all = true;
					for (String part : parts) {
						all &= lines.get(i).contains(part);
					}
					line[0] = all ? lines.get(i) : null;
				}
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
			return line[0] != null;
		});
		return line[0];
	}

	/** The first shown view under the given one showing this text. */
	public static View byText(View view, String text) {
		if (view instanceof TextView && text.contentEquals(((TextView) view).getText()) && view.isShown()) {
			return view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = byText(((ViewGroup) view).getChildAt(i), text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** Draws the activity's window into a PNG file. */
	public static void screenshot(Activity activity, File file) throws Exception {
		View root = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
