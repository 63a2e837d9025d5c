/*
 * Serializable set of on/off user options; all default to false except isDistanceKm, which
 * defaults to true.
 */
package com.valmelin.weather.widget.radar.models;

import java.io.Serializable;

public class Settings implements Serializable {
    public boolean isTimeFormat12 = false;
    public boolean isTemperatureF = false;
    public boolean isDistanceKm = true;
    public boolean isLockScreen = false;
    public boolean isDailyNotification = false;
    public boolean isOngoingNotification = false;
}
