/*
 * Collects a contact message on a tablet screen, sends it to a web service as a GET query and
 * reports the reply in a popup. onCreate sets up the subject spinner and reads the name, account
 * number and phone number from shared preferences. The send button runs checkFields, which also
 * stores the encoded email and message, then builds the query with addParams and runs
 * ContactDataTask. The task fetches and parses JSON in the background, and onPostExecute shows the
 * outcome. The param fields are shared state filled by onCreate, the spinner listener and
 * checkFields, so checkFields must run before addParams.
 */
package com.cyneria.digivipclub.tablet;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;

import com.cyneria.digivipclub.ConnectionManager;
import com.cyneria.digivipclub.CustomProgressDialog;
import com.cyneria.digivipclub.CustomSimpleSpinnerAdapter;
import com.cyneria.digivipclub.DigiPopup;
import com.cyneria.digivipclub.R;
import com.cyneria.digivipclub.SharedPreferencesManager;
import com.cyneria.digivipclub.Utils;
import com.cyneria.menu.TabletBaseActivity;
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

public class TabletContactActivity extends TabletBaseActivity {

	private SharedPreferencesManager preferencesManager;
	private EditText contactEmail;
	private EditText contactMessage;
	private CustomProgressDialog progressDialog;
	private Spinner contactSubject;
	private CustomSimpleSpinnerAdapter spinnerAdapter;
	private String[] spinnerArray;
	/**
	 * Query values for the request: paramName, paramEmail and paramMessage hold URL-encoded text,
	 * paramMemberNo and paramPhone hold the stored preference values as read, and paramSubject
	 * holds raw text.
	 */
	private String paramName;
	private String paramMemberNo;
	private String paramPhone;
	private String paramEmail;
	private String paramMessage;
	private String paramSubject;
	private ContactResponseItems contactResponse;

	@Override
	public void onCreate(Bundle savedInstance) {
		super.onCreate(savedInstance);
		setContentView(R.layout.activity_tablet_contact);

		contactEmail = (EditText) findViewById(R.id.tabletContactMail);
		contactMessage = (EditText) findViewById(R.id.tabletContactMessage);
		contactSubject = (Spinner) findViewById(R.id.tabletContactSubject);
		contactEmail.setHint(getString(R.string.contact_email_header));
		contactMessage.setHint(getString(R.string.contact_message_header));

		spinnerArray = getResources().getStringArray(R.array.contact_subject);
		spinnerAdapter = new CustomSimpleSpinnerAdapter(this, spinnerArray);
		contactSubject.setAdapter(spinnerAdapter);

		contactSubject.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {

				// Keeps the raw text of the chosen entry; addParams encodes it when the query is
				// built.
				paramSubject = spinnerArray[position];
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});

		// Shared preferences olusturuluyor...
		preferencesManager = new SharedPreferencesManager(this);

		try {
			// UTF-8 is always supported, so the catch is not reached in practice.
			paramName = URLEncoder.encode(preferencesManager.getString("userName"), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		// The account and phone numbers are read once here, so later changes to those preferences
		// are not picked up until the activity is created again.
		paramMemberNo = preferencesManager.getString("accountNo");
		paramPhone = preferencesManager.getString("phoneNo");
	}

	/**
	 * Nothing is sent unless checkFields passes. With a connection, a cancelable progress dialog
	 * is shown, and cancelling it cancels the task; without one, only a warning popup appears.
	 */
	public void TabletContactSendButtonClick(View view) throws UnsupportedEncodingException {

		ContactDataTask contactDataTask;
		DigiPopup popup;

		String url = ConnectionManager.getServiceLink() + "/iphone/Contact.ashx?";

		if (checkFields()) {

			if (Utils.isConnectingToInternet(this)) {
				contactDataTask = new ContactDataTask();
				// Kept in a field because onPostExecute dismisses it once the request ends.
				progressDialog = CustomProgressDialog.show(this, "", "");
				progressDialog.setCancelable(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

					public void onCancel(DialogInterface dialog) {

						contactDataTask.cancel(true);

					}
				});

				// The service URL already ends in "?", so the parameters from addParams follow it
				// directly.
				contactDataTask.execute(url + addParams());
			} else {
				popup = new DigiPopup(this);
				popup.setMessage(getString(R.string.warning_check_internet_connection));
				popup.show();
			}
		}
	}

	private String addParams() throws UnsupportedEncodingException {
		String params = "";
		if (paramName != null && paramName.length() > 0) {
			params = params + "Name=" + paramName + "&";
		}
		if (paramMemberNo != null && paramMemberNo.length() > 0) {
			params = params + "MemberNo=" + paramMemberNo + "&";
		}
		if (paramPhone != null && paramPhone.length() > 0) {
			params = params + "Phone=" + paramPhone + "&";
		}
		if (paramEmail != null && paramEmail.length() > 0) {
			params = params + "Email=" + paramEmail + "&";
		}
		if (paramSubject != null && paramSubject.length() > 0) {
			params = params + "Subject=" + URLEncoder.encode(paramSubject, "UTF-8") + "&";
		}
		if (paramMessage != null && paramMessage.length() > 0) {
			params = params + "Message=" + paramMessage + "&";
		}
		// drop the trailing separator
		if (params.charAt(params.length() - 1) == '&') {
			params = params.substring(0, params.length() - 1);
		}
		return params;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();

		// Runs after the inherited back handling and opens the main tablet screen.
		Intent mainIntent = new Intent(TabletContactActivity.this, TabletDigiMainActivity.class);
		startActivity(mainIntent);
	}

	/**
	 * Runs the GET off the UI thread and shows a popup when the reply parses into a JSON object
	 * with both keys, or the http error popup when there is no reply object.
	 */
	private class ContactDataTask extends AsyncTask<String, Void, JSONObject> {

		@Override
		protected JSONObject doInBackground(String... params) {

			JSONObject jObject = null;

			// A new client is made for each request, and the finally block shuts its connection
			// manager down on every path, including the early return of jObject.
			HttpClient client = new DefaultHttpClient();
			HttpGet get = new HttpGet(params[0]);

			HttpResponse responseGet;
			try {
				responseGet = client.execute(get);
				StatusLine statusLine = responseGet.getStatusLine();
				int statusCode = statusLine.getStatusCode();

				if (statusCode == HttpStatus.SC_OK) {

					ByteArrayOutputStream out = new ByteArrayOutputStream();
					responseGet.getEntity().writeTo(out);
					out.close();

					// Decodes the bytes with the platform's default charset.
					String responseString = out.toString();

					// A body that is not a JSON object throws JSONException, which is caught
					// below, and the task returns null.
					jObject = new JSONObject(responseString);

					// A non-200 status, an empty JSON object or any caught exception all end in
					// null, and the dialog then closes to the http error popup.
					if (jObject.length() > 0) {
						return jObject;
					}
				}

			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				client.getConnectionManager().shutdown();
			}
			return null;
		}

		protected void onPostExecute(JSONObject result) {

			// Dismissed before either branch, so the dialog closes whatever the result.
			progressDialog.dismiss();
			if (result != null) {
				try {
					convertContactJson(result);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else {
				DigiPopup popup;
				popup = new DigiPopup(TabletContactActivity.this);
				popup.setMessage(getString(R.string.http_error));
				popup.show();
			}
		}

		/**
		 * After cancel(true), AsyncTask calls this instead of onPostExecute, so a cancelled
		 * request shows no popup. The cancel came from the dialog's cancel gesture, which has
		 * already closed the dialog.
		 */
		protected void onCancelled(JSONObject result) {
		}

		private ContactResponseItems convertContactJson(JSONObject jObject) throws JSONException {

			// The parsed reply is also kept in the activity's contactResponse field.
			contactResponse = new ContactResponseItems();
			// getString throws when either key is absent; onPostExecute catches that and no popup
			// is shown. The success text is shown when "result" is "1", else the server's message.
			contactResponse.result = jObject.getString("result");
			contactResponse.message = jObject.getString("message");

			DigiPopup popup;
			popup = new DigiPopup(TabletContactActivity.this);
			popup.setMessage(contactResponse.result.equals("1") ? getString(R.string.contact_message_success) : contactResponse.message);
			popup.show();
			return contactResponse;
		}
	}

	private boolean checkFields() throws UnsupportedEncodingException {

		DigiPopup popup;
		boolean check = false;

		// Only this branch returns true and fills paramEmail and paramMessage. It needs both
		// fields non-empty and an email that Utils.isValidEmail accepts.
		if (contactEmail.getText().toString().equals("") == false && contactMessage.getText().toString().equals("") == false && Utils.isValidEmail(contactEmail.getText().toString()) == true) {

			paramEmail = URLEncoder.encode(contactEmail.getText().toString(), "UTF-8");
			paramMessage = URLEncoder.encode(contactMessage.getText().toString(), "UTF-8");
			check = true;
		} else if (contactEmail.getText().toString().equals("") && contactMessage.getText().toString().equals("") == false) {
			popup = new DigiPopup(this);
			popup.setMessage(getString(R.string.contact_check_email_field));
			popup.show();
			check = false;
		} else if (contactMessage.getText().toString().equals("") && contactEmail.getText().toString().equals("") == false) {
			popup = new DigiPopup(this);
			popup.setMessage(getString(R.string.contact_check_message_field));
			popup.show();
			check = false;
		} else if (contactMessage.getText().toString().equals("") && contactEmail.getText().toString().equals("")) {
			popup = new DigiPopup(this);
			popup.setMessage(getString(R.string.contact_check_fields));
			popup.show();
			check = false;
		} else if (Utils.isValidEmail(contactEmail.getText().toString()) == false && contactEmail.getText().toString().equals("") == false && contactMessage.getText().toString().equals("") == false) {
			popup = new DigiPopup(this);
			popup.setMessage(getString(R.string.contact_check_email_valid));
			popup.show();
			check = false;
		}
		return check;
	}

}
