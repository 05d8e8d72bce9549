/*
 * Obtains a device location through LocationManager and passes it to a caller-supplied
 * LocationResult. getLocation checks whether the GPS and network providers are enabled and
 * registers a listener on each enabled one. It then reports the newer cached fix right away with
 * lastKnown true, or null if neither provider has one. The first live fix from either listener is
 * reported with lastKnown false and unregisters both listeners, so the callback can fire twice per
 * request. The manager, the enabled flags and the callback are fields set by getLocation, so it
 * must run before removeAllUpdates or getLastLocation.
 */
package com.dralara.arpera.tools;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

import java.util.Timer;
import java.util.TimerTask;

public class ArperaLocation {

    LocationManager lm;
    LocationResult locationResult;
    boolean gps_enabled = false;
    boolean network_enabled = false;
    Timer timer1;

    /**
     * Returns false without registering listeners or calling back when neither provider is
     * enabled; otherwise returns true.
     */
    public boolean getLocation(Context context, LocationResult result) {
        //I use LocationResult callback class to pass location value from ArperaLocation to user code.
        locationResult = result;
        // The manager is fetched once and reused by later calls.
        if (lm == null)
            lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        //exceptions will be thrown if provider is not permitted.
        try {
            gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception ex) {
        }
        try {
            network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception ex) {
        }

        //don't start listeners if no provider is enabled
        if (!gps_enabled && !network_enabled) return false;

        if (gps_enabled) {
            Log.d("Arpera", "GPSENABLED");
            // A minimum time and distance of zero ask the provider for updates as often as it
            // produces them.
            lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListenerGps);
        }
        if (network_enabled){
            Log.d("Arpera", "NETWORKENABLED");
            lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListenerNetwork);
        }

        // Errors while reading cached fixes are only printed, so getLocation still returns true.
        try {
            getLastLocation();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return true;
    }

    public void removeAllUpdates() {
        lm.removeUpdates(locationListenerGps);
        lm.removeUpdates(locationListenerNetwork);
    }

    /**
     * Example: a GPS fix timed 1000 and a network fix timed 2000 reports the network fix; equal
     * times also pick the network fix.
     */
    public void getLastLocation() {
        Location net_loc = null, gps_loc = null;
        if (gps_enabled)
            gps_loc = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        if (network_enabled)
            net_loc = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

        //if there are both values use the latest one
        if (gps_loc != null && net_loc != null) {
            if (gps_loc.getTime() > net_loc.getTime())
                locationResult.gotLocation(gps_loc, true);
            else
                locationResult.gotLocation(net_loc, true);
            return;
        }

        if (gps_loc != null) {
            locationResult.gotLocation(gps_loc, true);
            return;
        }
        if (net_loc != null) {
            locationResult.gotLocation(net_loc, true);
            return;
        }
        locationResult.gotLocation(null, true);
    }

    /**
     * After delivering its fix, each listener unregisters itself and the other listener.
     */
    LocationListener locationListenerGps = new LocationListener() {
        public void onLocationChanged(Location location) {
            locationResult.gotLocation(location, false);
            lm.removeUpdates(this);
            lm.removeUpdates(locationListenerNetwork);
        }

        public void onProviderDisabled(String provider) {
        }

        public void onProviderEnabled(String provider) {
        }

        public void onStatusChanged(String provider, int status, Bundle extras) {
        }
    };

    LocationListener locationListenerNetwork = new LocationListener() {
        public void onLocationChanged(Location location) {
            locationResult.gotLocation(location, false);
            lm.removeUpdates(this);
            lm.removeUpdates(locationListenerGps);
        }

        public void onProviderDisabled(String provider) {
        }

        public void onProviderEnabled(String provider) {
        }

        public void onStatusChanged(String provider, int status, Bundle extras) {
        }
    };

    /**
     * lastKnown is true for cached fixes and false for live ones; location is null when neither
     * enabled provider has a cached fix.
     */
    public static abstract class LocationResult {
        public abstract void gotLocation(Location location, boolean lastKnown);
    }

    /**
     * Makes the same newest-cached-fix choice as getLastLocation, packaged as a TimerTask body.
     */
    class GetLastLocation extends TimerTask {
        @Override
        public void run() {
            Location net_loc = null, gps_loc = null;
            if (gps_enabled)
                gps_loc = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (network_enabled)
                net_loc = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

            //if there are both values use the latest one
            if (gps_loc != null && net_loc != null) {
                if (gps_loc.getTime() > net_loc.getTime())
                    locationResult.gotLocation(gps_loc, true);
                else
                    locationResult.gotLocation(net_loc, true);
                return;
            }

            if (gps_loc != null) {
                locationResult.gotLocation(gps_loc, true);
                return;
            }
            if (net_loc != null) {
                locationResult.gotLocation(net_loc, true);
                return;
            }
            locationResult.gotLocation(null, true);
        }
    }
}
