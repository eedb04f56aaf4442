/*
 * Receives Android location updates, keeps the latest longitude and latitude, and decides when the
 * fix has settled. The state is static, so every instance and the static getters share the same
 * values. A longitude of exactly 0 counts as no fix and clears the flags and the count.
 */
package solvovex;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

public class gpsListener implements LocationListener
{
    /**
     * This is the number of consecutive nearly unchanged fixes needed before the signal counts as
     * stable.
     */
    private static int GPS_SIGNAL_STABLE=20;
    private static double longitude = 0.0;
    private static double latitude = 0.0;
    private static double lastLongitude=0.0;
    private static int longitudeCount = 0;
    public static boolean foundStableGPS=false;
    public static boolean foundAGPS=false;

    boolean GPSisEnabled = false;
    boolean NetworkisEnabled = false;

    @Override
        public void onLocationChanged(Location loc)
        {
            longitude = loc.getLongitude();
            latitude = loc.getLatitude();

            if (Math.abs(longitude) > 0) {
                foundAGPS=true;
                // count consecutive fixes whose longitude barely moves
                if (Math.abs(lastLongitude - longitude) < 0.000555556) {if (Math.abs(longitude)>0) longitudeCount++;} else longitudeCount=0;
                if (longitudeCount >= GPS_SIGNAL_STABLE) foundStableGPS=true;
                lastLongitude = longitude;
            } else {
                foundAGPS=false;
                foundStableGPS=false;
                longitudeCount=0;
                lastLongitude=longitude;
            }
        }

    public static double getLongitude() { return longitude; }
    public static double getLatitude() { return latitude; }
    public boolean gpsSignalStable() { return foundStableGPS; }
    public void resetGPS() {foundStableGPS = false;foundAGPS = false;longitudeCount = 0;longitude = 0.0;lastLongitude=longitude;latitude = 0.0;}
    public boolean gpsFound() { return foundAGPS; }

    @Override
        public void onProviderDisabled(String provider)
        {
        }

    @Override
        public void onProviderEnabled(String provider)
        {
        }

    @Override
        public void onStatusChanged(String provider, int status, Bundle extras)
        {
        }
}
