/*
 * Robolectric tests of the radar layer helpers. RadarTypeProvider chooses which list of RadarType
 * entries is offered, and WeatherRadarTypes maps layer names to overlay keys and titles and
 * controls the map by loading javascript URLs into a WebView. Scripts are read back through the
 * shadow's last loaded URL, so each check sees only the final script a call sent.
 * RadarTypeProvider.useWeatherRadarTypes is a static flag that one test clears; tearDown sets it
 * back to true so later tests get the default list.
 */
package com.valmelin.weather.widget.radar.layers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.webkit.WebView;

import com.utility.SharedPreference;
import com.valmelin.weather.widget.radar.database.PreferenceHelper;
import com.valmelin.weather.widget.radar.models.radar.RadarType;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RadarLayersTest {

    private Context context;
    private WebView webView;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // A WebView under Robolectric records each loadUrl call, and the tests read these calls
        // back through its shadow.
        webView = new WebView(context);
    }

    @After
    public void tearDown() {
        RadarTypeProvider.useWeatherRadarTypes = true;
    }

    /**
     * Reduces RadarType entries to their type strings so that both the order and the contents can
     * be compared as one list.
     */
    private static List<String> types(List<RadarType> list) {
        List<String> out = new ArrayList<>();
        for (RadarType t : list) {
            out.add(t.type);
        }
        return out;
    }

    @Test
    public void providerListsMapOverlaysByDefaultAndTheFixedLayersWhenSwitched() {
        List<RadarType> overlays = RadarTypeProvider.selectRadarTypes(context);
        assertEquals(Arrays.asList("WIND", "RAIN_SNOW", "TEMPERATURE", "CLOUDS", "HUMIDITY", "PRESSURE", "WAVES", "CURRENTS"),
                types(overlays));
        // Colons of the shared labels are stripped; titles equal getLayerTitle for each key.
        assertEquals("Wind", overlays.get(0).title);
        assertEquals("Humidity", overlays.get(4).title);
        for (RadarType t : overlays) {
            assertEquals(WeatherRadarTypes.getLayerTitle(context, t.type), t.title);
            // Every overlay has different icons for its normal and active states.
            assertNotEquals(t.icon, t.iconActive);
        }

        // With the flag off, the provider returns the fixed list of eleven layers, with
        // TEMPERATURE first and Ozone at index 9.
        RadarTypeProvider.useWeatherRadarTypes = false;
        List<RadarType> layers = RadarTypeProvider.selectRadarTypes(context);
        assertEquals(11, layers.size());
        assertEquals("TEMPERATURE", layers.get(0).type);
        assertEquals("Ozone", layers.get(9).title);
        // RADAR and PRECIPITATION_RATE share the rain icons.
        assertEquals(layers.get(2).icon, layers.get(3).icon);
    }

    @Test
    public void overlayKeysAndTitlesFallBack() {
        // Matching ignores case for rain_snow and HUMIDITY, and a null name gives an empty key
        // rather than an exception.
        assertEquals("rain", WeatherRadarTypes.toOverlayKey("rain_snow"));
        assertEquals("rh", WeatherRadarTypes.toOverlayKey("HUMIDITY"));
        assertEquals("", WeatherRadarTypes.toOverlayKey(null));
        // WIND is matched case-sensitively, unlike the others: unknown keys fall back to "temp".
        assertEquals("temp", WeatherRadarTypes.toOverlayKey("wind"));
        assertEquals("", WeatherRadarTypes.getLayerTitle(context, "wind"));
        // Titles follow the same rule: lower-case wind has no title, while lower-case currents
        // still resolves.
        assertEquals("Currents", WeatherRadarTypes.getLayerTitle(context, "currents"));
    }

    @Test
    public void changeLayerSendsTheOverlayThenItsUnit() {
        // changeLayer sends the overlay switch first and its unit second, so the last URL is the
        // unit script whenever the layer has a unit.
        WeatherRadarTypes.changeLayer(context, webView, "HUMIDITY");
        // No unit for humidity: the overlay switch is the last script.
        assertEquals("javascript:W.store.set('overlay', 'rh')", shadowOf(webView).getLastLoadedUrl());

        WeatherRadarTypes.changeLayer(context, webView, "RAIN_SNOW");
        assertEquals("javascript:W.overlays.rain.setMetric('mm')", shadowOf(webView).getLastLoadedUrl());

        // With a null context nothing is loaded, so the last URL is still the rain metric sent
        // before.
        WeatherRadarTypes.changeLayer(null, webView, "WIND");
        assertEquals("javascript:W.overlays.rain.setMetric('mm')", shadowOf(webView).getLastLoadedUrl());
    }

    /**
     * Runs changeMetric for one overlay and returns the script it loaded.
     */
    private String metric(String overlay) {
        WeatherRadarTypes.changeMetric(context, webView, overlay);
        return shadowOf(webView).getLastLoadedUrl();
    }

    @Test
    public void metricsFollowTheUnitSettings() {
        // Default units: degrees Celsius, km/h, mmHg and metres.
        assertEquals("javascript:W.overlays.temp.setMetric('°C')", metric("TEMPERATURE"));
        assertEquals("javascript:W.overlays.wind.setMetric('km/h')", metric("WIND"));
        assertEquals("javascript:W.overlays.pressure.setMetric('mmHg')", metric("PRESSURE"));
        assertEquals("javascript:W.overlays.waves.setMetric('m')", metric("WAVES"));

        // The temperature unit is read through PreferenceHelper, and the wind, pressure and
        // precipitation units through SharedPreference keys. After the switch, currents take the
        // wind unit in lower case, clouds and rain take the precipitation unit, and waves are
        // given in feet.
        PreferenceHelper.saveStringSPR("KEY_FAHRENHEIT_TEMPERATURE", "true", context);
        SharedPreference.setString(context, "WIND_SPEED_UNIT", "Mph");
        SharedPreference.setString(context, "PRESSURE_UNIT", "hPa");
        SharedPreference.setString(context, "PRECIPITATION_UNIT", "in");
        assertEquals("javascript:W.overlays.temp.setMetric('°F')", metric("TEMPERATURE"));
        assertEquals("javascript:W.overlays.currents.setMetric('mph')", metric("CURRENTS"));
        assertEquals("javascript:W.overlays.pressure.setMetric('hPa')", metric("PRESSURE"));
        assertEquals("javascript:W.overlays.clouds.setMetric('in')", metric("CLOUDS"));
        assertEquals("javascript:W.overlays.rain.setMetric('in')", metric("RAIN_SNOW"));
        assertEquals("javascript:W.overlays.waves.setMetric('ft')", metric("WAVES"));
    }
}
