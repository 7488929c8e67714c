package com.cyneria.menu;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.cyneria.digivipclub.CustomProgressDialog;
import com.cyneria.digivipclub.DigiPopup;
import com.cyneria.digivipclub.LoginBuilder;
import com.cyneria.digivipclub.LoginResult;
import com.cyneria.digivipclub.MusicService;
import com.cyneria.digivipclub.SharedPreferencesManager;
import com.cyneria.digivipclub.Utils;

/**
 * What BaseActivity and TabletBaseActivity share: MusicService bound for the screen's lifetime and
 * played or paused as the screens come and go, opening a menu screen, and logout.
 */
abstract class MemberActivity extends SherlockFragmentActivity implements ServiceConnection {

	private MusicService musicService;
	private boolean isBound;
	private SharedPreferencesManager preferenceManager;
	private CustomProgressDialog progressDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		preferenceManager = new SharedPreferencesManager(this);
		doBindService();
	}

	/**
	 * Opens a menu screen in place of this one. The main screens override it to stay under the
	 * new screen.
	 */
	public void startActivity(Class<?> cls) {
		Intent intent = new Intent(this, cls);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(intent);
		finish();
	}

	/**
	 * Ends the server session in the background; on success loginScreen opens on a new task, so
	 * Back cannot return to the member screens.
	 */
	protected void logout(final Class<?> loginScreen) {
		Utils.execute(new AsyncTask<Void, Void, LoginResult>() {

			@Override
			protected void onPreExecute() {
				progressDialog = CustomProgressDialog.show(MemberActivity.this, "", "");
			}

			@Override
			protected LoginResult doInBackground(Void... params) {
				return new LoginBuilder().doLogout(MemberActivity.this);
			}

			@Override
			protected void onPostExecute(LoginResult result) {
				progressDialog.dismiss();
				if (result.success) {
					Intent intent = new Intent(MemberActivity.this, loginScreen);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
					startActivity(intent);
				} else {
					DigiPopup popup = new DigiPopup(MemberActivity.this);
					popup.setMessage(result.faultMsg);
					popup.show();
				}
			}
		});
	}

	@Override
	protected void onRestart() {
		// Music resumes only when the stored isMusicPlaying flag is set.
		if (preferenceManager.getBoolean("isMusicPlaying")) {
			resumeMusicPlay();
		}
		super.onRestart();
	}

	@Override
	protected void onStop() {
		PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// Moving to another screen of the app keeps the music playing.
		if (Utils.isApplicationSentToBackground(this) || !powerManager.isScreenOn()) {
			pauseMusicPlay();
		}
		super.onStop();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		doUnbindService();
	}

	protected void resumeMusicPlay() {
		if (musicService != null) {
			musicService.resume();
		}
	}

	protected void pauseMusicPlay() {
		if (musicService != null) {
			musicService.pause();
		}
	}

	@Override
	public void onServiceConnected(ComponentName className, IBinder service) {
		musicService = ((MusicService.ServiceBinder) service).getService();
		if (preferenceManager.getBoolean("isMusicPlaying")) {
			musicService.resume();
		}
	}

	@Override
	public void onServiceDisconnected(ComponentName className) {
		musicService = null;
	}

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
}
