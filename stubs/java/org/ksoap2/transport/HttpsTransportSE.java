// Stand-in for ksoap2's HttpsTransportSE: call() POSTs the envelope as text/xml with a SOAPAction
// header to https://host:port/file through HttpsURLConnection (so its default socket factory
// applies) and reads the reply into the envelope's bodyIn. A non-200 reply throws an IOException
// (with the Fault's text when the reply carries one).
package org.ksoap2.transport;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.xmlpull.v1.XmlPullParserException;

public class HttpsTransportSE {

	public boolean debug;

	private final String host;
	private final int port;
	private final String file;
	private final int timeout;

	public HttpsTransportSE(String host, int port, String file, int timeout) {
		this.host = host;
		this.port = port;
		this.file = file;
		this.timeout = timeout;
	}

	public void call(String soapAction, SoapSerializationEnvelope envelope)
			throws IOException, XmlPullParserException {
		HttpsURLConnection connection = (HttpsURLConnection) new URL("https", host, port, file)
				.openConnection();
		try {
			connection.setConnectTimeout(timeout);
			connection.setReadTimeout(timeout);
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "text/xml;charset=utf-8");
			connection.setRequestProperty("SOAPAction", "\"" + soapAction + "\"");
			OutputStream out = connection.getOutputStream();
			envelope.write(out);
			out.close();

			int code = connection.getResponseCode();
			if (code != 200) {
				InputStream error = connection.getErrorStream();
				// a SOAP 1.1 Fault comes with status 500: its text is thrown from parse
				if (error != null) {
					try {
						envelope.parse(error);
					} catch (XmlPullParserException notSoap) {
					}
				}
				throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
			}
			envelope.parse(connection.getInputStream());
		} finally {
			connection.disconnect();
		}
	}
}
