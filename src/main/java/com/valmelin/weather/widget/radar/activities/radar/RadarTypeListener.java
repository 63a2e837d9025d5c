/*
 * Receives the overlay layer picked in the radar type menu.
 */
package com.valmelin.weather.widget.radar.activities.radar;

import com.valmelin.weather.widget.radar.models.radar.RadarType;

public interface RadarTypeListener {
    void onRadarTypeSelected(RadarType radarType);
}
