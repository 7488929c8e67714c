// Stand-in for the Facebook SDK 3 com.facebook.widget.FacebookDialog: a plain share dialog. present()
// asks the Facebook app to share by starting ACTION_SHARE for result with REQUEST_CODE, the post's
// name, description, picture and link as extras; UiLifecycleHelper.onActivityResult hands the
// result's extras to a Callback: onComplete (the app puts its completion gesture, e.g. "post",
// under "com.facebook.platform.extra.COMPLETION_GESTURE"), or onError for a result that is not
// RESULT_OK or carries EXTRA_ERROR.
package com.facebook.widget;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.Session;

public class FacebookDialog {

	public static final int REQUEST_CODE = Session.DEFAULT_AUTHORIZE_ACTIVITY_CODE + 1;
	public static final String ACTION_SHARE = "com.facebook.SHARE";
	private static final String EXTRA_PREFIX = "com.facebook.platform.extra.";
	public static final String EXTRA_ERROR = EXTRA_PREFIX + "ERROR";

	private final Activity activity;
	private final Bundle extras;

	private FacebookDialog(Activity activity, Bundle extras) {
		this.activity = activity;
		this.extras = extras;
	}

	public PendingCall present() {
		activity.startActivityForResult(new Intent(ACTION_SHARE).putExtras(extras), REQUEST_CODE);
		return new PendingCall(REQUEST_CODE);
	}

	public interface Callback {
		void onComplete(PendingCall pendingCall, Bundle data);

		void onError(PendingCall pendingCall, Exception error, Bundle data);
	}

	/** A share waiting for its result, known by the request code it was started with. */
	public static class PendingCall {
		private final int requestCode;

		public PendingCall(int requestCode) {
			this.requestCode = requestCode;
		}

		public int getRequestCode() {
			return requestCode;
		}
	}

	public static class ShareDialogBuilder {
		private final Activity activity;
		private final Bundle extras = new Bundle();

		public ShareDialogBuilder(Activity activity) {
			this.activity = activity;
		}

		public ShareDialogBuilder setName(String name) {
			extras.putString(EXTRA_PREFIX + "NAME", name);
			return this;
		}

		public ShareDialogBuilder setDescription(String description) {
			extras.putString(EXTRA_PREFIX + "DESCRIPTION", description);
			return this;
		}

		public ShareDialogBuilder setPicture(String picture) {
			extras.putString(EXTRA_PREFIX + "PICTURE", picture);
			return this;
		}

		public ShareDialogBuilder setLink(String link) {
			extras.putString(EXTRA_PREFIX + "LINK", link);
			return this;
		}

		public FacebookDialog build() {
			return new FacebookDialog(activity, extras);
		}
	}
}
