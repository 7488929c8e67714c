/*
 * Shows two phone numbers that can be dialed and a form that sends an email address, a message and
 * a subject picked from a spinner to a contact service over HTTP GET. onCreate reads the stored
 * name, account number and phone number into fields. A send click runs checkFields, which
 * validates the form, URL-encodes the inputs into more fields and shows a popup for each kind of
 * missing or bad input. addParams joins those fields into the query string, and ContactDataTask
 * fetches the JSON reply off the main thread and shows the server's outcome in a popup, while a
 * cancellable progress dialog covers the request.
 */
package com.cyneria.digivipclub;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.cyneria.menu.BaseActivity;
import com.cyneria.models.ContactResponseItems;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class ContactActivity extends BaseActivity{
	// Custom Classes
	private ContactResponseItems contactResponse;
	/**
	 * Created anew on each send and dismissed in onPostExecute, so it must be assigned before the
	 * task is executed.
	 */
	private CustomProgressDialog progressDialog;
	private SharedPreferencesManager preferencesManager;

	// UI Elements
	private TextView contactPhoneTurkiye;
	private TextView contactPhoneKKTC;
	private EditText contactEmail;
	private EditText contactMessage;

	// Global Variables
	private String paramName;
	/**
	 * paramName, paramEmail and paramMessage hold URL-encoded text, paramSubject is encoded only
	 * when the query is built, and paramMemberNo and paramPhone are used exactly as read from
	 * preferences.
	 */
	private String paramMemberNo;
	private String paramPhone;
	private String paramEmail;
	private String paramSubject;
	private String paramMessage;
	private Spinner contactSubject;
	/**
	 * The same array backs the adapter and the selection listener, so a selected position indexes
	 * straight into it.
	 */
	private String[] spinnerArray;
	private CustomSimpleSpinnerAdapter spinnerAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_contact);

		// Initialize views
		contactPhoneTurkiye = (TextView) findViewById(R.id.contactPhoneTurkiye);
		contactPhoneKKTC = (TextView) findViewById(R.id.contactPhoneKKTC);
		contactEmail = (EditText) findViewById(R.id.contactEmail);
		contactMessage = (EditText) findViewById(R.id.contactMessage);
		contactSubject = (Spinner) findViewById(R.id.contactSubject);
		spinnerArray = getResources().getStringArray(R.array.contact_subject);
		spinnerAdapter = new CustomSimpleSpinnerAdapter(ContactActivity.this, spinnerArray);
		contactSubject.setAdapter(spinnerAdapter);
		contactSubject.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				// paramSubject stays null until this callback runs, and addParams then leaves
				// Subject out of the query.
				paramSubject = spinnerArray[arg2];
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {}
		});

		// Initialize preferences manager
		preferencesManager = new SharedPreferencesManager(ContactActivity.this);
		
		// If encoding fails, paramName stays null and the Name parameter is left out of the query.
		try {
			paramName = URLEncoder.encode(preferencesManager.getString("userName"), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		// These values are read only once, when the activity is created, so a later change in
		// preferences reaches the query only after the activity is created again.
		paramMemberNo = preferencesManager.getString("accountNo");
		paramPhone = preferencesManager.getString("phoneNo");
	}

	/**
	 * DigiVipClub telefon numarasini aramak icin button tiklandiginda calisir.
	 * @param view
	 */
	public void ContactCallTurkiye(View view) {
		// Dials whatever text the view shows at click time; the View argument is not used.
		Utils.actionCall(ContactActivity.this, contactPhoneTurkiye.getText().toString());
	}

	/**
	 * DigiVipClub telefon numarasini aramak icin button tiklandiginda calisir.
	 * @param view
	 */
	public void ContactCallKKTC(View view) {
		// Works like ContactCallTurkiye, but takes the text of the second number's view.
		Utils.actionCall(ContactActivity.this, contactPhoneKKTC.getText().toString());
	}

	/**
	 * DigiVipClub'da mesaj gondermek icin button tiklandiginda calisir.
	 * @param view
	 * @throws UnsupportedEncodingException 
	 */
	public void ContactSendButtonClick(View view) throws UnsupportedEncodingException {
		// JSON FEED
		String jsonFeed = ConnectionManager.getServiceLink() + "/iphone/Contact.ashx?";

		// alanlar ve internet baglantisi kontrolu
		if (checkFields()) {
			// Connectivity is checked only after the form passes, so a bad form shows its own
			// popup and never the network warning.
			if (Utils.isConnectingToInternet(ContactActivity.this)) {
				// Calisacak task ve progress dialog ataniyor
				ContactDataTask contactDataTask = new ContactDataTask();

				// A new dialog for each send, kept in the field so onPostExecute can dismiss it
				// when the reply arrives.
				progressDialog = CustomProgressDialog.show(ContactActivity.this, "", "");
				progressDialog.setCancelable(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					/**
					 * progress dialogun cancel edilmesi
					 */
					@Override
					public void onCancel(DialogInterface dialog) {
						// cancel(true) makes AsyncTask call the empty onCancelled instead of
						// onPostExecute, so no result popup appears after the user cancels.
						contactDataTask.cancel(true);
					}
				});

				// Execute
				contactDataTask.execute(jsonFeed + addParams());
			} else {
				// No request is made without a connection; only this warning is shown.
				DigiPopup aDialog = new DigiPopup(ContactActivity.this);
				aDialog.setMessage(getString(R.string.warning_check_internet_connection));
				aDialog.show();
			}
		}
	}

	/**
	 * JSON Feed verileri ekleniyor.
	 * @return
	 */
	private String addParams() throws UnsupportedEncodingException {
		String Prms = "";

		// Isim
		if (paramName != null && paramName.length() > 0) 
			Prms += "Name=" + paramName + "&";

		// DigiVipClub Numarasi
		if (paramMemberNo != null && paramMemberNo.length() > 0) 
			Prms += "MemberNo=" + paramMemberNo + "&";

		// Telefon Numarasi
		if (paramPhone != null && paramPhone.length() > 0) 
			Prms += "Phone=" + paramPhone + "&";

		// Email
		if (paramEmail != null && paramEmail.length() > 0) 
			Prms += "Email=" + paramEmail + "&";

		// Konu
		if (paramSubject != null && paramSubject.length() > 0) 
			Prms += "Subject=" + URLEncoder.encode(paramSubject, "UTF-8") + "&";
		
		// Mesaj
		if (paramMessage != null && paramMessage.length() > 0) 
			Prms += "Message=" + paramMessage + "&";
		
		// Drops the last '&'. On the send path checkFields has already set the email and the
		// message, so the string is never empty when charAt runs.
		if (Prms.charAt(Prms.length() - 1) == '&')
			Prms = Prms.substring(0, Prms.length() - 1);
		return Prms;
	}

	/**
	 * Yazilacak yorumla ilgili alanlar doldurulmus mu diye kontrol ediliyor.
	 * @return true/false
	 * @throws UnsupportedEncodingException 
	 */
	private boolean checkFields() throws UnsupportedEncodingException {
		// Exactly one branch below matches any mix of empty, filled and valid fields, so every
		// false result comes with exactly one popup.
		boolean check = false;
		if (!contactEmail.getText().toString().equals("") &&
				!contactMessage.getText().toString().equals("") &&
				Utils.isValidEmail(contactEmail.getText().toString())) {
			// The encoded values are stored only here, so addParams must not run before a
			// successful check.
			paramEmail = URLEncoder.encode(contactEmail.getText().toString(), "UTF-8");
			paramMessage = URLEncoder.encode(contactMessage.getText().toString(), "UTF-8");
			check = true;
		} else if (contactEmail.getText().toString().equals("") && !contactMessage.getText().toString().equals("")) {
			DigiPopup aDialog = new DigiPopup(ContactActivity.this);
			aDialog.setMessage(getString(R.string.contact_check_email_field));
			aDialog.show();
			check = false;
		} else if (contactMessage.getText().toString().equals("") && !contactEmail.getText().toString().equals("")) {
			DigiPopup aDialog = new DigiPopup(ContactActivity.this);
			aDialog.setMessage(getString(R.string.contact_check_message_field));
			aDialog.show();
			check = false;
		} else if (contactMessage.getText().toString().equals("") && contactEmail.getText().toString().equals("")) {
			DigiPopup aDialog = new DigiPopup(ContactActivity.this);
			aDialog.setMessage(getString(R.string.contact_check_fields));
			aDialog.show();
			check = false;
		} else if (!Utils.isValidEmail(contactEmail.getText().toString()) && 
				!contactEmail.getText().toString().equals("") &&
				!contactMessage.getText().toString().equals("")) {
			// Reached only when both fields are filled but isValidEmail rejects the address.
			DigiPopup aDialog = new DigiPopup(ContactActivity.this);
			aDialog.setMessage(getString(R.string.contact_check_email_valid));
			aDialog.show();
			check = false;
		}
		return check;
	}

	/**
	 * JSON Feed alicak AsyncTask
	 *
	 */
	private class ContactDataTask extends AsyncTask<String, Void, JSONObject> {

		@Override
		protected JSONObject doInBackground(String... uri) {
			// A new client is made for each request, and the finally block shuts down its
			// connection manager on every path.
			HttpClient httpclient = new DefaultHttpClient();
			HttpGet httpget = new HttpGet(uri[0]);
			HttpResponse response;

			String responseString = null;
			JSONObject responseJson = null;

			try {
				response = httpclient.execute(httpget);
				StatusLine statusLine = response.getStatusLine();
				// Any status other than 200 falls through to a null result.
				if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					response.getEntity().writeTo(out);
					out.close();
					responseString = out.toString();
					responseJson = new JSONObject(responseString);
					// An empty JSON object counts as a failure too: it returns null, which
					// onPostExecute turns into the http error popup.
					if (responseJson.length() > 0) {
						return responseJson;
					}
				}
			} catch (ClientProtocolException e) {
				// Network, protocol and parse errors are only logged here; the null return is what
				// reports them.
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				httpclient.getConnectionManager().shutdown();
			}

			return null;
		}

		/**
		 * Left empty because the progress dialog was already closed by the cancel that led here.
		 */
		@Override
		protected void onCancelled(JSONObject result) {
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			// The dialog is dismissed before the result is checked. A null result shows the
			// http error popup.
			progressDialog.dismiss();

			if (result != null) {
				try {
					// convertContactJson shows the popup itself and stores the reply in
					// contactResponse.
					convertContactJson(result);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else {
				DigiPopup aDialog = new DigiPopup(ContactActivity.this);
				aDialog.setMessage(getString(R.string.http_error));
				aDialog.show();
			}
		}

		/**
		 * JSON Feed'den gelen veriler alinip ContactResponseItems icerisine atiliyor.
		 * @param mJson
		 * @return
		 * @throws JSONException
		 */
		private ContactResponseItems convertContactJson(JSONObject mJson) throws JSONException {
			// result and message are read. The popup shows the fixed success string when result is
			// "1", else the server's message. A missing key throws before the popup and is caught in
			// onPostExecute.
			contactResponse = new ContactResponseItems();
			contactResponse.result = mJson.getString("result");
			contactResponse.message = mJson.getString("message");
			
			// Show the alert
			DigiPopup aDialog = new DigiPopup(ContactActivity.this);
			aDialog.setMessage(contactResponse.result.equals("1") ? getString(R.string.contact_message_success) : contactResponse.message);
			aDialog.show();
			
			return contactResponse;
		}
	}
	
	@Override
	public void onBackPressed() {
		// After the default back handling, the main screen is opened explicitly as a new activity.
		super.onBackPressed();
		Intent mainIntent = new Intent(ContactActivity.this, DigiMainActivity.class);
		startActivity(mainIntent);
	}
}
