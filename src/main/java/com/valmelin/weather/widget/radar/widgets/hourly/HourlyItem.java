package com.valmelin.weather.widget.radar.widgets.hourly;

/**
 * One row of a widget forecast list.
 */
public class HourlyItem {
    public String icon;
    /** Milliseconds. */
    public long time;
    public double tempMin;
    public double tempMax;
}
