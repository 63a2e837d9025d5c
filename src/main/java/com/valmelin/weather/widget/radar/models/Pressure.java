/*
 * Lists four pressure units, each with a code string equal to its constant name, and builds a list
 * of their display names.
 */
package com.valmelin.weather.widget.radar.models;

import android.content.Context;

import com.valmelin.weather.widget.radar.util.WeatherUtils;

import java.util.ArrayList;
import java.util.List;

public enum Pressure {
    mmHg("mmHg"),
    inHg("inHg"),
    hPa("hPa"),
    mbar("mbar");

    protected String value = "";
    public String getValue() {
        return value;
    }
    Pressure(final String value ) {this.value = value;}

    /**
     * Returns one display name per constant in declaration order via WeatherUtils.getUnitName, so
     * mmHg comes first and mbar last.
     */
    public static List<String> getList(Context context) {
        List<String> list = new ArrayList<>();
        for (Pressure item : values()) {
            list.add(WeatherUtils.getUnitName(context, item));
        }
        return list;
    }
}
