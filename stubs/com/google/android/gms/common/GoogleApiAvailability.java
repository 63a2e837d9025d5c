/*
 * Stand-in for Google Play services' GoogleApiAvailability (play-services-base). The Play services app is not on
 * this machine nor in Robolectric; this stand-in plays it, so it is always available.
 */
package com.google.android.gms.common;

import android.content.Context;

public class GoogleApiAvailability {
    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    public int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }
}
