/*
 * Tablet login screen. It starts and binds the background music service, and opens the main screen
 * when a saved login flag is set. Otherwise it checks either a phone number or a customer number
 * plus a password, then runs the login request off the UI thread. The phoneTabSelected flag picks
 * the validation rule and the input styling, and is also passed to the login call. Login and
 * lost-password requests run as AsyncTasks that share one progress dialog field, shown before the
 * work starts and dismissed when it finishes.
 */
package com.cyneria.digivipclub.tablet;

import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.cyneria.digivipclub.CustomProgressDialog;
import com.cyneria.digivipclub.DigiLogHelper;
import com.cyneria.digivipclub.DigiLostPasswordPopup;
import com.cyneria.digivipclub.DigiPopup;
import com.cyneria.digivipclub.LoginBuilder;
import com.cyneria.digivipclub.LoginResult;
import com.cyneria.digivipclub.MusicService;
import com.cyneria.digivipclub.R;
import com.cyneria.digivipclub.SharedPreferencesManager;
import com.cyneria.digivipclub.Utils;

public class TabletLoginActivity extends SherlockActivity implements ServiceConnection {

	private SharedPreferencesManager preferenceManager;
	private MusicService musicService;
	/**
	 * Set as soon as bindService is called, so doUnbindService unbinds at most once and does
	 * nothing if no bind was requested.
	 */
	private boolean isBound;

	/**
	 * Starts in phone-number mode. The two tab listeners change it, and DoLoginTask reads it in
	 * the background when it calls doLogin.
	 */
	private boolean phoneTabSelected = true;

	private EditText userInfo;
	private EditText password;
	private Button loginButton;
	private Button lostPasswordButton;
	private TextView registerText;

	/**
	 * Written by the lost-password popup callback just before LostPasswordTask starts, then read
	 * by that task on its background thread.
	 */
	private String popupPhoneNo;

	/**
	 * One dialog is shared by both task types. The task started most recently sets it, and each
	 * task dismisses it in onPostExecute.
	 */
	private CustomProgressDialog customdialog;

	private Button phoneNoButton;
	private Button userNoButton;

	private TextView loginUserInfoTitle;
	
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tablet_login);

		preferenceManager = new SharedPreferencesManager(this);

		Intent music = new Intent(this, MusicService.class);
		// The service is started as well as bound, so it can keep running after onDestroy unbinds
		// it.
		startService(music);

		doBindService();

		// A stored successful login sends the user to the main screen and finishes this activity.
		if (preferenceManager.getBoolean("login_done")) {
			Intent i = new Intent(this, TabletDigiMainActivity.class);
			startActivity(i);
			finish();
		}

		getSupportActionBar().setHomeButtonEnabled(false);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		getSupportActionBar().setDisplayShowHomeEnabled(false);
		getSupportActionBar().setCustomView(R.layout.actionbar_tablet_navigation);
        getSupportActionBar().setDisplayShowCustomEnabled(true);

		this.userInfo = (EditText) findViewById(R.id.tabletLoginUserInfo);
		this.password = (EditText) findViewById(R.id.tabletLoginPassword);
		this.loginButton = (Button) findViewById(R.id.tabletLoginButton);
		this.lostPasswordButton = (Button) findViewById(R.id.tabletLoginLostPasswordButton);
		this.registerText = (TextView) findViewById(R.id.tabletLoginRegisterText);
		this.phoneNoButton = (Button) findViewById(R.id.tabletLoginPhoneNoButton);
		this.userNoButton = (Button) findViewById(R.id.tabletLoginUserNoButton);
		this.loginUserInfoTitle = (TextView) findViewById(R.id.tabletLoginUserInfoTitle);
		
		this.phoneNoButton.setOnClickListener(new View.OnClickListener() {
			
			@SuppressWarnings("deprecation")
			@Override
			public void onClick(View v) {
				// Acts only when switching away from customer mode, so tapping the tab that is
				// already active changes nothing.
				if (phoneTabSelected==false) {
					phoneTabSelected = true;
					
					userInfo.setHint(getString(R.string.dummy_phoneno));
					loginUserInfoTitle.setText(getString(R.string.title_login_user_info_phone));

					phoneNoButton.setBackgroundResource(R.drawable.gold_button_pasif);
					phoneNoButton.setTextColor(getResources().getColor(R.color.black));
					userNoButton.setBackgroundResource(R.drawable.gold_button_aktif);
					userNoButton.setTextColor(getResources().getColor(R.color.white));
				}
			}
		});
		
		this.userNoButton.setOnClickListener(new View.OnClickListener() {
			
			@SuppressWarnings("deprecation")
			@Override
			public void onClick(View v) {
				if (phoneTabSelected==true) {
					phoneTabSelected = false;
					
					// Customer mode clears the hint, because only phone mode has a sample value.
					userInfo.setHint("");
					loginUserInfoTitle.setText(getString(R.string.title_login_user_info_customer));

					phoneNoButton.setBackgroundResource(R.drawable.gold_button_aktif);
					phoneNoButton.setTextColor(getResources().getColor(R.color.white));
					userNoButton.setBackgroundResource(R.drawable.gold_button_pasif);
					userNoButton.setTextColor(getResources().getColor(R.color.black));
				}
			}
		});
		
		this.lostPasswordButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				DigiLostPasswordPopup popup = new DigiLostPasswordPopup(TabletLoginActivity.this, new DigiLostPasswordPopup.LostPasswordListener() {

					@Override
					public void lostPasswordDone(String phoneNo) {
						popupPhoneNo = phoneNo;
						LostPasswordTask lostPasswordTask = new LostPasswordTask();
						lostPasswordTask.execute();
					}

				});

				popup.show();
			}
		});

		this.loginButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Checks run in this order: connectivity, then both fields non-empty, then
				// password length, then the rule for the current mode. The first failure shows one
				// popup and nothing else runs.
				if (Utils.isConnectingToInternet(TabletLoginActivity.this)) {

					if (userInfo.getText().toString().length() > 0 && password.getText().toString().length() > 0) {

						// Emptiness was already ruled out above, so only the 128-character limit
						// can fail here.
						if (password.getText().toString().length() > 0 && password.getText().toString().length() <= 128) {

							if (phoneTabSelected) {

								// A phone number must be exactly 10 characters and start with 5.
								// For example, "5321234567" passes and "05321234567" (11
								// characters) fails. Other characters are not checked here.
								if (userInfo.getText().toString().startsWith("5") && userInfo.getText().toString().length() == 10) {

									final DoLoginTask loginTask = new DoLoginTask(userInfo.getText().toString(), password.getText().toString());

									// Cancelling the dialog calls cancel(true) on this task.
									// AsyncTask then calls onCancelled instead of onPostExecute,
									// so the login result is ignored.
									customdialog = CustomProgressDialog.show(TabletLoginActivity.this, "", "");
									customdialog.setCancelable(true);
									customdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

										@Override
										public void onCancel(DialogInterface dialog) {
											loginTask.cancel(true);
										}
									});

									loginTask.execute();
								} else {
									DigiPopup popup = new DigiPopup(TabletLoginActivity.this);
									popup.setMessage(getString(R.string.warning_login_phone_no));
									popup.show();
								}

							} else {

								// A customer number must be 1 to 64 characters and pass
								// Utils.isInteger.
								if (userInfo.getText().toString().length() > 0 && userInfo.getText().toString().length() <= 64 && Utils.isInteger(userInfo.getText().toString())) {

									final DoLoginTask loginTask = new DoLoginTask(userInfo.getText().toString(), password.getText().toString());

									customdialog = CustomProgressDialog.show(TabletLoginActivity.this, "", "");
									customdialog.setCancelable(true);
									customdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

										@Override
										public void onCancel(DialogInterface dialog) {
											loginTask.cancel(true);
										}
									});

									loginTask.execute();
								} else {
									DigiPopup popup = new DigiPopup(TabletLoginActivity.this);
									popup.setMessage(getString(R.string.warning_login_customer_no));
									popup.show();
								}
							}

						} else {
							DigiPopup popup = new DigiPopup(TabletLoginActivity.this);
							popup.setMessage(getString(R.string.warning_login_password));
							popup.show();
						}
					} else {

						// At least one field is empty. When both are empty, the empty-password
						// message is shown.
						if (password.getText().toString().length() == 0) {
							DigiPopup popup = new DigiPopup(TabletLoginActivity.this);
							popup.setMessage(getString(R.string.login_empty_password));
							popup.show();
						} else {
							DigiPopup popup = new DigiPopup(TabletLoginActivity.this);
							
							String warning;
							if(phoneTabSelected) {
								warning = getString(R.string.login_empty_phone);
							}
							else {
								warning = getString(R.string.login_empty_accno);
							}
							
							popup.setMessage(warning);
							popup.show();

						}
					}
				}

				else {
					DigiPopup popup = new DigiPopup(TabletLoginActivity.this);
					popup.setMessage(getString(R.string.warning_check_internet_connection));

					popup.show();
				}
			}
		});

		this.registerText.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				DigiPopup popup = new DigiPopup(TabletLoginActivity.this);
				popup.setMessage(getString(R.string.register_popup_message));
				popup.show();
			}
		});
		
	}
	
	/**
	 * Opens the main screen directly, without credentials and without finishing this activity.
	 */
	public void TabletLoginTestButtonClick(View view) {
		Intent testIntent = new Intent(this, TabletDigiMainActivity.class);
		startActivity(testIntent);
	}

	@Override
	public void onBackPressed() {
		// Back sends the user to the home screen instead of finishing, so this activity stays in
		// its task.
		Intent quitIntent = new Intent(Intent.ACTION_MAIN);
		quitIntent.addCategory(Intent.CATEGORY_HOME);
		startActivity(quitIntent);
	}

	@Override
	protected void onRestart() {
		// Resumes playback after the activity returns from being stopped, when the stored flag
		// says music was playing.
		if (preferenceManager.getBoolean("isMusicPlaying")) {
			musicService.resume();
		}
		super.onRestart();
	}


	@Override
	protected void onStop() {
		PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// Pauses only when the app is going to the background or the screen is off. Stopping this
		// activity to open another screen of the app leaves the music playing.
		if (musicService != null && (Utils.isApplicationSentToBackground(this) || !powerManager.isScreenOn())) {
			musicService.pause();
		}
		super.onStop();
	}


	@Override
	public void onServiceConnected(ComponentName name, IBinder binder) {
		// Requires the service to return a MusicService.ServiceBinder from onBind. Any other
		// binder type would throw ClassCastException here.
		musicService = ((MusicService.ServiceBinder) binder).getService();

		if (preferenceManager.getBoolean("isMusicPlaying")) {
			musicService.resume();
		}
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		// Nulled so that onStop skips the pause while no service is connected.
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

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Releases the binding made in onCreate. isBound keeps this to one unbind.
		doUnbindService();
	}

	/**
	 * Holds the credentials taken when the task is created, so edits made to the fields afterwards
	 * do not affect this request.
	 */
	private class DoLoginTask extends AsyncTask<Void, Void, LoginResult> {

		String mUser;
		String mPassword;

		DoLoginTask(String userName, String password) {
			mUser = userName;
			mPassword = password;
		}

		protected LoginResult doInBackground(Void... params) {

			LoginBuilder builder = new LoginBuilder();
			// phoneTabSelected is read when doInBackground runs, not when the task was created,
			// and tells doLogin how to treat mUser.
			LoginResult result = builder.doLogin(TabletLoginActivity.this, mUser, mPassword, phoneTabSelected);

			return result;
		}

		protected void onPostExecute(final LoginResult result) {

			// Dismisses the shared dialog before the result is handled, whether or not the login
			// succeeded.
			customdialog.dismiss();

			if (result.success) {

				// Log the user login
				if (Utils.isConnectingToInternet(TabletLoginActivity.this)) {
					// Logs the login in a separate background task whose result is ignored.
					// Navigation below does not wait for it.
					new AsyncTask<Void, Void, String>() {
						protected String doInBackground(Void... param) {
							DigiLogHelper logHelper = new DigiLogHelper(TabletLoginActivity.this);
							logHelper.logUserLogin();
							return "";
						}

						@Override
						protected void onPostExecute(String msg) {
						}

					}.execute(null, null, null);
				}

				// Success moves on to the social network screen, and finish() removes the login
				// screen from the back stack.
				Intent intent = new Intent(TabletLoginActivity.this, TabletSocialNetworkActivity.class);
				
				startActivity(intent);
				finish();
			}

			else {
				DigiPopup digiPopup = new DigiPopup(TabletLoginActivity.this);
				// On failure, the message text comes from the login result.
				digiPopup.setMessage(result.faultMsg);
				digiPopup.show();
			}
		}

		/**
		 * Nothing to clean up. The dialog was already closed by the cancel action that triggered
		 * cancel(true).
		 */
		@Override
		protected void onCancelled(LoginResult result) {
		}

	}

	/**
	 * Sends a lost-password request for the number stored in popupPhoneNo. The request runs in the
	 * background, and the outcome is reported in a popup.
	 */
	private class LostPasswordTask extends AsyncTask<Void, Void, LoginResult> {

		protected LoginResult doInBackground(Void... params) {

			LoginBuilder builder = new LoginBuilder();
			LoginResult result = builder.lostPassword(TabletLoginActivity.this, popupPhoneNo);

			return result;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Runs on the UI thread before the background work, so the dialog is visible while the
			// request runs and can be cancelled.
			customdialog = CustomProgressDialog.show(TabletLoginActivity.this, "", "");
			customdialog.setCancelable(true);
			customdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					// Cancelling the dialog cancels this task, so onPostExecute is skipped and no
					// result popup is shown.
					LostPasswordTask.this.cancel(true);
				}
			});
		}

		protected void onPostExecute(final LoginResult result) {

			customdialog.dismiss();

			String msg;
			// A failure shows the message from the result. Success shows a fixed string resource.
			if (!result.success) {
				msg = result.faultMsg;
			} else {
				msg = getString(R.string.login_lost_password_message);
			}

			DigiPopup digiPopup = new DigiPopup(TabletLoginActivity.this);
			digiPopup.setMessage(msg);
			digiPopup.show();
		}

		@Override
		protected void onCancelled(LoginResult result) {
		}
	}

}
