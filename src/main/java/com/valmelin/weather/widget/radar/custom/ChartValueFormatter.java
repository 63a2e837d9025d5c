package com.valmelin.weather.widget.radar.custom;

import android.content.Context;

import com.github.mikephil.charting.formatter.ValueFormatter;

/**
 * Labels the points of the hourly temperature line as whole degrees, e.g. 71.6 becomes "72°".
 */
public class ChartValueFormatter extends ValueFormatter {

    public ChartValueFormatter(Context context) {
    }

    @Override
    public String getFormattedValue(float value) {
        return Math.round(value) + "\u00b0";
    }
}
