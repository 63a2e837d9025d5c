/*
 * Stand-in for Google Play services' ConnectionResult (play-services-base). The Play services app is not on this
 * machine nor in Robolectric, so the app's location client runs on this plain stand-in; only what the app uses.
 */
package com.google.android.gms.common;

public class ConnectionResult {
    public static final int SUCCESS = 0;
    public static final int API_UNAVAILABLE = 16;

    final int errorCode;

    public ConnectionResult(int errorCode) {
        this.errorCode = errorCode;
    }
}
