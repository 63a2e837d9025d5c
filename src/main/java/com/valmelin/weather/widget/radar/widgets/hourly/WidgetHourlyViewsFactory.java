/*
 * Supplies a widget's hourly list as pages of five hours from the cached weather of the place the
 * widget shows. The host calls onCreate and then onDataSetChanged on each refresh, and both reload
 * through loadItems. A pending request in WidgetStateHelper.hourlyNextWidgets moves on one page,
 * and a page past the last hour starts over at 0. loadItems swaps in the new row list, time zone,
 * clock pattern and unit, and getCount and getViewAt read them.
 */
package com.valmelin.weather.widget.radar.widgets.hourly;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.valmelin.weather.widget.radar.database.ApplicationModules;
import com.valmelin.weather.widget.radar.models.location.Address;
import com.valmelin.weather.widget.radar.models.weather.DataHour;
import com.valmelin.weather.widget.radar.models.weather.WeatherEntity;
import com.valmelin.weather.widget.radar.util.WeatherUtils;
import com.valmelin.weather.widget.radar.widgets.AddressLoader;
import com.valmelin.weather.widget.radar.widgets.WidgetStateHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import simple.weather.forecastandradar.R;

/**
 * Hourly rows of a widget, five hours a page from the cached weather of the widget's place. A tap
 * on a row (WIDGET_HOURLY_NEXT) shows the next page; past the last hour it starts over.
 */
public class WidgetHourlyViewsFactory implements RemoteViewsService.RemoteViewsFactory {
    /**
     * Hours per page, which is the number of rows shown at once.
     */
    private static final int PAGE_SIZE = 5;
    private final Context context;
    private final int appWidgetId;
    /**
     * Page being shown. It is only changed inside loadItems and onDataSetChanged.
     */
    private int pageIndex = 0;
    /**
     * Replaced as a whole list, never edited in place, so readers see either the old page or the
     * new one.
     */
    private volatile List<DataHour> hours = new ArrayList<>();
    private volatile String timeZoneId = TimeZone.getDefault().getID();
    private volatile String timePattern = "HH:mm";
    private volatile boolean fahrenheit;

    public WidgetHourlyViewsFactory(Context context, Intent intent) {
        this.context = context;
        // Set to INVALID_APPWIDGET_ID when the intent carries no widget id.
        appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
    }

    @Override
    public void onCreate() {
        loadItems();
    }

    @Override
    public void onDataSetChanged() {
        // remove returns true just once per request, so each request moves on one page.
        if (WidgetStateHelper.hourlyNextWidgets.remove(String.valueOf(appWidgetId))) {
            pageIndex++;
        }
        loadItems();
    }

    private void loadItems() {
        Address address = new AddressLoader().loadAddress(context, WidgetStateHelper.getAddressIndex(context, appWidgetId), appWidgetId);
        WeatherEntity weatherEntity = address != null
                ? ApplicationModules.getInstants().getWeatherData(context, ApplicationModules.getAddressId(address)) : null;
        List<DataHour> page = new ArrayList<>();
        if (weatherEntity != null && weatherEntity.getHourly() != null) {
            List<DataHour> all = weatherEntity.getHourly().getData();
            // Wraps to the first page: with 12 hours, page 2 shows hours 10 to 11 and page 3 (15
            // >= 12) resets to 0. An empty list also resets to 0 and yields an empty page.
            if (pageIndex * PAGE_SIZE >= all.size()) {
                pageIndex = 0;
            }
            page.addAll(all.subList(pageIndex * PAGE_SIZE, Math.min(all.size(), (pageIndex + 1) * PAGE_SIZE)));
            // Row times are then formatted in the place's own time zone.
            timeZoneId = weatherEntity.getTimezone();
        } else {
            // With no place or no cached hours the list is empty and paging restarts.
            pageIndex = 0;
        }
        fahrenheit = WeatherUtils.isFahrenheit(context);
        // Gives times such as "3 PM" in 12-hour mode and "15:00" otherwise.
        timePattern = WeatherUtils.is12HourFormat(context) ? "h a" : "HH:mm";
        // Assigned last, so getCount never sees the new list before its settings are in place.
        hours = page;
    }

    @Override
    public void onDestroy() {
    }

    @Override
    public int getCount() {
        return hours.size();
    }

    @Override
    public RemoteViews getViewAt(int position) {
        RemoteViews row = new RemoteViews(context.getPackageName(), R.layout.widget_transparent_hourly_item);
        // Local copy keeps the size check and the get on the same list if loadItems swaps it
        // mid-call.
        List<DataHour> current = hours;
        // A position past the list yields a blank row instead of an exception.
        if (position < current.size()) {
            DataHour hour = current.get(position);
            // Stored temperatures are in Fahrenheit and are only converted when Celsius is chosen.
            double temperature = fahrenheit ? hour.getTemperature() : WeatherUtils.fahrenheitToCelsius(hour.getTemperature());
            // Hour times are seconds, so they are multiplied to milliseconds.
            row.setTextViewText(R.id.tv_hour_item_widget_hourly, WeatherUtils.formatDateTime(hour.getTime() * 1000L, timeZoneId, timePattern));
            row.setImageViewResource(R.id.iv_summary_item_widget_hourly, WeatherUtils.getWeatherIcon(hour.getIcon()));
            row.setTextViewText(R.id.tv_temp_item_widget_hourly, Math.round(temperature) + "°");
        }
        // An empty fill-in intent makes every row, blank ones included, clickable through the
        // list's pending-intent template.
        row.setOnClickFillInIntent(R.id.ll_item_widget_hourly, new Intent());
        return row;
    }

    @Override
    public RemoteViews getLoadingView() {
        // Null lets the host show its default loading view.
        return null;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, which hasStableIds declares stable.
        return position;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }
}
