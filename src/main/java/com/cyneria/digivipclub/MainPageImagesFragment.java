/*
 * Shows one main-page article as a tappable image page with a type label and title. A tap fetches
 * the article's full record and opens its detail screen. The tap checks connectivity, shows a
 * cancellable progress dialog held in a shared field, and starts GetMarkTask or GetPlaceTask
 * depending on article.Type. Each task downloads JSON on a background thread and dismisses the
 * dialog on the UI thread in onPostExecute, then hands the first array element to startBrandDetail
 * or startPlaceDetail. Both of those pick a phone or tablet activity from a stored "isPhone" flag.
 * The click handler reads article.Type and article.Id directly, while onCreateView fills the views
 * only when article is non-null.
 */
package com.cyneria.digivipclub;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyneria.digivipclub.tablet.TabletSingleBrandDetailActivity;
import com.cyneria.digivipclub.tablet.TabletSinglePlaceDetailActivity;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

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

public class MainPageImagesFragment extends Fragment {

    /**
     * Bundle key under which mContent is kept across saved state.
     */
    private static final String KEY_CONTENT = "TestFragment:Content";
    private MainPageArticle article = null;
    /**
     * Stays at this placeholder until newInstance or saved state replaces it; the shown code only
     * stores and restores it and never displays it.
     */
    private String mContent = "???";
    private ImageView imageView;
    /**
     * Shared by the click handler and both tasks: it is shown before a task starts and dismissed
     * in that task's onPostExecute or by the user's cancel.
     */
    private CustomProgressDialog progressDialog;
    /**
     * Filled by GetMarkTask on its background thread with the whole "Mark" array, though only its
     * first element leaves the task.
     */
    private JSONArray brandArray;


    /**
     * The article goes into the arguments bundle, so a page rebuilt from saved state reads it
     * back in onCreate.
     */
    public static MainPageImagesFragment newInstance(String content, MainPageArticle article) {

        MainPageImagesFragment fragment = new MainPageImagesFragment();
        Bundle args = new Bundle();
        args.putSerializable("article", article);
        fragment.setArguments(args);
        // mContent is set on the instance, not in the arguments, so after a rebuild it comes back
        // only through onSaveInstanceState.
        fragment.mContent = content;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps article across configuration changes; the arguments
        // bring it back after the process is killed.
        setRetainInstance(true);
        article = (MainPageArticle) getArguments().getSerializable("article");

        if ((savedInstanceState != null)
                && savedInstanceState.containsKey(KEY_CONTENT)) {
            mContent = savedInstanceState.getString(KEY_CONTENT);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflated with a null parent, so the root layout params of main_places_frame are not
        // resolved against container.
        View v = inflater.inflate(R.layout.main_places_frame, null);

        imageView = (ImageView) v.findViewById(R.id.place_image);

        imageView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                if (Utils.isConnectingToInternet(getActivity())) {

                    // Both tasks are created fresh on each tap, though only one runs, because an
                    // AsyncTask instance can be executed once only; the cancel listener needs them
                    // as final references.
                    final GetMarkTask getMarkTask = new GetMarkTask();
                    final GetPlaceTask getPlaceTask = new GetPlaceTask();

                    progressDialog = CustomProgressDialog.show(getActivity(),
                            "", "");
                    progressDialog.setCancelable(true);

                    // Cancelling the dialog cancels the task that matches article.Type.
                    // cancel(true) may interrupt the download, and a cancelled task gets
                    // onCancelled instead of onPostExecute.
                    progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {

                            if (article.Type.equals("Mark")) {
                                getMarkTask.cancel(true);
                            } else if (article.Type.equals("Place")) {
                                getPlaceTask.cancel(true);
                            }

                        }

                    });

                    // A type other than "Mark" or "Place" starts no task, so the dialog stays up
                    // until the user cancels it.
                    if (article.Type.equals("Mark")) {

                        // Example: with service link S and article.Id "42", the request goes to S
                        // + "/iphone/GetMark.ashx?MarkID=42"; the id is appended as is, without
                        // URL encoding.
                        String getBrandLink = ConnectionManager
                                .getServiceLink()
                                + "/iphone/GetMark.ashx?MarkID=" + article.Id;

                        getMarkTask.execute(getBrandLink);

                    } else if (article.Type.equals("Place")) {

                        // Built the same way as the brand link, with PlaceID in place of MarkID.
                        String getPlacesLink = ConnectionManager
                                .getServiceLink()
                                + "/iphone/GetPlace.ashx?PlaceID="
                                + article.Id;

                        getPlaceTask.execute(getPlacesLink);

                    }


                } else {

                    DigiPopup popup = new DigiPopup(getActivity());
                    popup.setMessage(getString(R.string.warning_check_internet_connection));
                    popup.show();

                }

            }
        });

        if (article != null) {

            String imageUrl = article.MobileImageUrl;

            // The image loads in the background and is bound to imageView when ready, so the label
            // and title below appear before the picture.
            ImageLoader.getInstance().displayImage(imageUrl, imageView);


            TextView placeType = (TextView) v.findViewById(R.id.place_type);

            // The label depends on the type; any other type leaves place_type with its layout
            // text.
            if (article.Type.equals("Mark")) {
                placeType.setText("MARKALAR");
            } else if (article.Type.equals("Place")) {
                placeType.setText("MEKANLAR");
            }

            TextView placeName = (TextView) v.findViewById(R.id.place_name);
            placeName.setText(article.Title);

        }

        return v;
    }

    /**
     * Downloads brand JSON from params[0] and returns the first "Mark" element as a string. It
     * returns null on a non-200 status, an empty array, or any I/O or JSON error.
     */
    private class GetMarkTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {

            // A new client per request; the finally block shuts its connection manager down
            // whatever the outcome.
            HttpClient httpClient = new DefaultHttpClient();

            HttpGet request = new HttpGet(params[0]);

            try {

                HttpResponse response = httpClient.execute(request);

                StatusLine statusLine = response.getStatusLine();
                if (statusLine.getStatusCode() == HttpStatus.SC_OK) {

                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    // The whole body is buffered in memory, and out.toString() decodes it with the
                    // platform default charset.
                    response.getEntity().writeTo(out);
                    out.close();

                    String responseString = out.toString();

                    JSONObject brandObject;

                    brandObject = new JSONObject(responseString);

                    // A missing "Mark" key, or one that is not an array, throws JSONException and
                    // ends in a null result.
                    brandArray = brandObject.getJSONArray("Mark");

                    if (brandArray.length() > 0) {

                        JSONObject firstObj = (JSONObject) brandArray.get(0);

                        // Example: a body {"Mark":[{"Id":"7"},{"Id":"8"}]} returns the string
                        // {"Id":"7"}, and the second brand is dropped.
                        return firstObj.toString();

                    }

                } else {
                    // Closes the connection.
                    response.getEntity().getContent().close();
                    // A non-200 status becomes an IOException, which the catch below turns into a
                    // null result.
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

            // Runs on the UI thread. The dialog is dismissed on success and failure alike; a null
            // result shows no message and opens nothing.
            progressDialog.dismiss();

            if (result != null) {
                startBrandDetail(result);
            }

        }

        @Override
        protected void onCancelled(String result) {

        }

    }


    /**
     * Unlike GetMarkTask, it returns the whole response body once the "Place" array is non-empty,
     * and onPostExecute picks element 0.
     */
    private class GetPlaceTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... uri) {
            HttpClient httpclient = new DefaultHttpClient();

            HttpGet request = new HttpGet(uri[0]);

            try {

                HttpResponse response = httpclient.execute(request);

                StatusLine statusLine = response.getStatusLine();
                if (statusLine.getStatusCode() == HttpStatus.SC_OK) {

                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    response.getEntity().writeTo(out);
                    out.close();

                    String responseString = out.toString();

                    JSONObject placeObject;
                    JSONArray placeArray;

                    placeObject = new JSONObject(responseString);

                    placeArray = placeObject.getJSONArray("Place");

                    if (placeArray.length() > 0) {

                        // The body is parsed again on the UI thread in onPostExecute.
                        return responseString;

                    }

                } else {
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
            } finally {
                httpclient.getConnectionManager().shutdown();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {

            progressDialog.dismiss();

            if (result != null) {

                JSONArray placeArray;
                try {
                    // JSONException is a checked exception, so the re-parse of the body needs this
                    // catch.
                    placeArray = new JSONObject(result).getJSONArray("Place");
                    // Only the first place is opened; for example, {"Place":[A,B]} opens the
                    // detail screen for A.
                    startPlaceDetail(placeArray.getJSONObject(0).toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }


            }

        }

        @Override
        protected void onCancelled(String result) {

        }
    }

    /**
     * Chooses BrandDetailActivity or the tablet variant from the boolean "isPhone" in
     * SharedPreferencesManager, and passes the brand JSON under the extra "BrandDetailObject".
     */
    private void startBrandDetail(String brandPutString) {

        Intent brandIntent = new Intent(getActivity(), new SharedPreferencesManager(getActivity()).getBoolean("isPhone") ? BrandDetailActivity.class : TabletSingleBrandDetailActivity.class);
        brandIntent.putExtra("BrandDetailObject", brandPutString);

        getActivity().startActivity(brandIntent);

    }


    /**
     * Chooses PlaceDetailActivity or the tablet variant in the same way, and passes the place JSON
     * under the extra "place".
     */
    private void startPlaceDetail(String place) {

        Intent intent = new Intent(getActivity(), new SharedPreferencesManager(getActivity()).getBoolean("isPhone") ? PlaceDetailActivity.class : TabletSinglePlaceDetailActivity.class);
        intent.putExtra("place", place);

        getActivity().startActivity(intent);

    }

    /**
     * Only mContent is saved. article comes back from the arguments.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(KEY_CONTENT, mContent);
    }

}
