// Stand-in for Crashlytics' prompt settings: d offers the don't-send button, f the send button.
package com.crashlytics.android.internal;

public class aN {

	public boolean d = true;
	public boolean f = true;
}
