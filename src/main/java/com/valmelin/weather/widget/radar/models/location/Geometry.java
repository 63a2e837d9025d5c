/*
 * Wraps the Location of a geocoding result, matching the service's geometry object that nests the
 * coordinates one level down.
 */
package com.valmelin.weather.widget.radar.models.location;

import java.io.Serializable;

public class Geometry implements Serializable {
    private Location location;

    public Geometry(Location location) {
        this.location = location;
    }

    public Location getLocation() {
        return location;
    }
}
