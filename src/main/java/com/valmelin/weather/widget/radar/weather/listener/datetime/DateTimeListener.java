package com.valmelin.weather.widget.radar.weather.listener.datetime;

/**
 * Redraws times and dates: onTimeFormatChanged on a clock-format change, onDateFormatChanged on a
 * date-format change, updateCurrentTime for the current time.
 */
public interface DateTimeListener {
    void onTimeFormatChanged();

    void onDateFormatChanged();

    void updateCurrentTime();
}
