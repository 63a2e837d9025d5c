package com.valmelin.weather.widget.radar.network;

/**
 * What a response answers: the forecast, one day's hours, or a geocoding look-up or search.
 */
public enum RequestType {
    WEATHER_REQUEST,
    WEATHER_REQUEST_HOURLY,
    ADDRESS_DETAILS
}
