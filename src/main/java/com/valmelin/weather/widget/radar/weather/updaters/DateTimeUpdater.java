package com.valmelin.weather.widget.radar.weather.updaters;

import com.valmelin.weather.widget.radar.weather.listener.datetime.DateTimeListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Tells the registered screens that a unit setting changed, so the open pages redraw.
 */
public class DateTimeUpdater {
    private static final List<DateTimeListener> listeners = new ArrayList<>();

    public static void addListener(DateTimeListener listener) {
        listeners.add(listener);
    }

    public static void removeListener(DateTimeListener listener) {
        listeners.remove(listener);
    }

    public static void updateTimeFormat() {
        // Iterates a copy, so a listener may unregister while being told.
        for (DateTimeListener listener : new ArrayList<>(listeners)) listener.onTimeFormatChanged();
    }

    public static void updateDateFormat() {
        // Iterates a copy, so a listener may unregister while being told.
        for (DateTimeListener listener : new ArrayList<>(listeners)) listener.onDateFormatChanged();
    }
}
