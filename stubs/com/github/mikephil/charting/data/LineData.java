// Stand-in for the MPAndroidChart charting library (com.github.mikephil.charting), not served here.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.List;

public class LineData {
    private final List<ILineDataSet> dataSets;
    private boolean highlightEnabled = true;
    private float yMin, yMax, xMin, xMax;

    public LineData(List<ILineDataSet> dataSets) {
        this.dataSets = dataSets;
        notifyDataChanged();
    }

    public int getDataSetCount() {
        return dataSets.size();
    }

    public ILineDataSet getDataSetByIndex(int index) {
        return dataSets.get(index);
    }

    public List<ILineDataSet> getDataSets() {
        return dataSets;
    }

    /** Highlighting needs touch, which the stand-in chart does not handle; the flag is only kept. */
    public void setHighlightEnabled(boolean enabled) {
        highlightEnabled = enabled;
    }

    /** Recomputes the value range after the data sets' values changed. */
    public void notifyDataChanged() {
        yMin = xMin = Float.MAX_VALUE;
        yMax = xMax = -Float.MAX_VALUE;
        for (ILineDataSet set : dataSets) {
            for (Entry e : set.getValues()) {
                yMin = Math.min(yMin, e.getY());
                yMax = Math.max(yMax, e.getY());
                xMin = Math.min(xMin, e.getX());
                xMax = Math.max(xMax, e.getX());
            }
        }
    }

    public float getYMin() {
        return yMin;
    }

    public float getYMax() {
        return yMax;
    }

    public float getXMin() {
        return xMin;
    }

    public float getXMax() {
        return xMax;
    }
}
