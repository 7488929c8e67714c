/*
 * Shows one brand privilege from a JSON string passed in the BrandDetailObject extra: parseJson
 * fills a BrandPrivilegeItems and the title, HTML text and image views. The show-card button logs
 * a card transaction and opens the card screen. Sharing first checks the connection and starts a
 * UrlShorter on brand.url; shortUrl(String) then takes a shortened link, keeps it in a field and
 * opens a popup with Twitter, mail and Facebook targets. Every lifecycle step and activity result
 * is forwarded to a Facebook UiLifecycleHelper, which reports share dialog outcomes to
 * dialogCallback.
 */
package com.cyneria.digivipclub.tablet;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.cyneria.digivipclub.DigiLogHelper;
import com.cyneria.digivipclub.DigiPopup;
import com.cyneria.digivipclub.DigiSharePopup;
import com.cyneria.digivipclub.FacebookHelper;
import com.cyneria.digivipclub.R;
import com.cyneria.digivipclub.UrlShorter;
import com.cyneria.digivipclub.Utils;
import com.cyneria.menu.TabletBaseActivity;
import com.cyneria.models.BrandPrivilegeItems;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.widget.FacebookDialog;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class TabletSingleBrandDetailActivity extends TabletBaseActivity {

	private TextView brandDetailTitle;
	private TextView brandDetailText;
	private ImageView brandDetailImage;
	private ScrollView scrollView;

	// Variables
	private String brandJsonObject;
	private String shortUrl;
	private FacebookHelper mFbHelper;
	private BrandPrivilegeItems brand;
	private UiLifecycleHelper uiLifecycleHelper;
	/**
	 * Session state changes are ignored here; the callback is passed to UiLifecycleHelper, whose
	 * constructor takes one.
	 */
	private Session.StatusCallback callback = new Session.StatusCallback() {
		@Override
		public void call(Session session, SessionState state,
				Exception exception) {
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The helper is created and given savedInstanceState before the layout is set, and each
		// later lifecycle method forwards to it after the base class.
		uiLifecycleHelper = new UiLifecycleHelper(this, callback);
		uiLifecycleHelper.onCreate(savedInstanceState);

		setContentView(R.layout.activity_tablet_single_brand_detail);

		brandDetailTitle = (TextView) findViewById(R.id.tabletSingleBrandDetailTitle);
		brandDetailText = (TextView) findViewById(R.id.tabletSingleBrandDetailText);
		brandDetailImage = (ImageView) findViewById(R.id.tabletSingleBrandDetailImage);
		scrollView = (ScrollView) findViewById(R.id.tabletSingleBrandDetailScrollView);
		
		// If the extras or the BrandDetailObject key are missing, brandJsonObject stays null and
		// that null is what parseJson receives.
		final Bundle extras = getIntent().getExtras();
		if (extras != null) {
			if (extras.containsKey("BrandDetailObject")) {
				brandJsonObject = extras
						.getString("BrandDetailObject");
			}
		}
		parseJson(brandJsonObject);
	}
	/**
	 * Reads eight string keys and only then sets the views. getString throws JSONException for any
	 * missing key, so the views keep their layout defaults, brand holds the fields read before the
	 * failure, and the exception is only printed.
	 */
	private void parseJson(String response) {
		try {
			final JSONObject obj = new JSONObject(response);
			brand = new BrandPrivilegeItems();

			brand.id = obj.getString("Id");
			brand.title = obj.getString("Title");
			brand.shortDesc = obj.getString("ShortDesc");
			brand.mobileText = obj.getString("MobileText");
			brand.mobileImageUrl = obj.getString("MobileImageUrl");
			brand.mobileSmallImageUrl = obj.getString("MobileSmallImageUrl");
			brand.facebookId = obj.getString("FacebookId");
			brand.url = obj.getString("Url");

			// Scrolls back to the top; MobileText is parsed as HTML so its markup shows as styled
			// text.
			scrollView.scrollTo(0, 0);
			Spanned spannedText = Html.fromHtml(brand.mobileText);
			brandDetailTitle.setText(brand.title);
			brandDetailText.setText(spannedText);
			ImageLoader.getInstance().displayImage(brand.mobileImageUrl,
					brandDetailImage);

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void TabletSingleBrandDetailShowCard(View view) {
		DigiLogHelper log = new DigiLogHelper(getApplicationContext());
		// The card view is logged as a MARK transaction for this brand before the card screen
		// opens.
		log.logCardTransaction(brand.id, DigiLogHelper.CardTransactionFlag.MARK);

		Intent showCardIntent = new Intent(this, TabletShowCardActivity.class );
		startActivity(showCardIntent);
	}

	public void TabletSingleBrandDetailShare(View view) {
		// Without a connection no shortening is attempted; only a warning popup is shown.
		if (Utils.isConnectingToInternet(this)) {
			UrlShorter urlShorter = new UrlShorter(this, brand.url, "");
			urlShorter.execute();
		} else {
			DigiPopup popup = new DigiPopup(this);
			popup.setMessage(getString(R.string.warning_check_internet_connection));
			popup.show();
		}
	}

	/**
	 * The dialog call is tracked by uiLifecycleHelper so its outcome reaches dialogCallback
	 * through onActivityResult. It reads the shortUrl field, which only shortUrl(String) sets.
	 */
	public void shareFeed() {
		String faceText = "#DIGIVIPCLUB ile " + brand.title + " "
				+ getString(R.string.ayricalik_yararlandim) + " #DIGIVIPCLUB " + shortUrl;

		FacebookDialog facebookDialog = new FacebookDialog.ShareDialogBuilder(
				this).setName("DIGIVIPCLUB").setDescription(faceText)
				.setPicture(brand.mobileSmallImageUrl).setLink(shortUrl).build();
		uiLifecycleHelper.trackPendingDialogCall(facebookDialog.present());
	}

	// Callback for Brand Share
	public void shortUrl(final String shortUrl) {
		// An empty link shows a warning instead of the share popup, and the stored field keeps its
		// previous value.
		if (shortUrl.equals("")) {
			final DigiPopup popup = new DigiPopup(this);
			popup.setMessage(getString(R.string.warning_url_short));
			popup.show();
		} else {
			// The field serves shareFeed; the listeners below use the final parameter instead.
			this.shortUrl = shortUrl;
			boolean isTwitterVisible;
			if (Utils.isTwitterApplicationExist(this))
				isTwitterVisible = true;
			else
				isTwitterVisible = false;

			final DigiSharePopup sharePopup = new DigiSharePopup(this,
					isTwitterVisible, DigiSharePopup.SharePopupFlag.BRAND, new DigiSharePopup.SharePopupListener() {

						@Override
						public void shareTwitter() {
							String tweetText = "#DIGIVIPCLUB ile "
									+ brand.title
									+ " "
									+ getString(R.string.ayricalik_yararlandim)
									+ " #DIGIVIPCLUB " + shortUrl;

							final Intent twitterIntent = new Intent(
									Intent.ACTION_SEND);
							twitterIntent.setType("*/*");
							twitterIntent.putExtra(Intent.EXTRA_TEXT,
									tweetText);

							String appName = "twitter";
							// Sends the text straight to the first matching activity whose class
							// name contains "twitter"; if none matches, nothing starts and no
							// message is shown.
							List<ResolveInfo> resInfo = getPackageManager()
									.queryIntentActivities(twitterIntent, 0);
							if (!resInfo.isEmpty()) {
								for (ResolveInfo info : resInfo) {
									if (info.activityInfo.name
											.contains(appName)) {
										ActivityInfo activity = info.activityInfo;
										ComponentName name = new ComponentName(
												activity.applicationInfo.packageName,
												activity.name);
										// Set activity name which is targeted
										// to share your app.
										twitterIntent.setComponent(name);
										startActivity(twitterIntent);
										break;
									}
								}
							}
						}

						@Override
						public void shareMail() {
							String mailSubject = "DIGI VIPCLUB ile "
									+ brand.title
									+ " "
									+ getString(R.string.ayricalik_yararlandim);

							String mailText = brand.title + "\n\n"
									+ brand.shortDesc;

							final Intent mailIntent = new Intent(
									Intent.ACTION_SEND);
							// The recipient list is empty, so the user fills it in; the chooser
							// lets the user pick the app that sends it.
							mailIntent.setType("application/octet-stream");
							mailIntent.putExtra(android.content.Intent.EXTRA_EMAIL,
									new String[] {});
							mailIntent.putExtra(Intent.EXTRA_SUBJECT, mailSubject);
							mailIntent.putExtra(Intent.EXTRA_TEXT, mailText);
							startActivity(Intent.createChooser(mailIntent,
									"Send Email..."));
						}

						@Override
						public void shareFacebook() {
							// A new FacebookHelper is made on each tap; the post carries the same
							// text as the tweet, with the short link and the small image.
							mFbHelper = new FacebookHelper(TabletSingleBrandDetailActivity.this);
							String faceText = "#DIGIVIPCLUB ile "
									+ brand.title
									+ " "
									+ getString(R.string.ayricalik_yararlandim)
									+ " #DIGIVIPCLUB " + shortUrl;

							mFbHelper.shareAtFacebook(faceText, shortUrl,
									brand.mobileSmallImageUrl);
						}
					});
			sharePopup.show();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		uiLifecycleHelper.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
		uiLifecycleHelper.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		uiLifecycleHelper.onDestroy();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		uiLifecycleHelper.onSaveInstanceState(outState);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The active Facebook session sees the result first, then the base class, and last
		// uiLifecycleHelper, which hands a tracked dialog's outcome to dialogCallback.
		Session.getActiveSession().onActivityResult(this, requestCode,
				resultCode, data);
		super.onActivityResult(requestCode, resultCode, data);
		uiLifecycleHelper.onActivityResult(requestCode, resultCode, data,
				dialogCallback);
	}

	/**
	 * As an instance field it is already set when onActivityResult runs, although it is declared
	 * below that method.
	 */
	private FacebookDialog.Callback dialogCallback = new FacebookDialog.Callback() {
		@Override
		public void onError(FacebookDialog.PendingCall pendingCall,
				Exception error, Bundle data) {
			final DigiPopup digiPopup = new DigiPopup(
					TabletSingleBrandDetailActivity.this);
			digiPopup.setMessage(getString(R.string.warning_facebook_share_fail));
			digiPopup.show();
		}

		@Override
		public void onComplete(FacebookDialog.PendingCall pendingCall, Bundle data) {
			// Errors always show the failure popup, but success is shown only when the completion
			// gesture is "post"; any other or missing gesture shows nothing.
			if ("post".equals(data.get("com.facebook.platform.extra.COMPLETION_GESTURE"))) {
				final DigiPopup digiPopup = new DigiPopup(
						TabletSingleBrandDetailActivity.this);
				digiPopup
						.setMessage(getString(R.string.warning_facebook_share_success));
				digiPopup.show();
			}
		}
	};
}
