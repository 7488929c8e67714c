// Stand-in for ksoap2's SoapEnvelope: the SOAP version constant and the bodies of one call
// (bodyOut is sent, bodyIn is the reply). Only SOAP 1.1 is written and read.
package org.ksoap2;

public class SoapEnvelope {

	public static final int VER11 = 110;

	public static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";

	public Object bodyIn;
	public Object bodyOut;

	public SoapEnvelope(int version) {
	}
}
