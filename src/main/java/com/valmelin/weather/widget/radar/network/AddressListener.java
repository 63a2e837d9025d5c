package com.valmelin.weather.widget.radar.network;

/**
 * Answers of {@link WeatherLoader} and {@link GeocodeTask}, delivered on the main thread.
 */
public interface AddressListener {
    /**
     * @param response the response body
     * @param tag      the request's tag (for the weather, the requested time as text)
     */
    void onRequestSuccess(RequestType requestType, String response, String tag);

    /**
     * @param errorCode the HTTP status, -1 without a response, {@link WeatherLoader#ERROR_LOADING}
     *                  while a weather request is still running
     * @param message   the error text, empty when there is none
     */
    void onRequestError(RequestType requestType, int errorCode, String message);
}
