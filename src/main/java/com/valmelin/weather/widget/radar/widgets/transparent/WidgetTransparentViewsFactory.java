/*
 * Supplies the rows of the transparent widget's daily list through RemoteViewsService. loadItems
 * reads the widget's address and stored weather and turns a window of daily entries into
 * HourlyItem objects, and getViewAt binds each one to a row with weekday, icon and high/low.
 * onDataSetChanged re-reads the unit, advances the page when WidgetStateHelper has queued a
 * request for this widget, and reloads. Without an address or weather, the list holds null items
 * that show as "--" rows. Each row's fill-in intent carries the address name and id.
 */
package com.valmelin.weather.widget.radar.widgets.transparent;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.valmelin.weather.widget.radar.database.ApplicationModules;
import com.valmelin.weather.widget.radar.util.WeatherUtils;
import com.valmelin.weather.widget.radar.models.location.Address;
import com.valmelin.weather.widget.radar.models.weather.DataDay;
import com.valmelin.weather.widget.radar.models.weather.WeatherEntity;
import com.valmelin.weather.widget.radar.widgets.AddressLoader;
import com.valmelin.weather.widget.radar.widgets.WidgetStateHelper;
import com.valmelin.weather.widget.radar.widgets.hourly.HourlyItem;
import com.utility.DebugLog;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import simple.weather.forecastandradar.R;

public class WidgetTransparentViewsFactory implements RemoteViewsService.RemoteViewsFactory {
    private Context context;
    private RemoteViews itemView;
    private AddressLoader addressLoader;
    private volatile int appWidgetId;
    /**
     * loadItems clears and refills this list in place, and getViewAt reads it by position.
     */
    private volatile List<HourlyItem> hourlyItems = new ArrayList<>();
    private volatile String addressId = "";
    private volatile String addressName = "";
    private volatile String timeZoneId = TimeZone.getDefault().getID();
    private volatile String tempUnit = "C";
    /**
     * The five-day page on show. onDataSetChanged advances it, and loadItems resets it to 0 when
     * it runs past the data or when there is no data.
     */
    private int pageIndex = 0;
    public WidgetTransparentViewsFactory(Context mContext, Intent intent) {
        context = mContext;
        // If the extra is missing, the id is INVALID_APPWIDGET_ID.
        appWidgetId = intent.getIntExtra(
                AppWidgetManager.EXTRA_APPWIDGET_ID,
                AppWidgetManager.INVALID_APPWIDGET_ID
        );
        // The address id is read here, and loadItems updates it with the address name.
        addressId = WidgetStateHelper.getAddressIdForWidget(context, appWidgetId);
        // The value is "F" when isFahrenheit holds and "C" otherwise; getViewAt tests only for
        // "C".
        tempUnit = WeatherUtils.isFahrenheit(mContext) ? "F" : "C";
        addressLoader = new AddressLoader();
    }

    @Override
    public void onCreate() {
        DebugLog.loge("mAppWidgetId: " + appWidgetId);
        loadItems();
    }

    @Override
    public void onDataSetChanged() {
        tempUnit = WeatherUtils.isFahrenheit(context) ? "F" : "C";
        // The id is removed as it is consumed, so one queued request advances the page only once.
        if (WidgetStateHelper.dailyNextWidgets.contains(String.valueOf(appWidgetId))) {
            WidgetStateHelper.dailyNextWidgets.remove(String.valueOf(appWidgetId));
            pageIndex += 1;
        }
        loadItems();
    }

    @Override
    public void onDestroy() {

    }

    @Override
    public int getCount() {
        // The count stays at five whatever the list size. Positions past the list end keep the
        // item layout with only the click intent bound. With 8 days on page 0, loadItems adds
        // indices 0..5 (six items) and rows 0..4 show.
        return 5;
    }

    @Override
    public RemoteViews getViewAt(int position) {
        itemView = new RemoteViews(context.getPackageName(),
                R.layout.widget_transparent_daily_item);

        if (position <= hourlyItems.size() - 1) {
            HourlyItem item = hourlyItems.get(position);
            if (item != null) {
                // The stored time is in milliseconds and is formatted as a short weekday name in
                // the weather's zone.
                itemView.setTextViewText(R.id.tv_day_item_widget_hourly, WeatherUtils.formatDateTime(item.time, timeZoneId, "EEE"));
                itemView.setImageViewResource(R.id.iv_summary_item_widget_hourly, WeatherUtils.getWeatherIcon(item.icon));
                if (tempUnit.equals("C")) {
                    // For "C" the stored value is converted and then rounded. Other units round it
                    // as stored.
                    itemView.setTextViewText(R.id.tv_temp_max_item_widget_hourly, String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(item.tempMax))));
                    itemView.setTextViewText(R.id.tv_temp_min_item_widget_hourly, String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(item.tempMin))));
                } else {
                    itemView.setTextViewText(R.id.tv_temp_max_item_widget_hourly, String.valueOf(Math.round(item.tempMax)));
                    itemView.setTextViewText(R.id.tv_temp_min_item_widget_hourly, String.valueOf(Math.round(item.tempMin)));
                }
            } else {
                itemView.setTextViewText(R.id.tv_day_item_widget_hourly, "--");
                // A null bitmap clears the icon on placeholder rows.
                itemView.setImageViewBitmap(R.id.iv_summary_item_widget_hourly, null);
                itemView.setTextViewText(R.id.tv_temp_max_item_widget_hourly, "--");
                itemView.setTextViewText(R.id.tv_temp_min_item_widget_hourly, "--");
            }

        }

        Intent extras = new Intent();
        // Every row gets the same extras, which the host merges into the click template set on the
        // list view.
        extras.putExtra("ADDRESS_NAME", addressName);
        extras.putExtra("ADDRESS_ID", addressId);

        itemView.setOnClickFillInIntent(R.id.ll_item_widget_hourly, extras);

        return itemView;
    }

    @Override
    public RemoteViews getLoadingView() {
        // Returns the last row built, or null before any getViewAt. For null, the platform uses
        // its default loading view.
        return itemView;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public long getItemId(int position) {
        // The id equals the position; with hasStableIds true, the host keys rows by position.
        return position;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    private HourlyItem toHourlyItem(DataDay day) {
        HourlyItem item = new HourlyItem();

        item.icon = day.getIcon();
        // Daily times are in seconds, so 1700000000 becomes 1700000000000 ms here.
        item.time = day.getTime() * 1000L;

        item.tempMin = day.getTemperatureMin();
        item.tempMax = day.getTemperatureMax();
        return item;
    }

    private void loadItems() {
        int addressIndex = WidgetStateHelper.getAddressIndex(context, appWidgetId);
        Address address = addressLoader.loadAddress(context, addressIndex, appWidgetId);
        WeatherEntity mWeatherEntity = address != null
                ? ApplicationModules.getInstants().getWeatherData(context, ApplicationModules.getAddressId(address)) : null;
        hourlyItems.clear();
        List<HourlyItem> listAddition = new ArrayList<>();
        if (mWeatherEntity != null && address != null) {
            // The zone, name and id change only when both address and weather exist. Otherwise the
            // previous values stay for getViewAt.
            timeZoneId = mWeatherEntity.getTimezone();
            addressName = address.getFormatted_address();
            addressId = ApplicationModules.getAddressId(address);
            // The page resets to 0 when its start lies past the data. With 8 days and page 1,
            // start 5 and last 10 shift start to 5-(10-7)=2. The loop then keeps i<7, which gives
            // indices 2..6. With fewer than six days the shift stops at 0.
            if ((pageIndex - 1) * 5 >= mWeatherEntity.getDaily().getData().size() || pageIndex * 5 >= mWeatherEntity.getDaily().getData().size())
                pageIndex = 0;
            int startIndex = pageIndex * 5;
            int lastIndex = (pageIndex + 1) * 5;
            if (lastIndex >= mWeatherEntity.getDaily().getData().size())
                startIndex = Math.max(0, startIndex - (lastIndex - (mWeatherEntity.getDaily().getData().size() - 1)));
            // The inclusive bound and the i < size-1 test mean the last daily entry is never
            // added. With 8 days, page 0 takes indices 0..5.
            for (int i = startIndex; i <= lastIndex; i++) {
                if (i < (mWeatherEntity.getDaily().getData().size() - 1))
                    listAddition.add(toHourlyItem(mWeatherEntity.getDaily().getData().get(i)));
            }
        } else {
            pageIndex = 0;
            // Six null placeholders, which getViewAt renders as "--" rows.
            for (int i = 0; i <= 5; i++) listAddition.add(null);
        }
        hourlyItems.addAll(listAddition);
    }
}
