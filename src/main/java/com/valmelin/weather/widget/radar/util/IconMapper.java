/*
 * Maps the weather service's icon name to one of six widget background drawables, grouping kindred
 * conditions: partly cloudy shares the clear background of its time of day, thunderstorm shares
 * rain, and sleet and hail share snow.
 */
package com.valmelin.weather.widget.radar.util;

import simple.weather.forecastandradar.R;

/**
 * Widget background per weather icon name.
 */
public class IconMapper {

    /** Unknown or null icon names get the cloudy background. */
    public static int getWidgetBackground(String icon) {
        // A switch on a null String throws NullPointerException, so null is handled before it.
        if (icon == null) {
            return R.drawable.bg_widget_cloudy;
        }
        switch (icon) {
            case "clear-day":
            case "partly-cloudy-day":
                return R.drawable.bg_widget_clear_day;
            case "clear-night":
            case "partly-cloudy-night":
                return R.drawable.bg_widget_clear_night;
            case "rain":
            case "thunderstorm":
                return R.drawable.bg_widget_rain;
            case "snow":
            case "sleet":
            case "hail":
                return R.drawable.bg_widget_snow;
            case "fog":
                return R.drawable.bg_widget_fog;
            // Any name not listed above, such as "wind", lands here.
            default:
                return R.drawable.bg_widget_cloudy;
        }
    }
}
