/*
 * Shows one brand privilege that arrives as a JSON string extra, and lets the user log a card mark
 * and open the card screen, or share the brand. Sharing takes two steps: BrandDetailShare starts a
 * UrlShorter, and shortUrl(String) takes a shortened link, stores it and opens a DigiSharePopup
 * whose callbacks share via Twitter, Facebook or mail. Every lifecycle event and activity result
 * is forwarded to the Facebook UiLifecycleHelper, so a dialog tracked in shareFeed reports back
 * through dialogCallback. The handlers read brand, which parseJson fills in onCreate.
 */
package com.cyneria.digivipclub;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyneria.menu.BaseActivity;
import com.cyneria.models.BrandPrivilegeItems;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.widget.FacebookDialog;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class BrandDetailActivity extends BaseActivity {

    /**
     * The raw brand JSON, taken from the BrandDetailObject extra; it stays null when there are no
     * extras or the key is missing.
     */
    private String brandJsonObject;

    private TextView brandDetailTitle;
    private TextView brandDetailText;
    private ImageView brandDetailImage;

    private BrandPrivilegeItems brand;

    /**
     * Set by shortUrl(String) only for non-empty input, and stays null until then; shareFeed reads
     * it.
     */
    private String shortUrl;

    private FacebookHelper mFbHelper;
    private UiLifecycleHelper uiLifecycleHelper;


    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // The helper is created before setContentView and gets onCreate with the saved state,
        // matching the onSaveInstanceState forwarding below.
        uiLifecycleHelper = new UiLifecycleHelper(this, callback);
        uiLifecycleHelper.onCreate(savedInstanceState);

        setContentView(R.layout.activity_brand_detail);

        brandDetailTitle = (TextView) findViewById(R.id.brandDetailTitle);
        brandDetailText = (TextView) findViewById(R.id.brandDetailText);
        brandDetailImage = (ImageView) findViewById(R.id.brandDetailImage);

        Bundle extras = getIntent().getExtras();
        if (null != extras) {
            if (extras.containsKey(Constants.BRAND_DETAIL_OBJECT)) {
                brandJsonObject = extras.getString(Constants.BRAND_DETAIL_OBJECT);
            }
        }
        parseJson(brandJsonObject);
    }

    /**
     * Handles the outcome of the Facebook share dialog; it reaches the helper only through
     * onActivityResult below.
     */
    private FacebookDialog.Callback dialogCallback = new FacebookDialog.Callback() {
        @Override
        public void onError(FacebookDialog.PendingCall pendingCall, Exception error, Bundle data) {
            DigiPopup digiPopup = new DigiPopup(BrandDetailActivity.this);
            digiPopup.setMessage(getString(R.string.warning_facebook_share_fail));
            digiPopup.show();
        }

        @Override
        public void onComplete(FacebookDialog.PendingCall pendingCall, Bundle data) {
            // The success popup appears only when the completion gesture extra equals "post"; any
            // other value, or none, shows nothing.
            if ("post".equals(data.get("com.facebook.platform.extra.COMPLETION_GESTURE"))) {
                DigiPopup digiPopup = new DigiPopup(BrandDetailActivity.this);
                digiPopup.setMessage(getString(R.string.warning_facebook_share_success));
                digiPopup.show();
            }
        }
    };

    /**
     * Every field is read with getString, so one missing key throws a JSONException, which is only
     * printed. If the string won't parse, brand stays null; if a key is missing, brand is a partly
     * filled object. The views are set only after every key has been read.
     */
    private void parseJson(String string) {
        try {
            JSONObject object = new JSONObject(string);

            brand = new BrandPrivilegeItems();

            brand.id = object.getString("Id");
            brand.title = object.getString("Title");
            brand.shortDesc = object.getString("ShortDesc");
            brand.mobileText = object.getString("MobileText");
            brand.mobileImageUrl = object.getString("MobileImageUrl");
            brand.mobileSmallImageUrl = object.getString("MobileSmallImageUrl");
            brand.facebookId = object.getString("FacebookId");
            brand.url = object.getString("Url");

            // MobileText is passed to Html.fromHtml and shown as styled spans, and the shared
            // ImageLoader loads the large image asynchronously.
            Spanned spannedText = Html.fromHtml(brand.mobileText);
            brandDetailTitle.setText(brand.title);
            brandDetailText.setText(spannedText);
            ImageLoader.getInstance().displayImage(brand.mobileImageUrl, brandDetailImage);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Has the View-parameter signature a layout's onClick attribute needs. It logs a MARK
     * transaction with the brand id before opening ShowCardActivity, which gets no extras.
     */
    public void BrandDetailShowCard(View view) {
        // Send Log of Mark Transaction
        DigiLogHelper log = new DigiLogHelper(getApplicationContext());
        log.logCardTransaction(brand.id, DigiLogHelper.CardTransactionFlag.MARK);

        Intent showCardIntent = new Intent(BrandDetailActivity.this, ShowCardActivity.class);
        startActivity(showCardIntent);
    }

    public void BrandDetailShare(View view) {
        // With no connection, only a warning popup is shown. Otherwise UrlShorter gets this
        // activity, the brand URL and an empty string.
        if (Utils.isConnectingToInternet(this)) {
            UrlShorter urlShorter = new UrlShorter(BrandDetailActivity.this, brand.url, "");
            urlShorter.execute();
        } else {
            DigiPopup digiPopup = new DigiPopup(this);
            digiPopup.setMessage(getString(R.string.warning_check_internet_connection));
            digiPopup.show();
        }
    }

    public void shareFeed() {
        // For a title T, the text is "#DIGIVIPCLUB ile T " plus the ayricalik_yararlandim string,
        // then " #DIGIVIPCLUB " and the short link; the Twitter and Facebook callbacks below build
        // the same text.
        String text = "#DIGIVIPCLUB ile " + brand.title + " " + getString(R.string.ayricalik_yararlandim) + " #DIGIVIPCLUB " + shortUrl;

        FacebookDialog shareDialog = new FacebookDialog.ShareDialogBuilder(this).setName("DIGIVIPCLUB").setDescription(text).setPicture(brand.mobileSmallImageUrl).setLink(shortUrl).build();

        // The pending call is tracked so its result returns through onActivityResult and
        // dialogCallback.
        uiLifecycleHelper.trackPendingDialogCall(shareDialog.present());
    }

    public void shortUrl(String shortUrl) {
        // An empty result shows the failure popup and leaves any earlier shortUrl field unchanged.
        if (shortUrl.equals("")) {
            DigiPopup digiPopup = new DigiPopup(this);
            digiPopup.setMessage(getString(R.string.warning_url_short));
            digiPopup.show();
        } else {
            this.shortUrl = shortUrl;
            // The result of Utils.isTwitterApplicationExist is passed to the popup as its
            // isTwitterVisible argument.
            boolean isTwitterVisible = Utils.isTwitterApplicationExist(this);
            DigiSharePopup digiSharePopup = new DigiSharePopup(BrandDetailActivity.this, isTwitterVisible, DigiSharePopup.SharePopupFlag.BRAND,
                    new DigiSharePopup.SharePopupListener() {
                        @Override
                        public void shareTwitter() {
                            // Inside the listener, shortUrl is the method parameter, which holds
                            // the same value just stored in the field.
                            String text = "#DIGIVIPCLUB ile " + brand.title + " " + getString(R.string.ayricalik_yararlandim) + " #DIGIVIPCLUB " + shortUrl;

                            Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                            shareIntent.setType("*/*");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                            String twitterIntent = "twitter";
                            // The intent goes straight to the first resolved ACTION_SEND activity
                            // whose class name contains "twitter". If none matches, nothing
                            // happens and no chooser appears.
                            List<ResolveInfo> resInfo = getPackageManager().queryIntentActivities(shareIntent, 0);
                            if (!resInfo.isEmpty()) {
                                for (ResolveInfo info : resInfo) {
                                    if (info.activityInfo.name.contains(twitterIntent)) {
                                        ActivityInfo activity = info.activityInfo;
                                        ComponentName name = new ComponentName(activity.applicationInfo.packageName, activity.name);
                                        shareIntent.setComponent(name);
                                        startActivity(shareIntent);
                                        break;
                                    }
                                }
                            }
                        }

                        @Override
                        public void shareFacebook() {
                            // share at facebook
                            mFbHelper = new FacebookHelper(BrandDetailActivity.this);
                            // A new FacebookHelper is made on each tap and kept in mFbHelper; it
                            // gets the shared text, the short link and the small image URL.
                            String text = "#DIGIVIPCLUB ile " + brand.title + " " + getString(R.string.ayricalik_yararlandim) + " #DIGIVIPCLUB " + shortUrl;
                            mFbHelper.shareAtFacebook(text, shortUrl, brand.mobileSmallImageUrl);
                        }

                        @Override
                        public void shareMail() {
                            // The mail subject uses "DIGI VIPCLUB" and no hashtags. The body is
                            // the title, a blank line, then the short description, without the
                            // short link.
                            String subject = "DIGI VIPCLUB ile " + brand.title + " " + getString(R.string.ayricalik_yararlandim);
                            String bodyObject = brand.title + "\n" + "\n" + brand.shortDesc;

                            Intent i = new Intent(Intent.ACTION_SEND);
                            i.setType("application/octet-stream");
                            // The recipient list is empty, so the address is left for the user to
                            // fill in the chosen app.
                            i.putExtra(Intent.EXTRA_EMAIL, new String[] {
                            });
                            i.putExtra(Intent.EXTRA_SUBJECT, subject);
                            i.putExtra(Intent.EXTRA_TEXT, bodyObject);
                            startActivity(Intent.createChooser(i, "Send Email..."));
                        }
                    });
            digiSharePopup.show();
        }
    }

    /**
     * The session status callback that UiLifecycleHelper requires; it ignores every state change.
     */
    private com.facebook.Session.StatusCallback callback = new com.facebook.Session.StatusCallback() {
        @Override
        public void call(Session session, SessionState state, Exception exception) {
        }
    };

    /**
     * Each lifecycle callback calls super and then forwards to uiLifecycleHelper; the helper needs
     * all of them, along with onCreate, to keep its session and pending dialog state.
     */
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
        // The active session gets the result first, then uiLifecycleHelper with dialogCallback;
        // that is how the share dialog's outcome reaches the popups above.
        Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
        uiLifecycleHelper.onActivityResult(requestCode, resultCode, data, dialogCallback);
    }

}
