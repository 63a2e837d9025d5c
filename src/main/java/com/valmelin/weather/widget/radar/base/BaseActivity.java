package com.valmelin.weather.widget.radar.base;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.valmelin.weather.widget.radar.util.ContextUtils;
import com.valmelin.weather.widget.radar.weather.listener.precipitation.PrecipitationListener;
import com.valmelin.weather.widget.radar.weather.listener.pressure.PressureListener;
import com.valmelin.weather.widget.radar.weather.listener.temperature.TemperatureListener;
import com.valmelin.weather.widget.radar.weather.listener.windspeed.WindSpeedListener;
import com.valmelin.weather.widget.radar.weather.updaters.PrecipitationUpdater;
import com.valmelin.weather.widget.radar.weather.updaters.PressureUpdater;
import com.valmelin.weather.widget.radar.weather.updaters.TemperatureUpdater;
import com.valmelin.weather.widget.radar.weather.updaters.WindSpeedUpdater;

/**
 * Base screen: while it lives it hears the unit updaters, and each unit change reaches the matching
 * restore hook, which subclasses override to redraw what shows that unit.
 */
public class BaseActivity extends AppCompatActivity implements ActivityCallbacks, TemperatureListener,
        WindSpeedListener, PressureListener, PrecipitationListener {

    @Override
    protected void attachBaseContext(Context newBase) {
        // The language chosen in the drawer.
        super.attachBaseContext(ContextUtils.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TemperatureUpdater.addListener(this);
        WindSpeedUpdater.addListener(this);
        PressureUpdater.addListener(this);
        PrecipitationUpdater.addListener(this);
    }

    @Override
    protected void onDestroy() {
        TemperatureUpdater.removeListener(this);
        WindSpeedUpdater.removeListener(this);
        PressureUpdater.removeListener(this);
        PrecipitationUpdater.removeListener(this);
        super.onDestroy();
    }

    @Override
    public Context getContext() {
        return this;
    }

    @Override
    public void onTemperatureUnitChanged() {
        restoreTemperatureOverlay();
    }

    @Override
    public void onWindSpeedUnitChanged() {
        restoreWindOverlay();
    }

    @Override
    public void onPressureUnitChanged() {
        restorePressureOverlay();
    }

    @Override
    public void onPrecipitationUnitChanged() {
        restoreRainSnowOverlay();
    }

    /** The temperature unit changed. Nothing to redraw on a plain screen. */
    @Override
    public void restoreTemperatureOverlay() {
    }

    /** The wind speed unit changed. */
    @Override
    public void restoreWindOverlay() {
    }

    /** The pressure unit changed. */
    @Override
    public void restorePressureOverlay() {
    }

    /** The precipitation unit changed. */
    @Override
    public void restoreRainSnowOverlay() {
    }
}
