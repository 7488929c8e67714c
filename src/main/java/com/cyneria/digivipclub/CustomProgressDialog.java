package com.cyneria.digivipclub;

import android.app.Dialog;
import android.content.Context;

/**
 * Wait dialog showing the turning busy wheel (com.cyneria.anim.BusyWheel) over a dimmed screen.
 */
public class CustomProgressDialog extends Dialog {

	public CustomProgressDialog(Context context) {
		super(context, android.R.style.Theme_Translucent_NoTitleBar);
		setContentView(R.layout.dialog_custom_progress);
	}

	/**
	 * Creates, shows and returns a dialog that Back does not close until setCancelable(true).
	 * The wheel alone tells the wait, so title and message are not shown.
	 */
	public static CustomProgressDialog show(Context context, CharSequence title, CharSequence message) {
		CustomProgressDialog dialog = new CustomProgressDialog(context);
		dialog.setCancelable(false);
		dialog.show();
		return dialog;
	}
}
