/*
 * Presents a setup screen for linking Facebook and Foursquare while music plays in the background.
 * Each toggle is seeded from its helper's session check and, on a direct touch, starts a login or
 * a logout. Results of the login activities come back through onActivityResult, which sets the
 * toggles and passes every result on to the active Facebook session. The Done button saves
 * Foursquare user info, sends social-media info on a background task and opens the main screen.
 * Music follows the stored isMusicPlaying flag: it resumes when the service connects and on
 * restart, and pauses on stop when the app goes to the background or the screen is off.
 */
package com.cyneria.digivipclub;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;

import com.actionbarsherlock.app.SherlockActivity;
import com.facebook.Session;

public class SocialNetworkActivity extends SherlockActivity implements ServiceConnection{
		
	/**
	 * Records that bindService was requested, so doUnbindService unbinds at most once.
	 */
	private boolean isBound;
	private SharedPreferencesManager preferencesManager;
	public CompoundButton facebookButton;
	public CompoundButton foursquareButton; 
	
	FoursquareHelper mFsHelper;
	FacebookHelper mFbHelper;
	
	/**
	 * Set in onServiceConnected and cleared in onServiceDisconnected; it stays null until the
	 * binding completes.
	 */
	private MusicService musicService;
	
	
	/** Activity cycle */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_social_network);
		
		preferencesManager = new SharedPreferencesManager(this);
		
		// Online music playing.
		Intent music = new Intent(this, MusicService.class);
		// startService keeps the service running on its own; doBindService then gets a handle to
		// it through onServiceConnected.
		startService(music);
		doBindService();
		
		// Hiding the actionbar icon.
		getSupportActionBar().setHomeButtonEnabled(false);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		getSupportActionBar().setDisplayShowHomeEnabled(false);
		
		// Getting the ActionBar Menu Items from assets.
		ImageView logoImage = new ImageView(this);			
		logoImage.setImageResource(R.drawable.logolar);
								
		getSupportActionBar().setCustomView(logoImage);
		getSupportActionBar().setDisplayShowCustomEnabled(true);
		
		// Assigning on/off buttons.
		facebookButton = (CompoundButton) findViewById(R.id.socialNetworkFacebookCheckBox);
		foursquareButton = (CompoundButton) findViewById(R.id.socialNetworkFoursquareCheckBox);
		
		
		mFsHelper = new FoursquareHelper(this);
		// Only a live session checks the box; otherwise the box keeps its layout default.
		if(mFsHelper.checkSession() == true) {
			foursquareButton.setChecked(true);
		}
		foursquareButton.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Acts only on a real touch, so the setChecked calls in onActivityResult don't
				// start another login or logout.
				if (buttonView.isPressed() == true) {
					if(isChecked == true) {
						mFsHelper.login2Foursquare();
					}
					else{
						mFsHelper.logoutFromFoursquare();
					}
				}
			}
		});
		
		mFbHelper = new FacebookHelper(this);
		if(mFbHelper.checkSession() == true) {
			facebookButton.setChecked(true);
		}
		facebookButton.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (buttonView.isPressed() == true) {
					if(isChecked == true) {
						mFbHelper.login2Facebook(false);
					}
					else{
						mFbHelper.logoutFromFacebook();
					}
				}
			}
		});
	}
	
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		switch(requestCode) {
		case Constants.REQUEST_CODE_FSQ_CONNECT:
			mFsHelper.onCompleteConnect(resultCode, intent);
			// Unlike PreferenceActivity, this screen unchecks after the connect step and checks
			// after the token exchange.
			foursquareButton.setChecked(false);
			break;
		case Constants.REQUEST_CODE_FSQ_TOKEN_EXCHANGE:
			mFsHelper.onCompleteTokenExchange(resultCode, intent);
			// Checked once the token exchange returns, whatever resultCode it carries.
			foursquareButton.setChecked(true);
			break;
		case Session.DEFAULT_AUTHORIZE_ACTIVITY_CODE:
			if(resultCode==RESULT_CANCELED) { 
				facebookButton.setChecked(false);
				super.onActivityResult(requestCode, resultCode, intent);
			}
			else {
				facebookButton.setChecked(true);
				super.onActivityResult(requestCode, resultCode, intent);
			}
			break;
		default:
			super.onActivityResult(requestCode, resultCode, intent);
		}
		// Every request code reaches the Facebook session here, after the switch; this expects an
		// active session to exist.
		Session.getActiveSession().onActivityResult(this, requestCode, resultCode, intent);
	}
	
	public void SocialNetworkDoneClick(View v) {
		// Runs on the UI thread before the background task starts.
		mFsHelper.saveUserInfo();
		
		// The send runs off the main thread with its result ignored, and the main screen opens
		// without waiting for it.
		new AsyncTask<Void, Void, String>() {

			@Override
			protected String doInBackground(Void... params) {
				DigiLogHelper loginfo = new DigiLogHelper(SocialNetworkActivity.this);
				loginfo.sendSocialMediaInfo();
				return "";
			}
			
			@Override
			protected void onPostExecute(String result) {
				
			} 
			
		}.execute(null, null, null);
		
		
		Intent i = new Intent(this, DigiMainActivity.class);
		startActivity(i);		
	}
	
	/**
	 * The empty body swallows back presses, so this screen is left through the Done button.
	 */
	@Override
	public void onBackPressed() {
		// Override back button.
	}
	
	/** Activity cycle */
	@Override
	protected void onRestart() {
		// musicService is used without a null check, so this relies on the service having
		// connected before the restart.
		if(preferencesManager.getBoolean("isMusicPlaying")) {
			musicService.resume();
		}
		
		super.onRestart();		
	}
	
	@Override
	protected void onStop() {
		PowerManager powerManager = (PowerManager)getSystemService(Context.POWER_SERVICE);
		// Pauses only when the app goes to the background or the screen is off, so moving to
		// another screen of this app keeps the music playing; the null check covers a stop before
		// the service connected.
		if(musicService != null && (Utils.isApplicationSentToBackground(this)||!powerManager.isScreenOn())) {
			musicService.pause();
		}
		super.onStop();
	}
	
	@Override
	public void onServiceConnected(ComponentName className, IBinder service) {
		musicService = ((MusicService.ServiceBinder) service).getService();
		// Music resumes only if the user left it on.
		if(preferencesManager.getBoolean("isMusicPlaying")) {
			musicService.resume();
		}
	}
	
	@Override
	public void onServiceDisconnected(ComponentName className) {
		musicService = null;
	}
	
	/* ----- Music Binders ----- */
	public void doBindService() {
        Intent intent = new Intent(this, MusicService.class);
        bindService(intent, this, Context.BIND_AUTO_CREATE);
        isBound = true;
	}
	
	public void doUnbindService() {
		if (isBound) {
			unbindService(this);
			isBound = false;
		}
	}
	
	@Override
	public void onDestroy()  {
	    // Unbinding releases only the connection; the service started with startService keeps
	    // running.
	    super.onDestroy();
	    
	    // Music unbind.
	    doUnbindService();
	}
}
