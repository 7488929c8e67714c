package com.cyneria.digivipclub;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Patterns;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/**
 * Static helpers shared by the phone and tablet screens.
 */
public class Utils {

	/** Height of a tablet detail image as a share of the screen width. */
	private static final float IMAGE_HEIGHT_RATIO = 0.3f;

	/**
	 * True when the active network is connected.
	 */
	public static boolean isConnectingToInternet(Context ctx) {
		ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/**
	 * Runs the task on the shared thread pool, so tasks run side by side instead of one after another.
	 */
	@SafeVarargs
	public static <P> void execute(AsyncTask<P, ?, ?> task, P... params) {
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
	}

	/**
	 * True when the login_done flag that LoginBuilder saves on a successful login is set.
	 */
	public static boolean isUserLogin(Context ctx) {
		return new SharedPreferencesManager(ctx).getBoolean(Constants.LOGIN_DONE);
	}

	/**
	 * Opens the dialer with the number filled in; the user places the call.
	 */
	public static void actionCall(Context ctx, String phoneNumber) {
		ctx.startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phoneNumber)));
	}

	/**
	 * True when the text is a whole number written in digits only (no sign, any length).
	 */
	public static boolean isInteger(String s) {
		return s.matches("[0-9]+");
	}

	/**
	 * True when the task on top belongs to another application, that is this app has left the
	 * foreground.
	 */
	public static boolean isApplicationSentToBackground(Context ctx) {
		ActivityManager am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
		return !tasks.isEmpty() && !tasks.get(0).topActivity.getPackageName().equals(ctx.getPackageName());
	}

	/**
	 * True when a Twitter client answers a plain-text share. The share buttons look it up by its
	 * activity name, so either that or its package name may carry "twitter".
	 */
	public static boolean isTwitterApplicationExist(Context ctx) {
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		for (ResolveInfo info : ctx.getPackageManager().queryIntentActivities(shareIntent, 0)) {
			if (info.activityInfo.packageName.contains("twitter") || info.activityInfo.name.contains("twitter"))
				return true;
		}
		return false;
	}

	/**
	 * Maps a discount colour name to its colour resource id. The match is exact and
	 * case-sensitive; any other name gives white.
	 */
	public static int chooseDiscountColor(String colorName) {
		if (colorName.equals("black"))
			return R.color.black;
		else if (colorName.equals("lightgray"))
			return R.color.lightgray;
		else if (colorName.equals("darkgray"))
			return R.color.darkgray;
		else if (colorName.equals("red"))
			return R.color.red;
		else if (colorName.equals("blue"))
			return R.color.blue;
		else if (colorName.equals("brown"))
			return R.color.brown;
		else if (colorName.equals("green"))
			return R.color.green;
		else if (colorName.equals("yellow"))
			return R.color.yellow;
		else if (colorName.equals("gray"))
			return R.color.gray;
		return R.color.white;
	}

	/**
	 * True when the text is an e-mail address.
	 */
	public static boolean isValidEmail(CharSequence email) {
		return Patterns.EMAIL_ADDRESS.matcher(email).matches();
	}

	/**
	 * Sets the view's height from the screen width, so detail images keep one shape on every
	 * tablet.
	 */
	public static void setImageHeight(View view) {
		ViewGroup.LayoutParams params = view.getLayoutParams();
		params.height = (int) (view.getResources().getDisplayMetrics().widthPixels * IMAGE_HEIGHT_RATIO);
		view.setLayoutParams(params);
	}
}
