/*
 * Wraps the default SharedPreferences with typed getters and setters. The getters fall back to "",
 * false or 0 when a key is missing. Objects go through Gson: saveObjectSPR writes the JSON text as
 * a string, and getObjectSPR parses it back into the requested type.
 */
package com.valmelin.weather.widget.radar.database;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.gson.Gson;
import com.valmelin.weather.widget.radar.layers.WeatherRadarTypes;

import java.lang.reflect.Type;

/**
 * Key/value settings in the app's default SharedPreferences; objects are kept as Gson JSON.
 */
public class PreferenceHelper {

    private static SharedPreferences prefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static String getStringKey(String key, Context context) {
        // Missing keys read as "" here, while getObjectSPR below uses null to tell absent from
        // present.
        return prefs(context).getString(key, "");
    }

    public static void saveStringSPR(String key, String value, Context context) {
        // apply updates the in-memory map at once and writes to disk in the background, so a read
        // right after a save sees the new value.
        prefs(context).edit().putString(key, value).apply();
    }

    public static boolean getBooleanSPR(String key, Context context) {
        return prefs(context).getBoolean(key, false);
    }

    public static void saveBooleanSPR(String key, boolean value, Context context) {
        prefs(context).edit().putBoolean(key, value).apply();
    }

    public static int getIntSPR(String key, Context context) {
        return prefs(context).getInt(key, 0);
    }

    public static void saveIntSPR(String key, int value, Context context) {
        prefs(context).edit().putInt(key, value).apply();
    }

    public static void saveObjectSPR(Object object, String key, Context context) {
        saveStringSPR(key, new Gson().toJson(object), context);
    }

    /**
     * Returns null when nothing is stored under the key.
     */
    public static Object getObjectSPR(String key, Type type, Context context) {
        // A fresh Gson is used per call. The Type lets callers ask for generic types such as
        // ArrayList<Address> via a TypeToken.
        String json = prefs(context).getString(key, null);
        return json == null ? null : new Gson().fromJson(json, type);
    }

    /**
     * The radar layer chosen on the radar screen (stored under "KEY_RADAR_TYPE"), else the default overlay.
     */
    public static String getRadarType(Context context) {
        // Reads the same key that RadarTypeMenuView writes on a tap.
        return prefs(context).getString("KEY_RADAR_TYPE", WeatherRadarTypes.defaultOverlay);
    }
}
