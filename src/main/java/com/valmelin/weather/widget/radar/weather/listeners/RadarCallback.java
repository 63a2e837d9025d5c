package com.valmelin.weather.widget.radar.weather.listeners;

/**
 * Marks a page that hosts the embedded radar (HomeWeatherFragment). No caller needs a method on it.
 */
public interface RadarCallback {
}
