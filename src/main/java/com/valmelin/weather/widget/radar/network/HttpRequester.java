/*
 * Fetches a URL's body as text with a blocking GET. It also supplies the helpers the Volley-based
 * loaders share: a service base address read from settings with a resource fallback, and the
 * status code and message taken from a Volley error.
 */
package com.valmelin.weather.widget.radar.network;

import com.android.volley.VolleyError;
import com.valmelin.weather.widget.radar.BaseApplication;
import com.valmelin.weather.widget.radar.database.PreferenceHelper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Blocking HTTP GET, to be called off the main thread.
 */
public class HttpRequester {

    public String get(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Both timeouts are 10 seconds, so a dead host ends in an IOException instead of blocking
        // the calling thread without limit.
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        // getInputStream throws IOException for error statuses such as 404, so those reach the
        // caller as exceptions, and the finally block still disconnects.
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            // The body is decoded only after the stream ends, so a multibyte character split
            // across two 4096-byte reads stays intact.
            return out.toString("UTF-8");
        } finally {
            connection.disconnect();
        }
    }

    /**
     * A service's base address: the setting stored under prefKey, else the string resource.
     */
    static String serviceUrl(String prefKey, int defaultRes) {
        BaseApplication app = BaseApplication.getInstance();
        String url = PreferenceHelper.getStringKey(prefKey, app);
        // An empty stored setting counts as unset, so the resource address is used.
        return url.isEmpty() ? app.getString(defaultRes) : url;
    }

    static int errorCode(VolleyError error) {
        return error.networkResponse != null ? error.networkResponse.statusCode : -1;
    }

    static String errorMessage(VolleyError error) {
        return error.getMessage() != null ? error.getMessage() : "";
    }
}
