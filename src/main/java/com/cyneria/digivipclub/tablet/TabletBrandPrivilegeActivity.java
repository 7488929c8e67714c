/*
 * Shows a tablet screen with a grid of brand privileges loaded as JSON from the service, and a
 * detail pane for the selected brand with actions to open the card screen or share the brand. On a
 * fresh start, onCreate runs ListDataTask, which downloads the response, keeps the raw text and
 * its "Marks" array in fields, builds the grid adapter and shows the first entry. Grid clicks, the
 * first load and state restoration all pass one brand's JSON text to parseJson, which sets the
 * brand field that the card and share handlers read. shortUrl receives a shortened link and opens
 * the share popup whose mail, Facebook and Twitter actions build their text from brand and
 * shortUrl. The lifecycle methods forward to uiLifecycleHelper so Facebook session and share
 * dialog state follows the activity.
 */
package com.cyneria.digivipclub.tablet;

import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.cyneria.digivipclub.ConnectionManager;
import com.cyneria.digivipclub.CustomProgressDialog;
import com.cyneria.digivipclub.DigiLogHelper;
import com.cyneria.digivipclub.DigiPopup;
import com.cyneria.digivipclub.DigiSharePopup;
import com.cyneria.digivipclub.FacebookHelper;
import com.cyneria.digivipclub.R;
import com.cyneria.digivipclub.UrlShorter;
import com.cyneria.digivipclub.Utils;
import com.cyneria.menu.TabletBaseActivity;
import com.cyneria.models.BrandPrivilegeItems;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.widget.FacebookDialog;
import com.nostra13.universalimageloader.core.ImageLoader;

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

public class TabletBrandPrivilegeActivity extends TabletBaseActivity{

	private GridView tabletBrandPriviligeGridView;
	private TextView brandDetailTitle;
	private TextView brandDetailText;
	private ImageView brandDetailImage;
	private ScrollView scrollView;
	/**
	 * JSON text of the brand entry currently shown, saved under "last_item" so the selection
	 * survives recreation.
	 */
	private String lastClickedItem;
	/**
	 * The "Marks" array from the latest parse; grid positions index it directly because the
	 * adapter list is built from it in the same order.
	 */
	private JSONArray brandArray;
	/**
	 * Brand shown in the detail pane; null until the first parseJson call, and the card and share
	 * handlers return early while it is null.
	 */
	private BrandPrivilegeItems brand;
	/**
	 * Set only when shortUrl receives non-empty text; every share text and the Facebook link
	 * append it.
	 */
	private String shortUrl;
	private FacebookHelper mFbHelper;
	private UiLifecycleHelper uiLifecycleHelper;
	/**
	 * Session state changes are ignored; the helper only needs a callback instance.
	 */
	private Session.StatusCallback callback = new Session.StatusCallback() {
        @Override
        public void call(Session session, SessionState state, Exception exception) {
        	
        }
    };
    /**
     * Created only when a load starts, so it can still be null in onDestroy.
     */
    private CustomProgressDialog progressDialog;
    /**
     * Raw body of the last HTTP 200 response, written on the task's background thread and saved
     * under "response_string".
     */
    private String responseJsonString;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The helper is created and given the saved bundle before any other lifecycle call
		// forwards to it; it reads back what its onSaveInstanceState wrote.
		uiLifecycleHelper = new UiLifecycleHelper(this, callback);
		uiLifecycleHelper.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tablet_brand_privilege);
		tabletBrandPriviligeGridView = (GridView) findViewById(R.id.tabletBrandPrivilegeGridView);
		brandDetailTitle = (TextView) findViewById(R.id.tabletBrandPrivilegeDetailTitle);
		brandDetailText = (TextView) findViewById(R.id.tabletBrandPrivilegeDetailText);
		brandDetailImage = (ImageView) findViewById(R.id.tabletBrandPrivilegeDetailImage);
		scrollView = (ScrollView) findViewById(R.id.tabletBrandPrivilegeDetailScrollView);
		Utils.setImageHeight(brandDetailImage);
		
		// Data is fetched on a fresh start, or on recreation when no response was saved yet.
		// Otherwise onRestoreInstanceState rebuilds the grid and detail pane from the saved
		// response and selection, so no second request is made.
		if(savedInstanceState == null || savedInstanceState.getString("response_string") == null) {
			// Endpoint is the service base link plus a fixed handler path.
			String urlBrand = ConnectionManager.getServiceLink() + "/iphone/GetAllMarks.ashx";
			
			if (Utils.isConnectingToInternet(this)) {
				final ListDataTask listDataTask = new ListDataTask();
				
				progressDialog = CustomProgressDialog.show(TabletBrandPrivilegeActivity.this, "","");
				// Cancelling the dialog cancels the task, interrupting it if it is running, and
				// closes the screen because it has nothing to show without data.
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
				// Offline on a fresh start: the warning popup's listener finishes the activity.
				DigiPopup popup = new DigiPopup(TabletBrandPrivilegeActivity.this, new DigiPopup.PopupListener() {
					
					@Override
					public void listener() {
						finish();
					}
				});
				popup.setMessage(getString(R.string.warning_check_internet_connection));
				popup.show();
			}
		}
		
		// Clicks only arrive once an adapter exists, and the adapter is set only after brandArray
		// has been filled, so the position is a valid index into it.
		tabletBrandPriviligeGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapter, View view,
					int position, long arg3) {
				try {
					// The text is stored before parsing so onSaveInstanceState records this
					// selection.
					lastClickedItem = brandArray.get(position).toString();
					parseJson(brandArray.get(position).toString());
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
		
	}
	
	public void TabletBrandPrivilegeDetailShowCardClick(View v) {
		// Nothing happens until a first brand has been parsed and brand is set. The visit is
		// logged before the card screen opens.
		if (brand == null) {
			return;
		}
		DigiLogHelper log = new DigiLogHelper(getApplicationContext());
		log.logCardTransaction(brand.id, DigiLogHelper.CardTransactionFlag.MARK);
		
		Intent showCard = new Intent(TabletBrandPrivilegeActivity.this, TabletShowCardActivity.class);
		startActivity(showCard);
	}
	
	public void TabletBrandPrivilegeDetailShareClick(View v) {
		if (brand == null) {
			return;
		}
		// Shortening is attempted only when online; the brand's own URL is passed in with an empty
		// second argument.
		if (Utils.isConnectingToInternet(this)) {
			UrlShorter urlShorter = new UrlShorter(TabletBrandPrivilegeActivity.this, brand.url, "");
			urlShorter.execute();
		} else {
			DigiPopup popup = new DigiPopup(TabletBrandPrivilegeActivity.this);
			popup.setMessage(getString(R.string.warning_check_internet_connection));
			popup.show();
		}
	}
	
	/**
	 * Builds the same "#DIGIVIPCLUB ile <title> <string> #DIGIVIPCLUB <shortUrl>" text as the
	 * popup actions and presents the native Facebook share dialog. Its pending call is tracked so
	 * onActivityResult can route the result to dialogCallback.
	 */
	public void shareFeed() {
		String faceText = "#DIGIVIPCLUB ile " + brand.title + " " + getString(R.string.ayricalik_yararlandim) + " #DIGIVIPCLUB " + shortUrl;
		FacebookDialog shareDialog = new FacebookDialog.ShareDialogBuilder(this)
	    .setName("DIGIVIPCLUB")
	    .setDescription(faceText)
	    .setPicture(brand.mobileSmallImageUrl)
	    .setLink(shortUrl)
	    .build();
		uiLifecycleHelper.trackPendingDialogCall(shareDialog.present());
	}
	
	public void shortUrl(String shorterUrl) {
		// An empty result is treated as a failed shortening: a warning appears and the previous
		// shortUrl is kept.
		if(shorterUrl.equals("")) {
			DigiPopup popup = new DigiPopup(TabletBrandPrivilegeActivity.this);
			popup.setMessage(getString(R.string.warning_url_short));
			popup.show();
		} else {
			shortUrl = shorterUrl;

			boolean shouldTwitterBeVisible = true;
			
			// The Twitter action is shown in the popup only when Utils reports the Twitter app
			// installed.
			boolean isAppExists = Utils.isTwitterApplicationExist(TabletBrandPrivilegeActivity.this);
			if(isAppExists) {
				shouldTwitterBeVisible = true;
			} else {
				shouldTwitterBeVisible = false;
			}
			
			DigiSharePopup sharePopup = new DigiSharePopup(TabletBrandPrivilegeActivity.this, shouldTwitterBeVisible, DigiSharePopup.SharePopupFlag.BRAND, new DigiSharePopup.SharePopupListener() {


				@Override
				public void shareMail() {

					String subject =  "DIGI VIPCLUB ile " + brand.title + " "  + getString(R.string.ayricalik_yararlandim);
					String text =  brand.title + "\n\n" + brand.shortDesc;
	 
					Intent intent = new Intent(Intent.ACTION_SEND); 
					// An empty recipient array leaves the address for the user; the chooser lists
					// the apps that accept ACTION_SEND with this type.
					intent.setType("application/octet-stream");
					intent.putExtra(Intent.EXTRA_EMAIL, new String[0]);
					intent.putExtra(Intent.EXTRA_SUBJECT, subject);
					intent.putExtra(Intent.EXTRA_TEXT, text);
					startActivity(Intent.createChooser(intent, "Send Email..."));
				}
				
				@Override
				public void shareFacebook() {
					// A new FacebookHelper is made on each tap and kept in mFbHelper.
					mFbHelper = new FacebookHelper(TabletBrandPrivilegeActivity.this);
					String faceText = "#DIGIVIPCLUB ile " + brand.title + " " + getString(R.string.ayricalik_yararlandim) + " #DIGIVIPCLUB " + shortUrl;
					mFbHelper.shareAtFacebook(faceText, shortUrl, brand.mobileSmallImageUrl);
				}
				
				@Override
				public void shareTwitter() {
					
					String tweetText = "#DIGIVIPCLUB ile " + brand.title + " " + getString(R.string.ayricalik_yararlandim) + " #DIGIVIPCLUB " + shortUrl;
			    	
			    	Intent shareIntent = new Intent(Intent.ACTION_SEND);
			        shareIntent.setType("*/*");
			        shareIntent.putExtra(Intent.EXTRA_TEXT, tweetText);
			        
			        String shareApplication = "twitter";
			        
			        // Send the tweet directly to the first activity whose name contains "twitter"
			        List<ResolveInfo> resInfo = getPackageManager().queryIntentActivities(shareIntent, 0);
			        if (!resInfo.isEmpty()){
			            for (ResolveInfo info : resInfo) {
			                // The match is case-sensitive against the activity class name; if no
			                // resolved activity matches, the loop ends without starting anything.
			                if (info.activityInfo.name.contains(shareApplication)){
			                    ActivityInfo activity = info.activityInfo;
			                    ComponentName name=new ComponentName(activity.applicationInfo.packageName, 
			    	                activity.name);
			                    shareIntent.setComponent(name);
			                    startActivity(shareIntent);
			                    break;
			                }
			            }
			        }
				}
				
			});
			sharePopup.show();
		}
	}
	
	/**
	 * Parses one brand object into a new brand and fills the detail pane. Each of the eight keys
	 * is required; a missing key throws, the error is only logged, and brand stays a partly filled
	 * new object while the pane keeps its old content.
	 */
	private void parseJson(String responseJson) {
		try {
			JSONObject jsonObject = new JSONObject(responseJson);
			
			brand = new BrandPrivilegeItems();
			
			brand.id = jsonObject.getString("Id");
			brand.title = jsonObject.getString("Title");
			brand.shortDesc = jsonObject.getString("ShortDesc");
			brand.mobileText = jsonObject.getString("MobileText");
			brand.mobileImageUrl = jsonObject.getString("MobileImageUrl");
			brand.mobileSmallImageUrl = jsonObject.getString("MobileSmallImageUrl");
			brand.facebookId = jsonObject.getString("FacebookId");
			brand.url = jsonObject.getString("Url");
			
			// MobileText is treated as HTML and rendered as styled spans.
			Spanned detailSpanned = Html.fromHtml(brand.mobileText);

			// Scroll is reset so a newly selected brand starts at the top of the pane.
			scrollView.scrollTo(0, 0);
			brandDetailTitle.setText(brand.title);
			brandDetailText.setText(detailSpanned);
			ImageLoader.getInstance().displayImage(brand.mobileImageUrl, brandDetailImage);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Holds the two views of a grid cell in the cell's tag, so findViewById runs once per inflated
	 * cell instead of on every bind.
	 */
	private static class ViewHolder {
		ImageView tabletBrandImage;
		TextView tabletBrandTitle;
	}

	/**
	 * Keeps its own reference to the list so getCount can return 0 when the list is null, which
	 * parseResponseString yields for an empty "Marks" array.
	 */
	private class GridViewAdapter extends ArrayAdapter<BrandPrivilegeItems> {

		private ArrayList<BrandPrivilegeItems> objects;

		public GridViewAdapter(Context context, int textViewResourceId,
				ArrayList<BrandPrivilegeItems> objects) {
			super(context, textViewResourceId, objects);
			this.objects = objects;
		}

		@Override
		public int getCount() {
			return ((objects != null) ? objects.size() : 0);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				// Inflated against the parent for layout parameters but not attached, because
				// GridView attaches the returned view itself.
				LayoutInflater vi = (LayoutInflater) getApplicationContext()
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = vi.inflate(
						R.layout.item_tablet_brand_privilege, parent,
						false);

				holder = new ViewHolder();
				holder.tabletBrandImage = (ImageView) convertView
						.findViewById(R.id.tabletBrandImage);
				holder.tabletBrandTitle = (TextView) convertView
						.findViewById(R.id.tabletBrandTitle);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			holder.tabletBrandTitle.setText(objects.get(position).title);
			ImageLoader.getInstance().displayImage(objects.get(position).mobileSmallImageUrl, holder.tabletBrandImage);

			return convertView;
		}
	}

	/**
	 * Same parsing as the task but run synchronously for restoration; it also replaces brandArray
	 * so later grid clicks index the restored array. Returns null for an empty "Marks" array and
	 * lets any parse error propagate.
	 */
	private ArrayList<BrandPrivilegeItems> parseResponseString(
			String result) throws Exception {
		ArrayList<BrandPrivilegeItems> resultList = new ArrayList<BrandPrivilegeItems>();

		JSONObject mainJObject = new JSONObject(result);
		brandArray = mainJObject.getJSONArray("Marks");

		if (brandArray.length() > 0) {
			for (int i = 0; i < brandArray.length(); i++) {
				resultList.add(convertBrand(brandArray.getJSONObject(i)));
			}
			return resultList;
		} else {
			return null;
		}
	}

	/**
	 * getString coerces non-string values, so a numeric Id comes back as its decimal text; a
	 * missing key throws JSONException.
	 */
	private BrandPrivilegeItems convertBrand(JSONObject jsonObject)
			throws JSONException {
		BrandPrivilegeItems brand = new BrandPrivilegeItems();
		
		brand.id = jsonObject.getString("Id");
		brand.title = jsonObject.getString("Title");
		brand.shortDesc = jsonObject.getString("ShortDesc");
		brand.mobileText = jsonObject.getString("MobileText");
		brand.mobileImageUrl = jsonObject.getString("MobileImageUrl");
		brand.mobileSmallImageUrl = jsonObject.getString("MobileSmallImageUrl");
		brand.facebookId = jsonObject.getString("FacebookId");
		brand.url = jsonObject.getString("Url");
		
		return brand;
	}

	private void setSelectedBrand(String result) {
		parseJson(result);
	}

	/**
	 * Downloads and parses the brand list off the main thread, then fills the grid on the main
	 * thread.
	 */
	private class ListDataTask extends
			AsyncTask<String, Void, ArrayList<BrandPrivilegeItems>> {

		@Override
		protected ArrayList<BrandPrivilegeItems> doInBackground(String... urls) {
			ArrayList<BrandPrivilegeItems> resultList = new ArrayList<BrandPrivilegeItems>();
			HttpClient client = new DefaultHttpClient();
			HttpGet get = new HttpGet(urls[0]);

			try {
				HttpResponse response = client.execute(get);
				StatusLine statusLine = response.getStatusLine();
				int statusCode = statusLine.getStatusCode();

				if (statusCode == HttpStatus.SC_OK) {
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					// The whole body is buffered in memory; toString decodes it with the platform
					// default charset.
					response.getEntity().writeTo(out);
					out.close();
					
					responseJsonString = out.toString();
					
					JSONObject mainJObject = new JSONObject(responseJsonString);
					brandArray = mainJObject.getJSONArray("Marks");

					if (brandArray.length() > 0) {
						for (int i = 0; i < brandArray.length(); i++) {
							resultList.add(convertBrand(brandArray.getJSONObject(i)));
						}
						return resultList;
					} else {
						// An empty list returns null, which onPostExecute reports with the same
						// error popup as a failed request.
						return null;
					}
				} else {
					// For a non-200 status the content stream is closed to release the connection,
					// then the IOException is caught below and the method returns null.
					response.getEntity().getContent().close();
					throw new IOException(statusLine.getReasonPhrase());
				}
			} catch (ClientProtocolException e) {
			} catch (IOException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			} finally {
				// Runs on every path, so the client's connections are released after success and
				// after failure.
				client.getConnectionManager().shutdown();
			}

			return null;
		}

		@Override
		protected void onPostExecute(ArrayList<BrandPrivilegeItems> result) {
			
			// The dialog is dismissed even when loading failed. In that case the grid stays
			// without an adapter and a warning is shown.
			progressDialog.dismiss();
			
			if (result != null) {
				adapter = new GridViewAdapter(getApplicationContext(), R.layout.row_brand_list, result);
				tabletBrandPriviligeGridView.setAdapter(adapter);
				// Showing entry 0 and recording it as the selection means the detail pane is
				// filled as soon as a load succeeds.
				try {
					lastClickedItem = brandArray.get(0).toString();
					parseJson(brandArray.get(0).toString());
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else {
				DigiPopup popup = new DigiPopup(TabletBrandPrivilegeActivity.this);
				popup.setMessage(getString(R.string.http_error));
				popup.show();
			}
		}

		/**
		 * When the task is cancelled, onPostExecute does not run, so the dialog is left to
		 * onCancel and onDestroy.
		 */
		@Override
		protected void onCancelled(ArrayList<BrandPrivilegeItems> result) {
			
		}

	}

	private GridViewAdapter adapter;
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

		lastClickedItem = savedInstanceState.getString("last_item");
		responseJsonString = savedInstanceState.getString("response_string");
		
		// No selection is saved when the screen was recreated before the list arrived.
		if (lastClickedItem != null) {
			setSelectedBrand(lastClickedItem);
		}
		
		// Any parse failure is logged and the grid stays without an adapter.
		try {
			ArrayList<BrandPrivilegeItems> resultList = parseResponseString(responseJsonString);
			adapter = new GridViewAdapter(getApplicationContext(), R.layout.row_brand_list, resultList);
			tabletBrandPriviligeGridView.setAdapter(adapter);
		} catch (Exception e1) {
			e1.printStackTrace();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		uiLifecycleHelper.onResume();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		uiLifecycleHelper.onPause();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		uiLifecycleHelper.onDestroy();
		// A load still running when the screen is recreated must not leave its dialog behind.
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("last_item", lastClickedItem);
		outState.putString("response_string", responseJsonString);
		uiLifecycleHelper.onSaveInstanceState(outState);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	/**
	 * Receives the outcome of a tracked Facebook share dialog through
	 * uiLifecycleHelper.onActivityResult.
	 */
	private FacebookDialog.Callback dialogCallback = new FacebookDialog.Callback() {
        @Override
        public void onError(FacebookDialog.PendingCall pendingCall, Exception error, Bundle data) {
            DigiPopup digiPopup = new DigiPopup(TabletBrandPrivilegeActivity.this);
            digiPopup.setMessage(getString(R.string.warning_facebook_share_fail));
            digiPopup.show();
        }

        @Override
        public void onComplete(FacebookDialog.PendingCall pendingCall, Bundle data) {
        	// The success popup appears only when the completion gesture is "post"; other outcomes
        	// show nothing.
        	if("post".equals(data.get("com.facebook.platform.extra.COMPLETION_GESTURE"))) {
        		DigiPopup digiPopup = new DigiPopup(TabletBrandPrivilegeActivity.this);
                digiPopup.setMessage(getString(R.string.warning_facebook_share_success));
                digiPopup.show();
        	}
        }
    };
	
	@Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		// The result goes to the active Facebook session, then to the helper with dialogCallback
		// so a pending share dialog's result is delivered there.
		Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
		super.onActivityResult(requestCode, resultCode, data);
        uiLifecycleHelper.onActivityResult(requestCode, resultCode, data, dialogCallback);
    	
    }
	
}
