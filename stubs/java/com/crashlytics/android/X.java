// Stand-in for Crashlytics' dialog texts: a() title, b() message, c() close, d() send, e() don't send.
package com.crashlytics.android;

final class X {

	private final String report;

	X(String report) {
		this.report = report;
	}

	String a() {
		return "Send crash report?";
	}

	String b() {
		return "The app stopped unexpectedly last time:\n" + report.split("\n")[0]
				+ "\n\nSend a crash report so the fault can be found?";
	}

	String c() {
		return "Close";
	}

	String d() {
		return "Send";
	}

	String e() {
		return "Don't send";
	}
}
