package com.valmelin.weather.widget.radar.models.location;

import java.io.Serializable;

/**
 * Coordinates in degrees, as the geocoding service's geometry.location (lat, lng).
 */
public class Location implements Serializable {
    private double lat;
    private double lng;

    public Location(double lat, double lng) {
        this.lat = lat;
        this.lng = lng;
    }

    public double getLat() {
        return lat;
    }

    public double getLng() {
        return lng;
    }
}
