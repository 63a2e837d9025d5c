package com.valmelin.weather.widget.radar.weather.presenter;

import com.valmelin.weather.widget.radar.fragments.WeatherFragment;

/**
 * Made by WeatherFragment in each onCreate for its screen; nothing calls it afterwards. The
 * requests themselves go through network.WeatherLoader.
 */
public class WeatherPresenter {

    public WeatherPresenter(WeatherFragment view) {
    }
}
