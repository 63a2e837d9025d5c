/*
 * Serializable address entry holding a formatted text, an id, country, city and a geometry, plus
 * flags for the current address and for an ad entry.
 */
package com.valmelin.weather.widget.radar.models.location;

import java.io.Serializable;

public class Address implements Serializable {

    private int id;
    private boolean isAdView = false;
    private String formatted_address;

    public boolean isCurrentAddress = false;
    public String country = "";
    public String city = "";
    private Geometry geometry;

    /**
     * Leaves formatted_address and geometry null and id 0, while country and city start empty.
     */
    public Address () {

    }

    /**
     * Sets only the text and the ad flag, so id stays 0 and geometry stays null until their
     * setters are called.
     */
    public Address(String formatted_address, boolean isAdView) {
        this.formatted_address = formatted_address;
        this.isAdView = isAdView;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public boolean isAdView() {
        return isAdView;
    }

    /**
     * Writes the same isAdView flag that the two-argument constructor sets.
     */
    public void setAdView(boolean adView) {
        isAdView = adView;
    }

    public String getFormatted_address() {
        return formatted_address;
    }

    public void setFormatted_address(String formatted_address) {
        this.formatted_address = formatted_address;
    }

    public Geometry getGeometry() {
        return geometry;
    }

    public void setGeometry(Geometry geometry) {
        this.geometry = geometry;
    }
}
