/*
 * Robolectric tests that follow a location fix from LocationService through
 * FetchAddressIntentService to the pages of MainActivity. A GeocodeServer and a WeatherServer run
 * once for the whole class on free ports; setUp points the app's geocode and weather URLs at them,
 * grants location permissions and saves Rome, Italy as a place. Started services are only recorded
 * by the application shadow, so the tests take each recorded intent and build and run that service
 * by hand, first in openApp and then in locate. Results are read from the broadcasts carrying
 * ACTION, the saved current address, the ViewPager and the shown page.
 */
package com.valmelin.weather.widget.radar.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.standin.GeocodeServer;
import com.standin.WeatherServer;
import com.valmelin.weather.widget.radar.MainActivity;
import com.valmelin.weather.widget.radar.activities.MyLocationActivity;
import com.valmelin.weather.widget.radar.adapter.DailyAdapter;
import com.valmelin.weather.widget.radar.database.ApplicationModules;
import com.valmelin.weather.widget.radar.database.Preference;
import com.valmelin.weather.widget.radar.database.PreferenceHelper;
import com.valmelin.weather.widget.radar.fragments.HomeWeatherFragment;
import com.valmelin.weather.widget.radar.models.GeoPlace;
import com.valmelin.weather.widget.radar.models.location.Address;
import com.valmelin.weather.widget.radar.models.weather.DataHour;
import com.valmelin.weather.widget.radar.models.weather.WeatherEntity;
import com.valmelin.weather.widget.radar.util.PlaceStorage;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import simple.weather.forecastandradar.R;

@RunWith(RobolectricTestRunner.class)
public class LocationServiceTest {
    /**
     * broadcasts() keeps only intents with this action; all other broadcasts the app sends are
     * ignored.
     */
    private static final String ACTION = "simple.weather.forecastandradarBROADCAST_LOCATION_SERVICE_ACTION";
    private static GeocodeServer server;
    private static WeatherServer weather;
    private Application app;
    private LocationManager locationManager;
    private ActivityController<MainActivity> main;

    @BeforeClass
    public static void startServer() throws Exception {
        // Started once for the class and shared by every test. Each test only changes the app's
        // preferences, so the servers' state carries over.
        server = new GeocodeServer(0, new File(GeocodeServer.DEFAULT_GAZETTEER)).start();
        weather = new WeatherServer(0).start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
        weather.stop();
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        PreferenceHelper.saveStringSPR("GEOCODE_SERVICE_URL",
                "http://127.0.0.1:" + server.getPort() + "/maps/api/geocode/json", app);
        PreferenceHelper.saveStringSPR("WEATHER_SERVICE_URL", "http://127.0.0.1:" + weather.getPort() + "/forecast/", app);
        Preference.addAddress(app, new Address("Rome, Italy", false));
        locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
    }

    @After
    public void tearDown() {
        // MainActivity is on EventBus until destroyed.
        if (main != null) {
            // The activity is driven through pause, stop and destroy so it unregisters before the
            // next test builds a new one.
            main.pause().stop().destroy();
        }
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Takes started-service intents off the queue until one targets the given class, discarding
     * the others. The assert fails if the queue runs out first.
     */
    private Intent nextStartedService(Class<?> type) {
        Intent intent;
        do {
            intent = shadowOf(app).getNextStartedService();
        } while (intent != null && !type.getName().equals(intent.getComponent().getClassName()));
        assertNotNull(type.getName() + " started", intent);
        return intent;
    }

    /** Opens the app as a user does: with the permission granted MainActivity starts LocationService. */
    private MainActivity openApp() {
        main = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        // Uses the intent that MainActivity recorded to create and start LocationService, because
        // Robolectric does not run it automatically.
        Robolectric.buildService(LocationService.class, nextStartedService(LocationService.class)).create().startCommand(0, 1);
        idle();
        return main.get();
    }

    /** Sets a fix on the LocationManager and runs the address service that LocationService starts for it. */
    private void locate(double lat, double lng) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setTime(System.currentTimeMillis());
        // Counts broadcasts before the fix so that await can tell when the result for this fix has
        // been sent.
        int sent = broadcasts().size();
        shadowOf(locationManager).simulateLocation(location);
        idle();
        // Runs FetchAddressIntentService on the intent that LocationService started for the fix;
        // handleIntent does the work on the test thread.
        Robolectric.buildIntentService(FetchAddressIntentService.class, nextStartedService(FetchAddressIntentService.class))
                .create().handleIntent();
        await(() -> broadcasts().size() > sent);
    }

    /**
     * Polls up to 500 times, about 10 ms apart, idling the main looper each round, then idles once
     * more. Unlike the home page helper it does not fail on timeout, so the caller's next
     * assertion reports it.
     */
    private static void await(BooleanSupplier done) {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        idle();
    }

    private static String title(MainActivity activity) {
        return ((TextView) activity.findViewById(R.id.tv_title)).getText().toString();
    }

    private static ViewPager pager(MainActivity activity) {
        return activity.findViewById(R.id.view_pager);
    }

    /** A finger on the title, through whatever covers it. */
    private static void tapTitle(MainActivity activity) {
        // Takes the title's position in the window and dispatches a down and an up event at its
        // centre from the decor view, so normal hit testing decides which view receives them.
        View title = activity.findViewById(R.id.tv_title);
        int[] at = new int[2];
        title.getLocationInWindow(at);
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            activity.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(0, 0, action,
                    at[0] + title.getWidth() / 2f, at[1] + title.getHeight() / 2f, 0));
        }
        idle();
    }

    private void assertAddAPlacePageIsUsable(MainActivity activity) {
        // Expects the first result broadcast to carry DETECT_LOCATION false, the title to read the
        // add-location text, and a tap on the title to start MyLocationActivity.
        assertFalse(broadcasts().get(0).getBooleanExtra("DETECT_LOCATION", true));
        assertEquals(activity.getString(R.string.txt_add_location), title(activity));
        tapTitle(activity);
        assertEquals(MyLocationActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    private static Fragment shownPage(MainActivity activity) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            // Only the page the ViewPager marks as visible counts, since neighbouring pages keep
            // their views too.
            if (f instanceof HomeWeatherFragment && f.getUserVisibleHint() && f.getView() != null) {
                return f;
            }
        }
        return null;
    }

    /** The shown page's temperature equals the current place's cached forecast, which is for lat. */
    private static boolean showsForecastFor(MainActivity activity, double lat) {
        // CURRENT_ADDRESS is the cache key for the detected place's weather. The page's text is
        // compared with the plain rounded cached temperature, which holds when Fahrenheit is set,
        // as the first test does.
        WeatherEntity cached = ApplicationModules.getInstants().getWeatherData(activity, "CURRENT_ADDRESS");
        Fragment page = shownPage(activity);
        return page != null && cached != null && Double.parseDouble(cached.getLatitude()) == lat && String.valueOf(Math.round(cached.getCurrently().getTemperature()))
                .equals(((TextView) page.getView().findViewById(R.id.tvTemperature)).getText().toString());
    }

    /** Taps the shown page's second weekday, waits for the hours its screen lists, then goes back. */
    private static List<DataHour> secondWeekdayHours(MainActivity activity) {
        RecyclerView days = shownPage(activity).getView().findViewById(R.id.rvDay);
        DailyAdapter adapter = (DailyAdapter) days.getAdapter();
        DailyAdapter.DailyViewHolder holder = adapter.createViewHolder(days, 0);
        adapter.bindViewHolder(holder, 1);
        holder.dayOfWeekText.performClick();
        idle();
        // The day's hourly screen opens in fl_container. Its list fills asynchronously, hence the
        // wait for 24 rows.
        ListView list = activity.getSupportFragmentManager().findFragmentById(R.id.fl_container).getView().findViewById(R.id.lvHour);
        await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 24);
        List<DataHour> hours = new java.util.ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            hours.add((DataHour) list.getAdapter().getItem(i));
        }
        // Going back closes the screen so that the next weekday tap starts from the page.
        activity.onBackPressed();
        idle();
        return hours;
    }

    private List<Intent> broadcasts() {
        List<Intent> found = new java.util.ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (ACTION.equals(intent.getAction())) {
                found.add(intent);
            }
        }
        return found;
    }

    private Address currentPlace() {
        // The detected place is stored as an Address object under KEY_OBJECT_ADDRESS; null means
        // none was saved.
        return (Address) PreferenceHelper.getObjectSPR("KEY_OBJECT_ADDRESS", Address.class, app);
    }

    @Test
    public void fixOnTheLocationManagerEndsAsTheCurrentPlacePage() {
        // Fahrenheit is set so that showsForecastFor can compare raw rounded temperatures.
        PreferenceHelper.saveStringSPR("KEY_FAHRENHEIT_TEMPERATURE", "true", app);
        MainActivity activity = openApp();
        locate(52.52, 13.405);

        Address place = currentPlace();
        assertTrue(place.isCurrentAddress);
        assertEquals(52.52, place.getGeometry().getLocation().getLat(), 1e-9);
        // A fix that resolves to an address sends its broadcast without the DETECT_LOCATION extra.
        assertFalse(broadcasts().get(0).hasExtra("DETECT_LOCATION"));
        GeoPlace geoPlace = (GeoPlace) PreferenceHelper.getObjectSPR(PlaceStorage.KEY_GEO_PLACE, GeoPlace.class, app);
        assertEquals("Berlin, Germany", geoPlace.short_address_name);
        // The current place (named by the geocoding stand-in) is the first page, before the saved place.
        assertEquals("Berlin, Germany", title(activity));
        // With the detected place added, the adapter reports four pages and index 1 is selected.
        assertEquals(1, pager(activity).getCurrentItem());
        assertEquals(4, pager(activity).getAdapter().getCount());
        await(() -> showsForecastFor(activity, 52.52));
        List<DataHour> berlinHours = secondWeekdayHours(activity);

        // At the next interval the user is in Munich (the same time zone, so the same weekday times):
        // its page, and its weekday's hours, are Munich's, not Berlin's.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(3));
        // The second fix is processed after three minutes of looper time, so LocationService's
        // interval has passed.
        locate(48.1351, 11.582);
        // On a phone the place is named by its short "region, country" name.
        assertEquals("Bavaria, Germany", title(activity));
        await(() -> showsForecastFor(activity, 48.1351));
        assertTrue(showsForecastFor(activity, 48.1351));
        DataHour hour = secondWeekdayHours(activity).get(0);
        // The time zone is the same, so the first hour of the second weekday has the same
        // timestamp in both cities; only the temperature shows whose data it is.
        assertEquals(berlinHours.get(0).getTime(), hour.getTime());
        DataHour munich = null;
        // Finds the cached hourly entry with that timestamp; if several match, the last one is
        // kept.
        for (DataHour h : ApplicationModules.getInstants().getWeatherData(app, "CURRENT_ADDRESS").getHourly().getData()) {
            munich = h.getTime() == hour.getTime() ? h : munich;
        }
        assertEquals(munich.getTemperature(), hour.getTemperature(), 0);
        assertTrue(berlinHours.get(0).getTemperature() != hour.getTemperature());
    }

    @Test
    public void withNoPlaceAndNoFixTheIntervalFreesTheAddAPlacePage() {
        // Removing the only saved place leaves nothing to show until a fix arrives or the interval
        // ends.
        Preference.removeAddressInDB(app, "Rome, Italy");
        MainActivity activity = openApp();
        tapTitle(activity);
        // The loading overlay takes the tap.
        assertNull(shadowOf(app).getNextStartedActivity());

        // Three minutes of looper time run LocationService's interval with no fix, which ends the
        // loading state covering the title.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(3));
        assertAddAPlacePageIsUsable(activity);
    }

    @Test
    public void withNoPlaceAFixWithoutNetworkFreesTheAddAPlacePage() {
        Preference.removeAddressInDB(app, "Rome, Italy");
        // With no active network the fix is not turned into an address, yet the add-place page
        // still becomes usable.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        MainActivity activity = openApp();
        locate(52.52, 13.405);
        assertAddAPlacePageIsUsable(activity);
    }

    /** Android's Geocoder answering with one street address. */
    @Implements(Geocoder.class)
    public static class GeocoderWithAddress {
        /**
         * Ignores the coordinates and the requested count and always returns the single address
         * line; the test opts in with Config shadows.
         */
        @Implementation
        protected List<android.location.Address> getFromLocation(double lat, double lng, int max) {
            android.location.Address address = new android.location.Address(Locale.US);
            address.setAddressLine(0, "1 Main Street, Springfield");
            return Collections.singletonList(address);
        }
    }

    @Test
    @Config(shadows = GeocoderWithAddress.class)
    public void geocoderAddressIsSavedWithoutTheWebService() {
        // The geocode URL no longer points at the server, so the saved formatted address must come
        // from Geocoder.
        PreferenceHelper.saveStringSPR("GEOCODE_SERVICE_URL", "http://127.0.0.1:1/none", app);

        // LocationService is started directly, with no activity, so only the service path runs.
        Robolectric.buildService(LocationService.class).create().startCommand(0, 1);
        idle();
        locate(48.86, 2.35);

        // Exactly one broadcast is sent, and it carries no DETECT_LOCATION extra, the same as a
        // fix resolved by the web service.
        assertEquals("1 Main Street, Springfield", currentPlace().getFormatted_address());
        assertEquals(1, broadcasts().size());
        assertFalse(broadcasts().get(0).hasExtra("DETECT_LOCATION"));
    }

    @Test
    public void fixWithNoAddressAnywhereLeavesTheSavedPlaces() {
        MainActivity activity = openApp();
        // This fix yields no current place: nothing is saved, the broadcast carries
        // DETECT_LOCATION false, and Rome stays the only page.
        locate(0.0, -30.0);

        assertNull(currentPlace());
        assertFalse(broadcasts().get(0).getBooleanExtra("DETECT_LOCATION", true));
        assertEquals("Rome, Italy", title(activity));
        assertEquals(1, pager(activity).getAdapter().getCount());
    }

    @Test
    public void connectionFailureIsSentAsAFailure() {
        // With both the GPS and the network provider disabled, starting the service sends one
        // failure broadcast, saves no current place and leaves the saved list at one entry.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        Robolectric.buildService(LocationService.class).create().startCommand(0, 1);
        idle();

        assertEquals(1, broadcasts().size());
        assertFalse(broadcasts().get(0).getBooleanExtra("DETECT_LOCATION", true));
        assertNull(currentPlace());
        assertEquals(1, Preference.getAddressList(app).size());
    }
}
