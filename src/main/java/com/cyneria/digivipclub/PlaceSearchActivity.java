/*
 * Runs a place search screen with three dropdowns and a keyword box, and sends the chosen filters
 * to the search service. On creation it starts two GetListItemsTask downloads, for place types and
 * for cities, and each result replaces its spinner's item list and adapter. Picking a city starts
 * a third download for that city's districts. The listeners store the chosen ids in placeTypeId,
 * cityId and districtId, which SearcPlaceSearchClick later joins into a query string. A
 * ListDataTask then fetches the results and hands the raw response to PlaceSearchDetailActivity.
 */
package com.cyneria.digivipclub;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;

import com.cyneria.menu.BaseActivity;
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

// search place activity class
public class PlaceSearchActivity extends BaseActivity {
	/**
	 * Each spinner's adapter is rebuilt whenever its list is downloaded, so these fields always
	 * point at the latest list.
	 */
	private CustomSpinnerAdapter adapterCategory, adapterCity, adapterCounty;
	private Spinner searchPlacePickCategory, searchPlacePickCity, searchPlacePickCounty;
	/**
	 * Item 0 of each list is a hint string, and the rest are the model objects from JSON, so item
	 * positions match spinner positions.
	 */
	private List<Object> categoryObjectItems, cityObjectItems, countyObjectItems;
	private EditText searchPlaceKeyword;
	private String categoryUrl, cityUrl, countyUrl;
	/**
	 * A null or empty id means that filter is left out of the query.
	 */
	private String placeTypeId, cityId, districtId, urlParams;
	private CustomProgressDialog progressDialog;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_place_privilege_search_place);
        
        searchPlacePickCategory = (Spinner)findViewById(R.id.searchPlacePickCategory);
        searchPlacePickCity = (Spinner)findViewById(R.id.searchPlacePickCity);
        searchPlacePickCounty = (Spinner)findViewById(R.id.searchPlacePickCounty);
        searchPlaceKeyword = (EditText)findViewById(R.id.searchPlaceKeyword);
        categoryUrl = ConnectionManager.getServiceLink() + "/iphone/GetPlaceTypes.ashx";
        cityUrl = ConnectionManager.getServiceLink() + "/iphone/GetCities.ashx";
        // The city id is appended when a city is picked, for example CityID=34 gives
        // "...GetDistricts.ashx?CityID=34".
        countyUrl = ConnectionManager.getServiceLink() + "/iphone/GetDistricts.ashx" + "?" + "CityID=";
        if (Utils.isConnectingToInternet(PlaceSearchActivity.this)) {
            // Both tasks run in the background, so the two lists can arrive in either order; the
            // listType argument tells each task which JSON key to read and which spinner to fill.
            new GetListItemsTask(1).execute(categoryUrl);
            new GetListItemsTask(2).execute(cityUrl);
        } else {
            // With no connection the spinners can never be filled, so closing the popup ends the
            // activity.
            DigiPopup popup = new DigiPopup(PlaceSearchActivity.this, new DigiPopup.PopupListener() {
                @Override
                public void listener() {
                    PlaceSearchActivity.this.finish();
                }
            });
            popup.setMessage(getString(R.string.warning_check_internet_connection));
            popup.show();
        }
        // The list tasks have not finished yet, so adapterCategory is still unset here;
        // parseJSONArray installs the real adapter once the category list arrives.
        searchPlacePickCategory.setAdapter(adapterCategory);
        searchPlacePickCategory.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		        // Returning to the hint clears placeTypeId, so no PlaceTypeID goes into the query.
		        if (position != 0) {
			        SearchCategoryItems item = (SearchCategoryItems)categoryObjectItems.get(position);
			        placeTypeId = item.id;
		        } else {
		        	placeTypeId = null;
		        }
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {}
        });
        
        searchPlacePickCity.setAdapter(adapterCity);
        searchPlacePickCity.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		        // A real city triggers a district download for that city; the county spinner keeps
		        // its current list until that task's onPostExecute replaces it.
		        if (position > 0) {
			        SearchCityItems item = (SearchCityItems)cityObjectItems.get(position);
			        cityId = item.id;
	                if (Utils.isConnectingToInternet(getApplicationContext())) {
	                    new GetListItemsTask(3).execute(countyUrl + item.id);
	                } else {
	                    DigiPopup popup = new DigiPopup(PlaceSearchActivity.this);
	                    popup.setMessage(getString(R.string.warning_check_internet_connection));
	                    popup.show();
	                }
		        } else if (position == 0) {
					//reset
			        cityId = null;
			        // Going back to the city hint leaves only the county hint, because districts
			        // only make sense for a chosen city.
			        countyObjectItems = new ArrayList<Object>();
			        // insert hint
			        countyObjectItems.add(getString(R.string.hint_search_place_pick_county));
			        adapterCounty = new CustomSpinnerAdapter(getApplicationContext(), countyObjectItems, 3);
			        searchPlacePickCounty.setAdapter(adapterCounty);
		        }
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {}
        });
        
        searchPlacePickCounty.setAdapter(adapterCounty);
        searchPlacePickCounty.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		        if (position != 0) {
			        SearchCountyItems item = (SearchCountyItems)countyObjectItems.get(position);
			        districtId = item.id;
		        } else {
		        	districtId = null;
		        }
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {}
        });
    }
    
    /**
     * Joins each non-empty filter as "Key=value&" and then drops the final "&". For example, type
     * 5 and city 34 with no keyword give "PlaceTypeID=5&CityID=34&", which becomes
     * "PlaceTypeID=5&CityID=34".
     */
    public void SearcPlaceSearchClick(View view) {
    	//get query
    	urlParams = "";
    	if (placeTypeId != null && placeTypeId.length() > 0) {
    		urlParams += "PlaceTypeID=" + placeTypeId + "&";
    	}
    	if (cityId != null && cityId.length() > 0) {
    		urlParams += "CityID=" + cityId + "&";
    	}
    	if (districtId != null && districtId.length() > 0) {
    		urlParams += "DistrictID=" + districtId + "&";
    	}
    	if (!searchPlaceKeyword.getText().toString().equals("")) {
    		try {
				// The keyword goes last and has no trailing "&". It is URL-encoded as UTF-8, so "a
				// b" becomes "a+b". If encoding throws, the keyword is skipped.
				urlParams += "SearchText=" + URLEncoder.encode(searchPlaceKeyword.getText().toString(), "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
    	}
    	
		// An empty string means no filter and no keyword were given, so nothing is requested.
		if (urlParams.equals("")) {
	    	// nothing picked warning
	        DigiPopup popup = new DigiPopup(this);
	        popup.setMessage(getString(R.string.warning_search_place_pick));
	        popup.show();
		} else {
			// This check is needed because the keyword, when present, ends the string without "&".
			if (urlParams.charAt(urlParams.length()-1) == '&') {
				urlParams = urlParams.substring(0, urlParams.length()-1);
			}
			
	        if (Utils.isConnectingToInternet(this)) {
	        	//start search
	        	String listUrl = ConnectionManager.getServiceLink() + 
	        					"/iphone/SearchPlaces.ashx" + 
	        					"?" + urlParams +
	        					"&" + "NumberOfItemsPerPage=99999";
	        	final ListDataTask listTask = new ListDataTask();
	            progressDialog = CustomProgressDialog.show(this,"","");
	            progressDialog.setCancelable(true);
	            // Cancelling the dialog cancels the task; a cancelled AsyncTask never runs
	            // onPostExecute, so no result screen opens.
	            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
	                	listTask.cancel(true);
	                }
	            });
	            listTask.execute(listUrl);
	        } else {
	            DigiPopup popup = new DigiPopup(this);
	            popup.setMessage(getString(R.string.warning_check_internet_connection) );
	            popup.show();
	        }
		}
    }
    
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        this.finish();
    }
    
	/**
	 * Downloads one of the three picker lists. listType 1 is place types, 2 is cities and 3 is
	 * districts; the same value chooses the JSON key and the spinner that gets filled.
	 */
	private class GetListItemsTask extends AsyncTask<String, Void, JSONArray> {
		int listType = 0;
		
		GetListItemsTask(int type){
			listType = type;
		}
		
	    protected JSONArray doInBackground(String... uri) {
	    	HttpClient httpclient = new DefaultHttpClient();
            HttpResponse response;
	    	HttpGet request = new HttpGet(uri[0]);
	        try {
	            response = httpclient.execute(request);
	            StatusLine statusLine = response.getStatusLine();
	            // Only a 200 response is parsed; any other status is turned into an IOException
	            // after the body stream is closed.
	            if(statusLine.getStatusCode() == HttpStatus.SC_OK){
	                ByteArrayOutputStream out = new ByteArrayOutputStream();
	                response.getEntity().writeTo(out);
	                out.close();
	                // ByteArrayOutputStream.toString() decodes with the platform default charset.
	                String responseString = out.toString();
                    // parse json
    	            JSONObject searchObj = new JSONObject(responseString);
    	            JSONArray jsonArray = null;
	    	        String typeString = "";
	    	        switch(listType) {
	    	        case 1:
	    	        	typeString = "PlaceType";
	    	        	break;
	    	        case 2:
	    	        	typeString = "City";
	    	        	break;
	    	        case 3:
	    	        	typeString = "District";
	    	        	break;
	    	        }
	    	        jsonArray = searchObj.getJSONArray(typeString);
    	            // An empty array gives null, so the spinner keeps its previous list.
    	            if (jsonArray.length() > 0) {
    	            	// valid response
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
	        	// A response that is not the expected JSON closes the whole search screen, while
	        	// network errors only leave the list unfilled.
	        	PlaceSearchActivity.this.finish();
	        }
	        return null;
	    }

	    protected void onPostExecute(JSONArray result) {
	    	if (result != null) {
	    		try {
					// onPostExecute runs on the UI thread, so the spinners can be changed here.
					parseJSONArray(result);
				} catch (JSONException e) {
					e.printStackTrace();
				}
	    	}
	    }
	    
	    protected void onCancelled (JSONArray result) {
	    	// Cancelling any list download closes the screen.
	    	PlaceSearchActivity.this.finish();
	    }
	    
	    private void parseJSONArray(JSONArray result) throws JSONException {
	    	switch(listType) {
	    	case 1:
		        // The hint goes in first so that position 0 stays the "nothing picked" entry the
		        // listeners check for.
		        categoryObjectItems = new ArrayList<Object>();
		        // insert hint 
		        categoryObjectItems.add(getString(R.string.hint_search_place_pick_category));
		        for (int j = 0; j < result.length(); j++) {
					categoryObjectItems.add(convertCategoryJson(result.getJSONObject(j)));
				}
		        adapterCategory = new CustomSpinnerAdapter(getApplicationContext(), categoryObjectItems, 1);
		        searchPlacePickCategory.setAdapter(adapterCategory);
	    		break;
	    	case 2:
	    		// city
		        cityObjectItems = new ArrayList<Object>();
		        // insert hint 
		        cityObjectItems.add(getString(R.string.hint_search_place_pick_city));
		        for (int j = 0; j < result.length(); j++) {
					cityObjectItems.add(convertCityJson(result.getJSONObject(j)));
				}
		        adapterCity = new CustomSpinnerAdapter(getApplicationContext(), cityObjectItems, 2);
		        searchPlacePickCity.setAdapter(adapterCity);
		        
				// reset, no city is picked at first time
		        countyObjectItems = new ArrayList<Object>();
		        // insert hint 
		        countyObjectItems.add(getString(R.string.hint_search_place_pick_county));
		        adapterCounty = new CustomSpinnerAdapter(getApplicationContext(), countyObjectItems, 3);
		        searchPlacePickCounty.setAdapter(adapterCounty);
	    		break;
	    	case 3:
		        // The list is built locally and assigned only after every item has parsed; if one
		        // item throws, countyObjectItems and its adapter stay as they were.
		        List<Object> countyItems = new ArrayList<Object>();
		        // insert hint 
		        countyItems.add(getString(R.string.hint_search_place_pick_county));
		        for (int j = 0; j < result.length(); j++) {
					countyItems.add(convertCountyJson(result.getJSONObject(j)));
				}
		        countyObjectItems = countyItems;
		        adapterCounty = new CustomSpinnerAdapter(getApplicationContext(), countyObjectItems, 3);
		        searchPlacePickCounty.setAdapter(adapterCounty);
	    		break;
	    	}
	    }
	    
	    private SearchCategoryItems convertCategoryJson(JSONObject obj) throws JSONException {
	    	SearchCategoryItems categoryItems = new SearchCategoryItems();
	    	// getString throws JSONException when a key is missing; that exception passes up
	    	// through parseJSONArray and is caught in onPostExecute, leaving the spinner
	    	// unchanged.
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
	 * Runs the search request and returns the whole response text, but only when its "Place" array
	 * has at least one entry.
	 */
	private class ListDataTask extends AsyncTask<String, Void, String> {
	    protected String doInBackground(String... uri) {
	    	String result = null;
	    	HttpClient httpclient = new DefaultHttpClient();
            HttpResponse response;
	    	HttpGet request = new HttpGet(uri[0]);
	        try {
	            response = httpclient.execute(request);
	            StatusLine statusLine = response.getStatusLine();
	            if(statusLine.getStatusCode() == HttpStatus.SC_OK){
	                ByteArrayOutputStream out = new ByteArrayOutputStream();
	                response.getEntity().writeTo(out);
	                out.close();
	                String responseString = out.toString();
                    // parse json
    	            JSONObject searchObj = new JSONObject(responseString);
    	            JSONArray jsonArray = null;
    	            jsonArray = searchObj.getJSONArray("Place");
    	            // A valid but empty result returns null, which the UI reports with the same
    	            // warning as a failed request.
    	            if (jsonArray.length() > 0) {
    	            	result = responseString;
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
	        return result;
	    }

	    protected void onPostExecute(String result) {
	        // The dialog was created in SearcPlaceSearchClick just before this task started, so it
	        // is set by the time this runs.
	        progressDialog.dismiss();
	        if (result != null) {
	            Intent searchIntent = new Intent(PlaceSearchActivity.this, PlaceSearchDetailActivity.class);
	            // The raw JSON is passed on unparsed; PlaceSearchDetailActivity parses its "Place"
	            // array again.
	            searchIntent.putExtra("PlaceSearchResponse", result);
	            startActivity(searchIntent);
	        } else {
	            DigiPopup digiPopup = new DigiPopup(PlaceSearchActivity.this);
	            digiPopup.setMessage(getString(R.string.warning_search) );
	            digiPopup.show();
	        }
	    }
	    
	    protected void onCancelled (String result) {
	    }
	}
}
