/*
 * Supplies the daily forecast rows for a widget's widget_daily_list collection.
 */
package com.valmelin.weather.widget.radar.widgets.hourly;

import android.content.Intent;
import android.widget.RemoteViewsService;

import com.valmelin.weather.widget.radar.widgets.transparent.WidgetTransparentViewsFactory;

/**
 * Supplies the daily forecast rows of a widget's widget_daily_list.
 */
public class WidgetDailyService extends RemoteViewsService {
    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        // Builds each factory from the application context and the binding intent.
        return new WidgetTransparentViewsFactory(getApplicationContext(), intent);
    }
}
