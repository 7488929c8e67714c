/*
 * Shows a sticky-header list of places parsed from a JSON string in the arguments under
 * "MapPlacePassToFragment". Tapping a row opens the detail screen for that place. onCreateView
 * parses synchronously on the UI thread and fills places through convertPlace, which also stores
 * each raw JSON object in placeJson by Id. A click maps the row position to a Place, then to its
 * raw JSON, which is sent as the "place" extra. getInstance shares a single fragment, and
 * isDetailClicked records that a row was opened, for other code to read and reset.
 */
package com.cyneria.digivipclub;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class MapListFragment extends Fragment {

    /**
     * Created lazily by getInstance, which returns this same object on every later call; the check
     * is not synchronized.
     */
    private static MapListFragment instance;
    private StickyListHeadersListView mapList;
    private CustomStickyListAdapter adapter;
    /**
     * Rows are in the order of the "Place" array, so a clicked position indexes this list
     * directly.
     */
    private List<Place> places;
    /**
     * Raw JSON by place Id; with duplicate Ids the later object wins, so every row with that Id
     * opens the later one.
     */
    private HashMap<String, JSONObject> placeJson;
    private CustomProgressDialog progressDialog;
    /**
     * Set to true on a row tap; this class never sets it back, so only setIsDetailClicked resets
     * it.
     */
    private Boolean isDetailClicked = false;

    public Boolean getIsDetailClicked() {
        return isDetailClicked;
    }

    public void setIsDetailClicked(Boolean isDetailClicked) {
        this.isDetailClicked = isDetailClicked;
    }

    public static MapListFragment getInstance() {
        if (instance == null) {
            instance = new MapListFragment();
        }
        return instance;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.maplist_fragment, null);

        // The dialog is shown before parsing and dismissed once parsing ends. Cancelling it
        // finishes the whole activity.
        progressDialog = CustomProgressDialog.show(getActivity(),
                "", "");
        progressDialog.setCancelable(true);

        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                getActivity().finish();
            }
        });

        mapList = (StickyListHeadersListView) view.findViewById(R.id.mapListStickyListView);
        mapList.setEmptyView(view.findViewById(R.id.empty));

        mapList.setDrawingListUnderStickyHeader(true);
        mapList.setAreHeadersSticky(true);

        mapList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent,
                                    View view, int position, long id) {

                isDetailClicked = true;

                Place place = places.get(position);
                // The raw JSON object is sent rather than the Place, so the detail screen also
                // gets any keys that convertPlace does not copy.
                String placeString = placeJson.get(place.Id).toString();

                Intent placeDetailIntent = new Intent(getActivity(), PlaceDetailActivity.class);
                placeDetailIntent.putExtra("place", placeString);

                startActivity(placeDetailIntent);

            }
        });


        String responseString = getArguments().getString("MapPlacePassToFragment");

        try {

            JSONObject placeObject = new JSONObject(responseString);
            JSONArray jsonArray = placeObject.getJSONArray("Place");

            // On an empty array or a parse error, addObjectToArray is not called and the list
            // shows its empty view.
            if (jsonArray.length() > 0) {
                addObjectToArray(jsonArray);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        progressDialog.dismiss();



        return view;
    }

    /**
     * Replaces both collections, so a repeat call drops earlier rows. A convertPlace failure
     * aborts the loop before setAdapter, leaving the empty view shown.
     */
    private void addObjectToArray(JSONArray result) throws JSONException {

        places = new ArrayList<Place>();
        placeJson = new HashMap<String, JSONObject>();

        for (int i = 0; i < result.length(); i++) {
            places.add(convertPlace(result.getJSONObject(i)));
        }

        adapter = new CustomStickyListAdapter(getActivity(), places);
        mapList.setAdapter(adapter);

        // onCreateView also dismisses the dialog after this returns; dismissing a dialog that is
        // already dismissed does nothing.
        progressDialog.dismiss();

    }

    /**
     * Each key is read with getString: a missing key throws JSONException and aborts the whole
     * list. A number such as 5 comes back as the string "5".
     */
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
        place.Phone = obj.getString("Phone");
        place.MobileText = obj.getString("MobileText");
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

        // This is keyed by the same Id the click handler reads from the Place, which links the row
        // to its raw object.
        placeJson.put(place.Id, obj);

        return place;
    }

}
