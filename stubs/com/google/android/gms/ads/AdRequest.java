// Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads), which no registry here serves.
// An ad request; it carries nothing, since the stand-in never serves an ad.
package com.google.android.gms.ads;

public class AdRequest {
    public static final int ERROR_CODE_NO_FILL = 3;

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
