package com.valmelin.weather.widget.radar.weather.updaters;

import com.valmelin.weather.widget.radar.weather.listener.temperature.TemperatureListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Tells the registered screens that a unit setting changed, so the open pages redraw.
 */
public class TemperatureUpdater {
    private static final List<TemperatureListener> listeners = new ArrayList<>();

    public static void addListener(TemperatureListener listener) {
        listeners.add(listener);
    }

    public static void removeListener(TemperatureListener listener) {
        listeners.remove(listener);
    }

    public static void update() {
        // Iterates a copy, so a listener may unregister while being told.
        for (TemperatureListener listener : new ArrayList<>(listeners)) listener.onTemperatureUnitChanged();
    }
}
