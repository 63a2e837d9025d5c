package com.valmelin.weather.widget.radar.util;

/**
 * Items a drawer menu hands to its listener.
 */
public class NavigationMenus {

    public enum NavigationItem {
        HOME,
        MANAGER_LOCATION,
        WEATHER_FORECAST
    }
}
