package com.valmelin.weather.widget.radar.weather.presenter;

import com.valmelin.weather.widget.radar.fragments.WeatherFragment;

/**
 * Holds the weather screen it was made for. WeatherFragment creates one per onCreate; the requests
 * themselves go through network.WeatherLoader.
 */
public class WeatherPresenter {
    private final WeatherFragment view;

    public WeatherPresenter(WeatherFragment view) {
        this.view = view;
    }
}
