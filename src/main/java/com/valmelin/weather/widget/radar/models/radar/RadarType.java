package com.valmelin.weather.widget.radar.models.radar;

/**
 * One map layer choice: its label, its layer key, and the icons shown when it is not / is the
 * current layer.
 */
public class RadarType {
    public String title;
    public String type;
    public int icon;
    public int iconActive;

    public RadarType(String title, String type, int icon, int iconActive) {
        this.title = title;
        this.type = type;
        this.icon = icon;
        this.iconActive = iconActive;
    }
}
