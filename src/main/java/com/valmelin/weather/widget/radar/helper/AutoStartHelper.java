package com.valmelin.weather.widget.radar.helper;

import com.valmelin.weather.widget.radar.models.Event;

import org.greenrobot.eventbus.EventBus;

/**
 * Asks the main screen to check whether the auto-start warning is needed, now that a background
 * feature is on.
 */
public class AutoStartHelper {
    public static void checkAutoStart() {
        EventBus.getDefault().post(Event.CHECK_AUTO_START_MANAGER);
    }
}
