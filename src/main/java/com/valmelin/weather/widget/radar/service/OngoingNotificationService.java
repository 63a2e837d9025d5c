/*
 * Runs once per start. It reads the notification place and its stored weather, then builds the
 * title from the temperature and the translated summary, and the text from the place's address.
 * When nothing is stored it falls back to the app name and a no-data message. It then posts the
 * notification as ongoing and stops itself.
 */
package com.valmelin.weather.widget.radar.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.valmelin.weather.widget.radar.models.location.Address;
import com.valmelin.weather.widget.radar.models.weather.Currently;
import com.valmelin.weather.widget.radar.models.weather.WeatherEntity;
import com.valmelin.weather.widget.radar.util.NotificationHelper;
import com.valmelin.weather.widget.radar.util.WeatherUtils;

import simple.weather.forecastandradar.R;

/**
 * Shows, or redraws, the ongoing notification with the stored current weather of the notification
 * place, in the units the user chose, then stops.
 */
public class OngoingNotificationService extends Service {

    /**
     * Points the caller's intent at this service, so callers can pass any intent they already
     * hold.
     */
    public static void start(Context context, Intent intent) {
        intent.setClass(context, OngoingNotificationService.class);
        context.startService(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Address address = NotificationHelper.getNotificationAddress(this);
        WeatherEntity weather = NotificationHelper.getNotificationWeather(this, address);
        String title = getString(R.string.app_name);
        String text = getString(R.string.msg_notification_no_data);
        if (weather != null && weather.getCurrently() != null) {
            Currently currently = weather.getCurrently();
            title = NotificationHelper.formatTemperature(this, currently.getTemperature()) + " "
                    + WeatherUtils.translateSummary(currently.getSummary(), this);
            text = address.getFormatted_address();
        }
        // The same notification ID is used every time, so a redraw replaces the earlier
        // notification instead of adding a second one.
        NotificationHelper.notify(this, NotificationHelper.ONGOING_NOTIFICATION_ID, NotificationHelper.CHANNEL_ONGOING,
                NotificationHelper.build(this, NotificationHelper.CHANNEL_ONGOING, title, text).setOngoing(true));
        // stopSelf with this startId only stops the service if no later start has arrived, so a
        // redraw requested in the meantime still runs.
        stopSelf(startId);
        // The system does not restart the service after killing it, so every redraw needs a fresh
        // start call.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
