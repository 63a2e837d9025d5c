/*
 * Stand-in for Google Play services' FusedLocationProviderApi (play-services-location); the Play services app is
 * not on this machine nor in Robolectric. A request goes to android.location.LocationManager (GPS for high
 * accuracy when enabled, else the network provider) and each fix reaches the listener on the main thread, at most
 * numUpdates times and only while the client stays connected. A new request replaces the listener's previous one.
 */
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.Map;

public class FusedLocationProviderApi {
    private final Map<LocationListener, android.location.LocationListener> requests = new HashMap<>();

    public void requestLocationUpdates(final GoogleApiClient client, final LocationRequest request,
                                       final LocationListener listener) {
        final LocationManager lm = (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
        android.location.LocationListener previous = requests.remove(listener);
        if (previous != null) {
            lm.removeUpdates(previous);
        }
        String provider = request.priority == LocationRequest.PRIORITY_HIGH_ACCURACY
                && lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
                ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
        android.location.LocationListener forward = new android.location.LocationListener() {
            private int delivered;

            @Override
            public void onLocationChanged(Location location) {
                if (client.isConnected()) {
                    listener.onLocationChanged(location);
                }
                if (!client.isConnected() || ++delivered >= request.numUpdates) {
                    lm.removeUpdates(this);
                    requests.remove(listener, this);
                }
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
        requests.put(listener, forward);
        long minTime = request.fastestInterval >= 0 ? request.fastestInterval : request.interval;
        lm.requestLocationUpdates(provider, minTime, 0, forward, Looper.getMainLooper());
    }
}
