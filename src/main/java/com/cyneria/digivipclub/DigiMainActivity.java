/*
 * Home screen of the club. On creation it fetches the main-page articles in a background
 * GetImagesTask, and when they arrive loadPagerImages fills a swipeable pager with a circle
 * indicator. Without a connection it shows a warning popup instead, and the pager is never set up.
 * Four image buttons open the privilege screens, and two handlers dial phone numbers taken from
 * string resources.
 */
package com.cyneria.digivipclub;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;

import com.cyneria.menu.BaseActivity;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.viewpagerindicator.CirclePageIndicator;
import com.viewpagerindicator.PageIndicator;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DigiMainActivity extends BaseActivity {

    public static final String PREFS_NAME = "MyPrefsFile";
    /**
     * mIndicator, mAdapter and mPager are set in loadPagerImages, not in onCreate. They remain
     * null if the article fetch fails or returns no articles.
     */
    PageIndicator mIndicator;
    PagerFragmentAdapter mAdapter;
    ViewPager mPager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_digi_main);

        // Margin touch mode makes the sliding menu open only by dragging from the screen edge,
        // which leaves swipes on the content for the article pager.
        getSlidingMenu().setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);

        String getArticlesLink = ConnectionManager.getServiceLink() + "/iphone/GetAllMainPageArticles.ashx";

        if (Utils.isConnectingToInternet(this)) {
            GetImagesTask imagesTask = new GetImagesTask();
            Utils.execute(imagesTask, getArticlesLink);
        } else {
            DigiPopup popup = new DigiPopup(this);
            popup.setMessage(getString(R.string.warning_check_internet_connection));
            popup.show();
        }
        ImageButton digiPriBtn = (ImageButton) findViewById(R.id.digi_privilege_btn);
        digiPriBtn.setOnClickListener(new View.OnClickListener() {

            public void onClick(View arg0) {
                Intent intent = new Intent(DigiMainActivity.this, CyneriaPrivilegeActivity.class);
                startActivity(intent);
            }

        });

        ImageButton placePriBtn = (ImageButton) findViewById(R.id.place_privilege_btn);
        placePriBtn.setOnClickListener(new View.OnClickListener() {

            public void onClick(View arg0) {
                Intent placePriviligeIntent = new Intent(DigiMainActivity.this, PlacePrivilegeActivity.class);
                startActivity(placePriviligeIntent);
            }

        });

        ImageButton markPriBtn = (ImageButton) findViewById(R.id.mark_privilege_btn);
        markPriBtn.setOnClickListener(new View.OnClickListener() {

            public void onClick(View arg0) {
                Intent brandPrivilegeIntent = new Intent(DigiMainActivity.this, BrandPrivilegeActivity.class);
                startActivity(brandPrivilegeIntent);
            }

        });

        ImageButton lifePriBtn = (ImageButton) findViewById(R.id.life_privilege_btn);
        lifePriBtn.setOnClickListener(new View.OnClickListener() {

            public void onClick(View arg0) {
                Intent lifePriIntent = new Intent(DigiMainActivity.this, LifePrivilegeActivity.class);
                startActivity(lifePriIntent);
            }

        });
    }

    /**
     * Lets callers open a screen by its class alone; the Intent is built with this activity as the
     * context.
     */
    @Override
    public void startActivity(Class<?> cls) {
        Intent intent = new Intent(this, cls);
        startActivity(intent);
    }

    /**
     * Back sends the whole task to the background instead of finishing this activity, so returning
     * to the app shows the home screen as it was left.
     */
    @Override
    public void onBackPressed() {
        moveTaskToBack(true);
    }

    /**
     * doInBackground returns a list only when the response is 200 and its "Article" array is
     * non-empty. An empty array, a non-200 status, a missing key or any network error all end in
     * null, which onPostExecute ignores.
     */
    private class GetImagesTask extends AsyncTask<String, Void, List<MainPageArticle>> {

        @Override
        protected List<MainPageArticle> doInBackground(String... link) {

            List<MainPageArticle> dataList = new ArrayList<MainPageArticle>();
            MainPageArticle mpa;

            HttpClient httpClient = new DefaultHttpClient();
            HttpGet request = new HttpGet(link[0]);
            try {
                HttpResponse response = httpClient.execute(request);
                StatusLine statusLine = response.getStatusLine();
                if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    response.getEntity().writeTo(out);
                    out.close();
                    String responseString = out.toString();
                    JSONArray articleJson;
                    // The body must be a JSON object holding an "Article" array, e.g.
                    // {"Article":[{...},{...}]} gives a two-element list. getJSONArray throws if
                    // the key is absent.
                    JSONObject job = new JSONObject(responseString);

                    articleJson = job.getJSONArray("Article");

                    if (articleJson.length() > 0) {
                        for (int j = 0; j < articleJson.length(); j++) {
                            // convertArticle throws on the first article that lacks a field, which
                            // ends the loop and drops the whole list through the JSONException
                            // catch.
                            mpa = convertArticle(articleJson.getJSONObject(j));
                            dataList.add(mpa);
                        }
                        return dataList;
                    }

                } else {
                    // Closing the stream consumes the error body. The thrown IOException then
                    // lands in the catch below, so the task returns null.
                    response.getEntity().getContent().close();
                    throw new IOException(statusLine.getReasonPhrase());
                }
            } catch (ClientProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(List<MainPageArticle> result) {
            if (result != null) {
                loadPagerImages(result);
            }
        }

        @Override
        protected void onCancelled(List<MainPageArticle> result) {
        }

        /**
         * Copies five string fields into a MainPageArticle. Every key must be present, since
         * getString throws JSONException for a missing one.
         */
        private MainPageArticle convertArticle(JSONObject obj) throws JSONException {
            MainPageArticle mainPageArticle = new MainPageArticle();
            mainPageArticle.Id = obj.getString("Id");
            mainPageArticle.Title = obj.getString("Title");
            mainPageArticle.MobileText = obj.getString("MobileText");
            mainPageArticle.MobileImageUrl = obj.getString("MobileImageUrl");
            mainPageArticle.Type = obj.getString("Type");

            return mainPageArticle;

        }
    }

    /**
     * Builds the pager from the fetched articles and links the circle indicator to it. It is
     * called only from onPostExecute with a non-null list, so it runs on the main thread.
     */
    private void loadPagerImages(List<MainPageArticle> result) {
        MainPageArticle[] articles = new MainPageArticle[result.size()];
        result.toArray(articles);
        mAdapter = new PagerFragmentAdapter(getSupportFragmentManager(), articles);

        mPager = (ViewPager) findViewById(R.id.pager);
        mPager.setAdapter(mAdapter);

        mPager.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // Asking the parent not to intercept lets horizontal drags reach the pager instead
                // of an enclosing container. Returning false leaves the event for the pager itself
                // to handle.
                v.getParent().requestDisallowInterceptTouchEvent(true);
                return false;
            }
        });

        final CirclePageIndicator indicator = (CirclePageIndicator) findViewById(R.id.indicator);
        mIndicator = indicator;
        indicator.setViewPager(mPager);
        indicator.setSnap(true);
    }

    /**
     * The View argument is unused; the number to dial comes from a string resource, as in the
     * handler below.
     */
    public void DigiMainTurkiyePhoneCall(View view) {
        Utils.actionCall(this, getResources().getString(R.string.phone_turkiye));
    }

    public void DigiMainKKTCPhoneCall(View view) {
        Utils.actionCall(this, getResources().getString(R.string.phone_kktc));
    }
}
