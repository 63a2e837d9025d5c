/*
 * Runs once per scheduled request and turns the request's widget id into a WidgetService start,
 * along with that widget's address id.
 */
package com.valmelin.weather.widget.radar.job;

import android.content.Intent;

import com.evernote.android.job.Job;
import com.valmelin.weather.widget.radar.service.WidgetService;
import com.valmelin.weather.widget.radar.widgets.WidgetStateHelper;

/**
 * Refreshes the weather of one widget's place; scheduled by WeatherUtils.scheduleWidgetRefresh with
 * the widget id in the extra "appWidgetId".
 */
public class WidgetRefreshJob extends Job {
    public static final String TAG = "WIDGET_REFRESH_JOB";

    @Override
    protected Result onRunJob(Params params) {
        // A request without the extra gives -1, which is passed on to the address lookup
        // unchanged.
        int appWidgetId = params.getExtras().getInt("appWidgetId", -1);
        Intent service = new Intent(getContext(), WidgetService.class);
        service.putExtra("simple.weather.forecastandradarWIDGET_REFRESH", "simple.weather.forecastandradarWIDGET_REFRESH");
        service.putExtra("ADDRESS_ID", WidgetStateHelper.getAddressIdForWidget(getContext(), appWidgetId));
        WidgetService.start(getContext(), service);
        // Success is reported as soon as the service is started, not when the refresh finishes.
        return Result.SUCCESS;
    }
}
