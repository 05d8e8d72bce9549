// Stand-in for Maps v2's SupportMapFragment (renderer not rebuilt): its view is a plain map
// view drawing a flat background and the markers; nothing is fetched.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class SupportMapFragment extends Fragment {
	private final GoogleMap map = new GoogleMap();

	public GoogleMap getMap() {
		return map;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		map.view = new MapView(inflater.getContext(), map);
		return map.view;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		map.view = null;
	}

	static class MapView extends View {
		private final GoogleMap map;

		MapView(Context context, GoogleMap map) {
			super(context);
			this.map = map;
		}

		@Override
		protected void onDraw(Canvas canvas) {
			canvas.drawColor(0xffe9e5dc);
			map.draw(canvas);
		}
	}
}
