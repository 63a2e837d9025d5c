/*
 * Lists the precipitation units mm and in, each with a code string equal to its constant name, and
 * builds their display names.
 */
package com.valmelin.weather.widget.radar.models;

import android.content.Context;

import com.valmelin.weather.widget.radar.util.WeatherUtils;

import java.util.ArrayList;
import java.util.List;

public enum Precipitation {
    mm("mm"),
    in("in");

    protected String value = "";
    public String getValue() {
        return value;
    }
    Precipitation(final String value ) {this.value = value;}

    /**
     * Returns one display name per constant in declaration order via WeatherUtils.getUnitName,
     * giving two entries: mm first, then in.
     */
    public static List<String> getList(Context context) {
        List<String> list = new ArrayList<>();
        for (Precipitation item : values()) {
            list.add(WeatherUtils.getUnitName(context, item));
        }
        return list;
    }
}
