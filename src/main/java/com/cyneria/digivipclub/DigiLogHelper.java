/*
 * Reports app events to a remote logging service and posts the user's social-media details.
 * logUserLogin and logCardTransaction build GET URLs from device facts and the stored "accountNo"
 * preference, then pass them to the inner LogTask, which sends them in the background and ignores
 * the response. sendSocialMediaInfo instead builds a JSON body and POSTs it itself on the calling
 * thread. The device fields are overwritten on every call, so nothing carries over between calls.
 */
package com.cyneria.digivipclub;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class DigiLogHelper {

    public static final String PROPERTY_REG_ID = "registration_id";

    private Context context;
    private String deviceId;
    private String deviceModel;
    private String deviceType;
    private String versionNo;
    private String clientVersion;
    private String bundleVersion;
    private String memberNo;
    private String jailbreak;
    private String phoneNumber;
    /**
     * Created once in the constructor and used by logUserLogin and logCardTransaction;
     * sendSocialMediaInfo makes its own from the same Context.
     */
    private SharedPreferencesManager preferenceManager;

    public DigiLogHelper(Context context) {
        this.context = context;
        preferenceManager = new SharedPreferencesManager(context);
    }

    /**
     * Collects identity and version details into one query string and sends it through LogTask. An
     * encoding or package-lookup failure only prints a trace and leaves that field at its previous
     * value, or null on the first call.
     */
    public void logUserLogin() {
        GcmHelper gcmHelper = new GcmHelper(context);
        deviceId = gcmHelper.getRegistrationId();
        // When no registration id is stored yet, GcmHelper is asked to obtain one.
        if (TextUtils.isEmpty(deviceId)) {
            gcmHelper.getRegisterId();
        }
        try {
            // The model is URL-encoded because it goes straight into the query, e.g. "Pixel 5"
            // becomes "Pixel+5".
            deviceModel = URLEncoder.encode(Build.MODEL, "UTF-8");
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        }
        if (preferenceManager.getBoolean("isPhone")) {
            deviceType = "1";
        } else {
            deviceType = "2";
        }
        versionNo = Build.VERSION.RELEASE;
        try {
            // Both values come from this app's own PackageInfo; versionCode is an int turned into
            // text, e.g. 42 becomes "42".
            clientVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            bundleVersion = String.valueOf(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        memberNo = preferenceManager.getString("accountNo");
        jailbreak = "0";
        String params = "Uuid=" + deviceId + "&Device=" + deviceModel + "&device_type=" + deviceType
                + "&Os=" + versionNo + "&client_version=" + clientVersion + "&B=" + bundleVersion + "&Username="
                + memberNo + "&Jb=" + jailbreak;
        try {
            // The multi-argument URI constructor quotes characters that are illegal in a query,
            // such as spaces, and toASCIIString percent-encodes any non-ASCII characters, giving a
            // URL string ready to send.
            URI uri = new URI("https", "service.loungeapp.example", "/iphone/LogMobileApplicationTransaction.ashx",
                    params, null);
            String request = uri.toASCIIString();
            new LogTask().execute(request);
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
    }

    /**
     * Logs a card use for the current member against a place or a mark. With NONE only MemberNo is
     * sent, and id is appended as given.
     */
    public void logCardTransaction(String id, CardTransactionFlag flag) {
        String url = ConnectionManager.getServiceLink() + "/iphone/LogMemberCardTransaction.ashx"
                + "?MemberNo=" + preferenceManager.getString("accountNo");
        if (flag == CardTransactionFlag.PLACE) {
            url += "&PlaceID=" + id;
        } else if (flag == CardTransactionFlag.MARK) {
            url += "&MarkID=" + id;
        }
        new LogTask().execute(url);
    }

    /**
     * Any JSON, protocol or IO error is printed and swallowed, so the caller gets no sign of
     * failure. The request blocks until the response is consumed.
     */
    public void sendSocialMediaInfo() {
        String uri = "https://service.loungeapp.example/vipclub/socialmedia";
        SharedPreferencesManager prefManager = new SharedPreferencesManager(context);
        try {
            JSONObject jObjectData = new JSONObject();
            GcmHelper gcmHelper = new GcmHelper(context);
            deviceId = gcmHelper.getRegistrationId();
            if (TextUtils.isEmpty(deviceId)) {
                gcmHelper.getRegisterId();
            }
            String facebookId = prefManager.getString("facebook_user_id");
            // FacebookId is always present: the stored string when there is one, otherwise the
            // number 0.
            if (!(TextUtils.isEmpty(facebookId))) {
                jObjectData.put("FacebookId", prefManager.getString("facebook_user_id"));
            } else {
                jObjectData.put("FacebookId", 0);
            }
            jObjectData.put("AccessToken", prefManager.getString("facebook_token"));
            jObjectData.put("FoursquareId", prefManager.getString("foursquare_user_id"));
            jObjectData.put("PhoneId", deviceId);
            phoneNumber = prefManager.getString("phoneNo");
            // Unlike FacebookId, PhoneNumber is left out entirely when none is stored.
            if (!(TextUtils.isEmpty(phoneNumber))) {
                jObjectData.put("PhoneNumber", phoneNumber);
            }
            jObjectData.put("CustomerNumber", prefManager.getString("accountNo"));
            HttpClient httpClient = new DefaultHttpClient();
            HttpPost request = new HttpPost(uri);
            try {
                request.setEntity(new ByteArrayEntity(jObjectData.toString().getBytes("UTF8")));
            } catch (UnsupportedEncodingException e1) {
                e1.printStackTrace();
            }
            HttpResponse response = httpClient.execute(request);
            StatusLine statusLine = response.getStatusLine();
            // On 200 the body is read into a buffer and discarded; otherwise its stream is closed.
            // Either way the entity is consumed, so the connection can be released.
            if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                response.getEntity().writeTo(out);
                out.close();
            } else {
                response.getEntity().getContent().close();
            }
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public enum CardTransactionFlag {
        PLACE, MARK, NONE
    }

    /**
     * params[0] is the full URL. The result is always null and the callbacks do nothing, so
     * callers never learn the outcome.
     */
    private class LogTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {
            HttpClient httpClient = new DefaultHttpClient();
            HttpGet request = new HttpGet(params[0]);
            try {
                HttpResponse response = httpClient.execute(request);
                StatusLine statusLine = response.getStatusLine();
                // A non-200 status closes the body stream and becomes an IOException carrying the
                // reason phrase, which the catch only prints. A ClientProtocolException is dropped
                // without output.
                if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    response.getEntity().writeTo(out);
                    out.close();
                } else {
                    response.getEntity().getContent().close();
                    throw new IOException(statusLine.getReasonPhrase());
                }
            } catch (ClientProtocolException e) {
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
        }

        @Override
        protected void onCancelled(String result) {
        }
    }
}
