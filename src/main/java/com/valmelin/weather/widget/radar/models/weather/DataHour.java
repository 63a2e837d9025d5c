package com.valmelin.weather.widget.radar.models.weather;

/**
 * One hour of hourly.data[]: the same fields as the current conditions.
 */
public class DataHour extends Currently {
}
