package com.valmelin.weather.widget.radar.service;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.JobIntentService;

import com.utility.DebugLog;
import com.valmelin.weather.widget.radar.database.ApplicationModules;
import com.valmelin.weather.widget.radar.models.location.Address;
import com.valmelin.weather.widget.radar.models.weather.WeatherEntity;
import com.valmelin.weather.widget.radar.network.AddressListener;
import com.valmelin.weather.widget.radar.network.RequestType;
import com.valmelin.weather.widget.radar.network.WeatherLoader;
import com.valmelin.weather.widget.radar.util.WeatherUtils;
import com.valmelin.weather.widget.radar.widgets.WidgetStateHelper;

import java.util.concurrent.CountDownLatch;

/**
 * Downloads the weather of one saved place for the widgets (extras "...WIDGET_REFRESH" and
 * "ADDRESS_ID"), caches it, ends the place's refresh state and redraws the widgets. Queued as
 * JobIntentService work, since its callers (widget taps and updates, the refresh job) run in the
 * background, where Android 8+ refuses startService.
 */
public class WidgetService extends JobIntentService {
    private static final String WIDGET_REFRESH = "simple.weather.forecastandradarWIDGET_REFRESH";
    /** Above the ids android-job hands out (they stay below 2147480000, its reschedule job's id). */
    private static final int JOB_ID = 2147480001;

    public static void start(Context context, Intent intent) {
        enqueueWork(context, WidgetService.class, JOB_ID, intent);
    }

    /** Runs on a worker thread and returns once the download has ended, so the work keeps the process alive. */
    @Override
    protected void onHandleWork(Intent intent) {
        if (!WIDGET_REFRESH.equals(intent.getStringExtra(WIDGET_REFRESH))) {
            return;
        }
        final String addressId = intent.getStringExtra("ADDRESS_ID");
        final Address address = ApplicationModules.getAddressByName(this, addressId);
        if (address == null || address.getGeometry() == null) {
            finishRefresh(addressId, false);
            return;
        }
        WidgetStateHelper.startRefresh(addressId);
        final CountDownLatch answered = new CountDownLatch(1);
        new WeatherLoader(new AddressListener() {
            @Override
            public void onRequestSuccess(RequestType requestType, String response, String tag) {
                WeatherEntity weatherEntity = WeatherUtils.parseWeatherEntity(response);
                if (weatherEntity != null) {
                    weatherEntity.setAddressFormatted(address.getFormatted_address());
                    weatherEntity.setUpdatedTime(System.currentTimeMillis());
                    ApplicationModules.getInstants().saveWeatherData(WidgetService.this, ApplicationModules.getAddressId(address), weatherEntity);
                }
                finishRefresh(addressId, weatherEntity != null);
                answered.countDown();
            }

            @Override
            public void onRequestError(RequestType requestType, int errorCode, String message) {
                DebugLog.loge("widget refresh failed: " + errorCode + " " + message);
                finishRefresh(addressId, false);
                answered.countDown();
            }
        }).requestWeather(address.getGeometry().getLocation().getLat(), address.getGeometry().getLocation().getLng(), 0L);
        try {
            answered.await();
        } catch (InterruptedException e) {
            DebugLog.loge(e);
        }
    }

    /**
     * Without new data only widgets showing the refresh spinner are redrawn: a widget redrawn without
     * data asks for a refresh again, so redrawing after every failure would retry without end.
     */
    private void finishRefresh(String addressId, boolean stored) {
        if (WidgetStateHelper.endRefresh(addressId) || stored) {
            WeatherUtils.updateWidgets(this);
        }
    }
}
