/*
 * Runs the login screen: it starts and binds a background music service, and if a saved flag says
 * login was already done it opens the main screen and finishes. Otherwise the user logs in with
 * either a phone number or a customer number. Two tab buttons flip phoneTabSelected, which sets
 * the field hint and title and is also read by the login task to tell the builder which kind of
 * identifier was typed. The login button runs a chain of checks, then starts DoLoginTask behind a
 * cancelable progress dialog. The lost-password popup passes its phone number through popupPhoneNo
 * to LostPasswordTask.
 */
package com.cyneria.digivipclub;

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
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;

public class LoginActivity extends SherlockActivity implements ServiceConnection {
	EditText userInfoTxt;
	EditText passwordTxt;
	Button phonenoBtn;
	Button usernoBtn;
	Button lostpassBtn;
	Button loginBtn;
	public static final String PREFS_NAME = "MyPrefsFile";
	/**
	 * Read again by DoLoginTask.doInBackground on the worker thread, so the tab selected when the
	 * task runs decides how the identifier is sent.
	 */
	Boolean phoneTabSelected = true;
	/**
	 * Shared by both tasks; each click or task creates a new dialog here, and that task's
	 * onPostExecute dismisses it.
	 */
	private CustomProgressDialog customdialog;
	/**
	 * Written by the lost-password callback just before LostPasswordTask starts, and read by that
	 * task in doInBackground.
	 */
	private String popupPhoneNo;
	private TextView loginRegisterText;
	private TextView loginUserInfoTitle;
	private MusicService musicService;
	/**
	 * Set when binding is requested, not when the connection arrives, so doUnbindService unbinds
	 * even if onServiceConnected never ran.
	 */
	private boolean isBound;
	private SharedPreferencesManager preferenceManager;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login_layout);
		preferenceManager = new SharedPreferencesManager(this);
		
		// Starting the service as well as binding keeps it alive after this activity unbinds.
		Intent music = new Intent(this, MusicService.class);
		startService(music);
		doBindService();
		
		// finish() does not return from onCreate, so the rest of the setup below still runs for
		// this closing activity.
		if(preferenceManager.getBoolean("login_done") == true){
			Intent i = new Intent(this,DigiMainActivity.class);
			startActivity(i);
			finish();
		}
		

		getSupportActionBar().setHomeButtonEnabled(false);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		getSupportActionBar().setDisplayShowHomeEnabled(false);

		ImageView logoImage = new ImageView(this);
		logoImage.setImageResource(R.drawable.logolar);
		getSupportActionBar().setCustomView(logoImage);
		getSupportActionBar().setDisplayShowCustomEnabled(true);

		userInfoTxt = (EditText) findViewById(R.id.login_userinfo_txt);
		passwordTxt = (EditText) findViewById(R.id.login_password_txt);
		loginUserInfoTitle = (TextView) findViewById(R.id.loginUserInfoTitle);
		loginRegisterText = (TextView) findViewById(R.id.loginRegisterText);
		loginRegisterText.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				DigiPopup popup = new DigiPopup(LoginActivity.this);
				popup.setMessage(getString(R.string.register_popup_message));
				popup.show();
				
			}
		});
		

		phonenoBtn = (Button) findViewById(R.id.phoneno_btn);
		phonenoBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Taps on the tab that is already selected do nothing; the selected tab is drawn
				// with gold_button_pasif and black text.
				if (!phoneTabSelected) {
					phoneTabSelected = true;
					userInfoTxt.setHint(getString(R.string.dummy_phoneno));
					loginUserInfoTitle
							.setText(getString(R.string.title_login_user_info_phone));

					phonenoBtn
							.setBackgroundResource(R.drawable.gold_button_pasif);
					phonenoBtn.setTextColor(getResources().getColor(
							R.color.black));
					usernoBtn
							.setBackgroundResource(R.drawable.gold_button_aktif);
					usernoBtn.setTextColor(getResources().getColor(
							R.color.white));
				}

			}
		});
		usernoBtn = (Button) findViewById(R.id.userno_btn);
		usernoBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (phoneTabSelected) {
					phoneTabSelected = false;
					// The customer-number tab shows no sample hint.
					userInfoTxt.setHint("");
					loginUserInfoTitle
							.setText(getString(R.string.title_login_user_info_customer));

					phonenoBtn
							.setBackgroundResource(R.drawable.gold_button_aktif);
					phonenoBtn.setTextColor(getResources().getColor(
							R.color.white));
					usernoBtn
							.setBackgroundResource(R.drawable.gold_button_pasif);
					usernoBtn.setTextColor(getResources().getColor(
							R.color.black));
				}
			}
		});
		lostpassBtn = (Button) findViewById(R.id.lostpass_btn);
		lostpassBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				DigiLostPasswordPopup popup = new DigiLostPasswordPopup(
						LoginActivity.this,
						new DigiLostPasswordPopup.LostPasswordListener() {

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
		loginBtn = (Button) findViewById(R.id.login_btn);
		loginBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Checks run in this order: connectivity, both fields non-empty, password length,
				// then the current tab's identifier rule; the first failing check shows its popup
				// and no request is sent.
				if (Utils.isConnectingToInternet(LoginActivity.this)) {
					if (userInfoTxt.getText().toString().length() > 0
							&& passwordTxt.getText().toString().length() > 0) {
						// The outer check already ensures a non-empty password, so only the 128
						// limit can fail here; for example, a 129-character password gets
						// warning_login_password.
						if (passwordTxt.getText().toString().length() > 0
								&& passwordTxt.getText().toString().length() <= 128) {
							if (phoneTabSelected) {
								// Only the first character and the length are checked:
								// "5321234567" passes, while "05321234567" (11 characters) gets
								// the phone warning.
								if (userInfoTxt.getText().toString()
										.startsWith("5")
										&& userInfoTxt.getText().toString()
												.length() == 10) {

									final DoLoginTask loginTask = new DoLoginTask(
											userInfoTxt.getText().toString(),
											passwordTxt.getText().toString());
									// The dialog is created before execute so onPostExecute can
									// dismiss it. Cancelling the dialog cancels the task, and
									// AsyncTask then calls the empty onCancelled instead of
									// onPostExecute, so no popup appears.
									customdialog = CustomProgressDialog.show(
											LoginActivity.this, "", "");

									customdialog.setCancelable(true);
									customdialog
											.setOnCancelListener(new DialogInterface.OnCancelListener() {
												@Override
												public void onCancel(
														DialogInterface dialog) {
													loginTask.cancel(true);
												}
											});
									loginTask.execute();
								} else {
									DigiPopup popup = new DigiPopup(
											LoginActivity.this);
									popup.setMessage(getString(R.string.warning_login_phone_no));
									popup.show();
								}
							} else {
								// A customer number must be 1 to 64 characters and accepted by
								// Utils.isInteger.
								if (userInfoTxt.getText().toString().length() > 0
										&& userInfoTxt.getText().toString()
												.length() <= 64
										&& Utils.isInteger(userInfoTxt
												.getText().toString())) {
									final DoLoginTask loginTask = new DoLoginTask(
											userInfoTxt.getText().toString(),
											passwordTxt.getText().toString());
									customdialog = CustomProgressDialog.show(
											LoginActivity.this, "", "");

									customdialog.setCancelable(true);
									customdialog
											.setOnCancelListener(new DialogInterface.OnCancelListener() {
												@Override
												public void onCancel(
														DialogInterface dialog) {
													loginTask.cancel(true);
												}
											});
									loginTask.execute();
								} else {
									DigiPopup popup = new DigiPopup(
											LoginActivity.this);
									popup.setMessage(getString(R.string.warning_login_customer_no));
									popup.show();
								}
							}
						} else {
							DigiPopup popup = new DigiPopup(LoginActivity.this);
							popup.setMessage(getString(R.string.warning_login_password));
							popup.show();
						}
					} else {
						// Reached when either field is empty; an empty password is reported first,
						// so if both fields are empty the user sees login_empty_password.
						if (passwordTxt.getText().toString().length() == 0) {
							DigiPopup popup = new DigiPopup(LoginActivity.this);
							popup.setMessage(getString(R.string.login_empty_password));
							popup.show();
						} else {
							DigiPopup popup = new DigiPopup(LoginActivity.this);
							popup.setMessage(phoneTabSelected ? getString(R.string.login_empty_phone) : getString(R.string.login_empty_accno));
							popup.show();
						
						}
					}
				} else {
					DigiPopup popup = new DigiPopup(LoginActivity.this);
					popup.setMessage(getString(R.string.warning_check_internet_connection));
					popup.show();
				}

			}
		});
	}

	/**
	 * Opens the main screen without any checks and without finishing this activity.
	 */
	public void LoginTestButtonClick(View view) {
		Intent testIntent = new Intent(LoginActivity.this,DigiMainActivity.class);
		startActivity(testIntent);

	}

	/**
	 * Back sends the user to the home screen instead of finishing, so this activity stays in its
	 * task.
	 */
	public void onBackPressed() {
		Intent quitIntent = new Intent(Intent.ACTION_MAIN);
		quitIntent.addCategory(Intent.CATEGORY_HOME);
		startActivity(quitIntent);
	};

	@Override
	protected void onRestart() {
		// Pairs with the pause in onStop and uses the same saved isMusicPlaying flag as
		// onServiceConnected.
		if(preferenceManager.getBoolean("isMusicPlaying")){
			musicService.resume();
		}
		super.onRestart();
	}
	
	@Override
	protected void onStop() {
		PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// Pauses only when Utils reports the app in the background or the screen is off; otherwise
		// the music keeps playing through this stop.
		if (musicService != null && (Utils.isApplicationSentToBackground(this) || !powerManager.isScreenOn())) {
			musicService.pause();
		} 
		super.onStop();
	}

	@Override
	public void onServiceConnected(ComponentName className, IBinder service) {
		// The cast requires MusicService's binder to be its ServiceBinder.
		musicService = ((MusicService.ServiceBinder) service).getService();
		if(preferenceManager.getBoolean("isMusicPlaying")){
			musicService.resume();
		}
		
	}

	@Override
	public void onServiceDisconnected(ComponentName arg0) {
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
		// Unbinds only if a bind was requested, so a second call is harmless.
		doUnbindService();
	}
	
	/**
	 * Holds the user and password copied from the fields at click time; later edits to the fields
	 * don't affect the request.
	 */
	private class DoLoginTask extends AsyncTask<Void, Void, LoginResult> {
		String mUser;
		String mPassword;

		DoLoginTask(String userName, String password) {
			mUser = userName;
			mPassword = password;
		}

		@Override
		protected LoginResult doInBackground(Void... params) {
			LoginBuilder builder = new LoginBuilder();
			LoginResult result = builder.doLogin(LoginActivity.this, mUser,
					mPassword, phoneTabSelected);
			return result;
		}

		@Override
		protected void onPostExecute(final LoginResult result) {
			// Dismissed before branching, so the dialog closes on both success and failure.
			customdialog.dismiss();
			if (result.success) {
				// The login log is written in a separate background task whose result is ignored;
				// navigation does not wait for it, and nothing is logged when offline.
				if (Utils.isConnectingToInternet(LoginActivity.this)) {

					new AsyncTask<Void, Void, String>() {

						@Override
						protected String doInBackground(Void... params) {
							DigiLogHelper logHelper = new DigiLogHelper(
									LoginActivity.this);
							logHelper.logUserLogin();
							return "";
						}

						@Override
						protected void onPostExecute(String result) {
						}

					}.execute(null, null, null);
				}
				Intent intent = new Intent(LoginActivity.this,
						SocialNetworkActivity.class);
				startActivity(intent);
				// Finishing removes the login screen, so Back from the next screen does not return
				// here.
				finish();
			} else {
				DigiPopup digiPopup = new DigiPopup(LoginActivity.this);
				// The builder's fault message is shown as it is.
				digiPopup.setMessage(result.faultMsg);
				digiPopup.show();
			}
		}

		@Override
		protected void onCancelled(LoginResult result) {
		}
	}

	/**
	 * Has no fields of its own; it sends popupPhoneNo as set by the popup callback.
	 */
	private class LostPasswordTask extends AsyncTask<Void, Void, LoginResult> {

		@Override
		protected LoginResult doInBackground(Void... params) {
			LoginBuilder builder = new LoginBuilder();
			LoginResult result = builder.lostPassword(LoginActivity.this,
					popupPhoneNo);
			return result;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Shown in onPreExecute on the UI thread; unlike the login dialog it gets no cancel
			// listener.
			customdialog = CustomProgressDialog.show(LoginActivity.this, "", "");
		}

		@Override
		protected void onPostExecute(final LoginResult result) {
			customdialog.dismiss();
			String msg = "";
			// A failure shows the server's fault text, and success shows the fixed lost-password
			// message.
			if (!result.success) {
				msg = result.faultMsg;
			} else {
				msg = getString(R.string.login_lost_password_message);
			}
			DigiPopup digiPopup = new DigiPopup(LoginActivity.this);
			digiPopup.setMessage(msg);
			digiPopup.show();
		}

		@Override
		protected void onCancelled(LoginResult result) {
		}
	}

}
