// Stand-in for Crashlytics' close button of the crash-report dialog: the report is dropped unsent.
package com.crashlytics.android;

import android.content.DialogInterface;

final class q implements DialogInterface.OnClickListener {

	private final ShowDialogTask task;

	q(ShowDialogTask task) {
		this.task = task;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		task.manager.clear();
	}
}
