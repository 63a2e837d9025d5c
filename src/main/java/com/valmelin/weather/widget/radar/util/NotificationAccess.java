/*
 * Wraps one Context to report whether the system currently lets the app post notifications.
 */
package com.valmelin.weather.widget.radar.util;

import android.content.Context;
import android.support.v4.app.NotificationManagerCompat;

/**
 * Whether the user lets the app post notifications.
 */
public class NotificationAccess {
    private final Context context;

    public NotificationAccess(Context context) {
        this.context = context;
    }

    public boolean areNotificationsEnabled() {
        // Asks the system on every call, so a change the user makes in system settings shows up at
        // once.
        return NotificationManagerCompat.from(context).areNotificationsEnabled();
    }
}
