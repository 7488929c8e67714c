/*
 * Tablet screen that, once created, fetches the latest places from a web service on a background
 * task and shows them in a swipeable pager with a circle indicator. As the page changes, a title
 * and HTML text below the pager are updated. Four category handlers each start a second background
 * task that queries a search endpoint by group number while a cancelable progress dialog is shown.
 * On success, the raw JSON response is passed to a detail screen; otherwise a warning popup is
 * shown. The progressDialog field is shared by those handlers, the list task's callbacks and
 * onDestroy.
 */
package com.cyneria.digivipclub.tablet;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.text.Spanned;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import com.cyneria.digivipclub.ConnectionManager;
import com.cyneria.digivipclub.CustomProgressDialog;
import com.cyneria.digivipclub.DigiPopup;
import com.cyneria.digivipclub.R;
import com.cyneria.digivipclub.Utils;
import com.cyneria.menu.TabletBaseActivity;
import com.cyneria.models.GetLatestPlacesItems;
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

public class TabletPlacePrivilegeActivity extends TabletBaseActivity{

	private ViewPager									latestPlacePager;
	private PageIndicator								latestPlaceIndicator;
	/**
	 * Built by loadPagerImages from the same list the adapter receives, so a pager position
	 * indexes the matching item here.
	 */
	private GetLatestPlacesItems						places[];
	private TabletLatestPlacesPagerFragmentAdapter 		viewPagerAdapter;
	private TextView									latestPlaceTitle;
	private TextView									latestPlaceText;
	/**
	 * Each category click replaces this with a new dialog, which ListDataTask.onPostExecute and
	 * onDestroy dismiss; it stays null until the first click.
	 */
	private CustomProgressDialog 						progressDialog;
	private ScrollView									scrollView;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_tablet_place_privilege);
		
		latestPlaceTitle	= (TextView) findViewById(R.id.tabletPlacePrivilegeLatestPlacesTitle);
		latestPlaceText		= (TextView) findViewById(R.id.tabletPlacePrivilegeLatestPlacesText);
		scrollView			= (ScrollView) findViewById(R.id.tabletPlacePrivilegeDetailScrollView);
		
		latestPlacePager	= (ViewPager) this.findViewById(R.id.tabletPlacePrivilegeLatestPlacesPager);
		Utils.setImageHeight(latestPlacePager);
		
		// The latest-places request is only sent when a connection is available.
		final String getLatestPlacesLink 	= ConnectionManager.getServiceLink() + "/iphone/GetLatestPlaces.ashx";
		
		if(Utils.isConnectingToInternet(this)){
			GetImagesTask imagesTask = new GetImagesTask();
			imagesTask.execute(getLatestPlacesLink);
        }
        else
        {
        	// Offline on first load leaves nothing to show, so the popup's listener calls finish()
        	// and closes the screen when the popup invokes it.
        	DigiPopup popup = new DigiPopup(this, new DigiPopup.PopupListener(){

        		public void listener() {
        			finish();
        		}
        	});
        	
        	popup.setMessage(getString(R.string.warning_check_internet_connection));
			popup.show();
        }
	}
	
	/**
	 * Category search for GroupBy=1 that asks for a single page of up to 99999 items; the three
	 * handlers below differ only in the GroupBy value (2, 3, 4).
	 */
	public void TabletCafeAndRestaurantsClick(View view){

		if(Utils.isConnectingToInternet(this))
		{
			final String urlList = ConnectionManager.getServiceLink() + "/iphone/SearchPlaces.ashx?GroupBy=1&NumberOfItemsPerPage=99999";
			final ListDataTask listDataTask = new ListDataTask();

			// The dialog is shown before the task starts so onPostExecute always has a dialog to
			// dismiss. Cancelling it cancels the task, and a cancelled AsyncTask skips
			// onPostExecute, so neither the detail screen nor the warning appears.
			progressDialog = CustomProgressDialog.show(this, "", "");
			progressDialog.setCancelable(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

				public void onCancel(DialogInterface dialog) 
				{
					listDataTask.cancel(true);
				}
			});

			listDataTask.execute(urlList);

		}
		else
		{
			// Unlike the offline case in onCreate, this popup has no listener, so the screen stays
			// open.
			DigiPopup popup = new DigiPopup(this);
			popup.setMessage(getString(R.string.warning_check_internet_connection));
			popup.show();
		}
	}
	
	public void TabletHotelsClick(View view){

		if(Utils.isConnectingToInternet(this))
		{
			final String urlList = ConnectionManager.getServiceLink() + "/iphone/SearchPlaces.ashx?GroupBy=2&NumberOfItemsPerPage=99999";
			final ListDataTask listDataTask = new ListDataTask();

			progressDialog = CustomProgressDialog.show(this, "", "");
			progressDialog.setCancelable(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

				public void onCancel(DialogInterface dialog) 
				{
					listDataTask.cancel(true);
				}
			});

			listDataTask.execute(urlList);

		}
		else
		{
			DigiPopup popup = new DigiPopup(this);
			popup.setMessage(getString(R.string.warning_check_internet_connection));
			popup.show();
		}
	}
	
	public void TabletHealthAndBeautyCenterClick(View view){

		if(Utils.isConnectingToInternet(this))
		{
			final String urlList = ConnectionManager.getServiceLink() + "/iphone/SearchPlaces.ashx?GroupBy=3&NumberOfItemsPerPage=99999";
			final ListDataTask listDataTask = new ListDataTask();

			progressDialog = CustomProgressDialog.show(this, "", "");
			progressDialog.setCancelable(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

				public void onCancel(DialogInterface dialog) 
				{
					listDataTask.cancel(true);
				}
			});

			listDataTask.execute(urlList);

		}
		else
		{
			DigiPopup popup = new DigiPopup(this);
			popup.setMessage(getString(R.string.warning_check_internet_connection));
			popup.show();
		}
	}
	
	public void TabletClubAndBarsClick(View view){
		
		if(Utils.isConnectingToInternet(this))
		{
			final String urlList = ConnectionManager.getServiceLink() + "/iphone/SearchPlaces.ashx?GroupBy=4&NumberOfItemsPerPage=99999";
			final ListDataTask listDataTask = new ListDataTask();

			progressDialog = CustomProgressDialog.show(this, "", "");
			progressDialog.setCancelable(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

				public void onCancel(DialogInterface dialog) 
				{
					listDataTask.cancel(true);
				}
			});

			listDataTask.execute(urlList);

		}
		else
		{
			DigiPopup popup = new DigiPopup(this);
			popup.setMessage(getString(R.string.warning_check_internet_connection));
			popup.show();
		}
	}

	public void TabletSearchPlaceClick(View view){
		Intent intent = new Intent(this, TabletPlaceSearchActivity.class);
		startActivity(intent);
	}
	
	public void TabletNearbyPlacesClick(View view){
		Intent intent = new Intent(this, TabletMapActivity.class);
		startActivity(intent);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// A search still running when the screen is recreated must not leave its dialog behind.
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
	}
	
	/**
	 * Only reached from GetImagesTask.onPostExecute with a non-null list, and doInBackground
	 * returns null for an empty array, so places[0] below always exists.
	 */
	private void loadPagerImages(List<GetLatestPlacesItems> result){
		
		// Resets the outer scroll view to the top so the freshly filled pager is visible.
		scrollView.scrollTo(0, 0);
		
		// The array is presized to the list, so toArray fills this exact instance rather than
		// allocating a new one.
		places					= new GetLatestPlacesItems[result.size()];
		result.toArray(places);
		viewPagerAdapter 		= new TabletLatestPlacesPagerFragmentAdapter(getSupportFragmentManager(), places);
		latestPlacePager.setAdapter(viewPagerAdapter);
		
		// keep the parent scroll view from taking over horizontal swipes on the pager
		latestPlacePager.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning false still lets the pager handle the event itself; the call only
                // stops the parent from intercepting the gesture.
                v.getParent().requestDisallowInterceptTouchEvent(true);
                return false;
            }

	    });
		
		// Page 0 is filled in here because the page-change listener only fires when the selection
		// changes, not for the initial page.
		latestPlaceTitle.setText(places[0].title);
		Spanned digiMainTextSpanned = Html.fromHtml(places[0].mobileText);
		latestPlaceText.setText(digiMainTextSpanned);
		
		CirclePageIndicator indicator	= (CirclePageIndicator) this.findViewById(R.id.tabletPlacePrivilegeLatestPlacesIndicator);
		latestPlaceIndicator			= indicator;
		indicator.setViewPager(latestPlacePager);
		indicator.setSnap(true);
		
		// The indicator is bound to the pager above, and page events reach this listener through
		// it. Example: swiping to the third page gives position 2, which shows places[2]'s title
		// and text.
		latestPlaceIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			public void onPageSelected(int position) {
				
				latestPlaceTitle.setText(places[position].title);
				Spanned digiMainTextSpanned = Html.fromHtml(places[position].mobileText);
				latestPlaceText.setText(digiMainTextSpanned);
				
			}

			public void onPageScrolled(int arg0, float arg1, int arg2) {}
			public void onPageScrollStateChanged(int arg0) {}
		});

	}
	
	/**
	 * Loads the pager items. doInBackground returns a list only for an HTTP 200 response whose
	 * "Place" array is non-empty and fully parsed. Network errors, other status codes, JSON errors
	 * and an empty array all yield null.
	 */
	private class GetImagesTask extends AsyncTask<String, Void, List<GetLatestPlacesItems>>{

		@Override
		protected List<GetLatestPlacesItems> doInBackground(String... uri) {

			List<GetLatestPlacesItems> result  	= new ArrayList<GetLatestPlacesItems>();
			HttpClient httpclient 			= new DefaultHttpClient();
			HttpGet request					= new HttpGet(uri[0]);
			
		    try
		    {
		    	HttpResponse response = httpclient.execute(request);
		    	
		    	StatusLine statusLine = response.getStatusLine();
		        if(statusLine.getStatusCode() == HttpStatus.SC_OK)
		        {
		            ByteArrayOutputStream out = new ByteArrayOutputStream();
		            response.getEntity().writeTo(out);
		            out.close();

		            // Decodes the buffered bytes with the platform default charset.
		            String responseString 	= out.toString();
		            JSONObject jsonObject 	= new JSONObject(responseString);
		            JSONArray placeJson 	= jsonObject.getJSONArray("Place");
		            
		            if(placeJson.length() > 0){
		            	// A single element missing any required key throws JSONException, which
		            	// discards the whole list and yields null.
		            	for(int j = 0; j < placeJson.length(); j++)
		            		result.add(convertPlace(placeJson.getJSONObject(j)));
		            		
		            	return result;
		            }
		            else
		            	return null;
		        }
		        else
		        {
		            // A non-200 response has its body stream closed, then the thrown IOException
		            // is caught below, so the method falls through to return null.
		            response.getEntity().getContent().close();
		            throw new IOException(statusLine.getReasonPhrase());
		        }
		    }
		    catch (ClientProtocolException e)
		    {
		    	e.printStackTrace();
		    }
		    catch (IOException e) 
		    {
		        e.printStackTrace();
		    } catch (JSONException e) {
				e.printStackTrace();
			} finally {
				// Runs on every path, including the early return inside the try, so the client's
				// connections are always released.
				httpclient.getConnectionManager().shutdown();
			}
			return null;
		}

		@Override
		protected void onPostExecute(List<GetLatestPlacesItems> result) {
				
			// A null result leaves the pager empty with no message to the user.
			if(result != null)
				loadPagerImages(result);

		}
		
		@Override
		protected void onCancelled(List<GetLatestPlacesItems> result) {}
		
		/**
		 * Copies eleven string fields. getString throws JSONException when a key is absent, so
		 * every key is required for each place.
		 */
		private GetLatestPlacesItems convertPlace(JSONObject obj) throws JSONException{
			
			GetLatestPlacesItems article = new GetLatestPlacesItems();

			article.id				= obj.getString("Id");
			article.title			= obj.getString("Title");
			article.mobileText		= obj.getString("MobileText");
			article.mobileImageUrl	= obj.getString("MobileImageUrl");
			article.discountAmount	= obj.getString("DiscountAmount");
			article.discountColor	= obj.getString("DiscountColor");
			article.phone			= obj.getString("Phone");
			article.facebookId		= obj.getString("FacebookId");
			article.foursquareId	= obj.getString("FoursquareId");
			article.latitude		= obj.getString("Latitude");
			article.longitude		= obj.getString("Longitude");

			return article;
			
		}
	}
	
	/**
	 * Runs a category search and returns the raw response text rather than parsed objects. The
	 * JSON is parsed here only to check that the "Place" array is non-empty.
	 */
	private class ListDataTask extends AsyncTask<String, Void, String>{

		@Override
		protected String doInBackground(String... params) {
			
			HttpClient httpClient 	= new DefaultHttpClient();
			HttpGet request			= new HttpGet(params[0]);
			
			try {
				HttpResponse response = httpClient.execute(request);
		    	
		    	StatusLine statusLine = response.getStatusLine();
		        if(statusLine.getStatusCode() == HttpStatus.SC_OK){
		        
		            ByteArrayOutputStream out = new ByteArrayOutputStream();
		            response.getEntity().writeTo(out);
		            out.close();

		            String responseString = out.toString();
		            JSONObject jsonObject = new JSONObject(responseString);
			        JSONArray placeArray = jsonObject.getJSONArray("Place");

			        // An empty array skips this return and reaches return null, which produces the
			        // warning popup.
			        if(placeArray.length() > 0)
			        	return responseString;
			      
		        }
		        else
		        {
		            response.getEntity().getContent().close();
		            throw new IOException(statusLine.getReasonPhrase());
		        }
			} catch (ClientProtocolException e) {
			} catch (IOException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			} finally {
				httpClient.getConnectionManager().shutdown();
			}
			
			return null;
		}
			
		@Override
			protected void onPostExecute(String result) {
				
				// Dismissed before branching, so the dialog closes for both success and failure.
				progressDialog.dismiss();
				
				if(result != null)
				{
					Intent intent = new Intent(TabletPlacePrivilegeActivity.this, TabletPlaceDetailActivity.class);
					// The full JSON text travels as a string extra under this key; the detail
					// screen gets the unparsed response.
					intent.putExtra("PlaceSearchResponse", result);
					startActivity(intent);
				}
				else{
					DigiPopup digiPopup = new DigiPopup(TabletPlacePrivilegeActivity.this);
					digiPopup.setMessage(getString(R.string.warning_search));
					digiPopup.show();
				}
					
			}
		
			/**
			 * Runs instead of onPostExecute after the user cancels the dialog, which is then
			 * already gone, so there is nothing left to dismiss.
			 */
			@Override
			protected void onCancelled(String result) {}
	}

}
