package com.valmelin.weather.widget.radar.network;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;
import com.valmelin.weather.widget.radar.BaseApplication;

import simple.weather.forecastandradar.R;

/**
 * Requests a forecast from the weather service: base/lat,lng for the forecast from now, and
 * base/lat,lng,time for the given time (epoch seconds). One request runs at a time; the listener
 * clears the loading flag with setLoading(false) when it has the answer.
 */
public class WeatherLoader {
    public static final int ERROR_LOADING = -101;

    private final AddressListener listener;
    private boolean loading;

    public WeatherLoader(AddressListener listener) {
        this.listener = listener;
    }

    public void requestWeather(double lat, double lng, long time) {
        request(RequestType.WEATHER_REQUEST, lat, lng, time);
    }

    public void requestHourlyWeather(double lat, double lng, long time) {
        request(RequestType.WEATHER_REQUEST_HOURLY, lat, lng, time);
    }

    private void request(RequestType type, double lat, double lng, long time) {
        if (loading) {
            listener.onRequestError(type, ERROR_LOADING, "");
            return;
        }
        loading = true;
        String url = HttpRequester.serviceUrl("WEATHER_SERVICE_URL", R.string.weather_service_url)
                + lat + "," + lng + (time > 0 ? "," + time : "");
        String tag = String.valueOf(time);
        StringRequest request = new StringRequest(Request.Method.GET, url,
                response -> listener.onRequestSuccess(type, response, tag),
                error -> {
                    if (listener instanceof Response.ErrorListener) {
                        ((Response.ErrorListener) listener).onErrorResponse(error);
                    }
                    listener.onRequestError(type, HttpRequester.errorCode(error), HttpRequester.errorMessage(error));
                });
        BaseApplication.getInstance().addToRequestQueue(request, tag);
    }

    public void setLoading(boolean loading) {
        this.loading = loading;
    }
}
