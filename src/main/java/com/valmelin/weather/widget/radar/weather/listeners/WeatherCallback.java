package com.valmelin.weather.widget.radar.weather.listeners;

import android.view.View;

/**
 * Row clicks of the list adapters (DailyAdapter, LocationAdapter, SearchLocationAdapter).
 */
public interface WeatherCallback {
    void onItemClick(View v, int position, boolean longClick);
}
