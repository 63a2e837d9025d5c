package com.valmelin.weather.widget.radar.weather.listener.precipitation;

/**
 * Redraws precipitation after the precipitation unit changed.
 */
public interface PrecipitationListener {
    void onPrecipitationUnitChanged();
}
