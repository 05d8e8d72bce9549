/*
 * Reverse-geocodes a latitude and longitude with an asynchronous GET to a geocoding URL built on
 * the given host. The handler strips the callback wrapper from the reply and reads the first
 * location's adminArea5 and adminArea1 into a LocationResult. That result gets the requested
 * coordinates, is stored in the last* fields, and is passed to the listener if one is set. A JSON
 * parse error only prints a stack trace, and the listener is not called.
 */
package com.dralara.arpera.server;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GeoDecoding
{
	
	public interface OnGeoDecodingResultListener
	{
		void onLocationDecoded(LocationResult decodedLocation);
	}
	
	
	/**
	 * Inner, non-static class, so it can only be created through a GeoDecoding instance.
	 */
	public class LocationResult{
    	public double latitude;
    	public double longitude;
    	public String city;
    	public String country;
    	
    	
    	public LocationResult(double lat, double lon, String city, String country)
    	{
    		this.latitude = lat;	this.longitude = lon; this.city = city; this.country = country;
    	}
    	
    	
    	/**
    	 * Reads only results[0].locations[0]. City and country stay null when their keys are
    	 * absent, and the coordinates stay 0.0 for the caller to fill in. An empty array makes
    	 * getJSONObject(0) throw JSONException.
    	 */
    	public LocationResult(JSONObject receivedObject) throws JSONException
    	{
 
    		if (receivedObject.has("results"))
    		{
    			JSONArray resultsArray = receivedObject.getJSONArray("results");
    			if (resultsArray.getJSONObject(0).has("locations"))
    			{
    				JSONArray locationsArray =  resultsArray.getJSONObject(0).getJSONArray("locations");
    				
    				if (locationsArray.getJSONObject(0).has("adminArea5"))
    				{
    					city =locationsArray.getJSONObject(0).getString("adminArea5");
    				}
    				if (locationsArray.getJSONObject(0).has("adminArea1"))
    				{
    					country =locationsArray.getJSONObject(0).getString("adminArea1");
    				}
    			}
    		}
    		
    		
    	}
    	
    	@Override
    	public String toString()
    	{
 
            String strLat   = "Lat: " + String.valueOf(latitude) +" Lon: " + String.valueOf(longitude) + "\n";
            String strCity  = "City: " + city  + "\n--";
            return "--\nLocation Result\n" + strLat + strCity;
        }

	}
	
	OnGeoDecodingResultListener onGeoDecodingResultListener;
	
	/**
	 * The '@' and '#' placeholders are replaced by latitude and longitude on each request.
	 */
	String urlAPI = "/geocoding/v1/reverse?key=YOUR_MAPQUEST_API_KEY&callback=renderReverse&location=@,#";

	AsyncHttpClient httpClient;
	
	
	/**
	 * These hold -1, -1 and "" until the first successful decode, and are then overwritten inside
	 * the response callback.
	 */
	double lastLatitude;
	double lastLongitude;
	
	String lastLocation;
	
	
	public GeoDecoding(String host)
	{
		// The host is prepended once here, and every request reuses the combined template.
		urlAPI = host + urlAPI;
		onGeoDecodingResultListener = null;
		lastLatitude = -1;
		lastLongitude = -1;
		lastLocation = "";
		
		httpClient = new AsyncHttpClient();
	}
	
	public void requestReverseGeoDecoding(final double latitude, final double longitude)
	{
		//here, we must to change the @ symbol by latitude
		//and replace the # with the longitude
		String finalURL = urlAPI.replace("@", String.valueOf(latitude));
		// For example, 40.4 and -3.7 give "location=40.4,-3.7". A double's text never contains '@'
		// or '#', so the second replace cannot hit the first value.
		finalURL = finalURL.replace("#", String.valueOf(longitude));
		
		httpClient.get(finalURL, new RequestParams(),
				new AsyncHttpResponseHandler()
				{

					@Override
					public void onSuccess(String success) {
						try	{
							// cut the leading "renderReverse(" and the two trailing characters of the callback wrapper
							String jsonString = success.substring(14, success.length()-2);
							LocationResult decodedLocation = new LocationResult( new JSONObject(jsonString));
							
							// The JSON constructor does not set coordinates, so they are copied
							// from the captured request arguments.
							decodedLocation.latitude = latitude;
							decodedLocation.longitude = longitude;
							
							lastLatitude	= latitude;	
							lastLongitude	= longitude;
							lastLocation	= decodedLocation.city;
							
							if(onGeoDecodingResultListener!=null)
								onGeoDecodingResultListener.onLocationDecoded(decodedLocation);
							
						}
						catch (JSONException e){
							e.printStackTrace();
						}
						
					}
					
					@Override
					public void onFailure(Throwable e, String errorMsg) {
					}
					
				});
	}
	
	
	public void setOnGeoDecodingResultListener(OnGeoDecodingResultListener geoDecodingResultListener)
	{
		onGeoDecodingResultListener = geoDecodingResultListener ;
	}
	
}
