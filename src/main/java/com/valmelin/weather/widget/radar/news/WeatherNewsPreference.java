package com.valmelin.weather.widget.radar.news;

import android.content.Context;

import com.evernote.android.job.JobManager;
import com.valmelin.weather.widget.radar.database.PreferenceHelper;
import com.valmelin.weather.widget.radar.job.WeatherNewsJob;
import com.valmelin.weather.widget.radar.models.Event;
import com.valmelin.weather.widget.radar.util.NotificationHelper;

import org.greenrobot.eventbus.EventBus;

/**
 * The daily weather news setting and its schedule.
 */
public class WeatherNewsPreference {
    private static final String KEY_WEATHER_NEWS = "KEY_DAILY_WEATHER_NEWS";

    /** Creates the news channel, so it can be set up in the system settings before the first news. */
    public static void initialize(Context context) {
        NotificationHelper.createChannel(context, NotificationHelper.CHANNEL_NEWS);
    }

    /** Schedules the daily news job while the news is on, else cancels it. */
    public static void scheduleNews(Context context) {
        if (isEnabled(context)) {
            WeatherNewsJob.schedule();
        } else {
            JobManager.instance().cancelAllForTag(WeatherNewsJob.TAG);
        }
    }

    public static boolean isEnabled(Context context) {
        return PreferenceHelper.getBooleanSPR(KEY_WEATHER_NEWS, context);
    }

    public static void setEnabled(Context context, boolean enabled) {
        PreferenceHelper.saveBooleanSPR(KEY_WEATHER_NEWS, enabled, context);
        scheduleNews(context);
        EventBus.getDefault().post(Event.WEATHER_NEWS_STATUS_CHANGED);
    }
}
