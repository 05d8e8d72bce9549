/*
 * Static checks of device state: an active network, mounted external storage, and enabled location
 * providers, each read from a system service at the moment of the call.
 */
package com.dralara.arpera;

import android.content.Context;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

public class EnvironmentState {
	
	public static boolean hasInternet(Context mContext)
	{
		ConnectivityManager connectivityManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = connectivityManager.getActiveNetworkInfo();

		// With no active network netInfo is null and the result is false; a network that is still
		// connecting already counts as online.
		return (netInfo != null && netInfo.isConnectedOrConnecting()) ? true : false;
	}

	public static boolean checkState() {
		String state = Environment.getExternalStorageState();
		// Storage mounted read-only reports MEDIA_MOUNTED_READ_ONLY instead, so it gives false
		// here.
		return Environment.MEDIA_MOUNTED.equals(state);
	}
	
	public static boolean hasLocationServices(Context mContext){
		LocationManager lm = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
		boolean gps_enabled = false;
		boolean network_enabled = false;
		// Each provider query has its own try, so a provider whose query throws stays false
		// without hiding the result of the other.
		try {
			gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
		} catch (Exception ex) {
		}
		try {
			network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		} catch (Exception ex) {
		}
		return gps_enabled || network_enabled; 
	}
	
	public static boolean hasGPSService(Context mContext){
		LocationManager lm = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
		boolean gps_enabled = false;
		try {
			gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
		} catch (Exception ex) {
		}
		return gps_enabled;
	}
}
