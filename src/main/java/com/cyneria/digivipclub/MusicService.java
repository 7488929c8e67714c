package com.cyneria.digivipclub;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.IBinder;

/**
 * Background music, started by the splash screen and bound by the screens, which decide from
 * the isMusicPlaying preference when it plays.
 */
public class MusicService extends Service {

	private final IBinder binder = new ServiceBinder();
	private MediaPlayer player;

	/**
	 * Hands the bound screens this service.
	 */
	public class ServiceBinder extends Binder {
		public MusicService getService() {
			return MusicService.this;
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		player = MediaPlayer.create(this, R.raw.background_music);
		player.setLooping(true);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	/**
	 * Plays the track from its start.
	 */
	public void start() {
		player.seekTo(0);
		player.start();
	}

	/**
	 * Plays on from where the track paused.
	 */
	public void resume() {
		player.start();
	}

	/**
	 * Pauses the track if it is playing.
	 */
	public void pause() {
		if (player.isPlaying())
			player.pause();
	}

	@Override
	public void onDestroy() {
		player.release();
		super.onDestroy();
	}
}
