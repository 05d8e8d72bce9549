/*
 * Shows a map centred on a point passed in the starting intent, and works in one of two modes
 * chosen by the postmap extra. In pick mode a fixed centre pin follows the camera. Every camera
 * move stores the centre as strings and asks the geocoding service for its address. The reply
 * fills the label and the street, locality and sub-locality fields that onClickSubmitPin returns
 * to the caller. In view mode the point gets its own marker, camera moves trigger no lookup, and
 * an options menu lists the map, street view and directions apps the device can resolve.
 */
package com.dralara.arpera.activities;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.dralara.arpera.R;
import com.dralara.arpera.Tools;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocationPinActivity extends FragmentActivity {
	GoogleMap map;
	AsyncHttpClient aClient;
	/**
	 * Template for the reverse-geocoding request: fetchStreetName swaps the host for a string
	 * resource, fills @ with the latitude and fills # with the longitude.
	 */
	static String mapsApi = "http://maps.googleapis.com/maps/api/geocode/json?latlng=@,#&sensor=true";
	public Typeface typeFaceGothamNarrowBook, typeFaceGothamNarrowBookItalic,
			typeFaceGothamNarrowLight, typeFaceGothamNarrowMedium,
			typeFaceAzoftSans, typeFaceAzoftSansBold;
	TextView map_pin_center_label;
	boolean hasGPlay = false;
	/**
	 * Zero stands for "not given": myLatitude and myLongitude stay 0 when the intent has no own
	 * position, and every check below treats a 0 in either one as no own location.
	 */
	double latitude = 0, longitude = 0, myLatitude = 0, myLongitude = 0;
	/**
	 * Filled from the camera target and the geocoding reply in pick mode. They are what
	 * onClickSubmitPin hands back, and the two coordinates are also the key that isStale compares
	 * replies against.
	 */
	String selectedLatitude = null, selectedLongitude = null,
			selectedLocality = null, selectedStreet = null,
			selectedSubLocality = null;
	boolean postmap = false;
	String sentLocality = "";
	ImageView openGMap;
	/**
	 * Set by checkIfActivityAvailable each time the options menu is built.
	 */
	boolean hasSTREETVIEW = false, hasDIRECTIONS = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_locationpin);

		aClient = new AsyncHttpClient();
		map_pin_center_label = (TextView) findViewById(R.id.map_pin_center_label);

		loadTypefaces();

		map_pin_center_label.setTypeface(typeFaceGothamNarrowBook);
		((TextView) findViewById(R.id.map_topbar_label))
				.setTypeface(typeFaceGothamNarrowMedium);

		if (this.getIntent().hasExtra("latitude")
				&& this.getIntent().hasExtra("longitude")) {
			latitude = this.getIntent().getDoubleExtra("latitude", 0);
			longitude = this.getIntent().getDoubleExtra("longitude", 0);
		} else {
			finish();
		}

		if (this.getIntent().hasExtra("myLatitude")
				&& this.getIntent().hasExtra("myLongitude")) {
			myLatitude = this.getIntent().getDoubleExtra("myLatitude", 0);
			myLongitude = this.getIntent().getDoubleExtra("myLongitude", 0);
		}

		Tools.applyAlphaToView(map_pin_center_label, 0.7f);

		// postmap selects view mode, which shows the open-in-maps button and hides the centre pin,
		// its label and the submit button, since nothing is picked there.
		postmap = this.getIntent().getBooleanExtra("postmap", false);
		openGMap = (ImageView) findViewById(R.id.map_openingooglemaps);
		if (postmap) {
			openGMap.setVisibility(View.VISIBLE);
			if (this.getIntent().hasExtra("sentLocality")) {
				sentLocality = this.getIntent().getStringExtra("sentLocality");
			}
			map_pin_center_label.setVisibility(View.GONE);
			ImageView mappin = (ImageView) findViewById(R.id.map_pin_center);
			mappin.setVisibility(View.GONE);
			ImageView submitPin = (ImageView) findViewById(R.id.map_pin_post);
			submitPin.setVisibility(View.GONE);
			((TextView) findViewById(R.id.map_topbar_label))
					.setText(getString(R.string.locaitonpin_toplabelview));
		} else {
			((ImageView) findViewById(R.id.map_openingooglemaps))
					.setVisibility(View.GONE);
		}
		map_pin_center_label.setText("");

		map = ((SupportMapFragment) getSupportFragmentManager()
				.findFragmentById(R.id.map)).getMap();

		LatLng postLocation = new LatLng(latitude, longitude);
		// This first lookup goes out before any camera move, while selectedLatitude is still null,
		// so isStale lets its reply through.
		fetchStreetName(String.valueOf(latitude), String.valueOf(longitude));
		if (postmap)
			map.addMarker(new MarkerOptions()
					.position(new LatLng(latitude, longitude)).title(sentLocality)
					.icon(BitmapDescriptorFactory.fromResource(R.drawable.pinpointhd)));

		// The own-position marker is drawn in both modes, in azure to tell it apart from the post
		// pin.
		if (myLatitude != 0 && myLongitude != 0)
			map.addMarker(new MarkerOptions()
					.position(new LatLng(myLatitude, myLongitude))
					.icon(BitmapDescriptorFactory
							.defaultMarker(BitmapDescriptorFactory.HUE_AZURE))
					.title("My Location"));

		map.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {

			@Override
			public void onCameraChange(CameraPosition cameraPosition) {
				// The stored centre and the request both use String.valueOf of the same double, so
				// isStale can match a reply to the latest centre with plain string equality.
				if (!postmap) {
					map_pin_center_label.setText("Fetching address...");
					selectedLatitude = String
							.valueOf(cameraPosition.target.latitude);
					selectedLongitude = String
							.valueOf(cameraPosition.target.longitude);
					fetchStreetName(
							String.valueOf(cameraPosition.target.latitude),
							String.valueOf(cameraPosition.target.longitude));
				}
			}
		});

		map.moveCamera(CameraUpdateFactory.newLatLngZoom(postLocation, 15));
	}

	public void loadTypefaces() {
		typeFaceGothamNarrowBook = Typeface.createFromAsset(getAssets(),
				"fonts/GothamNarrow-Book.ttf");
		typeFaceGothamNarrowLight = Typeface.createFromAsset(getAssets(),
				"fonts/GothamNarrow-Light.ttf");
		typeFaceGothamNarrowMedium = Typeface.createFromAsset(getAssets(),
				"fonts/GothamNarrow-Medium.ttf");

		typeFaceAzoftSans = Typeface.createFromAsset(getAssets(),
				"fonts/azoft_sans.ttf");
		typeFaceAzoftSansBold = Typeface.createFromAsset(getAssets(),
				"fonts/azoft_sansbold.ttf");

		typeFaceGothamNarrowBookItalic = Typeface.createFromAsset(getAssets(),
				"fonts/GothamNarrow-BookItalic.otf");
	}

	public void onClickCancel(View v) {
		finish();
	}

	public void onClickMyLocation(View v) {
		LatLng postLocation;
		// Falls back to the intent's point when no own position was given, and keeps the current
		// zoom either way.
		if (myLatitude != 0 && myLongitude != 0) {
			postLocation = new LatLng(myLatitude, myLongitude);
		} else {
			postLocation = new LatLng(latitude, longitude);
		}

		map.animateCamera(CameraUpdateFactory.newLatLngZoom(postLocation, map
				.getCameraPosition().zoom));
	}

	/**
	 * Coordinates go back as Strings taken from the last camera target, so the caller reads them
	 * with getStringExtra. The locality is the best label getPositionInfo can build.
	 */
	public void onClickSubmitPin(View v) {
		Intent returnIntent = new Intent();
		returnIntent.putExtra("latitude", selectedLatitude);
		returnIntent.putExtra("longitude", selectedLongitude);
		returnIntent.putExtra("locality", getPositionInfo());
		setResult(RESULT_OK, returnIntent);
		finish();
	}

	/**
	 * Picks the most specific text it has: street and locality, then sub-locality and locality,
	 * then locality alone, then the unknown-location string. A street with no locality drops
	 * straight to the unknown string, because every branch with a street or sub-locality also
	 * needs the locality.
	 */
	private String getPositionInfo() {
		if (selectedStreet != null && selectedLocality != null)
			return selectedStreet + ", " + selectedLocality;
		if (selectedSubLocality != null && selectedLocality != null)
			return selectedSubLocality + ", " + selectedLocality;
		if (selectedLocality != null)
			return selectedLocality;
		else
			return getString(R.string.arpera_unknown_location);
	}

	public void onClickOpenGoogleMap() {
		try {
			// Locale.ENGLISH keeps the decimal point; in a comma-decimal locale 40.5 would print
			// as 40,5 and break the comma between latitude and longitude. %f writes six decimals,
			// so 40.4168 becomes 40.416800.
			String uri = String.format(Locale.ENGLISH, "geo:%f,%f?q=%f,%f",
					latitude, longitude, latitude, longitude);
			Intent intent = new Intent(android.content.Intent.ACTION_VIEW,
					Uri.parse(uri));
			startActivity(intent);
		} catch (ActivityNotFoundException ex) {
			ex.printStackTrace();
		}
	}

	public void onClickOpenStreetView() {
		try {
			// Street view is aimed at the intent's point, not at the camera centre.
			String uri = String.format(Locale.ENGLISH,
					"google.streetview:cbll=%f,%f&cbp=1,0,,0,10&mz=13",
					latitude, longitude);
			Intent intent = new Intent(android.content.Intent.ACTION_VIEW,
					Uri.parse(uri));
			startActivity(intent);
		} catch (ActivityNotFoundException ex) {
			ex.printStackTrace();
		}
	}

	public void onClickOpenDirections() {
		try {
			// Without an own location the start is left out, so the map app starts from where it
			// finds the device.
			String from = (myLatitude != 0 && myLongitude != 0) ? String.format(Locale.ENGLISH,
					"saddr=%f,%f&", myLatitude, myLongitude) : "";
			// With an own position at 40.4, -3.7 and the point at 41.4, 2.2, this yields
			// maps?saddr=40.400000,-3.700000&daddr=41.400000,2.200000.
			String uri = String
					.format(Locale.ENGLISH,
							"http://maps.google.com/maps?%sdaddr=%f,%f",
							from, latitude, longitude);
			Intent intent = new Intent(android.content.Intent.ACTION_VIEW,
					Uri.parse(uri));
			startActivity(intent);
		} catch (ActivityNotFoundException ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Asks the package manager whether any app handles each URI, without starting it;
	 * onCreateOptionsMenu reads the two flags right after this call.
	 */
	public void checkIfActivityAvailable() {
		String uri = String
				.format(Locale.ENGLISH,
						"http://maps.google.com/maps?saddr=%f,%f&daddr=%f,%f",
						latitude, longitude, myLatitude, myLongitude);
		Intent intent = new Intent(android.content.Intent.ACTION_VIEW,
				Uri.parse(uri));
		hasDIRECTIONS = intent.resolveActivity(getPackageManager()) != null;

		uri = String.format(Locale.ENGLISH,
				"google.streetview:cbll=%f,%f&cbp=1,0,,0,10&mz=13", latitude,
				longitude);
		intent = new Intent(android.content.Intent.ACTION_VIEW,
				Uri.parse(uri));
		hasSTREETVIEW = intent.resolveActivity(getPackageManager()) != null;
	}

	public void onClickOpenMenu(View v) {
		openOptionsMenu();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// Resolving again on each menu build keeps the items in step with apps installed or
		// removed since the last build.
		checkIfActivityAvailable();
		if (postmap) {
			// The counter only advances for items actually added, so if street view cannot be
			// resolved, directions takes order 2, directly after the maps item.
			int order = 1;
			menu.add(0, R.id.menu_mappin_opengmaps, order++,
					getString(R.string.mappin_open_gmaps));
			if (hasSTREETVIEW)
				menu.add(0, R.id.menu_mappin_openstreetview, order++,
						getString(R.string.mappin_open_streetview));

			if (hasDIRECTIONS)
				menu.add(0, R.id.menu_mappin_opendirections, order++,
						getString(R.string.mappin_open_directions));
			return true;
		}

		// Returning false outside view mode keeps the menu from showing.
		return false;
	}

	@Override
	public void openOptionsMenu() {
		// The menu button does nothing in pick mode, where the menu would have no items.
		if (postmap) {
			super.openOptionsMenu();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
		case R.id.menu_mappin_opengmaps:
			onClickOpenGoogleMap();
			break;

		case R.id.menu_mappin_openstreetview:
			onClickOpenStreetView();
			break;

		case R.id.menu_mappin_opendirections:
			onClickOpenDirections();
			break;

		default:
			handled = super.onOptionsItemSelected(item);
			break;
		}

		return handled;
	}

	public void fetchStreetName(String latitude, String longitude) {
		// Each replace swaps every occurrence, and the template holds one @ and one #. For 40.4168
		// and -3.7038 the query becomes latlng=40.4168,-3.7038&sensor=true on the configured host.
		String url = mapsApi.replace("http://maps.googleapis.com", getString(R.string.google_maps_host)).replace("@", latitude).replace("#", longitude);
		aClient.get(url, new JsonHttpResponseHandler() {
			// Per-request flags, so each reply looks for a street and a city afresh, and the first
			// match of each wins.
			boolean streetSetted = false, citySetted = false;

			// In pick mode a reply for a point the camera has since left is ignored, whatever order
			// the replies come in.
			boolean isStale() {
				// latitude and longitude here are this request's parameters, not the fields.
				// selectedLatitude stays null in view mode, so there no reply is dropped.
				return selectedLatitude != null && !(latitude.equals(selectedLatitude) && longitude.equals(selectedLongitude));
			}

			// A reply that is not JSON (an HTML page, for one) comes back as plain text; it fails
			// as a network error does, so the fetching label and the previous address do not stay.
			@Override
			protected Object parseResponse(String responseBody) throws JSONException {
				Object parsed = super.parseResponse(responseBody);
				if (parsed instanceof String)
					throw new JSONException("Not a JSON reply");
				return parsed;
			}

			@Override
			public void onFailure(Throwable e) {
				if (isStale())
					return;
				// No address is known for this point, so the previous point's is not kept.
				selectedSubLocality = selectedStreet = selectedLocality = null;
				map_pin_center_label.setText(getString(R.string.arpera_unknown_location));
			}

			@Override
			public void onSuccess(JSONObject response) {
				if (isStale())
					return;
				// Clearing first means a reply that lacks a field never shows the previous point's
				// value for it.
				selectedSubLocality = null;
				selectedStreet = selectedLocality = null;
				try {
					JSONArray results = response.getJSONArray("results");
					// Walks every result, then its components, then each component's type list,
					// all in reply order, so earlier results take precedence.
					for (int k = 0; k < results.length(); k++) {
						JSONObject result = results.getJSONObject(k);
						if (result.has("address_components")) {
							JSONArray array = result
									.getJSONArray("address_components");
							for (int i = 0; i < array.length(); i++) {
								JSONObject obj = array.getJSONObject(i);
								if (obj.has("types")) {
									JSONArray arr = obj.getJSONArray("types");
									for (int j = 0; j < arr.length(); j++) {
										String type = arr.getString(j);
										if (type.equalsIgnoreCase("route")) {
											if (obj.has("short_name")
													&& !streetSetted) {
												selectedStreet = obj
														.getString("short_name");
												streetSetted = true;
											}
										} else if (type
												.equalsIgnoreCase("locality")) {
											if (obj.has("long_name")
													&& !citySetted) {
												selectedLocality = obj
														.getString("short_name");
												citySetted = true;
											}
										} else if (type
												.equalsIgnoreCase("administrative_area_level_3")) {
											if (obj.has("long_name")
													&& !citySetted) {
												selectedSubLocality = obj
														.getString("short_name");
											}
										}
										// Once both are known, the label is set and the walk
										// stops, leaving later components unread.
										if (citySetted && streetSetted) {
											map_pin_center_label.setText(selectedStreet
													+ ", " + selectedLocality);
											return;
										}
									}
								}
							}
						}
					}
				} catch (Exception e) {
					// A malformed reply only ends the walk early; whatever was found before it
					// still reaches the label below.
					Log.e("Arpera", e.toString());
					e.printStackTrace();
				}
				if (citySetted && streetSetted) {
					map_pin_center_label.setText(selectedStreet + ", "
							+ selectedLocality);
				} else {
					// Unlike getPositionInfo, the label has no locality-only case: a locality
					// without a street or sub-locality shows the unknown-location string.
					if (selectedSubLocality != null && selectedLocality != null)
						map_pin_center_label.setText(selectedSubLocality + ", "
								+ selectedLocality);
					else {
						map_pin_center_label.setText(getString(R.string.arpera_unknown_location));
					}
				}
			}
		});
	}
}
