package com.valmelin.weather.widget.radar.weather.listener;

/**
 * Told when the lock screen is switched on or off; source names where the change came from.
 */
public interface LockSettingsListener {
    void onLockSettingsChanged(boolean isLockOn, String source);
}
