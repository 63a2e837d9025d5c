package com.valmelin.weather.widget.radar.layers;

import android.content.Context;

import com.valmelin.weather.widget.radar.models.radar.RadarType;

import java.util.List;

public class RadarTypeProvider {

    // Chooses between the overlay list of the web map and the default layer list
    public static boolean useWeatherRadarTypes = true;

    /**
     * The static flag is read on each call, so changing it only affects lists built afterwards.
     * True, the default, selects WeatherRadarTypes.
     */
    public static List<RadarType> selectRadarTypes(Context context) {
        if (useWeatherRadarTypes) {
            return WeatherRadarTypes.buildRadarTypes(context);
        } else {
            return DefaultRadarTypes.getRadarTypes(context);
        }
    }
}
