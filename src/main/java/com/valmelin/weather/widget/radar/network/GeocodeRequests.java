package com.valmelin.weather.widget.radar.network;

import android.net.Uri;

import simple.weather.forecastandradar.R;

/**
 * URLs of the geocoding service: reverse look-up by coordinates, and search by name.
 */
public class GeocodeRequests {

    private static String baseUrl() {
        return HttpRequester.serviceUrl("GEOCODE_SERVICE_URL", R.string.geocode_service_url);
    }

    public static String fromLatLng(double lat, double lng) {
        return baseUrl() + "?latlng=" + lat + "," + lng;
    }

    public static String fromAddress(String address) {
        return baseUrl() + "?address=" + Uri.encode(address);
    }
}
