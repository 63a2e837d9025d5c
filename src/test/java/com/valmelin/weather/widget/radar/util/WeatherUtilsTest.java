/*
 * Robolectric tests for the weather helpers: unit conversion, time and date formatting, fallback
 * icons and labels, summary translation, parsing the service's answer, and the widget broadcast,
 * battery-saver and refresh-job rules. Each test writes its settings through SharedPreference
 * before making the call that reads them, so the order of steps within a test matters.
 */
package com.valmelin.weather.widget.radar.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.PowerManager;

import com.evernote.android.job.JobManager;
import com.evernote.android.job.JobRequest;
import com.utility.SharedPreference;
import com.valmelin.weather.widget.radar.job.WidgetRefreshJob;
import com.valmelin.weather.widget.radar.models.WindSpeed;
import com.valmelin.weather.widget.radar.widgets.transparent.WidgetTransparentProvider_5x3;
import com.valmelin.weather.widget.radar.widgets.transparent.WidgetTransparentProvider_5x4;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import simple.weather.forecastandradar.R;

@RunWith(RobolectricTestRunner.class)
public class WeatherUtilsTest {

    /**
     * One hour in milliseconds. The formatters take offsets in milliseconds as an int, so 5.5 *
     * HOUR passes 19,800,000.
     */
    private static final int HOUR = 3600000;
    private Application context;

    @Before
    public void setUp() {
        // Set before each test, so every call below gets a live application context for resources
        // and preferences.
        context = RuntimeEnvironment.getApplication();
    }

    @Test
    public void convertsServiceUnitsIntoTheChosenOnes() {
        // (212 - 32) * 5 / 9 = 100. At -40 both scales meet, so the value comes back unchanged.
        assertEquals(100, WeatherUtils.fahrenheitToCelsius(212), 1e-9);
        assertEquals(-40, WeatherUtils.fahrenheitToCelsius(-40), 1e-9);
        assertEquals(25.4, WeatherUtils.inchesToMm(1), 1e-9);

        // 10 mph: km/h by default, an unknown setting keeps mph.
        assertEquals("16 km/h", WeatherUtils.getWindSpeedText(context, 10));
        // Each setString replaces the unit the previous line used. 10 mph is 4.47 m/s, shown as 4,
        // and 14.67 ft/s, shown as 15, so values are rounded rather than cut off.
        SharedPreference.setString(context, "WIND_SPEED_UNIT", WindSpeed.Ms.toString());
        assertEquals("4 m/s", WeatherUtils.getWindSpeedText(context, 10));
        SharedPreference.setString(context, "WIND_SPEED_UNIT", WindSpeed.Fts.toString());
        assertEquals("15 ft/s", WeatherUtils.getWindSpeedText(context, 10));
        // "Beaufort" matches none of the WindSpeed names tried, so the raw mph value is printed.
        SharedPreference.setString(context, "WIND_SPEED_UNIT", "Beaufort");
        assertEquals("10 mph", WeatherUtils.getWindSpeedText(context, 10));

        // With no setting, 1013.25 prints as 1013 mbar. It converts to 760 mmHg and to 29.92 inHg,
        // which rounds to 30.
        assertEquals("1013 mbar", WeatherUtils.getPressureText(context, 1013.25));
        SharedPreference.setString(context, "PRESSURE_UNIT", "mmHg");
        assertEquals("760 mmHg", WeatherUtils.getPressureText(context, 1013.25));
        SharedPreference.setString(context, "PRESSURE_UNIT", "inHg");
        assertEquals("30 inHg", WeatherUtils.getPressureText(context, 1013.25));

        // Picker labels follow the enum order.
        assertEquals(Arrays.asList("mph", "km/h", "m/s", "knots", "ft/s"), WindSpeed.getList(context));
    }

    @Test
    public void formatsAtThePlacesOffsetOrZone() {
        // Epoch 0 at +5:30 and at -3:00 (the day before).
        assertEquals("05:30", DateFormatter.formatTime(context, 0L, (int) (5.5 * HOUR), "HH:mm"));
        // Epoch 0 shifted back three hours falls at 21:00 on the last day of 1969.
        assertEquals("1969-12-31 21:00", DateFormatter.formatDate(context, 0L, -3 * HOUR, "yyyy-MM-dd HH:mm"));

        // The overloads without a pattern argument read DATE_FORMAT. Tokyo is UTC+9, so epoch 0
        // gives hour 09, and the 2 * HOUR offset gives 02.
        SharedPreference.setString(context, "DATE_FORMAT", "yyyy-MM-dd HH");
        assertEquals("1970-01-01 09", DateFormatter.formatDate(context, 0L, "Asia/Tokyo"));
        assertEquals("1970-01-01 02", DateFormatter.formatDate(context, 0L, 2 * HOUR));
        // formatDayLabel puts the full weekday before the saved pattern; 1 January 1970 was a
        // Thursday.
        assertEquals("Thursday, 1970-01-01 00", WeatherUtils.formatDayLabel(0L, "UTC", context));
        // Epoch 0 is 19:00 on 31 December 1969 in New York, hence Wed.
        assertEquals("Wed", WeatherUtils.formatDateTime(0L, "America/New_York", "EEE"));

        // The system sentinel never reaches a formatter as a pattern.
        SharedPreference.setString(context, "DATE_FORMAT", "SYSTEM_DATE_FORMAT");
        // getDateFormat has to turn the sentinel into a real pattern before any formatter sees it.
        assertNotEquals("SYSTEM_DATE_FORMAT", WeatherUtils.getDateFormat(context));
    }

    @Test
    public void iconsAndLabelsFallBackForUnknownValues() {
        // A null or unknown condition falls back to the cloudy icon; "thunderstorm" shares the
        // rain icon.
        assertEquals(R.drawable.ic_weather_cloudy, WeatherUtils.getWeatherIcon(null));
        assertEquals(R.drawable.ic_weather_cloudy, WeatherUtils.getWeatherIcon("meteor-shower"));
        assertEquals(R.drawable.ic_weather_rain, WeatherUtils.getWeatherIcon("thunderstorm"));
        // The three-argument overload picks the humidity icon for a "Humid" summary only when its
        // flag is true; otherwise the icon name decides.
        assertEquals(R.drawable.humidity, WeatherUtils.getWeatherIcon("Humid and Overcast", "cloudy", true));
        assertEquals(R.drawable.ic_weather_cloudy, WeatherUtils.getWeatherIcon("Humid and Overcast", "cloudy", false));
        assertEquals(R.drawable.bg_widget_cloudy, IconMapper.getWidgetBackground("meteor-shower"));
        // A null precipitation type counts as rain for both the icon and the label. The upper-case
        // "SNOW" still yields "Snow".
        assertEquals(R.drawable.ic_precip_rain, WeatherUtils.getPrecipTypeIconResource(null));
        assertEquals("Rain", WeatherUtils.getPrecipTypeName(context, null));
        assertEquals("Snow", WeatherUtils.getPrecipTypeName(context, "SNOW"));

        // Phase 0.97 is nearer the next new moon than the waning crescent.
        assertEquals("New moon", WeatherUtils.getMoonPhaseName(0.97, context));
        // Phase 0 and phase 1 give the same icon, so the phase wraps around at a full cycle.
        assertEquals("Full moon", WeatherUtils.getMoonPhaseName(0.5, context));
        assertEquals(WeatherUtils.getMoonPhaseIcon(0), WeatherUtils.getMoonPhaseIcon(1));

        // 350° falls in the north sector, the 22.5° boundary goes to NE, and -90° is read as 270°,
        // which is W.
        assertEquals("N", WeatherUtils.getWindDirection(350, context));
        assertEquals("NE", WeatherUtils.getWindDirection(22.5, context));
        assertEquals("W", WeatherUtils.getWindDirection(-90, context));

        // The step from Low to Moderate sits at 2.5 exactly. 10.4 is still Very high, and 11 is
        // Extreme.
        assertEquals("Low", WeatherUtils.getUvIndexDescription(context, 2.4));
        assertEquals("Moderate", WeatherUtils.getUvIndexDescription(context, 2.5));
        assertEquals("Very high", WeatherUtils.getUvIndexDescription(context, 10.4));
        assertEquals("Extreme", WeatherUtils.getUvIndexDescription(context, 11));
    }

    @Test
    public void translatesSummariesPartByPart() {
        // Each part of an "and" summary is translated on its own, so "Partly Cloudy" becomes
        // "Partly cloudy". A phrase with no translation, such as "Dangerous Winds", passes through
        // as it is, and null becomes an empty string.
        assertEquals("Humid and Partly cloudy", WeatherUtils.translateSummary("Humid and Partly Cloudy", context));
        assertEquals("Dangerous Winds", WeatherUtils.translateSummary("Dangerous Winds", context));
        assertEquals("", WeatherUtils.translateSummary(null, context));
    }

    @Test
    public void parsesTheServiceAnswerOrGivesNull() {
        // Valid JSON yields an entity. An HTML error page or an empty body yields null instead of
        // throwing.
        assertEquals("Europe/Oslo", WeatherUtils.parseWeatherEntity("{\"timezone\":\"Europe/Oslo\",\"offset\":\"1\"}").getTimezone());
        assertNull(WeatherUtils.parseWeatherEntity("<html>502</html>"));
        assertNull(WeatherUtils.parseWeatherEntity(""));
    }

    @Test
    public void updateWidgetsRedrawsOnlyProvidersWithWidgets() {
        ComponentName big = new ComponentName(context, WidgetTransparentProvider_5x4.class);
        // Only the 5x4 provider has a bound widget (id 7), so exactly one update broadcast is
        // expected, addressed to that provider and carrying that id.
        shadowOf(AppWidgetManager.getInstance(context)).bindAppWidgetId(7, big);

        WeatherUtils.updateWidgets(context);

        List<Intent> sent = shadowOf(context).getBroadcastIntents();
        assertEquals(1, sent.size());
        assertEquals(AppWidgetManager.ACTION_APPWIDGET_UPDATE, sent.get(0).getAction());
        assertEquals(big, sent.get(0).getComponent());
        assertEquals(7, sent.get(0).getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS)[0]);
        assertNotEquals(new ComponentName(context, WidgetTransparentProvider_5x3.class), sent.get(0).getComponent());
    }

    @Test
    public void widgetUpdatesStopInBatterySaver() {
        // Updates are allowed by default; turning on power-save mode is enough to block them.
        assertTrue(WeatherUtils.canUpdateWidgets(context));
        shadowOf(context.getSystemService(PowerManager.class)).setIsPowerSaveMode(true);
        assertFalse(WeatherUtils.canUpdateWidgets(context));
    }

    @Test
    public void keepsOnePendingRefreshPerWidget() {
        // Two schedules for widget 7 collapse into one pending job, and widget 8 adds a second.
        // The -1 default makes a missing id show up in the set and break the equality check.
        WeatherUtils.markWidgetUpdated(context, 7);
        WeatherUtils.scheduleWidgetRefresh(context, 7);
        WeatherUtils.scheduleWidgetRefresh(context, 7);
        WeatherUtils.scheduleWidgetRefresh(context, 8);

        Set<JobRequest> pending = JobManager.instance().getAllJobRequestsForTag(WidgetRefreshJob.TAG);
        Set<Integer> widgets = new HashSet<>();
        for (JobRequest request : pending) {
            widgets.add(request.getExtras().getInt("appWidgetId", -1));
        }
        assertEquals(2, pending.size());
        assertEquals(new HashSet<>(Arrays.asList(7, 8)), widgets);
    }
}
