package com.valmelin.weather.widget.radar.weather.updaters;

import com.valmelin.weather.widget.radar.weather.listener.pressure.PressureListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Tells the registered screens that a unit setting changed, so the open pages redraw.
 */
public class PressureUpdater {
    private static final List<PressureListener> listeners = new ArrayList<>();

    public static void addListener(PressureListener listener) {
        listeners.add(listener);
    }

    public static void removeListener(PressureListener listener) {
        listeners.remove(listener);
    }

    public static void update() {
        // Iterates a copy, so a listener may unregister while being told.
        for (PressureListener listener : new ArrayList<>(listeners)) listener.onPressureUnitChanged();
    }
}
