package com.valmelin.weather.widget.radar.database;

import android.content.Context;
import android.os.Looper;

import com.google.gson.Gson;
import com.standin.GeocodeServer;
import com.standin.WeatherServer;
import com.valmelin.weather.widget.radar.models.address.CurrentLocation;
import com.valmelin.weather.widget.radar.models.location.Address;
import com.valmelin.weather.widget.radar.models.location.Geometry;
import com.valmelin.weather.widget.radar.models.location.Location;
import com.valmelin.weather.widget.radar.models.weather.WeatherEntity;
import com.valmelin.weather.widget.radar.network.AddressListener;
import com.valmelin.weather.widget.radar.network.GeocodeRequests;
import com.valmelin.weather.widget.radar.network.GeocodeTask;
import com.valmelin.weather.widget.radar.network.RequestType;
import com.valmelin.weather.widget.radar.network.WeatherLoader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DataTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /** Records every answer a loader or geocoding task delivers. */
    static class Answers implements AddressListener {
        final List<Object[]> items = new ArrayList<>();

        @Override
        public void onWeatherItemChanged(RequestType requestType, String response, String tag) {
            items.add(new Object[]{requestType, response, tag});
        }

        @Override
        public void onWeatherItem(RequestType requestType, int errorCode, String message) {
            items.add(new Object[]{requestType, errorCode, message});
        }

        Object[] await(int count) throws InterruptedException {
            long end = System.currentTimeMillis() + 15000;
            while (items.size() < count && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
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
        entity.setUpdatedTime(1234L);
        modules.saveWeatherData(context, "Munich, Germany", entity);

        WeatherEntity cached = modules.getWeatherData(context, "Munich, Germany");
        assertEquals(1234L, cached.getUpdatedTime());
        assertEquals("rain", cached.getCurrently().getIcon());
        assertNull(modules.getWeatherData(context, "Paris, France"));

        // The hourly fragment saves under the loader's tag (time as text) and reads with the long.
        modules.saveHourlyWeatherData(context, "1700000000", "CURRENT_ADDRESS", entity);
        assertNotNull(modules.getHourlyWeatherData(context, 1700000000L, "CURRENT_ADDRESS"));
        assertNull(modules.getHourlyWeatherData(context, 1700086400L, "CURRENT_ADDRESS"));
        assertNull(modules.getHourlyWeatherData(context, 1700000000L, "Munich, Germany"));
    }

    @Test
    public void addressListAddsOnceAndRemovesByIndexAndByText() {
        assertTrue(Preference.getAddressList(context).isEmpty());
        assertTrue(Preference.addAddress(context, place("Berlin, Germany", 52.52, 13.405)));
        assertTrue(Preference.addAddress(context, place("Paris, France", 48.8566, 2.3522)));
        assertTrue(Preference.addAddress(context, place("Rome, Italy", 41.9028, 12.4964)));
        assertFalse(Preference.addAddress(context, place("Paris, France", 48.0, 2.0)));
        assertEquals(3, ApplicationModules.getAddressList(context).size());

        Preference.removeDataBase(context, 1);
        List<Address> list = Preference.getAddressList(context);
        assertEquals("Berlin, Germany", list.get(0).getFormatted_address());
        assertEquals("Rome, Italy", list.get(1).getFormatted_address());
        assertEquals(41.9028, list.get(1).getGeometry().getLocation().getLat(), 1e-9);

        Preference.removeAddressInDB(context, "Berlin, Germany");
        Preference.removeAddressInDB(context, "Nowhere");
        list = Preference.getAddressList(context);
        assertEquals(1, list.size());
        assertEquals("Rome, Italy", list.get(0).getFormatted_address());
    }

    @Test
    public void addressIdIsTheNameOrCurrentAddressAndFindsThePlace() {
        Address saved = place("Rome, Italy", 41.9028, 12.4964);
        Address current = place("Bavaria, Germany", 48.2, 11.6);
        current.isCurrentAddress = true;
        assertEquals("Rome, Italy", ApplicationModules.getAddressId(saved));
        assertEquals("CURRENT_ADDRESS", ApplicationModules.getAddressId(current));

        Preference.addAddress(context, saved);
        PreferenceHelper.saveObjectSPR(current, "KEY_OBJECT_ADDRESS", context);
        assertEquals(12.4964, ApplicationModules.getAddressByName(context, "Rome, Italy")
                .getGeometry().getLocation().getLng(), 1e-9);
        assertTrue(ApplicationModules.getAddressByName(context, "CURRENT_ADDRESS").isCurrentAddress);
        assertNull(ApplicationModules.getAddressByName(context, "Oslo, Norway"));
    }

    @Test
    public void weatherLoaderGetsTheForecastFromTheServiceAndReportsBusyAndFailure() throws Exception {
        WeatherServer server = new WeatherServer(0).start();
        PreferenceHelper.saveStringSPR("WEATHER_SERVICE_URL", "http://127.0.0.1:" + server.getPort() + "/forecast/", context);
        Answers answers = new Answers();
        WeatherLoader loader = new WeatherLoader(answers);
        try {
            loader.requestWeather(48.1351, 11.582, 0L);
            loader.requestWeather(48.1351, 11.582, 0L);
            assertEquals(WeatherLoader.ERROR_LOADING, answers.items.get(0)[1]);
            Object[] answer = answers.await(2);
            assertEquals(RequestType.WEATHER_REQUEST, answer[0]);
            assertEquals("0", answer[2]);
            WeatherEntity entity = new Gson().fromJson((String) answer[1], WeatherEntity.class);
            assertEquals("Etc/GMT-1", entity.getTimezone());
            assertEquals(1f, Float.parseFloat(entity.getOffset()), 0f);
            assertEquals(48.1351, Double.parseDouble(entity.getLatitude()), 1e-9);
            assertNotNull(entity.getCurrently().getIcon());
            assertEquals(49, entity.getHourly().getData().size());
            assertEquals(8, entity.getDaily().getData().size());
            assertTrue(entity.getDaily().getData().get(0).getSunriseTime() < entity.getDaily().getData().get(0).getSunsetTime());

            loader.setLoading(false);
            loader.requestHourlyWeather(48.1351, 11.582, 1700000000L);
            answer = answers.await(3);
            assertEquals(RequestType.WEATHER_REQUEST_HOURLY, answer[0]);
            assertEquals("1700000000", answer[2]);
            assertEquals(24, new Gson().fromJson((String) answer[1], WeatherEntity.class).getHourly().getData().size());
        } finally {
            server.stop();
        }
        loader.setLoading(false);
        loader.requestWeather(48.1351, 11.582, 0L);
        Object[] failure = answers.await(4);
        assertEquals(RequestType.WEATHER_REQUEST, failure[0]);
        assertEquals(-1, failure[1]);
    }

    @Test
    public void geocodeTaskSearchesByNameAndLooksUpCoordinates() throws Exception {
        GeocodeServer server = new GeocodeServer(0, new File(GeocodeServer.DEFAULT_GAZETTEER)).start();
        PreferenceHelper.saveStringSPR("GEOCODE_SERVICE_URL",
                "http://127.0.0.1:" + server.getPort() + "/maps/api/geocode/json", context);
        Answers answers = new Answers();
        try {
            new GeocodeTask().execute(GeocodeRequests.fromAddress("New York"), "New York", false, answers, RequestType.ADDRESS_DETAILS);
            Object[] answer = answers.await(1);
            assertEquals("New York", answer[2]);
            CurrentLocation found = new Gson().fromJson((String) answer[1], CurrentLocation.class);
            assertEquals("New York, United States", found.getResults().get(0).getFormatted_address());
            assertEquals(-74.006, found.getResults().get(0).getGeometry().getLocation().getLng(), 1e-9);

            new GeocodeTask().execute(GeocodeRequests.fromLatLng(48.86, 2.35), "GET_ADDRESS_FROM_LAT_LNG", true, answers, RequestType.ADDRESS_DETAILS);
            answer = answers.await(2);
            CurrentLocation place = new Gson().fromJson((String) answer[1], CurrentLocation.class);
            assertEquals("Paris, France", place.getResults().get(0).getFormatted_address());
            assertTrue(place.getResults().get(0).address_components.get(1).types.contains("administrative_area_level_1"));

            new GeocodeTask().execute(GeocodeRequests.fromAddress("Atlantis"), "Atlantis", false, answers, RequestType.ADDRESS_DETAILS);
            assertTrue(new Gson().fromJson((String) answers.await(3)[1], CurrentLocation.class).getResults().isEmpty());
        } finally {
            server.stop();
        }
    }
}
