package com.valmelin.weather.widget.radar.network;

import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;
import com.valmelin.weather.widget.radar.BaseApplication;

/**
 * Sends one geocoding request (a URL from {@link GeocodeRequests}) and hands the JSON body, or the
 * failure, to the listener together with the tag.
 */
public class GeocodeTask {

    public void execute(String url, String tag, boolean shouldCache, AddressListener listener, RequestType type) {
        StringRequest request = new StringRequest(Request.Method.GET, url,
                response -> listener.onRequestSuccess(type, response, tag),
                error -> listener.onRequestError(type, HttpRequester.errorCode(error), HttpRequester.errorMessage(error)));
        request.setShouldCache(shouldCache);
        BaseApplication.getInstance().addToRequestQueue(request, tag);
    }
}
