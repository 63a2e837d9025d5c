/*
 * Holds a temperature unit code and a wind speed name, which default to "C" and the Kmh constant's
 * name.
 */
package com.valmelin.weather.widget.radar.models;

public class AppSettings {
    public String temperature = "C";
    public String windSpeed = WindSpeed.Kmh.toString();

    public AppSettings () {

    }

    public AppSettings(String temperature, String windSpeed) {
        this.temperature = temperature;
        this.windSpeed = windSpeed;
    }
}
