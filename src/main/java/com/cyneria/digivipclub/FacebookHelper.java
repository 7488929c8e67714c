package com.cyneria.digivipclub;

import android.app.Activity;

import com.cyneria.digivipclub.tablet.TabletBrandPrivilegeActivity;
import com.cyneria.digivipclub.tablet.TabletListActivity;
import com.cyneria.digivipclub.tablet.TabletPlaceDetailActivity;
import com.cyneria.digivipclub.tablet.TabletSingleBrandDetailActivity;
import com.cyneria.digivipclub.tablet.TabletSinglePlaceDetailActivity;
import com.facebook.Session;
import com.facebook.SessionState;

/**
 * Runs the Facebook sign-in and share for one activity on the active Session. The login result
 * returns to the host activity's onActivityResult as Session.DEFAULT_AUTHORIZE_ACTIVITY_CODE, and
 * the host hands it to Session.getActiveSession().onActivityResult. An open session's token and
 * user id are kept in "facebook_token" and "facebook_user_id", which DigiLogHelper sends.
 */
public class FacebookHelper {

	private Activity mActivity;
	private SharedPreferencesManager mPreferencesManager;

	public FacebookHelper(Activity activity) {
		mActivity = activity;
		mPreferencesManager = new SharedPreferencesManager(activity);
		if (Session.getActiveSession() == null)
			Session.setActiveSession(new Session(activity));
	}

	public boolean checkSession() {
		return Session.getActiveSession().isOpened();
	}

	/**
	 * Opens the session for read. With shareAfterLogin the host screen's share dialog follows once
	 * the session is open.
	 */
	public void login2Facebook(final boolean shareAfterLogin) {
		Session.getActiveSession().openForRead(mActivity, new Session.StatusCallback() {

			@Override
			public void call(Session session, SessionState state, Exception exception) {
				if (session.isOpened()) {
					mPreferencesManager.saveString(Constants.FACEBOOK_TOKEN, session.getAccessToken());
					mPreferencesManager.saveString(Constants.FACEBOOK_USER_ID, session.getUserId());
					if (shareAfterLogin)
						shareFeed();
				}
			}
		});
	}

	public void logoutFromFacebook() {
		Session.getActiveSession().closeAndClearTokenInformation();
		mPreferencesManager.deleteValue(Constants.FACEBOOK_TOKEN);
		mPreferencesManager.deleteValue(Constants.FACEBOOK_USER_ID);
	}

	/**
	 * The host screen's shareFeed builds the same text, link and picture from its own fields and
	 * tracks the dialog in its uiLifecycleHelper, so the outcome reaches its dialogCallback.
	 */
	public void shareAtFacebook(String text, String link, String pictureUrl) {
		if (checkSession())
			shareFeed();
		else
			login2Facebook(true);
	}

	private void shareFeed() {
		if (mActivity instanceof PlaceDetailActivity)
			((PlaceDetailActivity) mActivity).shareFeed();
		else if (mActivity instanceof BrandDetailActivity)
			((BrandDetailActivity) mActivity).shareFeed();
		else if (mActivity instanceof TabletBrandPrivilegeActivity)
			((TabletBrandPrivilegeActivity) mActivity).shareFeed();
		else if (mActivity instanceof TabletPlaceDetailActivity)
			((TabletPlaceDetailActivity) mActivity).shareFeed();
		else if (mActivity instanceof TabletSingleBrandDetailActivity)
			((TabletSingleBrandDetailActivity) mActivity).shareFeed();
		else if (mActivity instanceof TabletSinglePlaceDetailActivity)
			((TabletSinglePlaceDetailActivity) mActivity).shareFeed();
		else if (mActivity instanceof TabletListActivity)
			((TabletListActivity) mActivity).shareFeed();
	}
}
