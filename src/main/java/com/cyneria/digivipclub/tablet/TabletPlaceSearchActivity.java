/*
 * Builds a tablet search screen where the user filters places by category, city, district and a
 * free-text keyword, then opens a detail screen with the matching results. onCreate starts two
 * GetListItemsTask loads (types 1 and 2) whose results replace the category and city spinner
 * adapters; picking a city starts a type 3 load that refills the district spinner. The spinner
 * listeners store the chosen ids in fields, and TabletSearcPlaceSearchClick turns them into a
 * query string for ListDataTask. ListDataTask hands the raw JSON text to
 * TabletPlaceDetailActivity. In every list the tasks and listeners build, position 0 holds a hint
 * string, so a selection at 0 maps to a null id.
 */
package com.cyneria.digivipclub.tablet;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;

import com.cyneria.digivipclub.ConnectionManager;
import com.cyneria.digivipclub.CustomProgressDialog;
import com.cyneria.digivipclub.CustomSpinnerAdapter;
import com.cyneria.digivipclub.DigiPopup;
import com.cyneria.digivipclub.R;
import com.cyneria.digivipclub.Utils;
import com.cyneria.menu.TabletBaseActivity;
import com.cyneria.models.SearchCategoryItems;
import com.cyneria.models.SearchCityItems;
import com.cyneria.models.SearchCountyItems;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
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

public class TabletPlaceSearchActivity extends TabletBaseActivity {

	private Spinner searchPlacePickCategory, searchPlacePickCity, searchPlacePickCounty;
	private EditText searchPlaceKeyword;
	
	private CustomSpinnerAdapter adapterCategory, adapterCity, adapterCounty;
	/**
	 * Each list holds the hint String at index 0 and model objects after it, which is why the
	 * element type is Object and listeners cast only for positions above 0.
	 */
	private List<Object> categoryObjectItems, cityObjectItems, countyObjectItems;
	
	/**
	 * countyUrl ends with "CityID=", so a city id is appended directly, e.g. id 34 gives
	 * ".../GetDistricts.ashx?CityID=34".
	 */
	private String categoryUrl, cityUrl, countyUrl;
	
	/**
	 * The ids are null while the matching spinner shows its hint; urlParams is rebuilt from
	 * scratch on every search click.
	 */
	private String placeTypeId, cityId, districtId, urlParams;	
	
	/**
	 * Shared with ListDataTask.onPostExecute, which dismisses it once the search finishes.
	 */
	private CustomProgressDialog progressDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_tablet_search_place);
		
		searchPlacePickCategory = (Spinner)findViewById(R.id.tabletSearchPlacePickCategory);
		searchPlacePickCity = (Spinner)findViewById(R.id.tabletSearchPlacePickCity);
		searchPlacePickCounty = (Spinner)findViewById(R.id.tabletSearchPlacePickCounty);		
		searchPlaceKeyword = (EditText)findViewById(R.id.tabletSearchPlaceKeyword);		

		categoryUrl = ConnectionManager.getServiceLink() + "/iphone/GetPlaceTypes.ashx";
		cityUrl = ConnectionManager.getServiceLink() + "/iphone/GetCities.ashx";
		countyUrl = ConnectionManager.getServiceLink() + "/iphone/GetDistricts.ashx?" +	"CityID=";

		// Both loads run at the same time; each fills only its own spinner, so they may finish in
		// either order.
		if(Utils.isConnectingToInternet(this)) {
			new GetListItemsTask(1).execute(categoryUrl);
			new GetListItemsTask(2).execute(cityUrl);
		}
		else {
			// Without a connection at start-up the popup's listener closes this screen, since the
			// spinners would stay empty.
			DigiPopup popup = new DigiPopup(this, new DigiPopup.PopupListener() {				
				public void listener() {
					finish();
				}
			});
			popup.setMessage(getString(R.string.warning_check_internet_connection));
			popup.show();
		}

		// adapterCategory is still null here because onPostExecute runs on the UI thread only
		// after onCreate returns; parseJSONArray sets the real adapter later.
		searchPlacePickCategory.setAdapter(adapterCategory);
		searchPlacePickCategory.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				// Position 0 is the hint String, so casting it would fail; it clears the filter
				// instead.
				if (arg2 != 0){
					SearchCategoryItems item = (SearchCategoryItems)categoryObjectItems.get(arg2);
					placeTypeId = item.id;
				}
				else placeTypeId = null;
			}

			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});

		searchPlacePickCity.setAdapter(adapterCity);
		searchPlacePickCity.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				// Each city choice fetches that city's districts; the district spinner is replaced
				// only when the result arrives.
				if (arg2 > 0){
					SearchCityItems item = (SearchCityItems)cityObjectItems.get(arg2);
					cityId = item.id;

					if(Utils.isConnectingToInternet(getApplicationContext())) {
						new GetListItemsTask(3).execute(countyUrl + item.id);
					}
					else {
						DigiPopup popup = new DigiPopup(TabletPlaceSearchActivity.this);
						popup.setMessage(getString(R.string.warning_check_internet_connection));
						popup.show();
					}
				}
				else if (arg2 == 0){
					// Going back to the city hint drops the city filter and reduces the district
					// spinner to its hint alone.
					cityId = null;
					countyObjectItems = new ArrayList<Object>();
					countyObjectItems.add(getString(R.string.hint_search_place_pick_county));
					adapterCounty = new CustomSpinnerAdapter(getApplicationContext(), countyObjectItems, 3);
					searchPlacePickCounty.setAdapter(adapterCounty);
				}
			}

			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});			

		searchPlacePickCounty.setAdapter(adapterCounty);
		searchPlacePickCounty.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				if (arg2 != 0){
					SearchCountyItems item = (SearchCountyItems)countyObjectItems.get(arg2);
					districtId = item.id;
				}
				else districtId = null;
			}

			public void onNothingSelected(AdapterView<?> arg0) {				
			}
		});			
	}

	/**
	 * Example: placeTypeId "5", no city or district, keyword "a b" gives
	 * "PlaceTypeID=5&SearchText=a+b", because URLEncoder turns the space into "+".
	 */
	public void TabletSearcPlaceSearchClick(View v){
		urlParams = "";

		if(placeTypeId != null && placeTypeId.length() > 0) {
			urlParams += "PlaceTypeID=" + placeTypeId + "&";
		}

		if(cityId != null && cityId.length() > 0) {
			urlParams += "CityID=" + cityId + "&";
		}

		if(districtId != null && districtId.length() > 0) {
			urlParams += "DistrictID=" + districtId + "&";
		}

		// The keyword is appended last and without a trailing "&", so the trimming below only
		// changes the string when no keyword is given.
		if(!searchPlaceKeyword.getText().toString().equals("")) {
			try {
				urlParams += "SearchText=" + URLEncoder.encode(searchPlaceKeyword.getText().toString(), "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}

		// An empty string means no filter and no keyword were chosen, so the search is refused
		// with a warning.
		if(urlParams.equals("")){
			DigiPopup popup = new DigiPopup(this);
			popup.setMessage(getString(R.string.warning_search_place_pick));
			popup.show();
		}
		else{
			// Example: only cityId "7" gives "CityID=7&", which is trimmed to "CityID=7" before
			// the page size is added.
			if (urlParams.charAt(urlParams.length()-1) == '&'){
				urlParams = urlParams.substring(0, urlParams.length()-1);
			}
			// A page size of 99999 asks the service for the results in one page.
			String listUrl = ConnectionManager.getServiceLink() + "/iphone/SearchPlaces.ashx?" + urlParams + "&NumberOfItemsPerPage=99999";
			if(Utils.isConnectingToInternet(getApplicationContext())) {
				final ListDataTask listTask = new ListDataTask();
				// The dialog is shown before execute; if the user cancels it, the listener cancels
				// the task, and AsyncTask then calls onCancelled instead of onPostExecute.
				progressDialog = CustomProgressDialog.show(this, "", "");
				progressDialog.setCancelable(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog)
					{
						listTask.cancel(true);
					}
				});
				listTask.execute(listUrl);
			}
			else {
				DigiPopup popup = new DigiPopup(this);
				popup.setMessage(getString(R.string.warning_check_internet_connection));
				popup.show();
			}
		}
	}

	/**
	 * listType 1, 2 and 3 choose both the JSON key to read and the spinner to refill.
	 */
	private class GetListItemsTask extends AsyncTask<String, Void, JSONArray> {

		int listType = 0;

		GetListItemsTask(int type)
		{
			listType = type;
		}

		@Override
		protected JSONArray doInBackground(String... uri) {
			HttpClient httpClient = new DefaultHttpClient();
			HttpGet request = new HttpGet(uri[0]);
			try {
				HttpResponse response = httpClient.execute(request);
				StatusLine statusLine = response.getStatusLine();
				// Any status other than 200 closes the body stream and throws an IOException,
				// which the catch below logs before returning null.
				if(statusLine.getStatusCode() == HttpStatus.SC_OK){
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					response.getEntity().writeTo(out);
					out.close();
					String responseString = out.toString();

					// The response must be an object holding the array under a key chosen by
					// listType, e.g. type 2 reads "City".
					JSONObject searchObj = new JSONObject(responseString);

					String typeString = "";
					switch (listType) {
					case 1:
						typeString = "PlaceType";
						break;
					case 2:
						typeString = "City";
						break;						
					case 3:
						typeString = "District";
						break;						
					default:
						break;
					}

					JSONArray jsonArray = searchObj.getJSONArray(typeString);

					// An empty array returns null, so onPostExecute leaves the spinner's current
					// adapter in place.
					if (jsonArray.length() > 0) {
						return jsonArray;
					}					
				} else{
					//Closes the connection.
					response.getEntity().getContent().close();
					throw new IOException(statusLine.getReasonPhrase());
				}
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
				// A malformed JSON response closes the screen, while network errors only log and
				// leave the spinner unchanged.
				finish();
			}
			return null;
		}

		@Override
		protected void onPostExecute(JSONArray result) {
			// A null result stands for an error or an empty list; nothing is parsed then.
			if(result != null){
				try {
					parseJSONArray(result);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

		@Override
		protected void onCancelled(JSONArray result) { 
			finish(); 
		} 
		
		/**
		 * Each branch puts the hint at index 0 before the items, so spinner positions match the
		 * list indices the listeners read.
		 */
		private void parseJSONArray(JSONArray result) throws JSONException {
			switch (listType) {
			case 1:
				categoryObjectItems = new ArrayList<Object>();
				categoryObjectItems.add(getString(R.string.hint_search_place_pick_category));
				for (int j = 0; j < result.length(); j++) {
					categoryObjectItems.add(convertCategoryJson(result.getJSONObject(j)));
				}
				adapterCategory = new CustomSpinnerAdapter(getApplicationContext(), categoryObjectItems, 1);
				searchPlacePickCategory.setAdapter(adapterCategory);					
				break;
			case 2:
				cityObjectItems = new ArrayList<Object>();
				cityObjectItems.add(getString(R.string.hint_search_place_pick_city));
				for (int j = 0; j < result.length(); j++) {
					cityObjectItems.add(convertCityJson(result.getJSONObject(j)));
				}
				adapterCity = new CustomSpinnerAdapter(getApplicationContext(), cityObjectItems, 2);
				searchPlacePickCity.setAdapter(adapterCity);

				// Loading cities also resets the district spinner to just its hint, as no city is
				// selected yet.
				countyObjectItems = new ArrayList<Object>();
				countyObjectItems.add(getString(R.string.hint_search_place_pick_county));
				adapterCounty = new CustomSpinnerAdapter(getApplicationContext(), countyObjectItems, 3);
				searchPlacePickCounty.setAdapter(adapterCounty);					
				break;						
			case 3:
				// Districts are built in a local list and assigned only after every item converts,
				// so a JSONException partway through leaves the previous countyObjectItems in
				// place.
				List<Object> countyItems = new ArrayList<Object>();
				countyItems.add(getString(R.string.hint_search_place_pick_county));
				for (int j = 0; j < result.length(); j++) {
					countyItems.add(convertCountyJson(result.getJSONObject(j)));
				}
				countyObjectItems = countyItems;
				adapterCounty = new CustomSpinnerAdapter(getApplicationContext(), countyObjectItems, 3);
				searchPlacePickCounty.setAdapter(adapterCounty);					
				break;						
			default:
				break;
			}
		}

		/**
		 * getString throws JSONException when a key is missing; parseJSONArray passes it up to
		 * onPostExecute, which logs it.
		 */
		private SearchCategoryItems convertCategoryJson(JSONObject obj) throws JSONException {
			SearchCategoryItems categoryItems = new SearchCategoryItems();
			categoryItems.id = obj.getString("Id");
			categoryItems.typeText = obj.getString("TypeText");
			categoryItems.groupBy = obj.getString("GroupBy");
			categoryItems.groupByUrl = obj.getString("GroupByUrl");
			return categoryItems;
		}

		private SearchCityItems convertCityJson(JSONObject obj) throws JSONException {
			SearchCityItems cityItems = new SearchCityItems();
			cityItems.id = obj.getString("Id");
			cityItems.cityText = obj.getString("CityText");
			return cityItems;
		}

		private SearchCountyItems convertCountyJson(JSONObject obj) throws JSONException {
			SearchCountyItems countyItems = new SearchCountyItems();
			countyItems.id = obj.getString("Id");
			countyItems.districtText = obj.getString("DistrictText");
			return countyItems;
		}
	}
	
	/**
	 * Returns the whole response text only when its "Place" array is non-empty; an error or an
	 * empty result returns null and leads to a warning popup.
	 */
	private class ListDataTask extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... uri) {
			HttpClient httpClient = new DefaultHttpClient();
			HttpGet request = new HttpGet(uri[0]);
			try {
				HttpResponse response = httpClient.execute(request);
				StatusLine statusLine = response.getStatusLine();
				if(statusLine.getStatusCode() == HttpStatus.SC_OK){
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					response.getEntity().writeTo(out);
					out.close();
					String responseString = out.toString();

					JSONObject searchObj = new JSONObject(responseString);
					JSONArray jsonArray = searchObj.getJSONArray("Place");
					if (jsonArray.length() > 0) {
						return responseString;
					}
				} else{
					//Closes the connection.
					response.getEntity().getContent().close();
					throw new IOException(statusLine.getReasonPhrase());
				}
			} catch (ClientProtocolException e) {
			} catch (IOException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			// The dialog is dismissed first, whether or not the search found anything.
			progressDialog.dismiss();
			
			if(result != null){
				// Show the found places
				Intent searchIntent = new Intent(TabletPlaceSearchActivity.this, TabletPlaceDetailActivity.class);
				// The full response text is passed as an extra, not a parsed list.
				searchIntent.putExtra("PlaceSearchResponse", result);
				startActivity(searchIntent);
			}
			else{
				DigiPopup digiPopup = new DigiPopup(TabletPlaceSearchActivity.this);
				digiPopup.setMessage(getString(R.string.warning_search));
				digiPopup.show();
			}
		}

		/**
		 * After the user cancels the dialog, nothing else happens: no popup and no navigation.
		 */
		@Override
		protected void onCancelled(String result) { 
		} 
	}

}
