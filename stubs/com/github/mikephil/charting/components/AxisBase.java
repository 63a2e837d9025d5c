// Stand-in for the MPAndroidChart charting library (com.github.mikephil.charting), not served here.
// Only the members the app calls, written from those calls.
package com.github.mikephil.charting.components;

public abstract class AxisBase extends ComponentBase {
    protected boolean mDrawGridLines = true;
    protected boolean mDrawAxisLine = true;
    protected int mGridColor = 0xFF909090;
    protected Float mAxisMinimum, mAxisMaximum;

    public void setDrawGridLines(boolean enabled) {
        mDrawGridLines = enabled;
    }

    public void setDrawAxisLine(boolean enabled) {
        mDrawAxisLine = enabled;
    }

    public void setGridColor(int color) {
        mGridColor = color;
    }

    public void setAxisMinimum(float min) {
        mAxisMinimum = min;
    }

    public void setAxisMaximum(float max) {
        mAxisMaximum = max;
    }

    public boolean isDrawGridLinesEnabled() {
        return mDrawGridLines;
    }

    public boolean isDrawAxisLineEnabled() {
        return mDrawAxisLine;
    }

    public int getGridColor() {
        return mGridColor;
    }

    /** The set minimum, or the given data minimum when none was set. */
    public float getAxisMinimum(float dataMin) {
        return mAxisMinimum != null ? mAxisMinimum : dataMin;
    }

    public float getAxisMaximum(float dataMax) {
        return mAxisMaximum != null ? mAxisMaximum : dataMax;
    }
}
