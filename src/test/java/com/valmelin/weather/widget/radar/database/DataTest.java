/*
 * Robolectric tests for three things: the weather cache in ApplicationModules, address lookup by
 * id, and WeatherLoader talking to a local HTTP server. Cached weather is keyed by an address id.
 * That id is the formatted name for a saved place, or "CURRENT_ADDRESS" for the current one.
 * Hourly data is also keyed by the day's time, passed as text when saving and as a long when
 * reading. The loader test stores the server's URL as a preference and collects callbacks in a
 * recording listener. It then pumps the main looper until the expected number of answers has
 * arrived.
 */
package com.valmelin.weather.widget.radar.database;

import android.content.Context;
import android.os.Looper;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.standin.WeatherServer;
import com.valmelin.weather.widget.radar.models.location.Address;
import com.valmelin.weather.widget.radar.models.location.Geometry;
import com.valmelin.weather.widget.radar.models.location.Location;
import com.valmelin.weather.widget.radar.models.weather.WeatherEntity;
import com.valmelin.weather.widget.radar.network.AddressListener;
import com.valmelin.weather.widget.radar.network.RequestType;
import com.valmelin.weather.widget.radar.network.WeatherLoader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DataTest {
    /**
     * Preferences written through this context are what the static ApplicationModules and
     * PreferenceHelper calls read back within the same test.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /** Records every answer a loader delivers. */
    static class Answers implements AddressListener, Response.ErrorListener {
        /**
         * Each entry is {requestType, response or errorCode, tag or message}: index 1 holds a
         * String for a success and an Integer for an error.
         */
        final List<Object[]> items = new ArrayList<>();
        int volleyErrors;

        @Override
        public void onErrorResponse(VolleyError error) {
            volleyErrors++;
        }

        @Override
        public void onRequestSuccess(RequestType requestType, String response, String tag) {
            items.add(new Object[]{requestType, response, tag});
        }

        @Override
        public void onRequestError(RequestType requestType, int errorCode, String message) {
            items.add(new Object[]{requestType, errorCode, message});
        }

        /**
         * Polls for up to 15 seconds, idling the main looper each round so delivered callbacks
         * run. It then asserts that exactly count answers exist and returns the last; e.g.
         * await(2) returns items[1], and a third early arrival would fail the assertion.
         */
        Object[] await(int count) throws InterruptedException {
            long end = System.currentTimeMillis() + 15000;
            while (items.size() < count && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                // The short sleep lets the network thread make progress between looper drains.
                Thread.sleep(20);
            }
            assertEquals(count, items.size());
            return items.get(count - 1);
        }
    }

    private static Address place(String name, double lat, double lng) {
        Address address = new Address(name, false);
        address.setGeometry(new Geometry(new Location(lat, lng)));
        return address;
    }

    @Test
    public void weatherIsCachedPerAddressIdAndHourlyPerDay() {
        ApplicationModules modules = ApplicationModules.getInstants();
        WeatherEntity entity = new Gson().fromJson("{\"timezone\":\"Etc/GMT-1\",\"currently\":{\"icon\":\"rain\"}}",
                WeatherEntity.class);
        // A distinctive updated time proves the cached copy was read back rather than rebuilt.
        entity.setUpdatedTime(1234L);
        modules.saveWeatherData(context, "Munich, Germany", entity);

        WeatherEntity cached = modules.getWeatherData(context, "Munich, Germany");
        assertEquals(1234L, cached.getUpdatedTime());
        assertEquals("rain", cached.getCurrently().getIcon());
        // A name that was never saved yields null, not another address's data.
        assertNull(modules.getWeatherData(context, "Paris, France"));

        // The hourly fragment saves under the loader's tag (time as text) and reads with the long.
        modules.saveHourlyWeatherData(context, "1700000000", "CURRENT_ADDRESS", entity);
        assertNotNull(modules.getHourlyWeatherData(context, 1700000000L, "CURRENT_ADDRESS"));
        // 1700086400 is 86400 seconds after 1700000000, one day later, so it misses the entry
        // saved for the first time.
        assertNull(modules.getHourlyWeatherData(context, 1700086400L, "CURRENT_ADDRESS"));
        // The same time under a different address id also misses.
        assertNull(modules.getHourlyWeatherData(context, 1700000000L, "Munich, Germany"));
    }

    @Test
    public void addressIdIsTheNameOrCurrentAddressAndFindsThePlace() {
        Address saved = place("Rome, Italy", 41.9028, 12.4964);
        Address current = place("Bavaria, Germany", 48.2, 11.6);
        current.isCurrentAddress = true;
        assertEquals("Rome, Italy", ApplicationModules.getAddressId(saved));
        assertEquals("CURRENT_ADDRESS", ApplicationModules.getAddressId(current));

        // The saved place goes into the address list and the current one into KEY_OBJECT_ADDRESS,
        // so getAddressByName has to find entries in both stores.
        Preference.addAddress(context, saved);
        PreferenceHelper.saveObjectSPR(current, "KEY_OBJECT_ADDRESS", context);
        assertEquals(12.4964, ApplicationModules.getAddressByName(context, "Rome, Italy")
                .getGeometry().getLocation().getLng(), 1e-9);
        assertTrue(ApplicationModules.getAddressByName(context, "CURRENT_ADDRESS").isCurrentAddress);
        assertNull(ApplicationModules.getAddressByName(context, "Oslo, Norway"));
    }

    @Test
    public void weatherLoaderAsksOneRequestAtATimeAndReportsFailures() throws Exception {
        // Port 0 lets the server pick a free port, read back with getPort to build the URL.
        WeatherServer server = new WeatherServer(0).start();
        PreferenceHelper.saveStringSPR("WEATHER_SERVICE_URL", "http://127.0.0.1:" + server.getPort() + "/forecast/", context);
        Answers answers = new Answers();
        WeatherLoader loader = new WeatherLoader(answers);
        try {
            loader.requestWeather(48.1351, 11.582, 0L);
            // The second call, made while the first is still in flight, is answered at once with
            // ERROR_LOADING as item 0; the real answer therefore arrives as item 1, hence
            // await(2).
            loader.requestWeather(48.1351, 11.582, 0L);
            assertEquals(WeatherLoader.ERROR_LOADING, answers.items.get(0)[1]);
            Object[] answer = answers.await(2);
            assertEquals(RequestType.WEATHER_REQUEST, answer[0]);
            // The tag is the time argument 0L as text.
            assertEquals("0", answer[2]);
            assertEquals(48.1351, Double.parseDouble(new Gson().fromJson((String) answer[1], WeatherEntity.class).getLatitude()), 1e-9);

            // The hourly request names its day: the answer holds that day's 24 hours, tagged with the time.
            loader.setLoading(false);
            // The loading flag was cleared just before, since the refused second call above shows
            // that a busy loader turns requests away.
            loader.requestHourlyWeather(48.1351, 11.582, 1700000000L);
            answer = answers.await(3);
            assertEquals(RequestType.WEATHER_REQUEST_HOURLY, answer[0]);
            assertEquals("1700000000", answer[2]);
            assertEquals(24, new Gson().fromJson((String) answer[1], WeatherEntity.class).getHourly().getData().size());
        } finally {
            // Stopping in finally releases the port even if an assertion above fails.
            server.stop();
        }
        loader.setLoading(false);
        // With the server stopped, the request fails: the Volley error listener is counted once
        // and the listener gets error code -1 as the fourth item.
        loader.requestWeather(48.1351, 11.582, 0L);
        Object[] failure = answers.await(4);
        assertEquals(RequestType.WEATHER_REQUEST, failure[0]);
        assertEquals(-1, failure[1]);
        assertEquals(1, answers.volleyErrors);
    }
}
