/*
 * Schedules and runs a daily job that posts a forecast notification on the news channel.
 */
package com.valmelin.weather.widget.radar.job;

import com.evernote.android.job.DailyJob;
import com.evernote.android.job.JobRequest;
import com.valmelin.weather.widget.radar.util.NotificationHelper;

import java.util.concurrent.TimeUnit;

import simple.weather.forecastandradar.R;

/**
 * The daily weather news: tomorrow's forecast, posted once a day in the evening.
 */
public class WeatherNewsJob extends DailyJob {
    public static final String TAG = "WEATHER_NEWS_JOB";

    public static void schedule() {
        // The window runs from 19 to 20 hours after midnight. setUpdateCurrent(true) keeps
        // repeated calls from stacking up jobs with this tag.
        DailyJob.schedule(new JobRequest.Builder(TAG).setUpdateCurrent(true), TimeUnit.HOURS.toMillis(19), TimeUnit.HOURS.toMillis(20));
    }

    @Override
    protected DailyJobResult onRunDailyJob(Params params) {
        NotificationHelper.showForecastNotification(getContext(), NotificationHelper.NEWS_NOTIFICATION_ID,
                NotificationHelper.CHANNEL_NEWS, R.string.lbl_daily_weather_news, 1);
        // With a DailyJob, SUCCESS lets the library schedule the next day's run.
        return DailyJobResult.SUCCESS;
    }
}
