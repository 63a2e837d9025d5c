package com.valmelin.weather.widget.radar.widgets;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;

import com.valmelin.weather.widget.radar.database.ApplicationModules;
import com.valmelin.weather.widget.radar.models.location.Address;
import com.valmelin.weather.widget.radar.models.weather.WeatherEntity;

import java.util.List;

import simple.weather.forecastandradar.R;

/**
 * Loads the saved place a widget shows and its cached weather, and moves a widget to the next or
 * previous saved place.
 */
public class AddressLoader {

    /** Null when no place is saved. An index past the list (a place was removed) falls back to 0. */
    public Address loadAddress(Context context, int addressIndex, int appWidgetId) {
        List<Address> addresses = ApplicationModules.getAddressList(context);
        if (addresses.isEmpty()) {
            return null;
        }
        if (addressIndex < 0 || addressIndex >= addresses.size()) {
            addressIndex = 0;
            WidgetStateHelper.setAddressIndex(context, appWidgetId, addressIndex);
        }
        return addresses.get(addressIndex);
    }

    public WeatherEntity loadWeatherEntity(Context context, Address address) {
        return ApplicationModules.getInstants().getWeatherData(context, ApplicationModules.getAddressId(address));
    }

    public void showNext(Context context, int appWidgetId, Class widgetClass) {
        move(context, appWidgetId, widgetClass, 1);
    }

    public void showPrevious(Context context, int appWidgetId, Class widgetClass) {
        move(context, appWidgetId, widgetClass, -1);
    }

    /** Steps through the saved places in a loop, then redraws the widget and reloads its lists. */
    private void move(Context context, int appWidgetId, Class widgetClass, int step) {
        int count = ApplicationModules.getAddressList(context).size();
        if (count == 0) {
            return;
        }
        int index = (WidgetStateHelper.getAddressIndex(context, appWidgetId) + step + count) % count;
        WidgetStateHelper.setAddressIndex(context, appWidgetId, index);

        AppWidgetManager.getInstance(context).notifyAppWidgetViewDataChanged(appWidgetId, R.id.widget_daily_list);
        AppWidgetManager.getInstance(context).notifyAppWidgetViewDataChanged(appWidgetId, R.id.widget_hourly_list);
        Intent update = new Intent(context, widgetClass);
        update.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        update.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{appWidgetId});
        context.sendBroadcast(update);
    }
}
