// Stand-in for Crashlytics' don't-send button of the crash-report dialog: the report is dropped.
package com.crashlytics.android;

import android.content.DialogInterface;

final class r implements DialogInterface.OnClickListener {

	private final ShowDialogTask task;

	r(ShowDialogTask task) {
		this.task = task;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		task.manager.clear();
	}
}
