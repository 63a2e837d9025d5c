package com.valmelin.weather.widget.radar.util;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

/**
 * Dates and times of a place given by its UTC offset in milliseconds (or its zone id), in the
 * language of the given context.
 */
public class DateFormatter {

    private static String format(Context context, long millis, TimeZone zone, String pattern) {
        Locale locale = context == null ? Locale.getDefault() : context.getResources().getConfiguration().locale;
        SimpleDateFormat format = new SimpleDateFormat(pattern, locale);
        format.setTimeZone(zone);
        return format.format(new Date(millis));
    }

    private static TimeZone offsetZone(int offsetMillis) {
        return new SimpleTimeZone(offsetMillis, "GMT");
    }

    public static String formatDate(Context context, long millis, int offsetMillis, String pattern) {
        return format(context, millis, offsetZone(offsetMillis), pattern);
    }

    /** In the user's date format. */
    public static String formatDate(Context context, long millis, int offsetMillis) {
        return formatDate(context, millis, offsetMillis, WeatherUtils.getDateFormat(context));
    }

    /** In the user's date format, in the IANA zone (device zone when null). */
    public static String formatDate(Context context, long millis, String timeZoneId) {
        return format(context, millis, timeZoneId == null ? TimeZone.getDefault() : TimeZone.getTimeZone(timeZoneId),
                WeatherUtils.getDateFormat(context));
    }

    public static String formatTime(Context context, long millis, int offsetMillis, String pattern) {
        return format(context, millis, offsetZone(offsetMillis), pattern);
    }

    public static String formatCurrentTime(Context context, int offsetMillis, String pattern) {
        return formatTime(context, System.currentTimeMillis(), offsetMillis, pattern);
    }

    /** Today's weekday and date at the place, e.g. "Monday, 05/03/2024". */
    public static String formatCurrentDate(Context context, int offsetMillis) {
        return formatDate(context, System.currentTimeMillis(), offsetMillis, "EEEE, " + WeatherUtils.getDateFormat(context));
    }
}
