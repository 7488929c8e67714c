/*
 * Shows the search results in a list with sticky headers and opens a detail screen for a tapped
 * place. onCreate parses the "Place" array from the "PlaceSearchResponse" extra into Place objects
 * through convertPlace and binds them to the list. A tap builds a GetPlace.ashx request from that
 * place's Id and runs it in GetPlaceTask behind a cancelable progress dialog. On success, the
 * first object of the returned "Place" array goes to PlaceDetailActivity as the "place" extra.
 */
package com.cyneria.digivipclub;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.cyneria.menu.BaseActivity;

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

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

// search place results activity class
public class PlaceSearchDetailActivity extends BaseActivity implements AdapterView.OnItemClickListener, StickyListHeadersListView.OnHeaderClickListener {
    private StickyListHeadersListView stickyListView;
    private CustomStickyListAdapter adapter;
    /**
     * These are in the same order as the adapter rows, so a click position indexes this list
     * directly.
     */
    private List<Place> places;
    private CustomProgressDialog progressDialog;
    private String responseString;
    /**
     * Holds the last Place built by convertPlace; each call creates a new object, so entries
     * already in places are not changed.
     */
    private Place place;
    
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_place_search_detail);

        stickyListView = (StickyListHeadersListView) findViewById(R.id.stickyListView);
        stickyListView.setOnItemClickListener(PlaceSearchDetailActivity.this);
        stickyListView.setOnHeaderClickListener(PlaceSearchDetailActivity.this);
        // The empty view shows whenever no adapter rows exist, including when the array is empty
        // and addObjectToArray is never called.
        stickyListView.setEmptyView(findViewById(R.id.empty));
        stickyListView.setDrawingListUnderStickyHeader(true);
        stickyListView.setAreHeadersSticky(true);
        
        Bundle extras = getIntent().getExtras();
        if (extras != null && extras.containsKey("PlaceSearchResponse")) {
        	responseString = extras.getString("PlaceSearchResponse");
        }
        
        try {
        	//read and parse json
        	JSONObject searchObj = new JSONObject(responseString);
            JSONArray jsonArray = null;
            jsonArray = searchObj.getJSONArray("Place");
            // The sender only passes responses with at least one place, and this check keeps an
            // empty array from building an empty adapter.
            if (jsonArray.length() > 0) {
            	addObjectToArray(jsonArray);
            } 
        } catch (JSONException e) {
        	e.printStackTrace();
        }
    }

	@Override
	public void onHeaderClick(StickyListHeadersListView listView, View header,
			int itemPosition, long headerId, boolean currentlySticky) {
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        String getPlacesLink = ConnectionManager.getServiceLink() + "/iphone/GetPlace.ashx" + "?" +
        					   "PlaceID=" + places.get(position).Id;
        if (Utils.isConnectingToInternet(PlaceSearchDetailActivity.this)) {
        	final GetPlaceTask getPlaceTask = new GetPlaceTask();
            progressDialog = CustomProgressDialog.show(this,"","");
        	progressDialog.setCancelable(true);
        	progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
                	// A cancelled task skips onPostExecute, so no detail screen opens.
                	getPlaceTask.cancel(true);
                }
            });
            getPlaceTask.execute(getPlacesLink);
        } else {
            DigiPopup popup = new DigiPopup(PlaceSearchDetailActivity.this);
            popup.setMessage(getString(R.string.warning_check_internet_connection) );
            popup.show();
        }
	}
	
    private void addObjectToArray(JSONArray result) throws JSONException {
        places = new ArrayList<Place>();
        for (int i = 0; i < result.length(); i++) {
        	// A single entry missing any field throws here before the adapter is set, so the list
        	// shows nothing instead of a partial list.
        	places.add(convertPlace(result.getJSONObject(i)));
        }
        adapter = new CustomStickyListAdapter(this, places);
        stickyListView.setAdapter(adapter);
    }
     
    private Place convertPlace(JSONObject obj) throws JSONException {
    	// Every field is read with getString, which throws for a missing key and turns numbers
    	// into their string form.
    	place = new Place();
    	place.Id = obj.getString("Id");
    	place.PlaceTypeId = obj.getString("PlaceTypeId");
    	place.CityId = obj.getString("CityId");
    	place.CityText = obj.getString("CityText");
    	place.DistrictId = obj.getString("DistrictId");
    	place.DistrictText = obj.getString("DistrictText");
    	place.AreaId = obj.getString("AreaId");
    	place.AreaText = obj.getString("AreaText");
    	place.Title = obj.getString("Title");
    	place.ShortDesc = obj.getString("ShortDesc");
    	place.MobileText = obj.getString("MobileText");
    	place.Phone = obj.getString("Phone");
    	place.DiscountAmount = obj.getString("DiscountAmount");
    	place.DiscountColor = obj.getString("DiscountColor");
    	place.MobileSmallImageUrl = obj.getString("MobileSmallImageUrl");
    	place.MobileImageUrl = obj.getString("MobileImageUrl");
    	place.MobileImageUrl2 = obj.getString("MobileImageUrl2");
    	place.MobileImageUrl3 = obj.getString("MobileImageUrl3");
    	place.GroupBy = obj.getString("GroupBy");
    	place.GroupByUrl = obj.getString("GroupByUrl");
    	place.Distance = obj.getString("Distance");
    	place.Latitude = obj.getString("Latitude");
    	place.Longitude = obj.getString("Longitude");
    	place.FacebookId = obj.getString("FacebookId");
    	place.FoursquareId = obj.getString("FoursquareId");
    	place.Url = obj.getString("Url");
    	
        return place;
    }
    
	private class GetPlaceTask extends AsyncTask<String, Void, String> {
	    protected String doInBackground(String... uri) {
	        HttpClient httpclient = new DefaultHttpClient();
	        HttpResponse response;
	        // This local variable hides the activity's responseString field, so the search
	        // response stored in onCreate is left unchanged.
	        String responseString = null;
	        HttpGet request = new HttpGet(uri[0]);
	        try {
	            response = httpclient.execute(request);
	            StatusLine statusLine = response.getStatusLine();
	            if(statusLine.getStatusCode() == HttpStatus.SC_OK){
	            	ByteArrayOutputStream out = new ByteArrayOutputStream();
	            	response.getEntity().writeTo(out);
	            	out.close();
	            	responseString = out.toString();
	            	// check for place field
                    // parse json
    	            JSONObject searchObj = new JSONObject(responseString);
    	            JSONArray jsonArray = null;
    	            jsonArray = searchObj.getJSONArray("Place");
    	            // A response with an empty "Place" array is treated like a failure and gives
    	            // null.
    	            if (jsonArray.length() > 0) {
    	            	// valid response
	    	        	return responseString;
    	            }
	            } else{
	                //Closes the connection.
	                response.getEntity().getContent().close();
	                // A non-200 status becomes an IOException, which is caught and printed below.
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

	    protected void onPostExecute(String result) {
        	// The dialog was created in onItemClick before execute, so it exists here.
        	progressDialog.dismiss();
	    	// A null result closes the dialog and shows the search warning.
	    	if (result != null) {
	        	try {
	        		JSONObject jsonObj = new JSONObject(result);
	        		JSONArray placeArray = jsonObj.getJSONArray("Place");
	        		// Only the first place in the array is used; it is passed on as JSON text and
	        		// not as a Place object.
	        		startPlaceDetail(placeArray.getJSONObject(0).toString());
				} catch (JSONException e) {
					e.printStackTrace();
				}
	    	} else {
	            DigiPopup digiPopup = new DigiPopup(PlaceSearchDetailActivity.this);
	            digiPopup.setMessage(getString(R.string.warning_search) );
	            digiPopup.show();
	    	}
	    }
	    
	    protected void onCancelled (String result) {
	    }
	}

	private void startPlaceDetail(String place) {
		// The receiver reads the place's JSON from the "place" extra.
		Intent intent = new Intent(PlaceSearchDetailActivity.this, PlaceDetailActivity.class);
		intent.putExtra("place", place);
		startActivity(intent);
	}
}
