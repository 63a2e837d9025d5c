package com.valmelin.weather.widget.radar.weather.listener.datetime;

/**
 * Redraws times and dates: onWeatherUpdate on a clock-format change, onWeatherLoadEnd on a date-format
 * change, onWeatherLoadStart for the current time.
 */
public interface DateTimeListener {
    void onWeatherUpdate();

    void onWeatherLoadEnd();

    void onWeatherLoadStart();
}
