package com.valmelin.weather.widget.radar.weather.updaters;

import com.valmelin.weather.widget.radar.weather.listener.precipitation.PrecipitationListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Tells the registered screens that a unit setting changed, so the open pages redraw.
 */
public class PrecipitationUpdater {
    private static final List<PrecipitationListener> listeners = new ArrayList<>();

    public static void addListener(PrecipitationListener listener) {
        listeners.add(listener);
    }

    public static void removeListener(PrecipitationListener listener) {
        listeners.remove(listener);
    }

    public static void update() {
        // Iterates a copy, so a listener may unregister while being told.
        for (PrecipitationListener listener : new ArrayList<>(listeners)) listener.onPrecipitationUnitChanged();
    }
}
