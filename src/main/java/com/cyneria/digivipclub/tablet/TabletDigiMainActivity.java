/*
 * Tablet home screen that, with a connected network, loads the main-page articles on a background
 * task and fills the pager and its circle indicator when the list arrives; without one it only
 * shows a pop-up. The task touches the views only in onPostExecute, on the UI thread. Opening a
 * menu screen keeps this screen under it, and Back sends the whole task to the background, so home
 * is not finished.
 */
package com.cyneria.digivipclub.tablet;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.ViewPager;

import com.cyneria.digivipclub.ConnectionManager;
import com.cyneria.digivipclub.DigiPopup;
import com.cyneria.digivipclub.MainPageArticle;
import com.cyneria.digivipclub.PagerFragmentAdapter;
import com.cyneria.digivipclub.R;
import com.cyneria.digivipclub.Utils;
import com.cyneria.menu.TabletBaseActivity;
import com.viewpagerindicator.CirclePageIndicator;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Tablet home screen: the main-page article carousel, as on the phone's DigiMainActivity.
 */
public class TabletDigiMainActivity extends TabletBaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tablet_digi_main);

		// Connectivity is checked only here; a request that fails later ends silently with an
		// empty pager.
		if (Utils.isConnectingToInternet(this)) {
			// The shared thread pool lets this load run alongside other tasks instead of queuing
			// behind them.
			Utils.execute(new GetArticlesTask(), ConnectionManager.getServiceLink() + "/iphone/GetAllMainPageArticles.ashx");
		} else {
			DigiPopup popup = new DigiPopup(this);
			popup.setMessage(getString(R.string.warning_check_internet_connection));
			popup.show();
		}
	}

	@Override
	public void startActivity(Class<?> cls) {
		// The home screen stays under the screen it opens.
		startActivity(new Intent(this, cls));
	}

	@Override
	public void onBackPressed() {
		// Back hides the app rather than finishing home, which would leave an empty task.
		moveTaskToBack(true);
	}

	/**
	 * Returns null on any network or JSON error, a non-200 status or an empty Article array; the
	 * pager then stays empty.
	 */
	private class GetArticlesTask extends AsyncTask<String, Void, MainPageArticle[]> {

		@Override
		protected MainPageArticle[] doInBackground(String... link) {
			try {
				HttpResponse response = new DefaultHttpClient().execute(new HttpGet(link[0]));
				if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
					// Closing the content stream frees the connection before giving up.
					response.getEntity().getContent().close();
					return null;
				}
				JSONArray json = new JSONObject(EntityUtils.toString(response.getEntity(), "UTF-8")).getJSONArray("Article");
				MainPageArticle[] articles = new MainPageArticle[json.length()];
				for (int i = 0; i < articles.length; i++) {
					JSONObject obj = json.getJSONObject(i);
					// getString throws on a missing key, so one incomplete article makes the whole
					// load return null.
					articles[i] = new MainPageArticle();
					articles[i].Id = obj.getString("Id");
					articles[i].Title = obj.getString("Title");
					articles[i].MobileText = obj.getString("MobileText");
					articles[i].MobileImageUrl = obj.getString("MobileImageUrl");
					articles[i].Type = obj.getString("Type");
				}
				return articles.length > 0 ? articles : null;
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		}

		@Override
		protected void onPostExecute(MainPageArticle[] articles) {
			if (articles != null) {
				ViewPager pager = (ViewPager) findViewById(R.id.pager);
				pager.setAdapter(new PagerFragmentAdapter(getSupportFragmentManager(), articles));
				pager.requestLayout();
				CirclePageIndicator indicator = (CirclePageIndicator) findViewById(R.id.indicator);
				// The adapter must be set before attaching, because the indicator needs an adapter
				// on the pager.
				indicator.setViewPager(pager);
				indicator.setSnap(true);
			}
		}
	}
}
