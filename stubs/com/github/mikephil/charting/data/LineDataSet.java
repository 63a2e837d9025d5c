// Stand-in for the MPAndroidChart charting library (com.github.mikephil.charting), not served here.
// Only the members the app calls, plus the getters LineChart draws from.
package com.github.mikephil.charting.data;

import android.graphics.drawable.Drawable;

import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds a line's values and drawing settings, which LineChart reads through ILineDataSet.
 */
public class LineDataSet implements ILineDataSet {
    private List<Entry> values;
    private final String label;
    private boolean drawIcons = true;
    private boolean drawFilled = false;
    private int color = 0xFF8CEAFF;
    /**
     * The library's default line width is 2.5 dp.
     */
    private float lineWidth = 1f;
    private float valueTextSize = 9f;
    private int valueTextColor = 0xFF000000;
    private ValueFormatter valueFormatter;
    private Drawable fillDrawable;
    private int fillColor = 0xFF8CEAFF;

    public LineDataSet(List<Entry> values, String label) {
        this.values = values == null ? new ArrayList<Entry>() : values;
        this.label = label;
    }

    public void setValues(List<Entry> values) {
        this.values = values;
    }

    public void setDrawIcons(boolean enabled) {
        drawIcons = enabled;
    }

    public void setDrawFilled(boolean enabled) {
        drawFilled = enabled;
    }

    public void setColor(int color) {
        this.color = color;
    }

    /** Width in dp. */
    public void setLineWidth(float width) {
        // Stored as given, whereas the library clamps the width to between 0.2 and 10 dp.
        lineWidth = width;
    }

    /** Size in dp. */
    public void setValueTextSize(float size) {
        valueTextSize = size;
    }

    public void setValueTextColor(int color) {
        valueTextColor = color;
    }

    public void setValueFormatter(ValueFormatter formatter) {
        valueFormatter = formatter;
    }

    public void setFillDrawable(Drawable drawable) {
        fillDrawable = drawable;
    }

    public void setFillColor(int color) {
        fillColor = color;
        fillDrawable = null;
    }

    @Override
    public List<Entry> getValues() {
        return values;
    }

    @Override
    public int getColor() {
        return color;
    }

    @Override
    public float getLineWidth() {
        return lineWidth;
    }

    @Override
    public boolean isDrawFilledEnabled() {
        return drawFilled;
    }

    @Override
    public Drawable getFillDrawable() {
        return fillDrawable;
    }

    @Override
    public int getFillColor() {
        return fillColor;
    }

    @Override
    public boolean isDrawIconsEnabled() {
        return drawIcons;
    }

    @Override
    public float getValueTextSize() {
        return valueTextSize;
    }

    @Override
    public int getValueTextColor() {
        return valueTextColor;
    }

    @Override
    public ValueFormatter getValueFormatter() {
        return valueFormatter;
    }
}
