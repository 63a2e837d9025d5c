package com.valmelin.weather.widget.radar.util;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

import com.evernote.android.job.JobManager;
import com.valmelin.weather.widget.radar.MainActivity;
import com.valmelin.weather.widget.radar.database.ApplicationModules;
import com.valmelin.weather.widget.radar.database.PreferenceHelper;
import com.valmelin.weather.widget.radar.job.DailyNotificationJob;
import com.valmelin.weather.widget.radar.models.location.Address;
import com.valmelin.weather.widget.radar.models.weather.DataDay;
import com.valmelin.weather.widget.radar.models.weather.WeatherEntity;
import com.valmelin.weather.widget.radar.service.OngoingNotificationService;

import java.util.List;

import simple.weather.forecastandradar.R;

/**
 * The app's notifications: the ongoing one with the current weather, and the daily forecast that a
 * daily job posts.
 */
public class NotificationHelper {
    public static final int ONGOING_NOTIFICATION_ID = 1001;
    public static final int DAILY_NOTIFICATION_ID = 1002;
    public static final int NEWS_NOTIFICATION_ID = 1003;
    public static final String CHANNEL_ONGOING = "weather_ongoing";
    public static final String CHANNEL_DAILY = "weather_daily";
    public static final String CHANNEL_NEWS = "weather_news";

    public static void scheduleDailyNotification(Context context) {
        DailyNotificationJob.schedule();
    }

    public static void cancelDailyNotification(Context context) {
        JobManager.instance().cancelAllForTag(DailyNotificationJob.TAG);
    }

    /** Shows the ongoing notification, or redraws it with the stored weather and units. */
    public static void showOngoingNotification(Context context) {
        OngoingNotificationService.start(context, new Intent());
    }

    /** Redraws the ongoing notification with the stored weather and units, if it is on. */
    public static void updateNotification(Context context) {
        if (WeatherUtils.isOngoingNotificationEnabled(context)) showOngoingNotification(context);
    }

    public static void cancelOngoingNotification(Context context) {
        context.stopService(new Intent(context, OngoingNotificationService.class));
        NotificationManagerCompat.from(context).cancel(ONGOING_NOTIFICATION_ID);
    }

    /** The place the notifications are about: the current location, else the first saved place. */
    public static Address getNotificationAddress(Context context) {
        Address address = (Address) PreferenceHelper.getObjectSPR("KEY_OBJECT_ADDRESS", Address.class, context);
        if (address == null) {
            List<Address> addresses = ApplicationModules.getAddressList(context);
            if (!addresses.isEmpty()) address = addresses.get(0);
        }
        return address;
    }

    /** Stored weather of the notification place, or null. */
    public static WeatherEntity getNotificationWeather(Context context, Address address) {
        if (address == null) return null;
        return ApplicationModules.getInstants().getWeatherData(context, ApplicationModules.getAddressId(address));
    }

    /** A temperature given in °F, in the unit the user chose, e.g. "72°F" or "22°C". */
    public static String formatTemperature(Context context, double fahrenheit) {
        if (WeatherUtils.isFahrenheit(context)) return Math.round(fahrenheit) + "\u00b0F";
        return Math.round(WeatherUtils.fahrenheitToCelsius(fahrenheit)) + "\u00b0C";
    }

    /**
     * Posts the forecast of one day (0 = today) of the notification place; with nothing stored it
     * asks the user to open the app.
     */
    public static void showForecastNotification(Context context, int id, String channel, int titleRes, int dayIndex) {
        Address address = getNotificationAddress(context);
        WeatherEntity weather = getNotificationWeather(context, address);
        String text;
        if (weather != null && weather.getDaily() != null && weather.getDaily().getData().size() > dayIndex) {
            DataDay day = weather.getDaily().getData().get(dayIndex);
            text = address.getFormatted_address() + ": " + WeatherUtils.translateSummary(day.getSummary(), context) + " "
                    + formatTemperature(context, day.getTemperatureMax()) + " / " + formatTemperature(context, day.getTemperatureMin());
        } else {
            text = context.getString(R.string.msg_notification_no_data);
        }
        notify(context, id, channel, build(context, channel, context.getString(titleRes), text).setAutoCancel(true));
    }

    public static NotificationCompat.Builder build(Context context, String channel, String title, String text) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent open = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        return new NotificationCompat.Builder(context, channel)
                .setSmallIcon(R.drawable.ic_stat_weather)
                .setContentTitle(title)
                .setContentText(text)
                .setContentIntent(open);
    }

    public static void notify(Context context, int id, String channel, NotificationCompat.Builder builder) {
        createChannel(context, channel);
        NotificationManagerCompat.from(context).notify(id, builder.build());
    }

    /** From Android O on, a notification shows only on an existing channel; creating it again is a no-op. */
    public static void createChannel(Context context, String channel) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        int name = CHANNEL_ONGOING.equals(channel) ? R.string.lbl_notification_ongoing
                : CHANNEL_NEWS.equals(channel) ? R.string.lbl_daily_weather_news : R.string.lbl_daily_notification;
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.createNotificationChannel(new NotificationChannel(channel, context.getString(name), NotificationManager.IMPORTANCE_LOW));
    }
}
