/*
 * Reads and writes settings that all home-screen widgets share: background opacity, whether a tap
 * opens the calendar or the alarm, whether the setting button shows, and the saved
 * current-location place.
 */
package com.valmelin.weather.widget.radar.widgets;

import android.content.Context;

import com.utility.SharedPreference;
import com.valmelin.weather.widget.radar.database.PreferenceHelper;
import com.valmelin.weather.widget.radar.models.location.Address;

/**
 * Settings shared by all home-screen widgets.
 */
public class WidgetPrefs {
    /**
     * Preference keys. Opacity is kept as a whole percent, not as a float.
     */
    private static final String KEY_OPACITY = "WIDGET_OPACITY_PERCENT";
    private static final String KEY_OPEN_CALENDAR = "WIDGET_OPEN_CALENDAR_ENABLED";
    private static final String KEY_OPEN_ALARM = "WIDGET_OPEN_ALARM_ENABLED";
    private static final String KEY_SETTING_BUTTON = "WIDGET_SETTING_BUTTON_VISIBLE";

    /** The current-location place saved by LocationService, null when none. */
    public static Address getAddress(Context context) {
        // Reads the object stored under KEY_OBJECT_ADDRESS and casts it to Address.
        return (Address) PreferenceHelper.getObjectSPR("KEY_OBJECT_ADDRESS", Address.class, context);
    }

    /** Background opacity of the widgets, 0 to 1 (stored in whole percent). */
    public static float getWidgetOpacity(Context context) {
        // Defaults to 50, so the opacity is 0.5 until one is set.
        return SharedPreference.getInt(context, KEY_OPACITY, 50) / 100f;
    }

    public static void setWidgetOpacity(Context context, float opacity) {
        // Rounds to a whole percent, so 0.256 is saved as 26 and read back as 0.26.
        SharedPreference.setInt(context, KEY_OPACITY, Math.round(opacity * 100));
    }

    public static boolean isOpenCalendarEnabled(Context context) {
        // The calendar and alarm taps and the setting button all default to enabled.
        return SharedPreference.getBoolean(context, KEY_OPEN_CALENDAR, true);
    }

    public static void setOpenCalendarEnabled(Context context, boolean enabled) {
        SharedPreference.setBoolean(context, KEY_OPEN_CALENDAR, enabled);
    }

    public static boolean isOpenAlarmEnabled(Context context) {
        return SharedPreference.getBoolean(context, KEY_OPEN_ALARM, true);
    }

    public static void setOpenAlarmEnabled(Context context, boolean enabled) {
        SharedPreference.setBoolean(context, KEY_OPEN_ALARM, enabled);
    }

    public static boolean isSettingButtonVisible(Context context) {
        return SharedPreference.getBoolean(context, KEY_SETTING_BUTTON, true);
    }

    public static void setSettingButtonVisible(Context context, boolean visible) {
        SharedPreference.setBoolean(context, KEY_SETTING_BUTTON, visible);
    }
}
