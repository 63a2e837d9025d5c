/*
 * Keeps a label, icon id and sort position together for one guide step.
 */
package com.valmelin.weather.widget.radar.widget_guide;

public class GuideStepInfo {
    public int sortOrder;
    public String label;
    public int iconRes;

    public GuideStepInfo(int sortOrder, String label, int iconRes) {
        this.sortOrder = sortOrder;
        this.iconRes = iconRes;
        this.label = label;
    }
}
