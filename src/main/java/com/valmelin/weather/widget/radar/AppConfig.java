package com.valmelin.weather.widget.radar;

/**
 * Build flags parsed from fixed strings: testing is on, debug and preview are off.
 */
public final class AppConfig {
    public static final boolean ENABLE_DEBUG = Boolean.parseBoolean("false");
    public static final boolean ENABLE_TESTING = Boolean.parseBoolean("true");
    public static final boolean ENABLE_PREVIEW = Boolean.parseBoolean("false");
    // This build is the free version: ads are on, and the "get full version" row stays visible.
    public static final boolean adsEnabled = true;
    public static final boolean isFullVersion = false;

}
