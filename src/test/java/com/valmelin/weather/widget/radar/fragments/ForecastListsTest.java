/*
 * Robolectric tests that open the home page through HomePageTestBase and drive the forecast
 * screens it launches into the fl_container slot: the daily list from llMoreDay, the hourly list
 * from llMoreHour, and the one-day hourly screen from a weekday tap in rvDay. Each test first
 * calls openHome and then finds the fragment in fl_container with shown. Expected values are read
 * from the cached WeatherEntity, so the checks hold for whatever the local WeatherServer returned.
 * Unit changes are made by saving the preference and calling TemperatureUpdater.update, and the
 * list is looked up again afterwards.
 */
package com.valmelin.weather.widget.radar.fragments;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.valmelin.weather.widget.radar.adapter.DailyAdapter;
import com.valmelin.weather.widget.radar.database.ApplicationModules;
import com.valmelin.weather.widget.radar.database.PreferenceHelper;
import com.valmelin.weather.widget.radar.models.weather.DataDay;
import com.valmelin.weather.widget.radar.models.weather.WeatherEntity;
import com.valmelin.weather.widget.radar.util.WeatherUtils;
import com.valmelin.weather.widget.radar.weather.updaters.TemperatureUpdater;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;

import simple.weather.forecastandradar.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The "more days", "more hours" and one-weekday screens opened from the running app's home page. */
@RunWith(RobolectricTestRunner.class)
public class ForecastListsTest extends HomePageTestBase {

    /**
     * Fragment commits run asynchronously, so the main looper is idled first; without it
     * findFragmentById could return the previous fragment. It returns null once the screen has
     * been popped, and the first test relies on that.
     */
    Fragment shown() {
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getSupportFragmentManager().findFragmentById(R.id.fl_container);
    }

    static String textOf(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Asks the adapter for a new row view with no recycled view, so the text reflects the
     * adapter's current data and not a row the ListView drew earlier.
     */
    static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    @Test
    public void moreDaysListsTheDaysRedrawsOnUnitChangeAndGoesBackUp() throws Exception {
        openHome();
        // Captured before the click so that the expected weekday and temperatures come from the
        // same cached entry the adapter is built from.
        DataDay first = cached().getDaily().getData().get(0);
        view(R.id.llMoreDay).performClick();
        Fragment screen = shown();
        assertTrue(screen instanceof DailyForecastFragment);
        ListView list = screen.getView().findViewById(R.id.lvDay);
        assertEquals(cached().getDaily().getData().size(), list.getAdapter().getCount());
        assertEquals(PLACE, textOf(screen.getView(), R.id.tv_address_name));
        // The day's time is in seconds, so it is multiplied by 1000 before formatting; the pattern
        // EEEE gives the full weekday name in the cached timezone.
        assertEquals(WeatherUtils.formatDateTime(first.getTime() * 1000L, cached().getTimezone(), "EEEE"),
                textOf(row(list, 0), R.id.tv_forecast_time));

        // Saving the Fahrenheit flag and calling TemperatureUpdater.update redraws the open list.
        // The expected text is the raw rounded maximum and minimum, because the cached values are
        // in Fahrenheit, as the base class's celsius helper shows.
        PreferenceHelper.saveStringSPR("KEY_FAHRENHEIT_TEMPERATURE", "true", context);
        TemperatureUpdater.update();
        // The list is looked up again from the view rather than reused, since the update may
        // rebuild it.
        assertEquals(Math.round(first.getTemperatureMax()) + "\u00b0 / " + Math.round(first.getTemperatureMin()) + "\u00b0",
                textOf(row((ListView) screen.getView().findViewById(R.id.lvDay), 0), R.id.tv_forecast_temperature));

        // The home menu item acts as up navigation. Afterwards fl_container holds no fragment and
        // its visibility is GONE.
        activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertEquals(null, shown());
        assertEquals(View.GONE, activity.findViewById(R.id.fl_container).getVisibility());
    }

    @Test
    public void anEmptyDayListShowsTheEmptyState() throws Exception {
        openHome();
        // The fragment is built by hand with its arguments so that the day list can be empty,
        // which opening it from the home page would not give here.
        DailyForecastFragment screen = new DailyForecastFragment();
        Bundle args = new Bundle();
        // These keys are the ones the fragment reads. The empty list is the case under test; the
        // timezone, offset and name only need to be valid.
        args.putSerializable("KEY_DAY", new ArrayList<DataDay>());
        args.putString("KEY_TIMEZONE", "UTC");
        args.putInt("KEY_OFFSET", 0);
        args.putString("KEY_ADDRESS_NAME", PLACE);
        screen.setArguments(args);
        activity.showFragment(screen, true);
        shown();
        assertEquals(View.GONE, screen.getView().findViewById(R.id.lvDay).getVisibility());
        // With no days, the list is hidden and the root view's background is the
        // bg_search_location drawable, identified by the resource it was created from.
        assertEquals(R.drawable.bg_search_location, shadowOf(screen.getView().getBackground()).getCreatedFromResId());
    }

    @Test
    public void moreHoursListsTheHoursAndTheirDialogShowsTheFirstDaysMoonPhase() throws Exception {
        openHome();
        WeatherEntity entity = cached();
        view(R.id.llMoreHour).performClick();
        Fragment screen = shown();
        assertTrue(screen instanceof HourlyListFragment);
        ListView list = screen.getView().findViewById(R.id.lvHour);
        assertEquals(entity.getHourly().getData().size(), list.getAdapter().getCount());
        assertEquals(context.getString(R.string.title_hourly_weather), textOf(screen.getView(), R.id.tv_hourly_time));

        // The first row opens a dialog. Its moon phase is taken from the first daily entry, a
        // string parsed to double for getMoonPhaseName, not from an hourly value.
        row(list, 0).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        String moon = WeatherUtils.getMoonPhaseName(Double.parseDouble(entity.getDaily().getData().get(0).getMoonPhase()), context);
        assertEquals(moon, ((TextView) dialog.findViewById(R.id.tv_moon_phases)).getText().toString());
        // The dialog is dismissed so that the one opened after the update is checked separately.
        dialog.dismiss();

        // A unit change rebuilds the list; its dialog keeps the moon phase.
        TemperatureUpdater.update();
        // The row is taken from a fresh lookup of lvHour because the unit update rebuilds the
        // list.
        row((ListView) screen.getView().findViewById(R.id.lvHour), 0).performClick();
        assertEquals(moon, ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_moon_phases)).getText().toString());
    }

    /**
     * Creates and binds one view holder by hand instead of laying out the RecyclerView, then
     * clicks its weekday text, which opens that day's hourly screen.
     */
    void tapWeekday(int position) {
        RecyclerView days = view(R.id.rvDay);
        DailyAdapter adapter = (DailyAdapter) days.getAdapter();
        DailyAdapter.DailyViewHolder holder = adapter.createViewHolder(days, 0);
        adapter.bindViewHolder(holder, position);
        holder.dayOfWeekText.performClick();
    }

    @Test
    public void aWeekdayTapLoadsThatDaysHoursAndTheSecondOpeningUsesTheCache() throws Exception {
        openHome();
        // The second day's time in seconds, the key under which the app caches that day's hourly
        // data for PLACE.
        long day = cached().getDaily().getData().get(1).getTime();
        tapWeekday(1);
        Fragment screen = shown();
        assertTrue(screen instanceof HourlyForecastFragment);
        ListView list = screen.getView().findViewById(R.id.lvHour);
        // The day's hours arrive from the server asynchronously, so the test polls until the
        // adapter holds 24 rows, one per hour.
        await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 24);
        assertNotNull(ApplicationModules.getInstants().getHourlyWeatherData(context, day, PLACE));

        // With the server stopped, the second opening can fill its list only from the cached
        // hours. The hidden progress bar shows that no request is pending.
        server.stop();
        activity.onBackPressed();
        tapWeekday(1);
        screen = shown();
        ListView again = screen.getView().findViewById(R.id.lvHour);
        assertEquals(24, again.getAdapter().getCount());
        assertEquals(View.GONE, screen.getView().findViewById(R.id.progressBar).getVisibility());
    }
}
