package com.valmelin.weather.widget.radar.util;

import android.content.Context;

import com.valmelin.weather.widget.radar.database.PreferenceHelper;
import com.valmelin.weather.widget.radar.models.GeoPlace;

/**
 * Keeps the last place found for the device's location (coordinates and its full and short names).
 */
public class PlaceStorage {
    public static final String KEY_GEO_PLACE = "KEY_GEO_PLACE";

    public static void savePlace(Context context, GeoPlace place) {
        PreferenceHelper.saveObjectSPR(place, KEY_GEO_PLACE, context);
    }
}
