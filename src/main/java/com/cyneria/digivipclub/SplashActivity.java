/*
 * Runs once at launch to start crash reporting and the shared image loader, record whether this is
 * a phone build, start and bind the music service, and forward to the first screen. Two checks
 * pick the target, logged in or not and phone or tablet, which gives four possible screens. When
 * the user is logged in and online, login and social-media info are sent on a background task. The
 * splash finishes itself before starting the next screen, and music starts from onServiceConnected
 * only if isMusicPlaying was saved.
 */
package com.cyneria.digivipclub;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;

import com.actionbarsherlock.app.SherlockActivity;
import com.crashlytics.android.Crashlytics;
import com.cyneria.digivipclub.tablet.TabletDigiMainActivity;
import com.cyneria.digivipclub.tablet.TabletLoginActivity;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

public class SplashActivity extends SherlockActivity implements ServiceConnection {
	
	private SharedPreferencesManager preferencesManager;
	private MusicService musicService;
	private boolean isBound;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Crashlytics.start(this);
		// The isInited check keeps the singleton image loader from being set up a second time on a
		// later launch.
		if (!ImageLoader.getInstance().isInited()) ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
		setContentView(R.layout.activity_splash);
		
		preferencesManager = new SharedPreferencesManager(this);
		
        // Setting the screen orientation by its size.
		if(getResources().getString(R.string.screen_type).equals("phone")) {
        	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        	preferencesManager.saveBoolean("isPhone", true);
        }
        else {
        	preferencesManager.saveBoolean("isPhone", false);
        }
		
		// Starting the service by new instance if the service is not running..
		Intent music = new Intent(this, MusicService.class);
		startService(music);
		// Bind to the service
		doBindService();
		
		// Direct to the main activity.
		Intent mainIntent;
		// Login and main activity flow.
		if(Utils.isUserLogin(this)) {
			// isPhone was saved just above, so this read reflects the current launch.
			if(preferencesManager.getBoolean("isPhone")) {
				mainIntent=new Intent(this, DigiMainActivity.class);
			}
			else{
				mainIntent = new Intent(SplashActivity.this, TabletDigiMainActivity.class);
			}
			
			// When offline, the log upload is skipped entirely, not deferred.
			if(Utils.isConnectingToInternet(this)) { 
				AsyncTask<Void, Void, String> mLogInfoTask;
				mLogInfoTask = new AsyncTask<Void, Void, String>() {

					@Override
					protected String doInBackground(Void... params) {
						DigiLogHelper loginfo = new DigiLogHelper(SplashActivity.this);
						loginfo.logUserLogin();
						loginfo.sendSocialMediaInfo();
						return "";
					}
					
					@Override
					protected void onPostExecute(String result) {
						
					} 
					
				};
				Utils.execute(mLogInfoTask);
			}
		
		}else{
			if(preferencesManager.getBoolean("isPhone")) {
		        mainIntent = new Intent(SplashActivity.this, LoginActivity.class);
			}
			else{
				mainIntent = new Intent(SplashActivity.this, TabletLoginActivity.class);
	       }
		}
		// Finishing before the start keeps the splash off the back stack; the no-animation flag
		// and overridePendingTransition(0, 0) remove the transition animation.
		finish();
		mainIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivityForResult(mainIntent,0);
        overridePendingTransition(0, 0);
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	@Override
	public void onServiceConnected(ComponentName className, IBinder service) {
		musicService = ((MusicService.ServiceBinder) service).getService();
		if(preferencesManager.getBoolean("isMusicPlaying")) {
			// Here the music starts rather than resumes; with the flag missing, nothing plays.
			musicService.start();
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
    	super.onDestroy();
    	// Unbinds after super; the service started at launch keeps running.
    	doUnbindService();
	}
		
}
