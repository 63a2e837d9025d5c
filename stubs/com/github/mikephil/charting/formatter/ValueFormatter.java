// Stand-in for the MPAndroidChart charting library (com.github.mikephil.charting), not served here.
// Formats the value labels the chart draws above its points.
package com.github.mikephil.charting.formatter;

public abstract class ValueFormatter {
    public String getFormattedValue(float value) {
        return String.valueOf(value);
    }
}
