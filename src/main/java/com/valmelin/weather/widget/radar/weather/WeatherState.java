package com.valmelin.weather.widget.radar.weather;

/**
 * State shared by the forecast screens: the view counter and the ad-unit names their ads are loaded
 * with (util.AdHelper).
 */
public class WeatherState {
    /** Bumped each time a forecast list view is created. */
    public static int viewCreations = 0;
    /** Ad unit of the ad rows in the forecast lists. */
    public static String hourlyAd = "list_native";
    /** Ad unit of the banners. */
    public static String bannerAdUnit = "banner";
    /** Ad unit of the home ad page. */
    public static String HOME_NATIVE_AD = "home_native";
}
