// Stand-in for Crashlytics: start() records the app's uncaught exceptions (in a file of the app,
// then hands them on to the handler that was there before) and, when a crash of an earlier run is
// recorded and start() is given an Activity, runs the first commit's ShowDialogTask on the first
// activity that comes to the front (the launcher activity itself finishes at once), asking whether
// to send the report. There is no report server: sending logs the report.
package com.crashlytics.android;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import com.crashlytics.android.internal.aN;

public class Crashlytics {

	private static Crashlytics instance;
	private u manager;

	public static void start(Context context) {
		if (instance == null) {
			instance = new Crashlytics();
			final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
			Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
				@Override
				public void uncaughtException(Thread thread, Throwable ex) {
					instance.manager.save(ex);
					if (previous != null) {
						previous.uncaughtException(thread, ex);
					}
				}
			});
		}
		instance.manager = new u(context);
		final String report = instance.manager.read();
		if (report == null || !(context instanceof Activity)) {
			return;
		}
		final Application application = ((Activity) context).getApplication();
		application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
			@Override
			public void onActivityResumed(Activity activity) {
				if (activity.isFinishing()) {
					return;
				}
				application.unregisterActivityLifecycleCallbacks(this);
				activity.runOnUiThread(new ShowDialogTask(instance, activity, instance.manager,
						new X(report), new aN()));
			}

			@Override
			public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
			}

			@Override
			public void onActivityStarted(Activity activity) {
			}

			@Override
			public void onActivityPaused(Activity activity) {
			}

			@Override
			public void onActivityStopped(Activity activity) {
			}

			@Override
			public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
			}

			@Override
			public void onActivityDestroyed(Activity activity) {
			}
		});
	}

	/** dp to pixels at the given screen density. */
	static int access$3800(Crashlytics crashlytics, float density, int dp) {
		return (int) (density * dp + 0.5f);
	}
}
