package com.cyneria.digivipclub;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.View.OnClickListener;

/**
 * Custom pop-up for choosing where to share
 *
 */
public class DigiSharePopup {

	public enum SharePopupFlag {
		PLACE, BRAND
	}

	public interface SharePopupListener {
		void shareTwitter();

		void shareFacebook();

		void shareMail();
	}

	/**
	 * A PLACE popup also offers the Foursquare check-in, so its listener implements this one.
	 */
	public interface PlaceSharePopupListener extends SharePopupListener {
		void shareFoursquare();
	}

	/**
	 * Full-screen translucent dialog with Twitter (only when visible), Mail and Facebook buttons,
	 * and Foursquare for a PLACE. Each choice closes it and calls the listener.
	 */
	private Dialog digiSharePopup;

	public DigiSharePopup(Activity activity, boolean isTwitterVisible, SharePopupFlag flag,
			final SharePopupListener listener) {
		digiSharePopup = new Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar);
		digiSharePopup.setContentView(R.layout.popup_digi_share);

		View twitter = digiSharePopup.findViewById(R.id.digiSharePopupTwitter);
		View foursquare = digiSharePopup.findViewById(R.id.digiSharePopupFoursquare);
		twitter.setVisibility(isTwitterVisible ? View.VISIBLE : View.GONE);
		foursquare.setVisibility(flag == SharePopupFlag.PLACE ? View.VISIBLE : View.GONE);

		OnClickListener onChoice = new OnClickListener() {
			@Override
			public void onClick(View v) {
				digiSharePopup.dismiss();
				if (v.getId() == R.id.digiSharePopupTwitter)
					listener.shareTwitter();
				else if (v.getId() == R.id.digiSharePopupFacebook)
					listener.shareFacebook();
				else if (v.getId() == R.id.digiSharePopupMail)
					listener.shareMail();
				else
					((PlaceSharePopupListener) listener).shareFoursquare();
			}
		};
		twitter.setOnClickListener(onChoice);
		foursquare.setOnClickListener(onChoice);
		digiSharePopup.findViewById(R.id.digiSharePopupFacebook).setOnClickListener(onChoice);
		digiSharePopup.findViewById(R.id.digiSharePopupMail).setOnClickListener(onChoice);
	}

	/**
	 * Show the dialog.
	 */
	public void show() {
		digiSharePopup.show();
	}
}
