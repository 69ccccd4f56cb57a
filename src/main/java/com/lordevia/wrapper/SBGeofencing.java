/*
 * Static, single-listener geofence: startGeofencing registers a GPS listener on the main looper
 * and keeps it, with the inside flag, in static fields, and stopGeofencing unregisters that
 * listener. Each location update is measured against the centre and radius read fresh from
 * SBAPIReceiverService.remoteConfig. Only crossings start or stop the service, through
 * SBAPIReceiverService.instance, and both static fields are used without null checks once updates
 * arrive.
 */
package com.lordevia.wrapper;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.lordevia.api.receiver.SBAPIReceiverService;

/**
 * Starts the listening service while the device is within the configured radius of the configured
 * point, and stops it when the device leaves.
 */
public class SBGeofencing {
    private static final String TAG = "SBGeofencing";
    private static LocationListener locationListener;
    private static boolean inside = false;

    @SuppressLint("MissingPermission")
    public static void startGeofencing(final Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Reset so that the first update inside the radius counts as an entry and starts the
        // service.
        inside = false;
        locationListener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                SBRemoteConfig config = SBAPIReceiverService.remoteConfig;
                float[] distance = new float[1];
                Location.distanceBetween(location.getLatitude(), location.getLongitude(),
                        config.getGeofenceLatitude(), config.getGeofenceLongitude(), distance);
                // Example: with radius 100, an update 80 m away is inside and, coming from
                // outside, starts the service; a later update 150 m away stops it, and further
                // updates on the same side change nothing.
                boolean nowInside = distance[0] <= config.getGeofenceRadius();
                SBLogHelper.d(TAG, "distance " + distance[0] + ", inside " + nowInside);
                if (nowInside && !inside) {
                    SBAPIReceiverService.instance.startSBService(context);
                } else if (!nowInside && inside) {
                    SBAPIReceiverService.instance.stopSBService(context);
                }
                inside = nowInside;
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onProviderDisabled(String provider) {
            }
        };
        // GPS only, at most every 10000 ms and with no minimum distance; callbacks run on the main
        // thread.
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 10000, 0, locationListener, Looper.getMainLooper());
    }

    public static void stopGeofencing(Context context) {
        if (locationListener != null) {
            LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            locationManager.removeUpdates(locationListener);
            locationListener = null;
        }
    }
}
