/*
 * Holds plain integers for one chart bar: progress and its maximum, a min and max, and a
 * temperature range.
 */
package com.valmelin.weather.widget.radar.models;

public class BarChartItem {


    /**
     * Sets only progress and the two temperatures, and progressMax, max and min stay 0 until
     * assigned directly.
     */
    public BarChartItem(int progress, int tempMin, int tempMax) {
        this.progress = progress;
        this.tempMin = tempMin;
        this.tempMax = tempMax;
    }
    public  int
            progress = 0;
    public  int
            progressMax = 0;
    public  int
            max = 0;
    public  int
            min = 0;
    public  int
            tempMin = 0;
    public  int
            tempMax = 0;
}
