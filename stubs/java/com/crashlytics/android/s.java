// Stand-in for Crashlytics' send button of the crash-report dialog. There is no report server, so
// the report is written to the log, then dropped.
package com.crashlytics.android;

import android.content.DialogInterface;
import android.util.Log;

final class s implements DialogInterface.OnClickListener {

	private final ShowDialogTask task;

	s(ShowDialogTask task) {
		this.task = task;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		Log.i("Crashlytics", "Crash report: " + task.manager.read());
		task.manager.clear();
	}
}
