package com.valmelin.weather.widget.radar.weather.listener.temperature;

/**
 * Redraws temperatures after the temperature unit changed.
 */
public interface TemperatureListener {
    void onTemperatureUnitChanged();
}
