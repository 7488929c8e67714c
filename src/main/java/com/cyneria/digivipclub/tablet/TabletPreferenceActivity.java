/*
 * Tablet settings screen with four switches: notifications, background music, Facebook and
 * Foursquare. onCreate sets each switch from stored flags or from each helper's session check,
 * then attaches change listeners that save the flag or start a login or logout. Click methods flip
 * the same switches in code, and Facebook results come back through onActivityResult to set the
 * Facebook switch. Music is paused and resumed through the base activity, and doBindService and
 * doUnbindService override its MusicService binding hooks.
 */
package com.cyneria.digivipclub.tablet;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;

import com.cyneria.digivipclub.Constants;
import com.cyneria.digivipclub.FacebookHelper;
import com.cyneria.digivipclub.FoursquareHelper;
import com.cyneria.digivipclub.MusicService;
import com.cyneria.digivipclub.R;
import com.cyneria.digivipclub.SharedPreferencesManager;
import com.cyneria.menu.TabletBaseActivity;
import com.facebook.Session;

public class TabletPreferenceActivity extends TabletBaseActivity {

	public CompoundButton notificationsCheckBox;
	public CompoundButton musicCheckBox;
	public CompoundButton facebookCheckBox;
	public CompoundButton foursquareCheckBox;
	private SharedPreferencesManager preferencesManager;
	private FacebookHelper facebookHelper;
	private FoursquareHelper foursquareHelper;
	/**
	 * True from doBindService until the next doUnbindService; the guard there keeps unbindService
	 * from being called on a connection that is not bound, which Android rejects with an
	 * exception.
	 */
	private boolean isBound = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.new_activity_tablet_preference);

		notificationsCheckBox = (CompoundButton) findViewById(R.id.tabletPreferenceNotificationsCheckBox);
		musicCheckBox = (CompoundButton) findViewById(R.id.tabletPreferenceMusicCheckBox);
		facebookCheckBox = (CompoundButton) findViewById(R.id.tabletPreferenceFacebookCheckBox);
		foursquareCheckBox = (CompoundButton) findViewById(R.id.tabletPreferenceFoursquareCheckBox);

		preferencesManager = new SharedPreferencesManager(this);
		facebookHelper = new FacebookHelper(this);
		foursquareHelper = new FoursquareHelper(this);

		// The stored flag means notifications are off, so the box shows its inverse:
		// isNotificationClosed true leaves the box unchecked.
		if (preferencesManager.getBoolean("isNotificationClosed")) {
			notificationsCheckBox.setChecked(false);
		} else {
			notificationsCheckBox.setChecked(true);
		}

		if (preferencesManager.getBoolean("isMusicPlaying")) {
			musicCheckBox.setChecked(true);
		} else {
			musicCheckBox.setChecked(false);
		}

		// The Facebook and Foursquare boxes show whether each helper reports a session, not a
		// stored preference.
		if (facebookHelper.checkSession()) {
			facebookCheckBox.setChecked(true);
		} else {
			facebookCheckBox.setChecked(false);
		}

		if (foursquareHelper.checkSession()) {
			foursquareCheckBox.setChecked(true);
		} else {
			foursquareCheckBox.setChecked(false);
		}
		
		// Listeners are attached only after the setChecked calls above, so the initial setup
		// reaches no listener and saves nothing.
		notificationsCheckBox
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						// The listener acts only while the box reports itself pressed; a
						// setChecked call from code alone, as in onActivityResult, saves nothing
						// and starts no login.
						if (buttonView.isPressed()) {
							if (isChecked) {
								preferencesManager.saveBoolean(
										"isNotificationClosed", false);
							} else {
								// Turning notifications off also pauses music, while turning them
								// on leaves music as it is.
								pauseMusic();
								preferencesManager.saveBoolean(
										"isNotificationClosed", true);
							}
						}
					}
				});

		musicCheckBox
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {

						if (buttonView.isPressed()) {
							if (isChecked) {
								resumeMusic();
								preferencesManager.saveBoolean(
										"isMusicPlaying", true);
							} else {
								pauseMusic();
								preferencesManager.saveBoolean(
										"isMusicPlaying", false);
							}
						}
					}
				});

		facebookCheckBox
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						// Checking starts a login whose outcome is written back to the box in
						// onActivityResult; unchecking logs out at once.
						if (buttonView.isPressed()) {
							if (isChecked) {
								facebookHelper.login2Facebook(false);
							} else {
								facebookHelper.logoutFromFacebook();
							}
						}
					}
				});

		foursquareCheckBox
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						if (buttonView.isPressed()) {
							if (isChecked) {
								foursquareHelper.login2Foursquare();
							} else {
								foursquareHelper.logoutFromFoursquare();
							}
						}
					}
				});
	}

	public void TabletPreferenceNotificationsClick(View view) {
		if (!notificationsCheckBox.isChecked()) {
			preferencesManager.saveBoolean("isNotificationClosed", false);
			notificationsCheckBox.setChecked(true);
		} else {
			preferencesManager.saveBoolean("isNotificationClosed", true);
			notificationsCheckBox.setChecked(false);
		}
	}

	public void TabletPreferenceMusicClick(View view) {
		// Flips the box from its current state. Example: box unchecked, so resumeMusic runs,
		// isMusicPlaying is saved as true, and then the box is checked.
		if (!musicCheckBox.isChecked()) {
			resumeMusic();
			preferencesManager.saveBoolean("isMusicPlaying", true);
			musicCheckBox.setChecked(true);
		} else {
			pauseMusic();
			preferencesManager.saveBoolean("isMusicPlaying", false);
			musicCheckBox.setChecked(false);
		}
	}

	/**
	 * On login the box is not set here; it follows the login outcome in onActivityResult.
	 */
	public void TabletPreferenceFacebookClick(View view) {
		if (!facebookCheckBox.isChecked()) {
			facebookHelper.login2Facebook(false);
		} else {
			facebookHelper.logoutFromFacebook();
			facebookCheckBox.setChecked(false);
		}
	}

	public void TabletPreferenceFoursquareClick(View view) {
		// The box is checked as soon as login starts, before any result arrives in
		// onActivityResult.
		if (!foursquareCheckBox.isChecked()) {
			foursquareHelper.login2Foursquare();
			foursquareCheckBox.setChecked(true);
		} else {
			foursquareHelper.logoutFromFoursquare();
			foursquareCheckBox.setChecked(false);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Foursquare request codes go to the helper without calling super; the Facebook authorize
		// code sets the box from the result and then calls super.
		switch (requestCode) {
		case Constants.REQUEST_CODE_FSQ_CONNECT: // FOURSQUARE CONNECTION
			foursquareHelper.onCompleteConnect(resultCode, data);
			break;
		case Constants.REQUEST_CODE_FSQ_TOKEN_EXCHANGE: // FOURSQUARE CONNECTION
			foursquareHelper.onCompleteTokenExchange(resultCode, data);
			break;

		case Session.DEFAULT_AUTHORIZE_ACTIVITY_CODE: // FACEBOOK
			// Example: the user backs out of Facebook login, resultCode is RESULT_CANCELED and the
			// box is unchecked; any other result code checks it.
			if (resultCode == RESULT_CANCELED) {
				facebookCheckBox.setChecked(false);
				super.onActivityResult(requestCode, resultCode, data);
			} else {
				facebookCheckBox.setChecked(true);
				super.onActivityResult(requestCode, resultCode, data);
			}
			break;
		default:
			super.onActivityResult(requestCode, resultCode, data);
			break;
		}
		// Runs after the switch for every request code, so the active Facebook session also
		// receives Foursquare and other results.
		Session.getActiveSession().onActivityResult(this, requestCode,
				resultCode, data);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	public void doBindService() {
		Intent intent = new Intent(this, MusicService.class);
		// The activity itself is passed as the ServiceConnection, and BIND_AUTO_CREATE creates
		// MusicService if it is not already running.
		this.bindService(intent, this, Context.BIND_AUTO_CREATE);
		isBound = true;
	}

	@Override
	public void doUnbindService() {
		if (isBound) {
			this.unbindService(this);
			isBound = false;
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	private void resumeMusic() {
		super.resumeMusicPlay();
	}

	private void pauseMusic() {
		super.pauseMusicPlay();
	}
	
	@Override
	public void onBackPressed() {
		// After the default back handling, the tablet main activity is started explicitly.
		super.onBackPressed();
		Intent mainIntent = new Intent(this, TabletDigiMainActivity.class);
		startActivity(mainIntent);
	}
}
