/*
 * Holds one point of forecast data. There are no setters and no constructor arguments, so the
 * fields keep whatever values they received when the data was read in. The getters only return
 * them, and DataHour reuses the whole set for hourly points.
 */
package com.valmelin.weather.widget.radar.models.weather;

import java.io.Serializable;

/**
 * One data point of the forecast service: time in epoch seconds, temperatures in °F, precipIntensity
 * in inches per hour, humidity and cloudCover as fractions (0-1), windSpeed in mph, pressure in hPa.
 */
public class Currently implements Serializable {
    /**
     * Epoch seconds, so multiply by 1000 for Java date APIs that expect milliseconds: 1500000000
     * becomes 1500000000000.
     */
    private long time;
    private String summary;
    private String icon;
    private String precipType;
    /**
     * Kept as text, unlike the numeric fields, so callers must parse it before doing any
     * arithmetic with it.
     */
    private String precipProbability;
    private double precipIntensity;
    private double temperature;
    private double apparentTemperature;
    private double dewPoint;
    /**
     * A fraction, so multiply by 100 to show a percentage: 0.65 becomes 65%.
     */
    private double humidity;
    private double pressure;
    private double windSpeed;
    private double windBearing;
    private double cloudCover;
    private double uvIndex;
    private double ozone;

    public long getTime() {
        return time;
    }

    public String getSummary() {
        return summary;
    }

    public String getIcon() {
        return icon;
    }

    public String getPrecipType() {
        return precipType;
    }

    public String getPrecipProbability() {
        return precipProbability;
    }

    public double getPrecipIntensity() {
        return precipIntensity;
    }

    public double getTemperature() {
        return temperature;
    }

    public double getApparentTemperature() {
        return apparentTemperature;
    }

    public double getDewPoint() {
        return dewPoint;
    }

    public double getHumidity() {
        return humidity;
    }

    public double getPressure() {
        return pressure;
    }

    public double getWindSpeed() {
        return windSpeed;
    }

    public double getWindBearing() {
        return windBearing;
    }

    public double getCloudCover() {
        return cloudCover;
    }

    public double getUvIndex() {
        return uvIndex;
    }

    public double getOzone() {
        return ozone;
    }
}
