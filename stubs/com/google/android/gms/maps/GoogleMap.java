// Stand-in for Maps v2's GoogleMap (renderer not rebuilt): keeps the camera and markers, tells
// the camera listener of every move and draws markers at their offset from the camera target.
package com.google.android.gms.maps;

import android.graphics.Canvas;
import android.view.View;

import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {

	public interface OnCameraChangeListener {
		void onCameraChange(CameraPosition position);
	}

	private final List<MarkerOptions> markers = new ArrayList<MarkerOptions>();
	private CameraPosition position = CameraPosition.fromLatLngZoom(new LatLng(0, 0), 2);
	private OnCameraChangeListener listener;
	View view;

	GoogleMap() {
	}

	public void addMarker(MarkerOptions options) {
		markers.add(options);
		invalidate();
	}

	public void setOnCameraChangeListener(OnCameraChangeListener listener) {
		this.listener = listener;
	}

	public CameraPosition getCameraPosition() {
		return position;
	}

	public void moveCamera(CameraUpdate update) {
		position = update.position;
		invalidate();
		if (listener != null)
			listener.onCameraChange(position);
	}

	public void animateCamera(CameraUpdate update) {
		// The camera jumps at once here, while the real animateCamera moves it smoothly to the new
		// position.
		moveCamera(update);
	}

	private void invalidate() {
		if (view != null)
			view.invalidate();
	}

	void draw(Canvas canvas) {
		float density = view.getResources().getDisplayMetrics().density;
		double scale = 256 * Math.pow(2, position.zoom) / 360 * density;
		float cx = view.getWidth() / 2f, cy = view.getHeight() / 2f;
		for (MarkerOptions m : markers) {
			if (m.getPosition() == null)
				continue;
			float x = (float) (cx + (m.getPosition().longitude - position.target.longitude) * scale);
			// Latitude is scaled linearly here, not by the Mercator projection the real map uses.
			float y = (float) (cy - (m.getPosition().latitude - position.target.latitude) * scale);
			(m.getIcon() != null ? m.getIcon() : BitmapDescriptorFactory.defaultMarker(0))
					.draw(canvas, view.getResources(), x, y);
		}
	}
}
