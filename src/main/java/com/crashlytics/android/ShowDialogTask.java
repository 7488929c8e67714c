/*
 * Builds and shows an alert dialog on the given activity when run; AlertDialog.show() needs the UI
 * thread, so run() must execute there. The body is an auto-linked, non-focusable TextView inside a
 * ScrollView, and the title, body and button labels all come from textSource. The neutral button
 * is always added, while the negative and positive buttons depend on two flags in settings, and
 * each button's click handling is built around this task.
 */
package com.crashlytics.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface.OnClickListener;
import android.text.util.Linkify;
import android.widget.ScrollView;
import android.widget.TextView;

import com.crashlytics.android.internal.aN;

final class ShowDialogTask implements Runnable {
	final Crashlytics crashlytics;
	final u manager;
	private Activity activity;
	private X textSource;
	private aN settings;

	ShowDialogTask(Crashlytics crashlytics, Activity activity, u manager,
			X textSource, aN settings) {
		this.crashlytics = crashlytics;
		this.activity = activity;
		this.manager = manager;
		this.textSource = textSource;
		this.settings = settings;
	}

	@Override
	public final void run() {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);

		float scale = activity.getResources().getDisplayMetrics().density;

		OnClickListener ackListener = new q(this);
		// The padding comes from Crashlytics.access$3800, given the screen density and a base
		// value (5 here). The same call with bases 14, 2, 10 and 12 gives the scroll view its
		// uneven insets below.
		int dialogPadding = Crashlytics.access$3800(crashlytics, scale, 5);

		TextView textView = new TextView(activity);
		textView.setAutoLinkMask(Linkify.ALL);
		// The text view shows whatever textSource.b() returns, with every link type made clickable
		// by the auto-link mask.
		textView.setText(textSource.b());
		textView.setTextAppearance(activity,
				android.R.style.TextAppearance_Medium);
		textView.setPadding(dialogPadding, dialogPadding, dialogPadding,
				dialogPadding);
		textView.setFocusable(false);
		ScrollView scrollView = new ScrollView(activity);
		scrollView.setPadding(
				Crashlytics.access$3800(crashlytics, scale, 14),
				Crashlytics.access$3800(crashlytics, scale, 2),
				Crashlytics.access$3800(crashlytics, scale, 10),
				Crashlytics.access$3800(crashlytics, scale, 12));
		scrollView.addView(textView);

		// setCancelable(false) means a back press or an outside tap does not close the dialog, so
		// the user has to press one of its buttons.
		builder.setView(scrollView).setTitle(textSource.a()).setCancelable(false)
				.setNeutralButton(textSource.c(), ackListener);

		// The negative button is added only when settings.d is true, and the positive button only
		// when settings.f is true, so the dialog has one, two or three buttons.
		if (settings.d) {
			OnClickListener cancelListener = new r(this);

			builder.setNegativeButton(textSource.e(), cancelListener);
		}

		if (settings.f) {
			OnClickListener sendListener = new s(this);
			builder.setPositiveButton(textSource.d(), sendListener);
		}

		builder.show();
	}
}
