/*
 * Stand-in for Google Play services' fused LocationListener (play-services-location); the Play services app is not
 * on this machine nor in Robolectric. Fixes come from android.location.LocationManager, see LocationServices.
 */
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {
    void onLocationChanged(Location location);
}
