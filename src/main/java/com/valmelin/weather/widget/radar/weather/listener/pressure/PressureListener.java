package com.valmelin.weather.widget.radar.weather.listener.pressure;

/**
 * Redraws pressures after the pressure unit changed.
 */
public interface PressureListener {
    void onPressureUnitChanged();
}
