/*
 * HomePageTestBase sets up each test: it starts a local WeatherServer on a free port, points the
 * app's weather URL preference at it, and saves one place, PLACE, with coordinates; tearDown stops
 * the server. Subclasses call openHome, which builds MainActivity and polls with await until the
 * HomeWeatherFragment shows a temperature, and then read views through page, view and text.
 * Expected values come from cached, the WeatherEntity the app stored under PLACE, so the checks
 * follow whatever the server returned. HomeWeatherTest covers the page contents and units, the
 * cache and refresh rules, an offline start, share and rate, the detail dialogs and the radar
 * WebView.
 */
package com.valmelin.weather.widget.radar.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.Entry;
import com.standin.WeatherServer;
import com.valmelin.weather.widget.radar.MainActivity;
import com.valmelin.weather.widget.radar.database.ApplicationModules;
import com.valmelin.weather.widget.radar.database.Preference;
import com.valmelin.weather.widget.radar.database.PreferenceHelper;
import com.valmelin.weather.widget.radar.models.location.Address;
import com.valmelin.weather.widget.radar.models.location.Geometry;
import com.valmelin.weather.widget.radar.models.location.Location;
import com.valmelin.weather.widget.radar.models.weather.WeatherEntity;
import com.valmelin.weather.widget.radar.util.WeatherUtils;
import com.valmelin.weather.widget.radar.weather.updaters.TemperatureUpdater;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;

import simple.weather.forecastandradar.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The running app with one saved place and the weather stand-in in-process. */
abstract class HomePageTestBase {
    /**
     * Both the saved place's name and the key under which the app caches its weather, so it links
     * the Preference entry, cached and the title checks.
     */
    static final String PLACE = "Paris, France";
    final Context context = RuntimeEnvironment.getApplication();
    WeatherServer server;
    ActivityController<MainActivity> controller;
    MainActivity activity;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the server take any free port, which getPort then reads back for the service
        // URL.
        server = new WeatherServer(0).start();
        PreferenceHelper.saveStringSPR("WEATHER_SERVICE_URL", "http://127.0.0.1:" + server.getPort() + "/forecast/", context);
        Address place = new Address(PLACE, false);
        place.setGeometry(new Geometry(new Location(48.85, 2.35)));
        Preference.addAddress(context, place);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Polls for up to 15 seconds. Between checks it idles the main looper, so callbacks posted by
     * network replies run on the test thread. The final assert reports a timeout instead of
     * letting the test go on with stale views.
     */
    static void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.call() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue("timed out", condition.call());
    }

    /**
     * Returns the first HomeWeatherFragment that has a view, skipping fragments without one, since
     * calling findViewById on them would fail. It returns null before the page exists, which is
     * why await conditions check it first.
     */
    HomeWeatherFragment page() {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof HomeWeatherFragment && f.getView() != null) {
                return (HomeWeatherFragment) f;
            }
        }
        return null;
    }

    <T extends View> T view(int id) {
        // Assumes the page exists; before openHome has finished, page() is null and this throws.
        return page().getView().findViewById(id);
    }

    String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    WeatherEntity cached() {
        // Reads the app's stored WeatherEntity for PLACE; the returned object is a snapshot that
        // the tests may modify and save back.
        return ApplicationModules.getInstants().getWeatherData(context, PLACE);
    }

    /** Starts the app and waits until the page shows the place's weather. */
    void openHome() throws Exception {
        // setup() runs the activity through create, start and resume, which triggers the weather
        // request that the following await waits for.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        await(() -> page() != null && !text(R.id.tvTemperature).isEmpty());
    }

    /**
     * Converts a Fahrenheit value and rounds it the way the page shows Celsius. A result from 1 to
     * 9 gets a leading zero: 41 Fahrenheit gives 5, shown as 05. Zero, negatives and values of 10
     * or more are left as they are.
     */
    static String celsius(double fahrenheit) {
        long c = Math.round(WeatherUtils.fahrenheitToCelsius(fahrenheit));
        return (c > 0 && c < 10 ? "0" : "") + c;
    }

    /**
     * The live background is identified by the drawable resource it was created from, not by
     * pixels.
     */
    int liveBackground() {
        ImageView background = activity.findViewById(R.id.iv_live_background);
        return shadowOf(background.getDrawable()).getCreatedFromResId();
    }

}

/** The home page of the running app for a saved place, served by the weather stand-in. */
@RunWith(RobolectricTestRunner.class)
public class HomeWeatherTest extends HomePageTestBase {

    @Test
    public void showsWeatherListsAndChartsInTheChosenUnits() throws Exception {
        openHome();
        WeatherEntity entity = cached();
        assertEquals(PLACE, ((TextView) activity.findViewById(R.id.tv_title)).getText().toString());
        assertEquals("C", text(R.id.tvTypeTemperature));
        // Celsius is the default unit, so the page shows the converted cached temperature.
        assertEquals(celsius(entity.getCurrently().getTemperature()), text(R.id.tvTemperature));
        assertTrue(text(R.id.tvSunrise).matches("\\d\\d:\\d\\d"));
        assertTrue(text(R.id.tvSunset).matches("\\d\\d:\\d\\d"));
        int hours = entity.getHourly().getData().size(), days = entity.getDaily().getData().size();
        assertEquals(hours, ((RecyclerView) view(R.id.rvHour)).getAdapter().getItemCount());
        assertEquals(days, ((RecyclerView) view(R.id.rvDay)).getAdapter().getItemCount());
        assertEquals(days, ((RecyclerView) view(R.id.rvChartDaily)).getAdapter().getItemCount());
        LineChart chart = view(R.id.line_chart_hourly);
        // The chart is filled after the page itself, so the test waits for its data before reading
        // the points.
        await(() -> chart.getData() != null);
        List<Entry> points = chart.getData().getDataSetByIndex(0).getValues();
        assertEquals(hours, points.size());
        // Chart points hold the plain number, so the leading zero that celsius adds is stripped
        // before comparing.
        assertEquals(celsius(entity.getHourly().getData().get(0).getTemperature()).replaceFirst("^0", ""),
                String.valueOf(Math.round(points.get(0).getY())));

        PreferenceHelper.saveStringSPR("KEY_FAHRENHEIT_TEMPERATURE", "true", context);
        TemperatureUpdater.update();
        // After the switch to Fahrenheit, the first point should equal the raw rounded cached
        // value. Waiting covers the chart being redrawn later.
        await(() -> chart.getData().getDataSetByIndex(0).getValues().get(0).getY()
                == Math.round(entity.getHourly().getData().get(0).getTemperature()));
        assertEquals("F", text(R.id.tvTypeTemperature));
        assertEquals(String.valueOf(Math.round(entity.getCurrently().getTemperature())), text(R.id.tvTemperature));
    }

    @Test
    public void cachedCopyIsShownAndReusedForFifteenMinutesThenTheRequestErrorShows() throws Exception {
        openHome();
        // The update time and the shown temperature are kept to prove later that refreshes neither
        // rewrote the cache nor changed the page.
        long updated = cached().getUpdatedTime();
        String temperature = text(R.id.tvTemperature);
        server.stop();
        // A rain chance only the cached copy has: "0.53" shows as 53 (not 52, as a float product gave).
        String key = "KEY_WEATHER_" + PLACE;
        // Edits the stored JSON in place. The named group keeps everything up to the opening quote
        // of the currently block's precipProbability value, and the value up to the next quote is
        // replaced.
        PreferenceHelper.saveStringSPR(key, PreferenceHelper.getStringKey(key, context).replaceFirst(
                "(?<head>\"currently\":\\{[^}]*\"precipProbability\":\")[^\"]*", "${head}0.53"), context);
        // A new start of the app (in touch mode, as on a phone) draws the cached copy without asking
        // the service, at the top of the page.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
        // The server is already stopped, so the temperature this new activity shows can only come
        // from the cached copy.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        await(() -> page() != null && temperature.equals(text(R.id.tvTemperature)));
        assertTrue(text(R.id.tv_chance_of_rain).endsWith(" 53%"));
        assertEquals(0, view(R.id.scrollWeather).getScrollY());
        // Rebuilt (a rotation): the restored page shows its place and weather again.
        controller.recreate();
        activity = controller.get();
        await(() -> page() != null && temperature.equals(text(R.id.tvTemperature)));
        assertEquals(PLACE, ((TextView) activity.findViewById(R.id.tv_title)).getText().toString());
        SwipeRefreshLayout swipe = view(R.id.swipe_refresh_layout);

        // The cache is younger than fifteen minutes, so a refresh returns without a request: the
        // spinner is off, the update time is unchanged and no toast appears.
        page().onRefresh();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(swipe.isRefreshing());
        assertEquals(updated, cached().getUpdatedTime());
        assertEquals(temperature, text(R.id.tvTemperature));
        assertNull(ShadowToast.getLatestToast());

        WeatherEntity stale = cached();
        // Sixteen minutes back is past the fifteen-minute window, so the next refresh asks the
        // stopped server and fails.
        stale.setUpdatedTime(System.currentTimeMillis() - 16 * 60 * 1000);
        ApplicationModules.getInstants().saveWeatherData(context, PLACE, stale);
        // The service is down: the Volley error reaches onErrorResponse and then onRequestError.
        page().onRefresh();
        await(() -> ShadowToast.getLatestToast() != null);
        assertFalse(swipe.isRefreshing());
        // After the failed request, the live background falls back to bg_live_default and the page
        // keeps showing the cached temperature.
        assertEquals(R.drawable.bg_live_default, liveBackground());
        assertEquals(temperature, text(R.id.tvTemperature));
    }

    @Test
    public void offlineWithoutCacheShowsTheNetworkMessage() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network and no weather cached yet, the start shows the network_not_found
        // toast, leaves the temperature empty and hides the rate button.
        shadowOf(cm).setActiveNetworkInfo(null);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        await(() -> ShadowToast.getLatestToast() != null);
        assertEquals(context.getString(R.string.network_not_found), ShadowToast.getTextOfLatestToast());
        assertEquals("", text(R.id.tvTemperature));
        assertEquals(View.GONE, view(R.id.iv_rate_home).getVisibility());
    }

    @Test
    public void shareAndRateOpenTheirScreens() throws Exception {
        openHome();
        view(R.id.iv_share_home).performClick();
        Intent share = shadowOf(activity).getNextStartedActivity();
        // Share opens a chooser that wraps an ACTION_SEND intent, read from EXTRA_INTENT.
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        assertEquals(Intent.ACTION_SEND, ((Intent) share.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        view(R.id.iv_rate_home).performClick();
        Intent rate = shadowOf(activity).getNextStartedActivity();
        // Rate opens the app store page built from this app's package name.
        assertEquals("market://details?id=" + context.getPackageName(), rate.getDataString());
    }

    @Test
    public void detailLinksOpenTheirDialogsWithTheValues() throws Exception {
        openHome();
        // Each detail dialog copies its values from the page, so comparing the texts checks that
        // both are filled from the same data.
        view(R.id.tv_detail_currently).performClick();
        Dialog current = ShadowDialog.getLatestDialog();
        assertTrue(current.isShowing());
        assertEquals(text(R.id.tvTemperature), ((TextView) current.findViewById(R.id.tvTemperature)).getText().toString());
        assertEquals(text(R.id.tvMaxTemperature), ((TextView) current.findViewById(R.id.tvMaxTemperature)).getText().toString());
        // The rain chance keeps its field, on the page and in the dialog; the wind shows its speed and direction.
        assertTrue(text(R.id.tv_rain_probability).endsWith("%"));
        assertEquals(text(R.id.tv_rain_probability), ((TextView) current.findViewById(R.id.tv_rain_probability)).getText().toString());
        assertTrue(text(R.id.tvWind).matches("\\d+ \\S+ .+"));
        assertEquals(text(R.id.tvWind), ((TextView) current.findViewById(R.id.tvWind)).getText().toString());
        // The close icon dismisses the dialog.
        current.findViewById(R.id.iv_close_dialog).performClick();
        assertFalse(current.isShowing());

        view(R.id.tv_detail_weather_detail).performClick();
        Dialog detail = ShadowDialog.getLatestDialog();
        assertTrue(detail.isShowing());
        // The detail dialog repeats these five fields under the same view ids as the page.
        for (int id : new int[]{R.id.tvHumidity, R.id.tvSunrise, R.id.tvSunset, R.id.tv_moon_phases, R.id.tvDewPoint}) {
            assertEquals(text(id), ((TextView) detail.findViewById(id)).getText().toString());
        }
    }

    @Test
    public void radarLoadsTheEmbeddedMapSetsItsLayerAndReloadsAfterAPause() throws Exception {
        openHome();
        WebView web = view(R.id.web_radar_address);
        WeatherEntity entity = cached();
        // The expected map address is built from the cached latitude and longitude parsed to
        // double, so their text form matches Java's double formatting.
        String url = "https://embed.windy.com/embed2.html?lat=" + Double.parseDouble(entity.getLatitude())
                + "&lng=" + Double.parseDouble(entity.getLongitude());
        // The map is loaded after a delay, so the looper is advanced three seconds before the
        // loaded URL is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(url, shadowOf(web).getLastLoadedUrl());

        // The WebViewClient callbacks are called by hand. Once the page has finished and four more
        // seconds have passed, the view is visible and the last script sets the wind overlay's
        // metric.
        shadowOf(web).getWebViewClient().onPageStarted(web, url, null);
        shadowOf(web).getWebViewClient().onPageFinished(web, url);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals(View.VISIBLE, web.getVisibility());
        assertTrue(shadowOf(web).getLastLoadedUrl().startsWith("javascript:W.overlays.wind.setMetric("));

        // A pause and resume load the same map again rather than destroying the WebView.
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
        assertFalse(shadowOf(web).wasDestroyCalled());
    }
}
