/*
 * Maps a stored job tag back to a new job instance when the job library is ready to run it.
 */
package com.valmelin.weather.widget.radar.job;

import com.evernote.android.job.Job;
import com.evernote.android.job.JobCreator;

/**
 * Creates the app's scheduled jobs by their tag.
 */
public class WidgetJobCreator implements JobCreator {

    @Override
    public Job create(String tag) {
        switch (tag) {
            case DailyNotificationJob.TAG:
                return new DailyNotificationJob();
            case WeatherNewsJob.TAG:
                return new WeatherNewsJob();
            case WidgetRefreshJob.TAG:
                return new WidgetRefreshJob();
            default:
                // The job library gets null for an unknown tag, so no job is built for it.
                return null;
        }
    }
}
