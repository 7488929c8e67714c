/*
 * Shows nearby places as markers on a tablet Google map, centred on the device's last known
 * location. The Play services location client connects in onStart. onConnected then builds a
 * search URL from the location and runs GetNearbyPlacesTask, which fetches the URL and parses its
 * JSON "Place" array into Place objects and a map of raw JSON keyed by place Id. onPostExecute
 * stores the response body and draws one marker per place. Markers map back to places, so tapping
 * an info window opens the detail screen with that place's JSON, and the action bar button passes
 * the whole stored response to the list screen.
 */
package com.cyneria.digivipclub.tablet;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.location.Location;
import android.location.LocationListener;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import com.cyneria.digivipclub.ConnectionManager;
import com.cyneria.digivipclub.CustomProgressDialog;
import com.cyneria.digivipclub.DigiPopup;
import com.cyneria.digivipclub.Place;
import com.cyneria.digivipclub.R;
import com.cyneria.menu.TabletBaseActivity;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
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

public class TabletMapActivity extends TabletBaseActivity implements LocationListener,
GooglePlayServicesClient.ConnectionCallbacks,
GooglePlayServicesClient.OnConnectionFailedListener,
GoogleMap.OnInfoWindowClickListener
{

	private Button tabletActionBarMap;
	/**
	 * Shown by the task's onPreExecute and dismissed in its onPostExecute.
	 */
	private CustomProgressDialog progressDialog;
	/**
	 * Stays null until setUpMapIfNeeded gets a map from the fragment, so onCreate and drawMarker
	 * check it before use.
	 */
	private GoogleMap tabletMapView;
	private LocationClient mLocationClient;
    /**
     * Set in onConnected from the last known location; drawMarker centres the camera on it.
     */
    private LatLng currentPosition;
    /**
     * Places from the latest non-empty search, replaced as a whole by addObjectToArray on the
     * background thread.
     */
    private List<Place> places;
    /**
     * Raw JSON object for each place keyed by its Id, filled by convertPlace and read by
     * onInfoWindowClick; a repeated Id keeps the later object.
     */
    private HashMap<String, JSONObject> placeJson;
    /**
     * Links each marker added in drawMarker to its place for info-window clicks; rebuilt on every
     * draw.
     */
    private HashMap<Marker, Place> placesMap; 
    
    /**
     * Full body of the last successful search; null until one succeeds, and sent as-is to the list
     * screen.
     */
    private String placesJson; 
    
    /**
     * Request code for Play services resolutions and error dialogs; onActivityResult switches on
     * it.
     */
    public final static int CONNECTION_FAILURE_RESOLUTION_REQUEST = 9000;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tablet_mapview_fragment);
		
		// Inflated without a parent because it becomes the action bar's custom view.
		View navigationView=LayoutInflater.from(this).inflate(R.layout.actionbar_tablet_map_navgiation,null);
		
		getSupportActionBar().setCustomView(navigationView);
		getSupportActionBar().setDisplayShowCustomEnabled(true); 
		
		tabletActionBarMap=(Button)navigationView.findViewById(R.id.tabletActionbarMapList);
		tabletActionBarMap.setText(getString(R.string.digimap_show_list));
		tabletActionBarMap.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent goList=new Intent(TabletMapActivity.this,TabletListActivity.class);
				// placesJson is still null if the button is pressed before a search has succeeded.
				goList.putExtra("MapPlacePassToFragment",placesJson);
				startActivity(goList);
				overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
			}
		});

		// The location client is created whether or not the map fragment returns a map.
		// This activity serves as both the connection callback and the failure listener; connect()
		// is called in onStart.
		mLocationClient = new LocationClient(this, this, this);
		// Must run before the listener is set below, because this call is what assigns
		// tabletMapView.
		setUpMapIfNeeded();
		
		  /* Set the OnInfoWindowClickListener for the map */
	    if (tabletMapView != null) {
	        tabletMapView.setOnInfoWindowClickListener(this);
	    }
	}
	
    private void setUpMapIfNeeded() { 	
	    // The fragment is looked up only while no map is held, so later calls do nothing.
	    if (tabletMapView == null) {
            SupportMapFragment mySupportMapFragment =(SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.tabletMapView);
            // getMap can return null when the map is not available yet, in which case setUpMap is
            // skipped.
            tabletMapView = mySupportMapFragment.getMap(); 
	        if (tabletMapView != null) {
	            setUpMap();
	        }
	    }
	}
    
	@Override
	public void onStart() {
	    super.onStart();
	    // Connecting leads to onConnected or onConnectionFailed, so each start of the activity can
	    // run a fresh search.
	    mLocationClient.connect();
	}

	@Override
	public void onStop() {
	    mLocationClient.isConnected();
	    // Pairs with connect in onStart so the client is connected only while the activity is
	    // started.
	    mLocationClient.disconnect();
	    super.onStop();
	}
	
    private void setUpMap() {  	
    	// Turns on the map's my-location layer.
    	tabletMapView.setMyLocationEnabled(true);
    }
    
    /**
     * Clears earlier markers, animates to the given position at zoom level 12, then adds one
     * marker per entry in places, which must already be filled by addObjectToArray.
     */
    private void drawMarker(LatLng currentPosition) {
    	if (tabletMapView != null) {
    		tabletMapView.clear();
            CameraUpdate center= CameraUpdateFactory.newLatLngZoom(currentPosition, 12);
            tabletMapView.animateCamera(center);
            
            placesMap = new HashMap<Marker, Place>();
            for (int i = 0; i < places.size(); i++) {
                Place place = places.get(i);
                // Coordinates may use a comma as the decimal separator; "41,0082" becomes
                // "41.0082" so parseDouble accepts it, while other non-numeric text throws
                // NumberFormatException.
                String lat = place.Latitude.replaceAll(",", ".");
                String log = place.Longitude.replaceAll(",", ".");
                LatLng placePosition = new LatLng(Double.parseDouble(lat), Double.parseDouble(log));
                // The title and short description fill the marker's info window.
                Marker marker = tabletMapView.addMarker(new MarkerOptions().position(placePosition).title(place.Title).snippet(place.ShortDesc));
                placesMap.put(marker, place);
            }
        }
    }

    /**
     * Returns true only when Play services report SUCCESS; otherwise it shows the platform error
     * dialog for the code, if one exists, and returns false.
     */
    private boolean servicesConnected() {
    	boolean result = false;
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (resultCode == ConnectionResult.SUCCESS) {
            result = true;
        } else {
        	// Request code 0 here, unlike showErrorDialog, so a result from this dialog falls to
        	// the default branch of onActivityResult.
        	Dialog dialog = GooglePlayServicesUtil.getErrorDialog(resultCode, this, 0);
            if (dialog != null) {
                ErrorDialogFragment errorFragment = new ErrorDialogFragment();
                errorFragment.setDialog(dialog);
                Bundle args = new Bundle();
                // The stored code lets ErrorDialogFragment rebuild the dialog after recreation.
                args.putInt("errorCode", resultCode);
                errorFragment.setArguments(args);
                errorFragment.show(getSupportFragmentManager(), "");
            }	
        }
        return result;
    }
    
    @Override
    public void onConnected(Bundle dataBundle) {  
    	// The search runs only when Play services are available; otherwise only the error dialog
    	// appears.
    	if(servicesConnected()) {
    		// getLastLocation returns null when no fix is known, which the else branch handles.
    		Location currentLocation = mLocationClient.getLastLocation();
    		if(currentLocation != null) {
    			currentPosition = new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude());
    			// For latitude 41.0 and longitude 29.0 this gives
    			// ".../iphone/SearchPlaces.ashx?Latitude=41.0&Longitude=29.0&NumberOfItemsPerPage=99999",
    			// with the page size fixed at 99999.
    			String listUrl = ConnectionManager.getServiceLink() + "/iphone/SearchPlaces.ashx?" + "Latitude=" +
			                     currentLocation.getLatitude() + "&Longitude=" + currentLocation.getLongitude() +
			                     "&NumberOfItemsPerPage=" + 99999;
			
			    new GetNearbyPlacesTask().execute(listUrl);
			} else {
				// Without a location there is nothing to search, so dismissing the popup finishes
				// the activity.
				DigiPopup popup = new DigiPopup(this, new DigiPopup.PopupListener() {
	    			@Override
	    			public void listener() {
	    				finish();	
	    			}
	    		});
	    		popup.setMessage(getString(R.string.warning_location_is_unavailable));
	    		popup.show();
			}
    	}
    }

    @Override
    public void onDisconnected() {
    	
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {   	
       	// A resolvable failure starts the Play services resolution with
       	// CONNECTION_FAILURE_RESOLUTION_REQUEST; if the intent cannot be sent the exception is
       	// only logged.
       	if(connectionResult.hasResolution()) {
    		try {
    			connectionResult.startResolutionForResult(this, CONNECTION_FAILURE_RESOLUTION_REQUEST);
    			
    		}catch(IntentSender.SendIntentException e) {
    			e.printStackTrace();
    		}
    	} else {
    		showErrorDialog(connectionResult.getErrorCode());
    	}
    }

    @Override
    public void onLocationChanged(Location location) {
    	
    }
    
    /**
     * Wraps the Play services error dialog in ErrorDialogFragment so the fragment manager owns it;
     * nothing is shown when no dialog exists for the code.
     */
    private void showErrorDialog(int errorCode) { 
    	Dialog errorDialog = GooglePlayServicesUtil.getErrorDialog(errorCode, this, CONNECTION_FAILURE_RESOLUTION_REQUEST);
        if (errorDialog != null) {
            ErrorDialogFragment errorFragment = new ErrorDialogFragment();
            errorFragment.setDialog(errorDialog);
            Bundle args = new Bundle();
            args.putInt("errorCode", errorCode);
            errorFragment.setArguments(args);
            errorFragment.show(getSupportFragmentManager(), "");
        }
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode,Intent data) {
    	// Every branch ends in break, so a resolution result triggers no reconnect or further
    	// action here.
    	switch (requestCode) {
            case CONNECTION_FAILURE_RESOLUTION_REQUEST:
                switch (resultCode) {
                    default :
                		break;
                }
		break;
	
            default:
                break;
        }		
    }
    
	@Override
	public void onProviderDisabled(String provider) {
			
	}
	
	@Override
	public void onProviderEnabled(String provider) {
			
	}
	
	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	
	}
    
    
    /**
     * Fetches the search URL off the main thread, parses it into places in doInBackground and
     * returns the raw body, or null on a failed request, bad JSON or an empty result.
     */
    private class GetNearbyPlacesTask extends AsyncTask<String, Void, String> {
    	@Override
        protected void onPreExecute() {
			// Shown with an empty title and message.
			progressDialog = CustomProgressDialog.show(TabletMapActivity.this, "", "");
			progressDialog.setCancelable(true);
			// Cancelling the progress dialog cancels the search and closes the whole screen.
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					cancel(true);
					TabletMapActivity.this.finish();
				}
			});
        }

        @Override
        protected String doInBackground(String... uri) {
        	String responseString = null;        	
        	HttpClient httpClient = new DefaultHttpClient();
    		HttpGet httpGet = new HttpGet(uri[0]);
    		try {
                HttpResponse response = httpClient.execute(httpGet);
                StatusLine statusLine = response.getStatusLine();
                int statusCode = statusLine.getStatusCode();
                // A non-200 status closes the entity stream and throws, and the IOException catch
                // below turns that into a null result.
                if(statusCode != HttpStatus.SC_OK) {
                    response.getEntity().getContent().close();
                    throw new IOException(statusLine.getReasonPhrase());
                }  

                ByteArrayOutputStream outBuffer = new ByteArrayOutputStream();
                // The whole body is buffered in memory, and toString decodes it with the platform
                // default charset.
                response.getEntity().writeTo(outBuffer);
                outBuffer.close();
                String body = outBuffer.toString();                  
                // The body must be a JSON object with a "Place" array; a missing key throws
                // JSONException and the result stays null.
                JSONArray result = new JSONObject(body).getJSONArray("Place");
                // An empty array leaves responseString null, so the user sees the search warning
                // as for a failed request, and places keeps its earlier value.
                if(result.length() > 0) {
                    // Parsing here on the background thread fills the activity's places and
                    // placeJson before onPostExecute reads them.
                    addObjectToArray(result);
                    responseString = body;
                }
            } catch (ClientProtocolException e) {
            	
            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
				e.printStackTrace();
			}   	
    		return responseString;
    	}

        @Override
        protected void onPostExecute(String result) { 
        	// Dismissed on both outcomes before the result is handled.
        	progressDialog.dismiss();
        	if(result != null) {
        	    // Stored only on success, so the list button always carries the last good
        	    // response.
        	    placesJson = result;
        	    // currentPosition was set in onConnected before the task started.
        	    drawMarker(currentPosition);
        	} else {
        		// On failure, dismissing the popup closes the activity.
        		DigiPopup digiPopup = new DigiPopup(TabletMapActivity.this, new DigiPopup.PopupListener() {
					@Override
	    			public void listener() {
	    				finish();	
	    			}
				});
        		digiPopup.setMessage(getString(R.string.warning_search));
        		digiPopup.show(); 
        	}
        }

        @Override
        protected void onCancelled(String result) { 
        	
        }
    }
    
    /**
     * Both collections are reset before filling, dropping results of an earlier search; one
     * malformed entry throws JSONException and stops the parse partway through.
     */
    private void addObjectToArray(JSONArray result) throws JSONException {
    	places = new ArrayList<Place>(); 
    	placeJson = new HashMap<String, JSONObject>();
    	for (int i = 0; i < result.length(); i++) {
    		Place place = convertPlace(result.getJSONObject(i));
            places.add(place);
        }
    }
    
    /**
     * Each field is read with getString, which throws when a key is absent and returns numbers in
     * their string form; the source object is kept under the place's Id for the detail screen.
     */
    private Place convertPlace(JSONObject obj) throws JSONException {
    	Place place = new Place();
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
        placeJson.put(place.Id, obj);
        return place;
    }
    
    /**
     * Wraps a ready-made Play services Dialog so the fragment manager can show it. Restored after
     * a turn, it builds the dialog again from the "errorCode" argument.
     */
    public static class ErrorDialogFragment extends DialogFragment {
        /**
         * The dialog handed in before show; null again after the fragment is recreated.
         */
        private Dialog mDialog = null;
        
        /**
         * A public no-argument constructor lets the fragment manager recreate the fragment.
         */
        public ErrorDialogFragment() {
            super();
        }
        
        public void setDialog(Dialog dialog) {
            mDialog = dialog;
        }
        
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // After recreation setDialog has not been called, so the dialog is rebuilt from the
            // saved error code.
            if (mDialog == null) {
                mDialog = GooglePlayServicesUtil.getErrorDialog(getArguments().getInt("errorCode"), getActivity(), CONNECTION_FAILURE_RESOLUTION_REQUEST);
            }
            return mDialog;
        }
        
    }

	@Override
	public void onInfoWindowClick(Marker marker) {
		// Finds the place for the tapped marker and forwards its original JSON text to the detail
		// screen under the "place" extra.
		Place place = placesMap.get(marker);
        String placeString = placeJson.get(place.Id).toString();
    	Intent goDetail = new Intent(this, TabletSinglePlaceDetailActivity.class);
        goDetail.putExtra("place", placeString);
        startActivity(goDetail);
	}
	
}
