/*
 * Wraps the forecast's list of hourly points; the getter returns the live list itself.
 */
package com.valmelin.weather.widget.radar.models.weather;

import java.io.Serializable;
import java.util.ArrayList;

public class Hourly implements Serializable {
    private ArrayList<DataHour> data = new ArrayList<>();

    public ArrayList<DataHour> getData() {
        return data;
    }
}
