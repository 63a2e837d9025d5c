package com.valmelin.weather.widget.radar.weather.listeners;

import android.view.View;

/**
 * Clicks on the rows of the home page's forecast strips (HourlyAdapter's ll_hour).
 */
public interface ScrollCallback {
    void onForecastItemClick(View v, boolean longClick);
}
