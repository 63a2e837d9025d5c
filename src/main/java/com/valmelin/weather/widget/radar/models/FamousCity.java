/*
 * Serializable city record with names, coordinates and a selected flag; strings default to empty
 * and coordinates to 0.
 */
package com.valmelin.weather.widget.radar.models;

import java.io.Serializable;

public class FamousCity implements Serializable {
    public String address_name = "";
    public String search_name = "";
    public String city_name = "";
    public String country_name = "";
    public double latitude = 0;
    public double longitude = 0;

    public boolean selected = false;
}
