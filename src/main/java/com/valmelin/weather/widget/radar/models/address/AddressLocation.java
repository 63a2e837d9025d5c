/*
 * Holds one geocoding result as plain fields: the formatted address text, a list of address
 * components that starts empty, and the geometry that nests the coordinates.
 */
package com.valmelin.weather.widget.radar.models.address;

import com.valmelin.weather.widget.radar.models.location.Geometry;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * One element of the geocoding service's results[].
 */
public class AddressLocation implements Serializable {
    public String formatted_address;
    public ArrayList<Components> address_components = new ArrayList<>();
    public Geometry geometry;

    public String getFormatted_address() {
        return formatted_address;
    }

    public Geometry getGeometry() {
        return geometry;
    }
}
