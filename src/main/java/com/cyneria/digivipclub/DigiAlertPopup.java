/*
 * Wraps a full-screen translucent dialog that shows a message and two buttons for a location
 * alert. Cancel finishes the activity that owns the popup, and Settings opens the system location
 * source settings but leaves that activity open; both then dismiss the dialog. setMessage may be
 * called before or after show, because the layout is set in the constructor.
 */
package com.cyneria.digivipclub;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TextView;

/**
 * Custom pop-ups for alerts
 *
 */
public class DigiAlertPopup {
	private Dialog digiAlertPopup;

	public DigiAlertPopup(final Activity activity) {
		digiAlertPopup = new Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar);
		digiAlertPopup.setContentView(R.layout.popup_digi_alert);

		Button digiAlertPopupCancel = (Button) digiAlertPopup.findViewById(R.id.digiAlertPopupCancel);
		Button digiAlertPopupSettings = (Button) digiAlertPopup.findViewById(R.id.digiAlertPopupSettings);

		// On click listeners of cancel and settings
		digiAlertPopupCancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Closes the owning activity as well as the popup.
				activity.finish();
				digiAlertPopup.dismiss();
			}
		});

		digiAlertPopupSettings.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
				digiAlertPopup.dismiss();
			}
		});
	}

	/**
	 * Show the dialog.
	 */
	public void show() {
		digiAlertPopup.show();
	}
	
	/**
	 * Set the popup text
	 * @param message
	 */
	public void setMessage(String message) {
		// The view is looked up on each call, so every call replaces the text shown.
		TextView digiPopupMessage = (TextView) digiAlertPopup.findViewById(R.id.digiAlertPopupMessage);
		digiPopupMessage.setText(message);
	}
}
