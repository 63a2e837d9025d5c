/*
 * Holds a WeatherPresenter built around itself and subscribes to five static updaters between
 * onCreate and onDestroy, so unit, format and time changes reach this fragment while it exists. It
 * reads the 12-hour and Fahrenheit settings from stored strings and shows long toasts through the
 * shared MainActivity instance. The context field set in onCreate backs getContext, so the
 * settings reads need onCreate to have run first.
 */
package com.valmelin.weather.widget.radar.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.valmelin.weather.widget.radar.MainActivity;
import com.valmelin.weather.widget.radar.network.AddressListener;
import com.valmelin.weather.widget.radar.network.RequestType;
import com.valmelin.weather.widget.radar.database.PreferenceHelper;
import com.valmelin.weather.widget.radar.weather.listener.datetime.DateTimeListener;
import com.valmelin.weather.widget.radar.weather.listener.precipitation.PrecipitationListener;
import com.valmelin.weather.widget.radar.weather.listener.pressure.PressureListener;
import com.valmelin.weather.widget.radar.weather.listener.temperature.TemperatureListener;
import com.valmelin.weather.widget.radar.weather.listener.windspeed.WindSpeedListener;
import com.valmelin.weather.widget.radar.weather.presenter.WeatherPresenter;
import com.valmelin.weather.widget.radar.weather.updaters.DateTimeUpdater;
import com.valmelin.weather.widget.radar.weather.updaters.PrecipitationUpdater;
import com.valmelin.weather.widget.radar.weather.updaters.PressureUpdater;
import com.valmelin.weather.widget.radar.weather.updaters.TemperatureUpdater;
import com.valmelin.weather.widget.radar.weather.updaters.WindSpeedUpdater;

public class WeatherFragment extends Fragment implements Response.ErrorListener, AddressListener, DateTimeListener, TemperatureListener,
        WindSpeedListener, PressureListener, PrecipitationListener {
    private WeatherPresenter presenter;
    /**
     * Set from getActivity() in onCreate. Until then it is null, and getContext returns it as is.
     */
    public Context context;
    /**
     * Read once when the fragment object is constructed, so it holds whatever
     * MainActivity.getInstance() returned at that moment.
     */
    public MainActivity mainActivity = MainActivity.getInstance();

    @Override
    public void onCreate(Bundle saved) {
        super.onCreate(saved);
        context = getActivity();
        presenter = new WeatherPresenter(this);
        // Every updater this fragment registers with here must also be removed in onDestroy(), or the
        // updater keeps this fragment as a listener.
        TemperatureUpdater.addListener(this);
        WindSpeedUpdater.addListener(this);
        DateTimeUpdater.addListener(this);
        PressureUpdater.addListener(this);
        PrecipitationUpdater.addListener(this);
    }

    @Override
    public void onDestroy() {
        // Removes the same five listeners that onCreate added, before the superclass teardown
        // runs.
        TemperatureUpdater.removeListener(this);
        WindSpeedUpdater.removeListener(this);
        DateTimeUpdater.removeListener(this);
        PressureUpdater.removeListener(this);
        PrecipitationUpdater.removeListener(this);
        super.onDestroy();
    }

    @Override
    public Context getContext() {
        return context;
    }

    public boolean isTimeFormat12h() {
        // Boolean.parseBoolean gives true only for "true" in any letter case. A missing or other
        // stored value, such as null or "1", gives false.
        return Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FORMAT_TIME_12H", getContext()));
    }

    public boolean isFahrenheit() {
        // Parsed the same way as isTimeFormat12h: only a stored "true" in any case returns true.
        return Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", getContext()));
    }


    @Override
    public void updateCurrentTime() {

    }

    @Override
    public void onDateFormatChanged() {

    }

    @Override
    public void onPressureUnitChanged() {

    }

    @Override
    public void onPrecipitationUnitChanged() {

    }

    @Override
    public void onTimeFormatChanged() {
    }

    @Override
    public void onErrorResponse(VolleyError error) {

    }

    @Override
    public void onRequestError(RequestType type, int errorCode, String message) {

    }

    @Override
    public void onRequestSuccess(RequestType type, String response, String tag) {

    }

    @Override
    public void onTemperatureUnitChanged() {

    }

    @Override
    public void onWindSpeedUnitChanged() {

    }

    public void showToast(String msg) {
        // Concatenating with "" turns a null msg into the text "null" instead of failing. The
        // toast uses the MainActivity instance, not this fragment's context.
        Toast.makeText(MainActivity.getInstance(), "" + msg, Toast.LENGTH_LONG).show();
    }
}
