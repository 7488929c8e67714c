/*
 * Shows the settings screen with four toggles and keeps stored flags, background music and social
 * logins in step with them. Each toggle is seeded in onCreate, from stored flags for notifications
 * and music and from each helper's session check for Facebook and Foursquare. A toggle changes in
 * two ways: a direct touch fires its checked-change listener, and the public click handlers that
 * take a View act first and then flip the box with setChecked. Listeners act only when
 * buttonView.isPressed(), so setChecked calls made in code update the view without repeating the
 * action. Facebook login results come back through onActivityResult, which sets the Facebook box
 * and passes every result on to the active Facebook session.
 */
package com.cyneria.digivipclub;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;

import com.cyneria.menu.BaseActivity;
import com.facebook.Session;

public class PreferenceActivity extends BaseActivity {
	
	
	/**
	 * Set by doBindService and cleared by doUnbindService, so unbindService is only called for a
	 * bind this activity requested.
	 */
	private boolean isBound;
	
	// Shared Preferences.
	private SharedPreferencesManager preferencesManager;
	
	// Preference buttons.
	public CompoundButton notificationsCheckBox;
	public CompoundButton musicCheckBox;
	public CompoundButton foursquareCheckBox;
	public CompoundButton facebookCheckBox;
	
	// Integration with Foursquare.
	private FoursquareHelper foursquareHelper;
	// Integration with Facebook.
	private FacebookHelper facebookHelper;
	
	/** Activity cycle */
	@Override	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.new_activity_preference);
		
		// Getting controls.
		notificationsCheckBox = (CompoundButton) findViewById(R.id.preferenceNotificationsCheckBox);
		musicCheckBox = (CompoundButton) findViewById(R.id.preferenceMusicCheckBox);
		facebookCheckBox = (CompoundButton) findViewById(R.id.preferenceFacebookCheckBox);
		foursquareCheckBox = (CompoundButton) findViewById(R.id.preferenceFoursquareCheckBox);
		
		// Creating the objects.
		preferencesManager = new SharedPreferencesManager(this);
		facebookHelper = new FacebookHelper(this);
		foursquareHelper = new FoursquareHelper (this);
				
		// Checking the preference panel.
		// Notifications
		if (preferencesManager.getBoolean("isNotificationClosed"))
			notificationsCheckBox.setChecked(false);
		else
			notificationsCheckBox.setChecked(true);
		// Music
		if (preferencesManager.getBoolean("isMusicPlaying"))
			musicCheckBox.setChecked(true);
		else
			musicCheckBox.setChecked(false);
		// Facebook
		if (facebookHelper.checkSession())
			facebookCheckBox.setChecked(true);
		else
			facebookCheckBox.setChecked(false);
		// Foursquare
		if (foursquareHelper.checkSession())
			foursquareCheckBox.setChecked(true);
		else
			foursquareCheckBox.setChecked(false);
		
		notificationsCheckBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// isPressed filters out changes made by setChecked in code, such as the seeding
				// above, the click handlers below and onActivityResult.
				if (buttonView.isPressed() == true) {
					if(isChecked==true) {
						preferencesManager.saveBoolean("isNotificationClosed", false);						
					}
				    else {
				    	// Turning notifications off also pauses music, but isMusicPlaying keeps
				    	// its stored value.
				    	pauseMusic();
				    	preferencesManager.saveBoolean("isNotificationClosed", true);
				    }
				}
			}
		}); 
		
		musicCheckBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (buttonView.isPressed() == true) {
					if(isChecked==true) {
						resumeMusic();
						preferencesManager.saveBoolean("isMusicPlaying", true);
					}
				    else{
				    	pauseMusic();
				    	preferencesManager.saveBoolean("isMusicPlaying", false);
				    }
				}
			}
		});
		
		facebookCheckBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (buttonView.isPressed() == true) {				
					if(isChecked==true) {
						// The touch has already checked the box; onActivityResult unchecks it if
						// the authorize activity comes back cancelled.
						facebookHelper.login2Facebook(false);
					}
				    else{
				    	facebookHelper.logoutFromFacebook();
				    }
				}
			}
		});
		
		foursquareCheckBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {				
				if (buttonView.isPressed() == true) {
					if(isChecked==true) {
						foursquareHelper.login2Foursquare();
					}
				    else{
				    	foursquareHelper.logoutFromFoursquare();
				    }
				}
			}
		});
	}
	
	/***
	 * Handling Buttons Clicks 
	 * ***/
	public void PreferenceNotificationsClick(View v) {
		// Acts on the box's state before the flip: unchecked means turn notifications on, so
		// 'closed' is saved as false and the box is checked.
		if(!notificationsCheckBox.isChecked()) {
			preferencesManager.saveBoolean("isNotificationClosed", false);
			notificationsCheckBox.setChecked(true);
		}
		else {
			preferencesManager.saveBoolean("isNotificationClosed", true);
			notificationsCheckBox.setChecked(false);	
		}
	}
	
	
	public void PreferenceMusicClick(View v) {
		// Playback is changed before the flag is saved, then the box is flipped to match.
		if(!musicCheckBox.isChecked()) {
			resumeMusic();
			preferencesManager.saveBoolean("isMusicPlaying", true);
			musicCheckBox.setChecked(true);
		}
		else {
			pauseMusic();
			preferencesManager.saveBoolean("isMusicPlaying", false);
			musicCheckBox.setChecked(false);
		}
	}
	
	/**
	 * On login the Facebook box is left alone here. onActivityResult sets it once the authorize
	 * activity returns.
	 */
	public void PreferenceFacebookClick(View v) {
		if(!facebookCheckBox.isChecked()) {
			facebookHelper.login2Facebook(false);
		}
		else {
			facebookHelper.logoutFromFacebook();	
			facebookCheckBox.setChecked(false);
		}
	}
	
	public void PreferenceFoursquareClick (View v) {
		if(!foursquareCheckBox.isChecked()) {
			// The box is checked right after the login starts, without waiting for a result.
			foursquareHelper.login2Foursquare();
			foursquareCheckBox.setChecked(true);
		}
		else {
			foursquareHelper.logoutFromFoursquare();
			foursquareCheckBox.setChecked(false);
		}
	}
	
	/** 
	 * Handling Web Activities
	 * ***/
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// The two Foursquare request codes go to the helper. A Facebook authorize result sets the
		// box from resultCode: RESULT_CANCELED unchecks it and any other code checks it.
		switch(requestCode) {
		case Constants.REQUEST_CODE_FSQ_CONNECT:
			foursquareHelper.onCompleteConnect(resultCode, intent);
			break;
		case Constants.REQUEST_CODE_FSQ_TOKEN_EXCHANGE:
			foursquareHelper.onCompleteTokenExchange(resultCode, intent);
			break;
		case Session.DEFAULT_AUTHORIZE_ACTIVITY_CODE:
			if(resultCode==BaseActivity.RESULT_CANCELED) { 
				facebookCheckBox.setChecked(false);
				super.onActivityResult(requestCode, resultCode, intent);
			}
			else {
				facebookCheckBox.setChecked(true);
				super.onActivityResult(requestCode, resultCode, intent);
			}
			break;
		default:
			super.onActivityResult(requestCode, resultCode, intent);
		}
		// Runs after the switch for every request code, so the Facebook session sees all results;
		// it expects an active session to exist.
		Session.getActiveSession().onActivityResult(this, requestCode, resultCode, intent);
	}
	
	/** Activity cycle */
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
        // BIND_AUTO_CREATE creates the music service if needed; isBound is set as soon as the bind
        // is requested, before any connection arrives.
        bindService(intent, this, Context.BIND_AUTO_CREATE);
        isBound = true;
	}
	
	@Override	
	public void doUnbindService() {
		if (isBound) {
			unbindService(this);
			isBound = false;
		}
	}
	
	@Override
	public void onDestroy()  {
	    super.onDestroy();
	}
	
	/* Music Binders */
	private void resumeMusic(){
		// Both music helpers hand playback control to the BaseActivity methods.
		super.resumeMusicPlay();		
	}
	
	private void pauseMusic(){
		super.pauseMusicPlay();
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// After the normal back handling in super, the main screen is opened as a new activity.
		Intent intent = new Intent(this, DigiMainActivity.class);
		startActivity(intent);
	}
}
