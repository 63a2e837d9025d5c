package com.valmelin.weather.widget.radar;

/**
 * Build flags parsed from fixed strings: testing is on, debug and preview are off.
 */
public final class AppConfig {
    public static final boolean ENABLE_DEBUG = Boolean.parseBoolean("false");
    public static final boolean ENABLE_TESTING = Boolean.parseBoolean("true");
    public static final boolean ENABLE_PREVIEW = Boolean.parseBoolean("false");
    // Ads stay off (adsEnabled and enabled name the same ads flag). This build is the free version,
    // so the "get full version" row stays visible.
    public static boolean adsEnabled = false;
    public static boolean enabled = adsEnabled;
    public static boolean isFullVersion = false;

}
