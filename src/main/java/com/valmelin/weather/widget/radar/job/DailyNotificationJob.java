/*
 * Schedules and runs a daily job that posts a forecast notification on the daily channel.
 */
package com.valmelin.weather.widget.radar.job;

import com.evernote.android.job.DailyJob;
import com.evernote.android.job.JobRequest;
import com.valmelin.weather.widget.radar.util.NotificationHelper;

import java.util.concurrent.TimeUnit;

import simple.weather.forecastandradar.R;

/**
 * Posts today's forecast once a day, in the morning.
 */
public class DailyNotificationJob extends DailyJob {
    public static final String TAG = "DAILY_NOTIFICATION_JOB";

    public static void schedule() {
        // The window runs from 7 to 8 hours after midnight. setUpdateCurrent(true) replaces an
        // already scheduled job with this tag instead of adding a second one.
        DailyJob.schedule(new JobRequest.Builder(TAG).setUpdateCurrent(true), TimeUnit.HOURS.toMillis(7), TimeUnit.HOURS.toMillis(8));
    }

    @Override
    protected DailyJobResult onRunDailyJob(Params params) {
        NotificationHelper.showForecastNotification(getContext(), NotificationHelper.DAILY_NOTIFICATION_ID,
                NotificationHelper.CHANNEL_DAILY, R.string.lbl_daily_notification, 0);
        // With a DailyJob, SUCCESS lets the library schedule the next day's run.
        return DailyJobResult.SUCCESS;
    }
}
