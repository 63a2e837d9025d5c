/*
 * Holds one forecast day as fields that nothing here sets after reading, since there are no
 * setters. Compared with the current-conditions point, it adds sunrise and sunset times, a minimum
 * and maximum temperature pair, and the moon phase.
 */
package com.valmelin.weather.widget.radar.models.weather;

import java.io.Serializable;

/**
 * One day of daily.data[]: times in epoch seconds, units as in {@link Currently}, moonPhase as the
 * lunation fraction (0 new moon, 0.5 full moon) in text.
 */
public class DataDay implements Serializable {
    private long time;
    /**
     * Epoch seconds like time, so sunsetTime minus sunriseTime gives the day length: a difference
     * of 43200 is 12 hours.
     */
    private long sunriseTime;
    private long sunsetTime;
    private String summary;
    private String icon;
    private String precipType;
    /**
     * Text, not a number, so it has to be parsed before comparing or computing with it.
     */
    private String precipProbability;
    /**
     * Also text, so parse it before comparing; a parsed value of 0.25 lies halfway between new
     * moon and full moon.
     */
    private String moonPhase;
    private double precipIntensity;
    /**
     * Together with temperatureMax it gives the day's range in °F: 50 and 68 span 18 degrees.
     */
    private double temperatureMin;
    private double temperatureMax;
    /**
     * Only the maximum apparent temperature is kept; there is no apparent-minimum field to pair
     * with temperatureMin.
     */
    private double apparentTemperatureMax;
    private double dewPoint;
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

    public long getSunriseTime() {
        return sunriseTime;
    }

    public long getSunsetTime() {
        return sunsetTime;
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

    public String getMoonPhase() {
        return moonPhase;
    }

    public double getPrecipIntensity() {
        return precipIntensity;
    }

    public double getTemperatureMin() {
        return temperatureMin;
    }

    public double getTemperatureMax() {
        return temperatureMax;
    }

    public double getApparentTemperatureMax() {
        return apparentTemperatureMax;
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
