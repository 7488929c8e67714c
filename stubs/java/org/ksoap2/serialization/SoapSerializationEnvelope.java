// Stand-in for ksoap2's SoapSerializationEnvelope: writes the SOAP 1.1 envelope of the output
// SoapObject (its properties unqualified and untyped, as LoginBuilder asks with dotNet = false,
// implicitTypes = true and no adornments) and reads a reply's Body into nested SoapObjects, leaf
// elements as String values (null for xsi:nil). A Fault in the Body is thrown as an IOException.
package org.ksoap2.serialization;

import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.ksoap2.SoapEnvelope;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class SoapSerializationEnvelope extends SoapEnvelope {

	private static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";

	public boolean dotNet;
	public boolean implicitTypes;
	private boolean addAdornments = true;

	public SoapSerializationEnvelope(int version) {
		super(version);
	}

	public void setOutputSoapObject(Object soapObject) {
		bodyOut = soapObject;
	}

	public void setAddAdornments(boolean addAdornments) {
		this.addAdornments = addAdornments;
	}

	public void write(OutputStream out) throws IOException {
		XmlSerializer xml = Xml.newSerializer();
		xml.setOutput(out, "UTF-8");
		xml.startDocument("UTF-8", null);
		xml.setPrefix("v", ENV);
		xml.startTag(ENV, "Envelope").startTag(ENV, "Body");
		writeObject(xml, (SoapObject) bodyOut);
		xml.endTag(ENV, "Body").endTag(ENV, "Envelope");
		xml.endDocument();
	}

	private void writeObject(XmlSerializer xml, SoapObject object) throws IOException {
		xml.setPrefix("n0", object.namespace);
		xml.startTag(object.namespace, object.name);
		for (int i = 0; i < object.names.size(); i++) {
			Object value = object.values.get(i);
			if (value instanceof SoapObject) {
				writeObject(xml, (SoapObject) value);
			} else {
				xml.startTag("", object.names.get(i));
				if (value != null) {
					xml.text(value.toString());
				}
				xml.endTag("", object.names.get(i));
			}
		}
		xml.endTag(object.namespace, object.name);
	}

	public void parse(InputStream in) throws IOException, XmlPullParserException {
		XmlPullParser parser = Xml.newPullParser();
		parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
		parser.setInput(in, null);
		int event = parser.next();
		while (!(event == XmlPullParser.START_TAG && ENV.equals(parser.getNamespace())
				&& "Body".equals(parser.getName()))) {
			if (event == XmlPullParser.END_DOCUMENT) {
				throw new IOException("no SOAP Body in the reply");
			}
			event = parser.next();
		}
		if (parser.nextTag() != XmlPullParser.START_TAG) {
			throw new IOException("empty SOAP Body");
		}
		boolean fault = ENV.equals(parser.getNamespace()) && "Fault".equals(parser.getName());
		SoapObject body = readObject(parser);
		if (fault) {
			throw new IOException("SOAP " + body);
		}
		bodyIn = body;
	}

	/** Reads the element the parser is at, up to its end tag, into a SoapObject. */
	private SoapObject readObject(XmlPullParser parser) throws IOException, XmlPullParserException {
		SoapObject object = new SoapObject(parser.getNamespace(), parser.getName());
		while (parser.nextTag() == XmlPullParser.START_TAG) {
			object.addProperty(parser.getName(), readValue(parser));
		}
		return object;
	}

	/** An element with child elements becomes a SoapObject, any other its text. */
	private Object readValue(XmlPullParser parser) throws IOException, XmlPullParserException {
		SoapObject object = new SoapObject(parser.getNamespace(), parser.getName());
		boolean nil = "true".equals(parser.getAttributeValue(XSI, "nil"));
		StringBuilder text = new StringBuilder();
		for (int event = parser.next(); event != XmlPullParser.END_TAG; event = parser.next()) {
			if (event == XmlPullParser.START_TAG) {
				object.addProperty(parser.getName(), readValue(parser));
			} else if (event == XmlPullParser.TEXT) {
				text.append(parser.getText());
			}
		}
		if (!object.names.isEmpty()) {
			return object;
		}
		return nil ? null : text.toString();
	}
}
