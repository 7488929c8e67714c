// Stand-in for Google Play services' GoogleMap: keeps the camera and the markers added, and shows
// them in its SupportMapFragment's view as plain text, the camera's centre first and then one row
// per marker. Tapping a marker's row is tapping its info window: it goes to the listener.
package com.google.android.gms.maps;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {

	public interface OnInfoWindowClickListener {
		void onInfoWindowClick(Marker marker);
	}

	private final List<Marker> markers = new ArrayList<Marker>();
	private CameraUpdate camera;
	private boolean myLocationEnabled;
	private OnInfoWindowClickListener infoWindowClickListener;
	private ViewGroup view;

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(options);
		markers.add(marker);
		show();
		return marker;
	}

	public void clear() {
		markers.clear();
		show();
	}

	public void animateCamera(CameraUpdate update) {
		camera = update;
		show();
	}

	public void setMyLocationEnabled(boolean enabled) {
		myLocationEnabled = enabled;
		show();
	}

	public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
		infoWindowClickListener = listener;
	}

	/** The fragment hands over its view (null when it is destroyed). */
	void setView(ViewGroup view) {
		this.view = view;
		show();
	}

	private void show() {
		if (view == null) {
			return;
		}
		view.removeAllViews();
		TextView header = new TextView(view.getContext());
		header.setText((camera == null ? "" : "Centre " + camera.target.latitude + ", "
				+ camera.target.longitude + ", zoom " + camera.zoom)
				+ (myLocationEnabled ? " (my location on)" : ""));
		view.addView(header);
		for (final Marker marker : markers) {
			TextView row = new TextView(view.getContext());
			row.setPadding(0, 12, 0, 12);
			row.setText(marker.getTitle() + "\n" + marker.getSnippet() + "\n"
					+ marker.getPosition().latitude + ", " + marker.getPosition().longitude);
			row.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (infoWindowClickListener != null) {
						infoWindowClickListener.onInfoWindowClick(marker);
					}
				}
			});
			view.addView(row);
		}
	}
}
