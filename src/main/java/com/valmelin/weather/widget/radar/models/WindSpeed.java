/*
 * Lists five wind speed units whose code strings equal their constant names, so getValue() and
 * toString() give the same text.
 */
package com.valmelin.weather.widget.radar.models;

import android.content.Context;

import com.valmelin.weather.widget.radar.util.WeatherUtils;

import java.util.ArrayList;
import java.util.List;

public enum WindSpeed {
    Mph("Mph"),
    Kmh("Kmh"),
    Ms("Ms"),
    Knot("Knot"),
    Fts("Fts");

    protected String value = "";
    public String getValue() {
        return value;
    }
    WindSpeed(final String value ) {this.value = value;}

    /**
     * Returns one display name per constant in declaration order via WeatherUtils.getUnitName,
     * giving five entries from Mph to Fts.
     */
    public static List<String> getList(Context context) {
        List<String> list = new ArrayList<>();
        for (WindSpeed item : values()) {
            list.add(WeatherUtils.getUnitName(context, item));
        }
        return list;
    }
}
