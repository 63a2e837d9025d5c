package com.valmelin.weather.widget.radar.weather.updaters;

import com.valmelin.weather.widget.radar.weather.listener.windspeed.WindSpeedListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Tells the registered screens that a unit setting changed, so the open pages redraw.
 */
public class WindSpeedUpdater {
    private static final List<WindSpeedListener> listeners = new ArrayList<>();

    public static void addListener(WindSpeedListener listener) {
        listeners.add(listener);
    }

    public static void removeListener(WindSpeedListener listener) {
        listeners.remove(listener);
    }

    public static void update() {
        // Iterates a copy, so a listener may unregister while being told.
        for (WindSpeedListener listener : new ArrayList<>(listeners)) listener.onWindSpeedUnitChanged();
    }
}
