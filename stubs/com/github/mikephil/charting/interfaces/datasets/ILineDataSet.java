// Stand-in for the MPAndroidChart charting library (com.github.mikephil.charting), not served here.
// What LineChart reads from a data set to draw it.
package com.github.mikephil.charting.interfaces.datasets;

import android.graphics.drawable.Drawable;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.ValueFormatter;

import java.util.List;

public interface ILineDataSet {
    List<Entry> getValues();

    int getColor();

    float getLineWidth();

    boolean isDrawFilledEnabled();

    Drawable getFillDrawable();

    int getFillColor();

    boolean isDrawIconsEnabled();

    float getValueTextSize();

    int getValueTextColor();

    ValueFormatter getValueFormatter();
}
