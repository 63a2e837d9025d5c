// Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads), which no registry here serves.
// Listener of an ad view; the stand-in only ever reports onAdFailedToLoad.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdLoaded() {
    }
}
