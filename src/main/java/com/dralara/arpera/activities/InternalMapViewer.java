/*
 * Shows a location on a Google Maps web page inside a full-window WebView with no title bar,
 * reading the "latitude" and "longitude" string extras and closing at once if either is missing.
 */
package com.dralara.arpera.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.view.Window;
import android.webkit.WebView;

import com.dralara.arpera.R;

@SuppressLint({"SetJavaScriptEnabled"})
public class InternalMapViewer extends Activity {
	String latitude;
	String longitude;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.layout_internalmapviewer); 
		if(getIntent().hasExtra("latitude") && getIntent().hasExtra("longitude")){
			latitude = getIntent().getStringExtra("latitude");
			longitude = getIntent().getStringExtra("longitude");
		}else{
			finish();
			// Returning here keeps the WebView from loading after finish().
			return;
		}
		WebView internalmapviewer = (WebView)findViewById(R.id.internalmapviewer_webview);
		internalmapviewer.getSettings().setJavaScriptEnabled(true);
		// Coordinates go in as ll=lat,lng; "40.4" and "-3.7" give ll=40.4,-3.7.
		internalmapviewer.loadUrl("https://maps.google.com/?ll="+latitude+","+longitude);
	}
}
