package com.valmelin.weather.widget.radar.weather;

import com.google.android.gms.ads.AdView;

/**
 * Keeps the radar screen's banner.
 */
public class BannerHolder {
    public static AdView radarBanner;
}
