package com.utility;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/*
 * Stand-in for the small "com.utility" helper library the app was built with (no registry serves
 * it): typed key/value storage over android.content.SharedPreferences.
 */
public class SharedPreference {

    public enum PreferenceMode {
        MODE_PRIVATE
    }

    private static PreferenceMode mode;

    /** MODE_PRIVATE keeps the values in a file of their own; until it is set they are in the app's default file. */
    public static void setPreferenceMode(Context context, PreferenceMode preferenceMode) {
        mode = preferenceMode;
    }

    private static SharedPreferences prefs(Context context) {
        if (mode == PreferenceMode.MODE_PRIVATE) {
            return context.getSharedPreferences(context.getPackageName() + "_utility", Context.MODE_PRIVATE);
        }
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static String getString(Context context, String key, String defValue) {
        return prefs(context).getString(key, defValue);
    }

    public static void setString(Context context, String key, String value) {
        prefs(context).edit().putString(key, value).apply();
    }

    public static int getInt(Context context, String key, int defValue) {
        return prefs(context).getInt(key, defValue);
    }

    public static void setInt(Context context, String key, int value) {
        prefs(context).edit().putInt(key, value).apply();
    }

    public static boolean getBoolean(Context context, String key, boolean defValue) {
        return prefs(context).getBoolean(key, defValue);
    }

    public static void setBoolean(Context context, String key, boolean value) {
        prefs(context).edit().putBoolean(key, value).apply();
    }
}
