/*
 * Stand-in for Google Play services' LocationServices (play-services-location); the Play services app is not on
 * this machine nor in Robolectric. FusedLocationApi hands requests to android.location.LocationManager.
 */
package com.google.android.gms.location;

import com.google.android.gms.common.api.Api;

public class LocationServices {
    public static final Api API = new Api();
    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();
}
