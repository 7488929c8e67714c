/*
 * Lets the user link or unlink Facebook and Foursquare with two check boxes; each box starts
 * checked when its helper's checkSession returns true, and a press logs in or out. Login results
 * come back through onActivityResult, which sets the boxes to match the outcome and passes the
 * results to the helpers and the active Facebook session. The screen also starts and binds
 * MusicService, resumes playback when the "isMusicPlaying" preference is true, and pauses it when
 * the app goes to the background or the screen turns off. The done button sends social media info
 * on a background thread and opens the tablet main screen.
 */
package com.cyneria.digivipclub.tablet;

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

import com.actionbarsherlock.app.SherlockActivity;
import com.cyneria.digivipclub.Constants;
import com.cyneria.digivipclub.DigiLogHelper;
import com.cyneria.digivipclub.FacebookHelper;
import com.cyneria.digivipclub.FoursquareHelper;
import com.cyneria.digivipclub.MusicService;
import com.cyneria.digivipclub.R;
import com.cyneria.digivipclub.SharedPreferencesManager;
import com.cyneria.digivipclub.Utils;
import com.facebook.Session;

public class TabletSocialNetworkActivity extends SherlockActivity implements ServiceConnection {

	FacebookHelper mFbHelper;
	FoursquareHelper mFsHelper;
	public CompoundButton facebookButton;
	public CompoundButton foursquareButton;
	/**
	 * Null until onServiceConnected runs and again after onServiceDisconnected; onStop checks for
	 * null before pausing.
	 */
	private MusicService musicService;
	/**
	 * Set when binding and cleared when unbinding, so doUnbindService calls unbindService at most
	 * once.
	 */
	private boolean isBound;
	private SharedPreferencesManager preferencesManager;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tablet_social_network);

        preferencesManager = new SharedPreferencesManager(TabletSocialNetworkActivity.this);

        Intent music = new Intent(TabletSocialNetworkActivity.this, MusicService.class);
		// Starting the service as well as binding keeps it running after this screen unbinds in
		// onDestroy.
		startService(music);
		
		doBindService();

		//Actionbar Setting
		getSupportActionBar().setHomeButtonEnabled(false);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		getSupportActionBar().setDisplayShowHomeEnabled(false);
		getSupportActionBar().setCustomView(R.layout.actionbar_tablet_navigation);
		getSupportActionBar().setDisplayShowCustomEnabled(true);

		facebookButton 	 = (CompoundButton)findViewById(R.id.tabletSocialNetworkFacebookCheckBox);
		foursquareButton = (CompoundButton)findViewById(R.id.tabletSocialNetworkFoursquareCheckBox);

		mFsHelper = new FoursquareHelper(TabletSocialNetworkActivity.this);
		// The initial state is set before the listener is attached, so this setChecked cannot
		// start a login.
		if(mFsHelper.checkSession()){
			foursquareButton.setChecked(true);
		}
		// Only react to user presses, not to programmatic setChecked calls
		foursquareButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
			@Override
			public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
				if(buttonView.isPressed()){
					if(isChecked){
						mFsHelper.login2Foursquare();	
					}else{
						mFsHelper.logoutFromFoursquare();
					}
				}
			}
		});
		
		mFbHelper = new FacebookHelper(TabletSocialNetworkActivity.this);
		if(mFbHelper.checkSession()){
			facebookButton.setChecked(true);
		}
		facebookButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
			@Override
			public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
				if(buttonView.isPressed()){
					if(isChecked){
						mFbHelper.login2Facebook(false);
					}else{
						mFbHelper.logoutFromFacebook();
					}
				}
			}
		});
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
		switch (requestCode) {
			// After the connect step the box stays unchecked. Only the token exchange checks it
			// and saves the user info.
			case Constants.REQUEST_CODE_FSQ_CONNECT:
				mFsHelper.onCompleteConnect(resultCode, data);
				// Unchecking here is programmatic, so the isPressed guard stops it from triggering
				// logoutFromFoursquare.
				foursquareButton.setChecked(false);
				break;
			case Constants.REQUEST_CODE_FSQ_TOKEN_EXCHANGE:
				mFsHelper.onCompleteTokenExchange(resultCode, data);
				foursquareButton.setChecked(true);
				// User info is saved only after the token exchange step, never after the connect
				// step alone.
				mFsHelper.saveUserInfo();
				break;
			case Session.DEFAULT_AUTHORIZE_ACTIVITY_CODE:
				// A cancelled result unchecks the box; any other result checks it.
				if(resultCode==RESULT_CANCELED){
					facebookButton.setChecked(false);
					super.onActivityResult(requestCode, resultCode, data);
				}else{
					facebookButton.setChecked(true);
					super.onActivityResult(requestCode, resultCode, data);
				}
				break;
			default:
				super.onActivityResult(requestCode, resultCode, data);
				break;
		}
		// Runs after the switch for every request code, including the two Foursquare codes.
		Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);	
	}
	
	public void TabletSocialNetworkDoneClick(final View view){
		new AsyncTask<Void, Void, String>() {
			
			@Override
			protected String doInBackground(Void... arg0) {
				// sendSocialMediaInfo runs on the AsyncTask's background thread instead of the UI
				// thread.
				DigiLogHelper dlh = new DigiLogHelper(TabletSocialNetworkActivity.this);
				dlh.sendSocialMediaInfo();
				return "";
			}

			protected void onPostExecute(String msg) {
			}
		}.execute(null, null, null);
		
		// The main screen opens right after the task is started, without waiting for it to finish.
		Intent intent = new Intent(TabletSocialNetworkActivity.this, TabletDigiMainActivity.class);
		startActivity(intent);
	}
	
	/****************************************************** Music Functions ******************************************************/	
	
	@Override
	protected void onRestart() {
		// Sayfa tekrar focuslendiginde.
		
		boolean isMusicPlaying =  preferencesManager.getBoolean("isMusicPlaying");
		
		// On returning to this screen, playback resumes only when the saved preference says music
		// was playing.
		if (isMusicPlaying) {
			musicService.resume();
		}
		
		super.onRestart();
	}
	
	/**
	 * Music pauses only when the app went to the background or the screen is off; moving to
	 * another screen of this app with the screen on keeps it playing.
	 */
	@Override
	protected void onStop() {
		// Sayfa disinda(durdurulma durumunda) ekran kapandiginda.
		
		PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
		
		boolean isAppGoneBackground = Utils.isApplicationSentToBackground(TabletSocialNetworkActivity.this);
		boolean isScreenOff = !powerManager.isScreenOn();
		
		if (musicService != null && (isAppGoneBackground || isScreenOff)) {
			musicService.pause();
		}
		
		super.onStop();
	}
	
	@Override
	public void onServiceConnected(ComponentName name, IBinder binder) {
		// The binder is cast to MusicService.ServiceBinder to reach the service instance; playback
		// then resumes if the preference says it was playing.
		musicService = ((MusicService.ServiceBinder) binder).getService();
		
		boolean isMusicPlaying = preferencesManager.getBoolean("isMusicPlaying");
		
		if (isMusicPlaying) {
			musicService.resume();
		}
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		musicService = null;
	}
	
	public void doBindService() {
		Intent intent = new Intent(TabletSocialNetworkActivity.this, MusicService.class);
		// BIND_AUTO_CREATE creates the service if it is not already running; isBound is set right
		// away, before onServiceConnected arrives.
		bindService(intent,TabletSocialNetworkActivity.this,Context.BIND_AUTO_CREATE);
		isBound = true;
	}
	
	public void doUnbindService() {
	    if (isBound) {
	        unbindService(TabletSocialNetworkActivity.this);
	        isBound = false;
	    }
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		// Unbinding does not stop the service, because it was also started with startService in
		// onCreate.
		doUnbindService();
	}

	/****************************************************** Music Functions ******************************************************/

	@Override
	public void onBackPressed() {
	}
}
