package com.valmelin.weather.widget.radar.widgets.hourly;

import android.content.Intent;
import android.widget.RemoteViewsService;

/**
 * Supplies the hourly forecast rows of a widget's widget_hourly_list.
 */
public class WidgetHourlyService extends RemoteViewsService {
    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return new WidgetHourlyViewsFactory(getApplicationContext(), intent);
    }
}
