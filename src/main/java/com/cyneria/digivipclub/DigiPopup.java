package com.cyneria.digivipclub;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TextView;

/**
 * Message pop-up with one OK button.
 *
 */
public class DigiPopup {

	/**
	 * Runs once each time the pop-up closes, by OK, Back or a dismiss.
	 */
	public static interface PopupListener {
		void listener();
	}

	/**
	 * Full-screen translucent dialog drawing its own dimmed backdrop and box.
	 */
	private Dialog digiPopup;

	public DigiPopup(Context ctx) {
		this(ctx, null);
	}

	public DigiPopup(Context ctx, final PopupListener popupListener) {
		digiPopup = new Dialog(ctx, android.R.style.Theme_Translucent_NoTitleBar);
		digiPopup.setContentView(R.layout.popup_digi);

		Button digiPopupOk = (Button) digiPopup.findViewById(R.id.digiPopupOk);
		digiPopupOk.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				digiPopup.dismiss();
			}
		});

		// Back cancels the dialog, and cancel dismisses it, so this one listener sees every close.
		if (popupListener != null) {
			digiPopup.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					popupListener.listener();
				}
			});
		}
	}

	/**
	 * Show the dialog.
	 */
	public void show() {
		digiPopup.show();
	}

	/**
	 * Set the popup text
	 * @param message
	 */
	public void setMessage(String message) {
		TextView digiPopupMessage = (TextView) digiPopup.findViewById(R.id.digiPopupMessage);
		digiPopupMessage.setText(message);
	}
}
