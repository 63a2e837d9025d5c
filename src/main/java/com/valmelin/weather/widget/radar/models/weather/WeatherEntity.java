package com.valmelin.weather.widget.radar.models.weather;

import java.io.Serializable;

/**
 * A forecast as the weather service sends it (latitude, longitude, timezone, offset in hours,
 * currently, hourly, daily), plus updatedTime (ms) and addressFormatted, set by the app when stored.
 */
public class WeatherEntity implements Serializable {
    private String latitude;
    private String longitude;
    private String timezone;
    private String offset;
    private Currently currently;
    private Hourly hourly;
    private Daily daily;
    private long updatedTime;
    private String addressFormatted;

    public String getLatitude() {
        return latitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public String getTimezone() {
        return timezone;
    }

    public String getOffset() {
        return offset;
    }

    public Currently getCurrently() {
        return currently;
    }

    public Hourly getHourly() {
        return hourly;
    }

    public Daily getDaily() {
        return daily;
    }

    public long getUpdatedTime() {
        return updatedTime;
    }

    public void setUpdatedTime(long updatedTime) {
        this.updatedTime = updatedTime;
    }

    public void setAddressFormatted(String addressFormatted) {
        this.addressFormatted = addressFormatted;
    }
}
