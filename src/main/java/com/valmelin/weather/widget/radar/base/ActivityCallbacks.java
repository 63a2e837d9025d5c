package com.valmelin.weather.widget.radar.base;

import android.content.Context;

/**
 * What every screen built on BaseActivity offers its presenters: its context and the hooks that
 * re-apply a unit after the user changed it.
 */
public interface ActivityCallbacks {
    Context getContext();

    void restoreTemperatureOverlay();

    void restoreWindOverlay();

    void restorePressureOverlay();

    void restoreRainSnowOverlay();
}
