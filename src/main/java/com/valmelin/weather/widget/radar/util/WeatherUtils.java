/*
 * Turns the weather service's raw US-unit values into the units and localized labels the user
 * chose, reads the setting and state flags kept in preferences, opens system screens, and keeps
 * the two home-screen widget providers refreshed. Unit choices are read from preferences on every
 * call, so a changed setting shows at the next format with nothing cached here. To refresh a
 * widget, its list views are notified and then an APPWIDGET_UPDATE broadcast is sent to its
 * provider; markWidgetUpdated records a per-widget time that scheduleWidgetRefresh uses to place
 * the next background job. The loading dialog is the one piece of static mutable state, shared by
 * showLoadingDialog and dismissLoadingDialog.
 */
package com.valmelin.weather.widget.radar.util;

import android.app.Activity;
import android.app.ProgressDialog;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.AlarmClock;
import android.provider.CalendarContract;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.Layout;
import android.text.TextUtils;
import android.widget.TextView;

import com.evernote.android.job.JobManager;
import com.evernote.android.job.JobRequest;
import com.evernote.android.job.util.support.PersistableBundleCompat;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.utility.DebugLog;
import com.utility.SharedPreference;
import com.valmelin.weather.widget.radar.database.PreferenceHelper;
import com.valmelin.weather.widget.radar.job.WidgetRefreshJob;
import com.valmelin.weather.widget.radar.models.Precipitation;
import com.valmelin.weather.widget.radar.models.Pressure;
import com.valmelin.weather.widget.radar.models.Settings;
import com.valmelin.weather.widget.radar.models.WindSpeed;
import com.valmelin.weather.widget.radar.models.location.Address;
import com.valmelin.weather.widget.radar.models.weather.WeatherEntity;
import com.valmelin.weather.widget.radar.widgets.transparent.WidgetTransparentProvider_5x3;
import com.valmelin.weather.widget.radar.widgets.transparent.WidgetTransparentProvider_5x4;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import simple.weather.forecastandradar.R;

/**
 * Weather helpers shared by the screens, dialogs and widgets. Raw weather values are in the
 * service's US units: °F, mph, inches, hPa.
 */
public class WeatherUtils {

    /**
     * isAutoUpdateEnabled and updateWidgets look only at these providers, so widgets of any other
     * provider are neither counted nor refreshed by them.
     */
    private static final Class<?>[] WIDGET_PROVIDERS = {WidgetTransparentProvider_5x3.class, WidgetTransparentProvider_5x4.class};
    /**
     * 30 minutes, i.e. 1,800,000 ms, between a widget's last update and its next scheduled
     * refresh.
     */
    private static final long WIDGET_REFRESH_INTERVAL = TimeUnit.MINUTES.toMillis(30);

    /**
     * At most one dialog is tracked: showing a new one dismisses the previous one first.
     */
    private static ProgressDialog loadingDialog;

    //region units
    public static double fahrenheitToCelsius(double fahrenheit) {
        // Multiplying by 5 before dividing by 9 keeps the math in double; a literal 5 / 9 would be
        // integer division and give 0. Example: 212°F gives (212 − 32) · 5 / 9 = 100°C.
        return (fahrenheit - 32) * 5 / 9;
    }

    public static double convertToKmh(double mph) {
        // 1 mile is exactly 1.609344 km, so 10 mph gives 16.09 km/h.
        return mph * 1.609344;
    }

    public static double convertToMs(double mph) {
        // 1 mph is exactly 0.44704 m/s, so 10 mph gives 4.47 m/s.
        return mph * 0.44704;
    }

    public static double convertToKnots(double mph) {
        // 10 mph gives 8.69 knots.
        return mph * 0.868976;
    }

    public static double convertToFts(double mph) {
        // 5280 feet per mile over 3600 seconds per hour: 10 mph gives 14.67 ft/s.
        return mph * 5280 / 3600;
    }

    public static double inchesToMm(double inches) {
        // 0.1 in gives 2.54 mm.
        return inches * 25.4;
    }

    public static double convertToMmHg(double hPa) {
        // 1013 hPa gives about 759.8 mmHg.
        return hPa * 0.750062;
    }

    public static double convertToInHg(double hPa) {
        // 1013 hPa gives about 29.91 inHg.
        return hPa * 0.0295300;
    }

    public static boolean isFahrenheit(Context context) {
        // The flag is stored as text, so only "true" in any letter case means Fahrenheit; any
        // other value means Celsius.
        return Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", context));
    }

    public static boolean is12HourFormat(Context context) {
        // As with the temperature flag, only "true" in any case turns on the 12-hour clock.
        return Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FORMAT_TIME_12H", context));
    }

    public static String getTimePattern(Context context) {
        // 14:05 reads as "02:05 PM" with the first pattern and "14:05" with the second.
        return is12HourFormat(context) ? "hh:mm a" : "HH:mm";
    }

    /** The chosen date pattern; unset or "SYSTEM_DATE_FORMAT" gives the system's date pattern. */
    public static String getDateFormat(Context context) {
        // An empty value means no choice was saved, and it falls through to the system pattern
        // just like the explicit "SYSTEM_DATE_FORMAT" value.
        String format = SharedPreference.getString(context, "DATE_FORMAT", "");
        if (!format.isEmpty() && !format.equalsIgnoreCase("SYSTEM_DATE_FORMAT")) {
            return format;
        }
        // The system date_format setting can be unset, in which case the locale's medium date
        // pattern is used.
        String system = android.provider.Settings.System.getString(context.getContentResolver(), "date_format");
        if (!TextUtils.isEmpty(system)) {
            return system;
        }
        java.text.DateFormat df = android.text.format.DateFormat.getMediumDateFormat(context);
        // A DateFormat that is not a SimpleDateFormat has no pattern to read, so the fixed
        // "dd/MM/yyyy" is returned.
        return df instanceof SimpleDateFormat ? ((SimpleDateFormat) df).toPattern() : "dd/MM/yyyy";
    }

    public static String getUnitName(Context context, WindSpeed unit) {
        // A null unit makes the switch throw NullPointerException; every constant not listed, Kmh
        // among them, gets the km label.
        switch (unit) {
            case Mph:
                return context.getString(R.string.distance_mi);
            case Ms:
                return context.getString(R.string.distance_ms);
            case Knot:
                return context.getString(R.string.distance_knot);
            case Fts:
                return context.getString(R.string.distance_fts);
            default:
                return context.getString(R.string.distance_km);
        }
    }

    public static String getUnitName(Context context, Pressure unit) {
        // Every constant not listed, mbar among them, gets the mbar label.
        switch (unit) {
            case mmHg:
                return context.getString(R.string.unit_mmHg);
            case inHg:
                return context.getString(R.string.unit_inHg);
            case hPa:
                return context.getString(R.string.unit_hPa);
            default:
                return context.getString(R.string.unit_mbar);
        }
    }

    public static String getUnitName(Context context, Precipitation unit) {
        // The == test reads nothing from the unit, so null and every value other than in get the
        // mm label.
        return context.getString(unit == Precipitation.in ? R.string.unit_in : R.string.unit_mm);
    }

    /** Wind speed in the WIND_SPEED_UNIT setting (default km/h); an unknown setting shows mph. */
    public static String getWindSpeedText(Context context, double mph) {
        // The stored text is compared with each constant's toString, so it has to match exactly.
        // Example with the default Kmh: 10 mph gives Math.round(16.09) = 16, followed by the km
        // label.
        String unit = SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString());
        if (unit.equals(WindSpeed.Kmh.toString())) {
            return Math.round(convertToKmh(mph)) + " " + context.getString(R.string.distance_km);
        } else if (unit.equals(WindSpeed.Ms.toString())) {
            return Math.round(convertToMs(mph)) + " " + context.getString(R.string.distance_ms);
        } else if (unit.equals(WindSpeed.Knot.toString())) {
            return Math.round(convertToKnots(mph)) + " " + context.getString(R.string.distance_knot);
        } else if (unit.equals(WindSpeed.Fts.toString())) {
            return Math.round(convertToFts(mph)) + " " + context.getString(R.string.distance_fts);
        }
        // Mph, and any stored text that matches no unit, end here and show the raw mph value
        // rounded.
        return Math.round(mph) + " " + context.getString(R.string.distance_mi);
    }

    /** Pressure in the PRESSURE_UNIT setting (default mbar, the same value as hPa). */
    public static String getPressureText(Context context, double hPa) {
        // Example with mmHg: 1013 hPa gives Math.round(759.8) = 760.
        String unit = SharedPreference.getString(context, "PRESSURE_UNIT", Pressure.mbar.toString());
        if (unit.equals(Pressure.mmHg.toString())) {
            return Math.round(convertToMmHg(hPa)) + " " + context.getString(R.string.unit_mmHg);
        } else if (unit.equals(Pressure.inHg.toString())) {
            return Math.round(convertToInHg(hPa)) + " " + context.getString(R.string.unit_inHg);
        } else if (unit.equals(Pressure.hPa.toString())) {
            // hPa and mbar print the same rounded number and differ only in the label; 1013.4
            // prints as 1013 in both.
            return Math.round(hPa) + " " + context.getString(R.string.unit_hPa);
        }
        return Math.round(hPa) + " " + context.getString(R.string.unit_mbar);
    }
    //endregion

    //region labels and icons
    private static final int[] DIRECTIONS = {R.string.dir_n, R.string.dir_ne, R.string.dir_e, R.string.dir_se,
            R.string.dir_s, R.string.dir_sw, R.string.dir_w, R.string.dir_nw};

    /** Eight compass points, each covering 45° centred on its bearing (0° = north). */
    public static String getWindDirection(double bearing, Context context) {
        // Negative and overlarge bearings are first folded into 0 to 360: −30 gives ((−30 % 360) +
        // 360) % 360 = 330, then 330 / 45 = 7.33 rounds to 7, which is NW. The final % 8 is needed
        // because 350 / 45 = 7.78 rounds to 8, which has to wrap to 0, N.
        int index = (int) Math.round(((bearing % 360) + 360) % 360 / 45.0) % 8;
        return context.getString(DIRECTIONS[index]);
    }

    /** WHO UV scale: 0-2 low, 3-5 moderate, 6-7 high, 8-10 very high, 11+ extreme. */
    public static String getUvIndexDescription(Context context, double uvIndex) {
        // The index is rounded before the comparisons, so 2.5 becomes 3 and reads as moderate.
        long uv = Math.round(uvIndex);
        if (uv < 3) {
            return context.getString(R.string.uv_low);
        } else if (uv < 6) {
            return context.getString(R.string.uv_moderate);
        } else if (uv < 8) {
            return context.getString(R.string.uv_high);
        } else if (uv < 11) {
            return context.getString(R.string.uv_very_high);
        }
        return context.getString(R.string.uv_extreme);
    }

    /** "snow" and "sleet" have their own label; anything else (also no type) reads as rain. */
    public static String getPrecipTypeName(Context context, String precipType) {
        // "snow".equalsIgnoreCase(null) is false, so a null type reaches the rain label without
        // any exception.
        if ("snow".equalsIgnoreCase(precipType)) {
            return context.getString(R.string.precip_snow);
        } else if ("sleet".equalsIgnoreCase(precipType)) {
            return context.getString(R.string.precip_sleet);
        }
        return context.getString(R.string.precip_rain);
    }

    /**
     * Uses the same tests as getPrecipTypeName, so the icon always agrees with the label.
     */
    public static int getPrecipTypeIconResource(String precipType) {
        if ("snow".equalsIgnoreCase(precipType)) {
            return R.drawable.ic_precip_snow;
        } else if ("sleet".equalsIgnoreCase(precipType)) {
            return R.drawable.ic_precip_sleet;
        }
        return R.drawable.ic_precip_rain;
    }

    /**
     * SUMMARIES and SUMMARY_TEXTS are parallel arrays of 15 entries each: index j of one belongs
     * to index j of the other, so an entry has to be added or removed in both at the same place.
     */
    private static final String[] SUMMARIES = {"clear", "partly cloudy", "mostly cloudy", "overcast", "foggy",
            "light rain", "rain", "heavy rain", "drizzle", "light snow", "snow", "sleet", "windy", "breezy", "humid"};
    private static final int[] SUMMARY_TEXTS = {R.string.summary_clear, R.string.summary_partly_cloudy,
            R.string.summary_mostly_cloudy, R.string.summary_overcast, R.string.summary_foggy, R.string.summary_light_rain,
            R.string.summary_rain, R.string.summary_heavy_rain, R.string.summary_drizzle, R.string.summary_light_snow,
            R.string.summary_snow, R.string.summary_sleet, R.string.summary_windy, R.string.summary_breezy, R.string.summary_humid};

    /**
     * The service's English summary in the app language. Known phrases are looked up whole, else
     * part by part around " and "; a part with no entry stays as it came. Null gives "".
     */
    public static String translateSummary(String summary, Context context) {
        if (summary == null) {
            return "";
        }
        // The split always happens first and is case-sensitive, so " And " is not a separator.
        // Example: "Light Rain and Windy" gives ["Light Rain", "Windy"]; each part matches
        // ignoring case and is joined by the translated "and". A summary without " and " is a
        // single part looked up whole.
        String[] parts = summary.split(" and ");
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < parts.length; i++) {
            // Trim drops any extra spaces left around a part, e.g. "Rain  and Windy" gives "Rain "
            // and then "Rain".
            String part = parts[i].trim();
            for (int j = 0; j < SUMMARIES.length; j++) {
                if (SUMMARIES[j].equalsIgnoreCase(part)) {
                    part = context.getString(SUMMARY_TEXTS[j]);
                    break;
                }
            }
            // The translated conjunction goes before every part except the first.
            if (i > 0) {
                sb.append(' ').append(context.getString(R.string.summary_and)).append(' ');
            }
            // A part with no entry is appended as it came, trimmed and with its original case.
            sb.append(part);
        }
        return sb.toString();
    }

    /** Drawable for the service's icon name; unknown or null names get the cloudy icon. */
    public static int getWeatherIcon(String icon) {
        // A switch on a null String throws NullPointerException, hence this check first.
        if (icon == null) {
            return R.drawable.ic_weather_cloudy;
        }
        switch (icon) {
            case "clear-day":
                return R.drawable.ic_weather_clear_day;
            case "clear-night":
                return R.drawable.ic_weather_clear_night;
            case "rain":
            // Thunderstorm shares the rain icon, and hail shares the snow icon.
            case "thunderstorm":
                return R.drawable.ic_weather_rain;
            case "snow":
            case "hail":
                return R.drawable.ic_weather_snow;
            case "sleet":
                return R.drawable.ic_weather_sleet;
            case "wind":
            case "tornado":
                return R.drawable.ic_weather_wind;
            case "fog":
                return R.drawable.ic_weather_fog;
            case "partly-cloudy-day":
                return R.drawable.ic_weather_partly_cloudy_day;
            case "partly-cloudy-night":
                return R.drawable.ic_weather_partly_cloudy_night;
            default:
                return R.drawable.ic_weather_cloudy;
        }
    }

    /** With humidCheck, a summary containing "Humid" shows the humidity icon instead. */
    public static int getWeatherIcon(String summary, String icon, boolean humidCheck) {
        // contains is case-sensitive, so a lowercase "humid" keeps the regular icon.
        if (humidCheck && summary != null && summary.contains("Humid")) {
            return R.drawable.humidity;
        }
        return getWeatherIcon(icon);
    }

    /**
     * MOON_NAMES and MOON_ICONS are parallel: eight eighths of the lunation in the same order, new
     * moon first.
     */
    private static final int[] MOON_NAMES = {R.string.moon_new, R.string.moon_waxing_crescent, R.string.moon_first_quarter,
            R.string.moon_waxing_gibbous, R.string.moon_full, R.string.moon_waning_gibbous, R.string.moon_last_quarter,
            R.string.moon_waning_crescent};
    private static final int[] MOON_ICONS = {R.drawable.ic_moon_0, R.drawable.ic_moon_1, R.drawable.ic_moon_2,
            R.drawable.ic_moon_3, R.drawable.ic_moon_4, R.drawable.ic_moon_5, R.drawable.ic_moon_6, R.drawable.ic_moon_7};

    /** The lunation fraction (0 new, 0.25 first quarter, 0.5 full, 0.75 last quarter) in eighths. */
    private static int moonIndex(double phase) {
        // The phase is first folded into [0, 1). 0.97 gives 7.76, which rounds to 8 and wraps to
        // 0, new moon; −0.25 folds to 0.75 and gives 6, last quarter.
        return (int) Math.round((((phase % 1) + 1) % 1) * 8) % 8;
    }

    public static String getMoonPhaseName(double phase, Context context) {
        return context.getString(MOON_NAMES[moonIndex(phase)]);
    }

    public static int getMoonPhaseIcon(double phase) {
        return MOON_ICONS[moonIndex(phase)];
    }

    public static String capitalize(String text) {
        if (text == null || text.isEmpty()) {
            return text;
        }
        // Only the first character is uppercased, using the default locale, and the rest is left
        // untouched: "rain" becomes "Rain". Null and empty text come back unchanged.
        return text.substring(0, 1).toUpperCase() + text.substring(1);
    }

    /** Formats in the given IANA zone (device zone when null). */
    public static String formatDateTime(long millis, String timeZoneId, String pattern) {
        // Weekday and month names follow Locale.getDefault(), not a context's configuration.
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.getDefault());
        // TimeZone.getTimeZone returns GMT for an id it does not recognise.
        format.setTimeZone(timeZoneId == null ? TimeZone.getDefault() : TimeZone.getTimeZone(timeZoneId));
        return format.format(new Date(millis));
    }

    /** Weekday and date of a day given in epoch seconds, e.g. "Monday, 05/03/2024". */
    public static String formatDayLabel(long epochSeconds, String timeZoneId, Context context) {
        // The day is given in epoch seconds and Date needs milliseconds, hence the multiplication
        // by 1000.
        return formatDateTime(epochSeconds * 1000L, timeZoneId, "EEEE, " + getDateFormat(context));
    }

    /** The country's most likely language; before Android N the first system locale of the country, English if none. */
    public static String getLanguageCodeByCountry(Context context, String countryCode) {
        if (countryCode != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // The country's most likely language, e.g. "fr" for FR, "de" for CH.
            return android.icu.util.ULocale.addLikelySubtags(new android.icu.util.ULocale("und_" + countryCode)).getLanguage();
        }
        // Before Android N, the result depends on the order of Locale.getAvailableLocales(): the
        // first locale of the country that has a language wins. A null country code gives "en".
        if (countryCode != null) {
            for (Locale locale : Locale.getAvailableLocales()) {
                if (countryCode.equalsIgnoreCase(locale.getCountry()) && !locale.getLanguage().isEmpty()) {
                    return locale.getLanguage();
                }
            }
        }
        return "en";
    }
    //endregion

    //region data
    /** Null for an empty or malformed answer. */
    public static WeatherEntity parseWeatherEntity(String json) {
        try {
            // Malformed JSON throws JsonSyntaxException, a subclass of JsonParseException, so it
            // is logged here; Gson itself returns null for null or empty input.
            return new Gson().fromJson(json, WeatherEntity.class);
        } catch (JsonParseException e) {
            DebugLog.loge(e);
            return null;
        }
    }

    public static boolean isNullOrEmpty(List<?> list) {
        return list == null || list.isEmpty();
    }

    /** Rebuilds the stored Settings snapshot ("KEY_SETTINGS") from the current preferences. */
    public static void reloadSettings(Context context) {
        // A fresh snapshot that does not follow later preference changes until this method runs
        // again.
        Settings settings = new Settings();
        settings.isTimeFormat12 = is12HourFormat(context);
        settings.isTemperatureF = isFahrenheit(context);
        // Every wind unit except Mph counts as km here, so m/s, knots and ft/s all set
        // isDistanceKm.
        settings.isDistanceKm = !SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString()).equals(WindSpeed.Mph.toString());
        settings.isLockScreen = isLockScreenEnabled(context);
        settings.isDailyNotification = isDailyNotificationEnabled(context);
        settings.isOngoingNotification = isOngoingNotificationEnabled(context);
        PreferenceHelper.saveObjectSPR(settings, "KEY_SETTINGS", context);
    }
    //endregion

    //region state
    public static boolean isOngoingNotificationEnabled(Context context) {
        // Read as a boolean, whereas the temperature, time and daily flags are read as text and
        // parsed.
        return PreferenceHelper.getBooleanSPR("KEY_NOTIFICATION_ONGOING", context);
    }

    public static boolean isLockScreenEnabled(Context context) {
        return PreferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", context);
    }

    public static boolean isDailyNotificationEnabled(Context context) {
        // Stored as text; only "true" in any case turns it on.
        return Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_DAILY_NOTIFICATION", context));
    }

    /** Weather refreshes in the background while a home-screen widget is placed. */
    public static boolean isAutoUpdateEnabled(Context context) {
        // Returns true as soon as one provider has a placed widget, and false when none are
        // placed.
        for (Class<?> provider : WIDGET_PROVIDERS) {
            if (getWidgetIds(context, provider).length > 0) {
                return true;
            }
        }
        return false;
    }

    /** Nothing to enable on phones without a maker auto-start screen, else enabled once that screen was opened. */
    public static boolean isAutoStartEnabled(Context context) {
        // Thanks to short-circuiting, the flag is read only on phones that have a maker's
        // auto-start screen; each call resolves those screens through the package manager again.
        return !AutoStartUtils.shouldCheckAutoStart(context) || PreferenceHelper.getBooleanSPR("KEY_AUTO_START_OPENED", context);
    }

    /** The notification follows the first saved address while no current location is known. */
    public static boolean isFirstAddressNotification(Context context) {
        // Uses the same key that NotificationHelper.getNotificationAddress reads before falling
        // back to the first saved address.
        return PreferenceHelper.getObjectSPR("KEY_OBJECT_ADDRESS", Address.class, context) == null;
    }

    /** Short place names on phones, the full address on tablets (smallest width 600dp and up). */
    public static boolean shouldUseShortAddress(Context context) {
        // smallestScreenWidthDp does not change with rotation, so a device keeps the same choice
        // in both orientations.
        return context.getResources().getConfiguration().smallestScreenWidthDp < 600;
    }

    public static boolean isScreenOn(Context context) {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        return pm.isScreenOn();
    }

    /** Widget updates are off in battery-saver mode. */
    public static boolean canUpdateWidgets(Context context) {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // isPowerSaveMode exists only from Lollipop on, so older versions always allow updates.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP || !pm.isPowerSaveMode();
    }

    /** Build switch for the radar card, like the package check beside its callers: this build shows the radar. */
    private static final boolean RADAR_DISABLED = false;

    public static boolean isRadarDisabled() {
        return RADAR_DISABLED;
    }
    //endregion

    //region views and screens
    /** True when the last line of the text view is cut with an ellipsis. */
    public static boolean isTextTruncated(TextView textView) {
        Layout layout = textView.getLayout();
        // getLayout is null until the view has been laid out, so a call made too early reports
        // false.
        if (layout == null || layout.getLineCount() == 0) {
            return false;
        }
        // Only the last laid-out line is checked for an ellipsis.
        return layout.getEllipsisCount(layout.getLineCount() - 1) > 0;
    }

    public static void addFragment(FragmentManager fragmentManager, String tag, Fragment fragment, int containerId) {
        // commit() runs the transaction later on the main thread, so the fragment cannot be found
        // by its tag at once, and it throws IllegalStateException once the activity's state has
        // been saved.
        fragmentManager.beginTransaction().add(containerId, fragment, tag).commit();
    }

    public static void showLoadingDialog(Context context, String message) {
        // Dismissing first means repeated calls leave only the newest dialog on screen and
        // tracked.
        dismissLoadingDialog();
        loadingDialog = new ProgressDialog(context);
        loadingDialog.setMessage(message);
        // Back and outside taps do not close it; only dismissLoadingDialog does.
        loadingDialog.setCancelable(false);
        loadingDialog.show();
    }

    public static void dismissLoadingDialog() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            // dismiss throws IllegalArgumentException when the dialog's window is no longer
            // attached, such as after its activity is gone; that case is only logged.
            try {
                loadingDialog.dismiss();
            } catch (IllegalArgumentException e) {
                DebugLog.loge(e);
            }
        }
        // Cleared even when the dialog was not showing, so the next show starts fresh.
        loadingDialog = null;
    }

    /** The store page of this app: the store app if installed, else its web page. */
    public static void rateApp(Context context) {
        String pkg = context.getPackageName();
        try {
            // The market: scheme needs a store app to handle it; without one,
            // ActivityNotFoundException leads to the web page instead.
            startActivity(context, new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + pkg)));
        } catch (ActivityNotFoundException e) {
            startActivity(context, new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + pkg)));
        }
    }

    public static void openCalendar(Context context) {
        // Builds the calendar provider's time/<now in millis> URI, so the calendar opens at the
        // current moment.
        Uri uri = CalendarContract.CONTENT_URI.buildUpon().appendPath("time").appendPath(String.valueOf(System.currentTimeMillis())).build();
        try {
            startActivity(context, new Intent(Intent.ACTION_VIEW, uri));
        } catch (ActivityNotFoundException e) {
            DebugLog.loge(e);
        }
    }

    public static void openAlarm(Context context) {
        try {
            // Without an app for the alarm intent, the failure is only logged and nothing opens.
            startActivity(context, new Intent(AlarmClock.ACTION_SHOW_ALARMS));
        } catch (ActivityNotFoundException e) {
            DebugLog.loge(e);
        }
    }

    private static void startActivity(Context context, Intent intent) {
        // Starting an activity from a context that is not an Activity, such as the application or
        // a service, needs FLAG_ACTIVITY_NEW_TASK, or the platform throws.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
    //endregion

    //region widgets
    private static int[] getWidgetIds(Context context, Class<?> provider) {
        return AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context, provider));
    }

    private static void sendUpdate(Context context, ComponentName provider, int[] ids) {
        // Aiming the broadcast at the provider component means only that provider's onUpdate runs,
        // and only for the given ids.
        Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        intent.setComponent(provider);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
        context.sendBroadcast(intent);
    }

    /** Reloads the hourly and daily lists of all widgets of both providers, then redraws them. */
    public static void updateWidgets(Context context) {
        for (Class<?> provider : WIDGET_PROVIDERS) {
            int[] ids = getWidgetIds(context, provider);
            if (ids.length > 0) {
                // The list adapters reload their data before the redraw broadcast for the same ids
                // is sent.
                AppWidgetManager.getInstance(context).notifyAppWidgetViewDataChanged(ids, R.id.widget_daily_list);
                AppWidgetManager.getInstance(context).notifyAppWidgetViewDataChanged(ids, R.id.widget_hourly_list);
                sendUpdate(context, new ComponentName(context, provider), ids);
            }
        }
    }

    /** Reloads the widget's hourly and daily lists, then redraws it. */
    public static void updateWidget(Context context, int appWidgetId) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        manager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.widget_daily_list);
        manager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.widget_hourly_list);
        // getAppWidgetInfo returns null for an id that is no longer bound; then only its lists are
        // notified and no broadcast is sent.
        AppWidgetProviderInfo info = manager.getAppWidgetInfo(appWidgetId);
        if (info != null) {
            sendUpdate(context, info.provider, new int[]{appWidgetId});
        }
    }

    public static void notifyAddressListChanged(Context context) {
        updateWidgets(context);
    }

    private static SharedPreferences widgetTimes(Context context) {
        // Keys are per widget, e.g. "WIDGET_UPDATED_42", and live in the default shared
        // preferences.
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static void markWidgetUpdated(Context context, int appWidgetId) {
        widgetTimes(context).edit().putLong("WIDGET_UPDATED_" + appWidgetId, System.currentTimeMillis()).apply();
    }

    /** Schedules the widget's next refresh one interval after its last update. */
    public static void scheduleWidgetRefresh(Context context, int appWidgetId) {
        // A widget with no recorded time counts as updated now, so its first refresh is a full
        // interval away.
        long updated = widgetTimes(context).getLong("WIDGET_UPDATED_" + appWidgetId, System.currentTimeMillis());
        // Example: last updated 10 minutes ago gives a 20-minute delay; 40 minutes ago gives −10
        // minutes, clamped to the 1-minute floor.
        long delay = Math.max(TimeUnit.MINUTES.toMillis(1), updated + WIDGET_REFRESH_INTERVAL - System.currentTimeMillis());
        // One pending refresh per widget: the widget's earlier request is replaced.
        for (JobRequest request : JobManager.instance().getAllJobRequestsForTag(WidgetRefreshJob.TAG)) {
            // A request without the extra reads −1.
            if (request.getExtras().getInt("appWidgetId", -1) == appWidgetId) {
                JobManager.instance().cancel(request.getJobId());
            }
        }
        PersistableBundleCompat extras = new PersistableBundleCompat();
        extras.putInt("appWidgetId", appWidgetId);
        // The job runs within a 5-minute window that starts at the delay, and only with a
        // connected network, so while offline the refresh waits for a connection.
        new JobRequest.Builder(WidgetRefreshJob.TAG)
                .setExecutionWindow(delay, delay + TimeUnit.MINUTES.toMillis(5))
                .setRequiredNetworkType(JobRequest.NetworkType.CONNECTED)
                .setExtras(extras)
                .build()
                .schedule();
    }
    //endregion
}
