package com.valmelin.weather.widget.radar.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.utility.DebugLog;
import com.valmelin.weather.widget.radar.database.ApplicationModules;
import com.valmelin.weather.widget.radar.models.location.Address;
import com.valmelin.weather.widget.radar.models.weather.WeatherEntity;
import com.valmelin.weather.widget.radar.network.AddressListener;
import com.valmelin.weather.widget.radar.network.RequestType;
import com.valmelin.weather.widget.radar.network.WeatherLoader;
import com.valmelin.weather.widget.radar.util.WeatherUtils;
import com.valmelin.weather.widget.radar.widgets.WidgetStateHelper;

/**
 * Downloads the weather of one saved place for the widgets (extras "...WIDGET_REFRESH" and
 * "ADDRESS_ID"), caches it, ends the place's refresh state and redraws the widgets.
 */
public class WidgetService extends Service {
    private static final String WIDGET_REFRESH = "simple.weather.forecastandradarWIDGET_REFRESH";

    public static void start(Context context, Intent intent) {
        context.startService(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        if (intent == null || !WIDGET_REFRESH.equals(intent.getStringExtra(WIDGET_REFRESH))) {
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        final String addressId = intent.getStringExtra("ADDRESS_ID");
        final Address address = ApplicationModules.getAddressByName(this, addressId);
        if (address == null || address.getGeometry() == null) {
            finishRefresh(addressId, startId, false);
            return START_NOT_STICKY;
        }
        WidgetStateHelper.startRefresh(addressId);
        new WeatherLoader(new AddressListener() {
            @Override
            public void onWeatherItemChanged(RequestType requestType, String response, String tag) {
                WeatherEntity weatherEntity = WeatherUtils.parseWeatherEntity(response);
                if (weatherEntity != null) {
                    weatherEntity.setAddressFormatted(address.getFormatted_address());
                    weatherEntity.setUpdatedTime(System.currentTimeMillis());
                    ApplicationModules.getInstants().saveWeatherData(WidgetService.this, ApplicationModules.getAddressId(address), weatherEntity);
                }
                finishRefresh(addressId, startId, weatherEntity != null);
            }

            @Override
            public void onWeatherItem(RequestType requestType, int errorCode, String message) {
                DebugLog.loge("widget refresh failed: " + errorCode + " " + message);
                finishRefresh(addressId, startId, false);
            }
        }).requestWeather(address.getGeometry().getLocation().getLat(), address.getGeometry().getLocation().getLng(), 0L);
        return START_NOT_STICKY;
    }

    /**
     * Without new data only widgets showing the refresh spinner are redrawn: a widget redrawn without
     * data asks for a refresh again, so redrawing after every failure would retry without end.
     */
    private void finishRefresh(String addressId, int startId, boolean stored) {
        if (WidgetStateHelper.endRefresh(addressId) || stored) {
            WeatherUtils.updateWidgets(this);
        }
        stopSelf(startId);
    }
}
