/*
 * Shows places from a JSON argument as markers on a Google Map centred on the "lat" and "lng"
 * arguments. Tapping a marker's info window opens that place's detail screen. onCreateView parses
 * the places, then setUpMapIfNeeded takes the GoogleMap from the SupportMapFragment with id
 * mapView. drawMarker clears the map, animates the camera and adds one marker per place. placesMap
 * ties each marker to its Place and placeJson ties each Id to its raw JSON, and onInfoWindowClick
 * follows both to build the "place" extra. getInstance keeps one shared fragment until
 * clearInstance drops it.
 */
package com.cyneria.digivipclub;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MapViewFragment extends Fragment implements
        GoogleMap.OnInfoWindowClickListener {

    private static MapViewFragment instance;
    private GoogleMap mapView;
    /**
     * Camera centre taken from the arguments; getDouble returns 0.0 for a missing key.
     */
    private LatLng mCurrentPosition;

    private List<Place> places;
    private HashMap<String, JSONObject> placeJson;
    /**
     * Filled only by drawMarker, and rebuilt on each call, so it holds just the markers from the
     * latest draw.
     */
    private HashMap<Marker, Place> placesMap;

    /**
     * Set when an info window is tapped; setUpMap resets it each time the map is set up.
     */
    private Boolean isInfoWindowClicked = false;

    public Boolean getIsInfoWindowClicked() {
        return isInfoWindowClicked;
    }

    public void setIsInfoWindowClicked(Boolean isInfoWindowClicked) {
        this.isInfoWindowClicked = isInfoWindowClicked;
    }

    public static MapViewFragment getInstance() {
        if (instance == null) {
            instance = new MapViewFragment();
        }
        return instance;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.mapview_fragment, null);

        String responseString = getArguments().getString("MapPlacePassToFragment");
        double lat = getArguments().getDouble("lat");
        double lng = getArguments().getDouble("lng");

        mCurrentPosition = new LatLng(lat, lng);

        try {

            JSONObject placeObject = new JSONObject(responseString);
            JSONArray jsonArray = placeObject.getJSONArray("Place");

            if (jsonArray.length() > 0) {
                addObjectToArray(jsonArray);
            }

        } catch (JSONException e) {
            e.printStackTrace();
            // The map is still set up after a parse error. If, say, the third place lacks a key,
            // places keeps the first two and they are still drawn.
            DigiPopup popup = new DigiPopup(getActivity());
            popup.setMessage(getString(R.string.warning_search));
            popup.show();
        }

        // Cleared so that setUpMapIfNeeded fetches the map again each time the view is created.
        mapView = null;

        setUpMapIfNeeded();
        if (mapView != null) {
            // When getMap returns null, no markers are drawn and no listener is attached.
            mapView.setOnInfoWindowClickListener(this);
        }

        return view;

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    private void setUpMapIfNeeded() {

        if (mapView == null) {

            // Looks in the activity's fragment manager, not a child manager, so a
            // SupportMapFragment with id mapView must already be registered there when this runs.
            mapView = ((SupportMapFragment) getActivity().getSupportFragmentManager()
                    .findFragmentById(R.id.mapView)).getMap();

            if (mapView != null) {
                setUpMap();
            }

        }

    }

    private void setUpMap() {

        // Reset before drawing, so a fresh map starts with no tap recorded.
        isInfoWindowClicked = false;

        mapView.setMyLocationEnabled(true);

        drawMarker(mCurrentPosition);

    }

    private void drawMarker(LatLng currentPosition) {

        if (mapView != null) {

            mapView.clear();

            // The camera moves to the given position at zoom level 12 with animation, before any
            // markers are added.
            CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(currentPosition, 12);
            mapView.animateCamera(cameraUpdate);

            placesMap = new HashMap<Marker, Place>();

            // places stays null when the response holds no places
            for (int i = 0; places != null && i < places.size(); i++) {

                Place place = places.get(i);

                // Commas are turned into dots so decimal-comma values parse: "41,0082" becomes
                // "41.0082", which parses to 41.0082. A non-numeric value throws
                // NumberFormatException, and this loop does not catch it.
                String lat = place.Latitude.replaceAll(",", ".");
                String log = place.Longitude.replaceAll(",", ".");

                LatLng placePosition = new LatLng(Double.parseDouble(lat), Double.parseDouble(log));

                Marker marker = mapView.addMarker(new MarkerOptions()
                        .position(placePosition)
                        .title(place.Title)
                        .snippet(place.ShortDesc));

                // Marker objects are the keys, so a lookup works only for markers added in the
                // latest draw.
                placesMap.put(marker, place);

            }

        }

    }

    /**
     * Unlike MapListFragment, this builds no adapter; drawMarker reads places later, during map
     * setup.
     */
    private void addObjectToArray(JSONArray result) throws JSONException {

        places = new ArrayList<Place>();
        placeJson = new HashMap<String, JSONObject>();

        for (int i = 0; i < result.length(); i++) {
            places.add(convertPlace(result.getJSONObject(i)));
        }

    }

    private Place convertPlace(JSONObject obj) throws JSONException { // java bean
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
        // MobileText is not copied here, so Place.MobileText stays null for map places, though the
        // raw JSON in placeJson still holds it.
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

        // Each Id links the Place to its raw object, which the info-window click sends on.
        placeJson.put(place.Id, obj);

        return place;
    }

    @Override
    public void onInfoWindowClick(Marker marker) {

        isInfoWindowClicked = true;

        // Follows marker to Place to Id to raw JSON; the Place itself is not sent.
        Place place = placesMap.get(marker);
        String placeString = placeJson.get(place.Id).toString();

        Intent intent = new Intent(getActivity(), PlaceDetailActivity.class);
        intent.putExtra("place", placeString);

        startActivity(intent);

    }

    /**
     * The next getInstance call builds a new fragment; the old one is not otherwise touched.
     */
    public void clearInstance() {
        instance = null;
    }

}
