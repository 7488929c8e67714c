/*
 * Lists brand privileges fetched from the service's GetAllMarks.ashx endpoint and opens
 * BrandDetailActivity for the tapped row. onCreate checks connectivity, shows a cancelable
 * progress dialog and starts ListDataTask. The task downloads and parses the JSON on a background
 * thread, keeps the raw array in brandArray and hands a list of BrandPrivilegeItems to
 * ListAdapter. Row clicks read brandArray by position, so the displayed list and brandArray must
 * keep the same order.
 */
package com.cyneria.digivipclub;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.cyneria.menu.BaseActivity;
import com.cyneria.models.BrandPrivilegeItems;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;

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

public class BrandPrivilegeActivity extends BaseActivity {
    private ListView listView;

    private String putString;

    /**
     * The raw Marks array, written by the background task and read on the UI thread by the click
     * listener; it is null until a response is parsed.
     */
    private JSONArray brandArray;

    private ListAdapter adapter;

    private CustomProgressDialog progressDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_brand_privilege);

        listView = (ListView) findViewById(R.id.brandPrivilegeListView);
        // The URL is the base from ConnectionManager plus the endpoint path, so the LIVE constant
        // decides which server is called.
        String urlBrand = ConnectionManager.getServiceLink() + "/iphone/GetAllMarks.ashx";

        if (Utils.isConnectingToInternet(this)) {
            final ListDataTask listDataTask = new ListDataTask();
            // The dialog is cancelable, so a back press cancels the task with interruption and
            // closes the screen. After a cancel, AsyncTask skips onPostExecute, so no popup or
            // list appears.
            progressDialog = CustomProgressDialog.show(BrandPrivilegeActivity.this, "", "");
            progressDialog.setCancelable(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {
                    listDataTask.cancel(true);
                    finish();
                }
            });

            listDataTask.execute(urlBrand);
        } else {
            // When offline, no task starts, and the popup's listener finishes the activity.
            DigiPopup digiPopup = new DigiPopup(this, new DigiPopup.PopupListener() {
                @Override
                public void listener() {
                    finish();
                }
            });
            digiPopup.setMessage(getString(R.string.warning_check_internet_connection));
            digiPopup.show();
        }

        // Registered in both branches. arg2 is the row position, used as an index into brandArray.
        // The extra key literal equals Constants.BRAND_DETAIL_OBJECT, which BrandDetailActivity
        // reads.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                try {
                    putString = brandArray.get(arg2).toString();
                    Intent intent = new Intent(BrandPrivilegeActivity.this, BrandDetailActivity.class);
                    intent.putExtra("BrandDetailObject", putString);
                    startActivity(intent);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        });

    }

    /**
     * An ArrayAdapter over the parsed items that recycles row views through ViewHolder; getCount
     * treats a null list as empty.
     */
    private class ListAdapter extends ArrayAdapter<BrandPrivilegeItems> {
        private ArrayList<BrandPrivilegeItems> objects;
        private LayoutInflater inflater;

        public ListAdapter(Context context, int textViewResourceId,
                ArrayList<BrandPrivilegeItems> objects) {
            super(context, textViewResourceId, objects);
            this.objects = objects;
            inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return ((null != objects) ? objects.size() : 0);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;

            ViewHolder viewHolder;

            // New rows are inflated against parent without attaching, and their child views are
            // cached in the tag. Recycled rows reuse the tag, so each row view looks up its
            // children only once.
            if (v == null) {
                v = inflater.inflate(R.layout.row_brand_list, parent, false);
                viewHolder = new ViewHolder();

                viewHolder.brandImage = (ImageView) v.findViewById(R.id.brandImage);
                viewHolder.brandText = (TextView) v.findViewById(R.id.brandText);
                v.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) v.getTag();
            }

            viewHolder.brandText.setText(objects.get(position).title);
            ImageLoader.getInstance().displayImage(objects.get(position).mobileSmallImageUrl, viewHolder.brandImage);

            return v;
        }
    }

    /**
     * Holds one row's image and text views, stored as that row's tag.
     */
    static class ViewHolder {
        ImageView brandImage;
        TextView brandText;
    }

    /**
     * Does the HTTP GET and parsing off the UI thread. It returns null on a non-200 status, on an
     * empty Marks array, or on any protocol, IO or JSON failure, and onPostExecute then shows the
     * http_error popup.
     */
    private class ListDataTask extends AsyncTask<String, Void, ArrayList<BrandPrivilegeItems>> {

        @Override
        protected ArrayList<BrandPrivilegeItems> doInBackground(String... params) {
            ArrayList<BrandPrivilegeItems> result = new ArrayList<BrandPrivilegeItems>();
            HttpClient httpClient = new DefaultHttpClient();
            HttpGet request = new HttpGet(params[0]);

            ByteArrayOutputStream byteArrayOutputStream;
            try {
                HttpResponse response = httpClient.execute(request);
                StatusLine status = response.getStatusLine();
                // For a non-200 status such as 404, the body stream is closed to release the
                // connection. The reason phrase becomes an IOException, which is caught below and
                // turned into null.
                if (status.getStatusCode() != HttpStatus.SC_OK) {
                    response.getEntity().getContent().close();
                    throw new IOException(status.getReasonPhrase());
                } else {
                    byteArrayOutputStream = new ByteArrayOutputStream();
                    response.getEntity().writeTo(byteArrayOutputStream);
                    byteArrayOutputStream.close();
                    // ByteArrayOutputStream.toString() decodes the bytes with the platform default
                    // charset.
                    String responseString = byteArrayOutputStream.toString();

                    JSONObject jsonObject = new JSONObject(responseString);
                    // brandArray is assigned before conversion, so a JSONException in a later item
                    // leaves brandArray set while the method returns null.
                    brandArray = jsonObject.getJSONArray("Marks");
                    if (brandArray.length() > 0) {
                        for (int i = 0; i < brandArray.length(); i++) {
                            result.add(convertBrand(brandArray.getJSONObject(i)));
                        }
                    } else {
                        return null;
                    }
                }
            } catch (ClientProtocolException e) {
                return null;
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            } finally {
                // Runs on every path, including the early returns, and shuts down the client's
                // connection manager.
                httpClient.getConnectionManager().shutdown();
            }

            return result;
        }

        @Override
        protected void onPostExecute(ArrayList<BrandPrivilegeItems> result) {
            // The dialog is dismissed before either outcome is shown.
            progressDialog.dismiss();
            if (result != null) {
                adapter = new ListAdapter(getApplicationContext(), R.layout.row_brand_list, result);
                listView.setAdapter(adapter);
            } else {
                DigiPopup digiPopup = new DigiPopup(BrandPrivilegeActivity.this);
                digiPopup.setMessage(getString(R.string.http_error));
                digiPopup.show();
            }

        }

        /**
         * Left empty: on cancel nothing is shown, since onCreate's cancel listener already calls
         * finish().
         */
        @Override
        protected void onCancelled(ArrayList<BrandPrivilegeItems> result) {

        }

        /**
         * Uses the same keys as BrandDetailActivity.parseJson; one missing key throws and makes
         * the whole list null.
         */
        private BrandPrivilegeItems convertBrand(JSONObject object) throws JSONException {
            BrandPrivilegeItems brand = new BrandPrivilegeItems();

            brand.id = object.getString("Id");
            brand.title = object.getString("Title");
            brand.shortDesc = object.getString("ShortDesc");
            brand.mobileText = object.getString("MobileText");
            brand.mobileImageUrl = object.getString("MobileImageUrl");
            brand.mobileSmallImageUrl = object.getString("MobileSmallImageUrl");
            brand.facebookId = object.getString("FacebookId");
            brand.url = object.getString("Url");

            return brand;
        }
    }
}
