/*
 * Runs a chained SOAP login against a remote service and keeps the resulting session, account and
 * user data through SharedPreferencesManager. doLogin calls four private steps in order, each only
 * if the one before succeeded: open a web session, check the password, check the account profile,
 * then fetch the customer name. The session id and account number set by the first two steps are
 * kept in fields that the later steps read. lostPassword and doLogout start from the stored
 * session id, and lostPassword opens a new session first when none is stored. Every call reports
 * through a LoginResult.
 */
package com.cyneria.digivipclub;

import android.content.Context;
import android.text.TextUtils;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpsTransportSE;

public class LoginBuilder {

	/**
	 * Passed as the SOAP action to every transport call below; each request is told apart only by
	 * its method name and endpoint path.
	 */
	private static String SOAP_ACTION = "";
	private static String NAMESPACE = "http://service.ext.dp.tv.cyneria.com";
	private static String METHOD_WEBSESSION = "loginWebSession";
	private static String METHOD_DIGIWEB_PASS = "controlDigiwebPassword";
	private static String METHOD_ACCOUNTPROFILE = "controlAccountProfile";
	private static String METHOD_GET_INFO = "getCustomerShortInfo";
	private static String METHOD_LOGOUT = "logout";
	private static String METHOD_RESET_PASSWORD = "resetDigiwebPassword";
	/**
	 * Host name only; each call supplies port 443, its own service path and a 100000 ms timeout.
	 */
	private static String WS_URL_LOGIN = "dp-wsrv.cyneria.com.tr";

	/**
	 * Set by getWebSessionId and read by the later login steps; lostPassword and doLogout reload
	 * it from the "sessionId" preference instead.
	 */
	private String mSessionId;
	/**
	 * Filled from the password-check response and used by getUserInfo, so that step depends on
	 * controlDigiwebPassword having succeeded first.
	 */
	private String mAccountNo;
	/**
	 * Used only to resolve R.string.http_error when a request throws, so it must be set before any
	 * private step runs.
	 */
	private Context mCtx;
	/**
	 * When true, userInfo is treated as a phone number and split into region code and number
	 * instead of being sent as an account number.
	 */
	private Boolean mPhoneSelected;
	/**
	 * Recreated in each public entry point; every private step reads the "isPhone" flag from it,
	 * so it must be set before they run.
	 */
	private SharedPreferencesManager sharedPreferences;

	/**
	 * Returns the result of the first step that fails, or of getUserInfo when all four succeed;
	 * for example, a wrong password stops after controlDigiwebPassword, and that step's faultMsg
	 * is what the caller sees.
	 */
	public LoginResult doLogin(Context appCtx, String userInfo,
			String password, Boolean phoneSelected) {

		LoginResult loginResult = null;
		LoginResult getWebSessionIdResult = null;
		LoginResult controlDigiwebPasswordResult = null;
		LoginResult controlAccountProfileResult = null;
		LoginResult getUserInfoResult = null;

		// Both fields below must be set before getWebSessionId, which reads "isPhone" here and
		// uses mCtx in its error path.
		sharedPreferences = new SharedPreferencesManager(appCtx);

		mPhoneSelected = phoneSelected;
		mCtx = appCtx;

		loginResult = new LoginResult();
		getWebSessionIdResult = getWebSessionId();

		if (getWebSessionIdResult.success) {
			controlDigiwebPasswordResult = controlDigiwebPassword(userInfo,
					password, mSessionId);
			loginResult = controlDigiwebPasswordResult;

			if (loginResult.success) {
				// mAccountNo comes from the password check's response, so in phone mode it is the
				// account number the server returned, not the user's input.
				controlAccountProfileResult = controlAccountProfile(userInfo,
						password, mSessionId, mAccountNo);
				loginResult = controlAccountProfileResult;

				if (loginResult.success) {
					getUserInfoResult = getUserInfo(mAccountNo, mSessionId);
					loginResult = getUserInfoResult;

				}
			}

		} else {
			loginResult = getWebSessionIdResult;
		}

		return loginResult;
	}

	/**
	 * Opens a session using a fresh random UUID as the client-side id; on success the server's
	 * sessionId is kept both in mSessionId and under the "sessionId" preference, which
	 * lostPassword and doLogout read later.
	 */
	private LoginResult getWebSessionId() {

		LoginResult sessionResult = new LoginResult();
		String UDID = UUID.randomUUID().toString();
		SoapObject request = new SoapObject(NAMESPACE, METHOD_WEBSESSION);
		request.addProperty("webSessionId", UDID);
		request.addProperty("ipNumber", getIpAddress());
		String resultMsg = "";

		// The "isPhone" preference chooses the key and source pair here; the same preference picks
		// the source value in every other request.
		if (sharedPreferences.getBoolean("isPhone")) {
			request.addProperty("key", "SYSADT11");
			request.addProperty("source", "ADT");
		} else {
			request.addProperty("key", "SYSADP11");
			request.addProperty("source", "ADP");
		}

		request.addProperty("anyInput", "");

		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
				SoapEnvelope.VER11);

		envelope.setOutputSoapObject(request);

		envelope.dotNet = false;
		envelope.setAddAdornments(false);
		envelope.implicitTypes = true;

		try {
			allowAllSSL();
			final HttpsTransportSE androidHttpTransport = new HttpsTransportSE(
					WS_URL_LOGIN, 443, "/DP_WSRV/SessionOperations", 100000);

			androidHttpTransport.debug = true;

			androidHttpTransport.call(SOAP_ACTION, envelope);

			final SoapObject result = (SoapObject) envelope.bodyIn;

			if (result != null) {
				SoapObject xmlWebSessionReturn = (SoapObject) result
						.getProperty("loginWebSessionReturn");

				SoapObject xmlResult = (SoapObject) xmlWebSessionReturn
						.getProperty("result");
				resultMsg = xmlResult.getPropertyAsString("resultMessage");
				// Only resultType "0" counts as success; any other value returns resultMessage as
				// faultMsg.
				if (xmlResult.getPropertyAsString("resultType").equals("0")) {
					String sessionId = xmlWebSessionReturn
							.getPropertyAsString("sessionId");
					if (sessionId != null) {
						mSessionId = sessionId;

						sessionResult.success = true;

						sharedPreferences.saveString("sessionId", mSessionId);
					} else {
						sessionResult.success = false;
						sessionResult.faultMsg = resultMsg;
					}
				} else {
					sessionResult.faultMsg = resultMsg;
					sessionResult.success = false;

				}
			} else {
				// resultMsg is still empty at this point, so an empty response body yields an
				// empty fault message.
				sessionResult.faultMsg = resultMsg;
				sessionResult.success = false;

			}
		} catch (Exception e) {
			e.printStackTrace();
			sessionResult.success = false;
			// Any exception, including a transport failure or a cast failure on an unexpected
			// response shape, is reported as the generic http_error string.
			sessionResult.faultMsg = mCtx.getResources().getString(
					R.string.http_error);

		}

		return sessionResult;
	}

	/**
	 * Walks all network interfaces in enumeration order and returns the first non-loopback IPv4
	 * address it finds.
	 */
	private String getIpAddress() {
		try {
			for (Enumeration<NetworkInterface> en = NetworkInterface
					.getNetworkInterfaces(); en.hasMoreElements();) {
				NetworkInterface intf = en.nextElement();
				for (Enumeration<InetAddress> enumIpAddr = intf
						.getInetAddresses(); enumIpAddr.hasMoreElements();) {
					InetAddress inetAddress = enumIpAddr.nextElement();
					if (!inetAddress.isLoopbackAddress()
							&& inetAddress instanceof Inet4Address)
						return inetAddress.getHostAddress().toString();

				}
			}
		} catch (SocketException ex) {
		}
		// Reached when no interface has such an address or the enumeration throws.
		return "192.168.1.2";
	}

	/**
	 * Checks the password against either an account number or a registered phone; on success it
	 * takes the account number from the response, which is how mAccountNo is learned in phone
	 * mode.
	 */
	private LoginResult controlDigiwebPassword(String userInfo,
			String password, String sessionId) {

		LoginResult passwordResult = new LoginResult();
		SoapObject request = new SoapObject(NAMESPACE, METHOD_DIGIWEB_PASS);

		if (mPhoneSelected) {
			// Phone input is split into a three-character region code and the next seven
			// characters; for example, "5321234567" gives region "532" and number "1234567".
			// Characters after the tenth are ignored, and input shorter than 10 characters throws
			// before any request is sent.
			String regionCode = userInfo.substring(0, 3);
			String phoneNumber = userInfo.substring(3, 10);
			request.addProperty("accountNumber", "0");
			request.addProperty("registeredPhoneCountryCode", "90");
			request.addProperty("registeredPhoneRegionCode", regionCode);
			request.addProperty("registeredPhoneNumber", phoneNumber);
		} else {
			request.addProperty("accountNumber", userInfo);
			// In account mode the phone fields are sent as "0" rather than left out.
			request.addProperty("registeredPhoneCountryCode", "0");
			request.addProperty("registeredPhoneRegionCode", "0");
			request.addProperty("registeredPhoneNumber", "0");

		}

		request.addProperty("digiwebPassword", password);
		request.addProperty("sessionId", sessionId);

		if (sharedPreferences.getBoolean("isPhone"))
			request.addProperty("source", "ADT");
		else {
			request.addProperty("source", "ADP");
		}

		request.addProperty("anyInput", "");

		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
				SoapEnvelope.VER11);

		envelope.setOutputSoapObject(request);
		envelope.dotNet = false;
		envelope.setAddAdornments(false);
		envelope.implicitTypes = true;

		try {
			allowAllSSL();
			final HttpsTransportSE androidHttpTransport = new HttpsTransportSE(
					WS_URL_LOGIN, 443, "/DP_WSRV/AccountOperations", 100000);

			androidHttpTransport.debug = true;

			androidHttpTransport.call(SOAP_ACTION, envelope);

			final SoapObject result = (SoapObject) envelope.bodyIn;

			if (result != null) {

				// The response is read by position: the first child of the body holds both the
				// nested result and the accountNumber.
				SoapObject xmlResult = (SoapObject) result.getProperty(0);
				SoapObject xmlMsg = (SoapObject) xmlResult
						.getProperty("result");

				if (xmlMsg.getPropertyAsString("resultType").equals("0")) {
					String accountNumber = xmlResult
							.getPropertyAsString("accountNumber");

					sharedPreferences.saveString("accountNo", accountNumber);

					mAccountNo = accountNumber;

					passwordResult.success = true;

				} else {
					passwordResult.faultMsg = xmlMsg
							.getPropertyAsString("resultMessage");
					passwordResult.success = false;
				}

			} else {
				// No faultMsg is set on this path, so the caller gets a failure with a null
				// message.
				passwordResult.success = false;

			}
		} catch (Exception e) {
			e.printStackTrace();
			passwordResult.success = false;
			passwordResult.faultMsg = mCtx.getResources().getString(
					R.string.http_error);

		}

		return passwordResult;
	}

	/**
	 * Queries account profile code "6" and counts the user as a member only when resultMessage
	 * equals "Evet", ignoring case. Only then is login_done saved as true and, in phone mode, the
	 * raw phone input stored as phoneNo. Any other message returns a fixed Turkish fault text.
	 */
	private LoginResult controlAccountProfile(String userInfo,
			String password, String sessionId, String accountNo) {

		LoginResult controlResult = new LoginResult();

		SoapObject request = new SoapObject(NAMESPACE, METHOD_ACCOUNTPROFILE);
		request.addProperty("relationID", "0");
		request.addProperty("externalUserNo", "");
		// Account mode sends the user's input here; phone mode sends "0" and fills in the phone
		// fields below instead.
		if (mPhoneSelected)
			request.addProperty("accountNumber", "0");
		else {
			request.addProperty("accountNumber", userInfo);
		}
		request.addProperty("outlet", "");
		request.addProperty("serialNumber", "");

		if (mPhoneSelected) {
			String regionCode = userInfo.substring(0, 3);
			String phoneNumber = userInfo.substring(3, 10);
			request.addProperty("registeredPhoneCountryCode", "90");

			request.addProperty("registeredPhoneRegionCode", regionCode);
			request.addProperty("registeredPhoneNumber", phoneNumber);
		} else {
			request.addProperty("registeredPhoneCountryCode", "0");
			request.addProperty("registeredPhoneRegionCode", "0");
			request.addProperty("registeredPhoneNumber", "0");
		}

		request.addProperty("lastName", "");
		request.addProperty("accProfileCode", "6");
		request.addProperty("queryMode", "0");
		request.addProperty("sessionId", sessionId);

		if (sharedPreferences.getBoolean("isPhone")) {
			request.addProperty("source", "ADT");
		} else {
			request.addProperty("source", "ADP");
		}

		request.addProperty("anyInput", "");

		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
				SoapEnvelope.VER11);

		envelope.setOutputSoapObject(request);

		envelope.dotNet = false;
		envelope.setAddAdornments(false);
		envelope.implicitTypes = true;

		try {
			allowAllSSL();
			final HttpsTransportSE androidHttpTransport = new HttpsTransportSE(
					WS_URL_LOGIN, 443, "/DP_WSRV/AccountOperations", 100000);

			androidHttpTransport.debug = true;

			androidHttpTransport.call(SOAP_ACTION, envelope);

			final SoapObject result = (SoapObject) envelope.bodyIn;

			if (result != null) {

				SoapObject xmlResult = (SoapObject) result.getProperty(0);

				// Unlike the other steps, success here is judged by the text of resultMessage, not
				// by resultType.
				if (xmlResult.getPropertyAsString("resultMessage")
						.equalsIgnoreCase("Evet")) {
					sharedPreferences.saveBoolean("login_done", true);

					if (mPhoneSelected)
						sharedPreferences.saveString("phoneNo", userInfo);

					controlResult.success = true;
				} else {
					controlResult.success = false;
					controlResult.faultMsg = "Bu uygulamadan sadece DIGI VIPCLUB \u00fcyeleri yararlanabilir.";
				}

			} else {
				controlResult.success = false;
			}
		} catch (Exception e) {
			e.printStackTrace();
			controlResult.faultMsg = mCtx.getResources().getString(
					R.string.http_error);
			controlResult.success = false;

		}

		return controlResult;
	}

	/**
	 * Fetches the short customer record and stores its ad and soyad fields, joined by one space,
	 * under the "userName" preference.
	 */
	private LoginResult getUserInfo(String accountNo, String sessionId) {

		LoginResult getInfoResult = new LoginResult();

		SoapObject request = new SoapObject(NAMESPACE, METHOD_GET_INFO);
		request.addProperty("accountNumber", accountNo);
		request.addProperty("sessionId", sessionId);

		if (sharedPreferences.getBoolean("isPhone")) {
			request.addProperty("source", "ADT");
		} else {
			request.addProperty("source", "ADP");
		}

		request.addProperty("anyInput", "");

		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
				SoapEnvelope.VER11);

		envelope.setOutputSoapObject(request);

		envelope.dotNet = false;
		envelope.setAddAdornments(false);
		envelope.implicitTypes = true;

		try {
			allowAllSSL();
			final HttpsTransportSE androidHttpTransport = new HttpsTransportSE(
					WS_URL_LOGIN, 443, "/DP_WSRV/QueryOperations", 100000);

			androidHttpTransport.debug = true;

			androidHttpTransport.call(SOAP_ACTION, envelope);

			final SoapObject result = (SoapObject) envelope.bodyIn;
			if (result != null) {

				SoapObject xmlResult = (SoapObject) result.getProperty(0);

				SoapObject xmlMsg = (SoapObject) xmlResult
						.getProperty("custShortInfo");

				String ad = xmlMsg.getPropertyAsString("ad");
				String soyad = xmlMsg.getPropertyAsString("soyad");

				sharedPreferences.saveString("userName", ad + " " + soyad);

				getInfoResult.success = true;
			} else {
				getInfoResult.success = false;
			}
		} catch (Exception e) {
			e.printStackTrace();
			getInfoResult.faultMsg = mCtx.getResources().getString(
					R.string.http_error);
			getInfoResult.success = false;

		}

		return getInfoResult;
	}

	/**
	 * userInfo must be a phone number of at least 10 characters; it is cut before the session
	 * check.
	 */
	public LoginResult lostPassword(Context appCtx, String userInfo) {

		LoginResult sessionResult = new LoginResult();
		mCtx = appCtx;

		sharedPreferences = new SharedPreferencesManager(appCtx);

		// lostPassword builds on the session left by a previous call to this class.
		mSessionId = sharedPreferences.getString("sessionId");

		LoginResult loginResult = null;

		// The phone split happens before the session check, so short input throws even when a new
		// session would be needed.
		String regionCode = userInfo.substring(0, 3);
		String phoneNumber = userInfo.substring(3, 10);

		// Null and empty both count as no stored session.
		if (mSessionId == null || mSessionId.length() <= 0) {

			loginResult = getWebSessionId();
			if (!loginResult.success) {
				sessionResult = loginResult;
				return sessionResult;
			}
			// a new session is stored now, so the retry sends the request
			return lostPassword(appCtx, userInfo);
		}

		SoapObject request = new SoapObject(NAMESPACE, METHOD_RESET_PASSWORD);
		request.addProperty("registeredPhoneCountryCode", "90");
		request.addProperty("registeredPhoneRegionCode", regionCode);
		request.addProperty("registeredPhoneNumber", phoneNumber);
		request.addProperty("sessionId", mSessionId);
		if (sharedPreferences.getBoolean("isPhone")) {
			request.addProperty("source", "ADT");
		} else {
			request.addProperty("source", "ADP");
		}
		request.addProperty("anyInput", "");

		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
				SoapEnvelope.VER11);

		envelope.setOutputSoapObject(request);

		envelope.dotNet = false;
		envelope.setAddAdornments(false);
		envelope.implicitTypes = true;

		try {
			allowAllSSL();
			final HttpsTransportSE androidHttpTransport = new HttpsTransportSE(
					WS_URL_LOGIN, 443, "/DP_WSRV/AccountOperations", 100000);

			androidHttpTransport.debug = true;

			androidHttpTransport.call(SOAP_ACTION, envelope);

			final SoapObject result = (SoapObject) envelope.bodyIn;

			if (result != null) {
				SoapObject xmlResult = (SoapObject) result.getProperty(0);

				// Here resultType sits directly on the first body child, not inside a nested
				// result object as in getWebSessionId.
				String resultType = xmlResult.getPropertyAsString("resultType");

				if (resultType.equals("0")) {
					sessionResult.success = true;
				} else {
					sessionResult.faultMsg = xmlResult
							.getPropertyAsString("resultMessage");
					sessionResult.success = false;
				}

			} else {
				sessionResult.success = false;
			}
		} catch (Exception e) {
			e.printStackTrace();
			sessionResult.faultMsg = mCtx.getResources().getString(
					R.string.http_error);
			sessionResult.success = false;
		}

		return sessionResult;
	}

	/**
	 * Ends the stored session. A request is sent only when a non-empty sessionId is stored;
	 * otherwise the call fails at once with a fixed Turkish message and makes no network call.
	 */
	public LoginResult doLogout(Context appCtx) {

		LoginResult sessionResult = new LoginResult();
		mCtx = appCtx;

		sharedPreferences = new SharedPreferencesManager(appCtx);

		mSessionId = sharedPreferences.getString("sessionId");
		if (!TextUtils.isEmpty(mSessionId)) {

			SoapObject request = new SoapObject(NAMESPACE, METHOD_LOGOUT);
			request.addProperty("sessionId", mSessionId);
			if (sharedPreferences.getBoolean("isPhone")) {
				request.addProperty("source", "ADT");
			} else {
				request.addProperty("source", "ADP");
			}
			request.addProperty("anyInput", "");

			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
					SoapEnvelope.VER11);

			envelope.setOutputSoapObject(request);

			envelope.dotNet = false;
			envelope.setAddAdornments(false);
			envelope.implicitTypes = true;

			try {
				allowAllSSL();
				final HttpsTransportSE androidHttpTransport = new HttpsTransportSE(
						WS_URL_LOGIN, 443, "/DP_WSRV/SessionOperations",
						100000);

				androidHttpTransport.debug = true;

				androidHttpTransport.call(SOAP_ACTION, envelope);

				final SoapObject result = (SoapObject) envelope.bodyIn;

				if (result != null) {
					SoapObject xmlResult = (SoapObject) result.getProperty(0);
					String sessionId = xmlResult
							.getPropertyAsString("sessionId");

					// Success requires the response to carry a sessionId; only then is login_done
					// cleared.
					if (sessionId != null) {

						sharedPreferences.saveBoolean("login_done", false);
						// The ended session must not be reused by a later lostPassword.
						sharedPreferences.deleteValue("sessionId");

						// After this, mSessionId holds the id echoed by the server while the
						// stored preference is gone, so the next lostPassword opens a new session.
						mSessionId = sessionId;
						sessionResult.success = true;
					} else {
						sessionResult.success = false;
					}
				} else {

					sessionResult.success = false;
				}
			} catch (Exception e) {
				e.printStackTrace();
				sessionResult.faultMsg = mCtx.getResources().getString(
						R.string.http_error);

				sessionResult.success = false;

			}
		} else {
			sessionResult.success = false;
			sessionResult.faultMsg = "A\u00e7\u0131k oturumunuz bulunmamaktad\u0131r.";
		}
		return sessionResult;
	}

	private static TrustManager[] trustManagers;

	public static class _FakeX509TrustManager implements X509TrustManager {

		private static final X509Certificate[] _AcceptedIssuers = new X509Certificate[] {};

		@Override
		public void checkClientTrusted(X509Certificate[] arg0, String arg1)
				throws CertificateException {

		}

		@Override
		public void checkServerTrusted(X509Certificate[] arg0, String arg1)
				throws CertificateException {

		}

		public boolean isClientTrusted(X509Certificate[] arg0) {
			return true;
		}

		public boolean isServerTrusted(X509Certificate[] arg0) {
			return true;
		}

		@Override
		public X509Certificate[] getAcceptedIssuers() {
			return _AcceptedIssuers;
		}

	}

	/**
	 * Called before every transport call. Builds a TLS SSLContext with null key and trust
	 * managers, which selects the platform defaults, and installs its socket factory as the
	 * process-wide HttpsURLConnection default.
	 */
	public static void allowAllSSL() {

		SSLContext context = null;

		try {
			context = SSLContext.getInstance("TLS");
			context.init(null, null, new SecureRandom());
		} catch (NoSuchAlgorithmException e) {

		} catch (KeyManagementException e) {

		}
		HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
	}

}
