package com.valmelin.weather.widget.radar.weather.listener.windspeed;

/**
 * Redraws wind speeds after the wind-speed unit changed.
 */
public interface WindSpeedListener {
    void onWindSpeedUnitChanged();
}
