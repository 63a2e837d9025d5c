/*
 * Maps the eight overlay choices of a web map page to labels, icons, page overlay keys and unit
 * names, and drives the page by loading javascript: URLs into a WebView. changeLayer turns an
 * OverlayType name into a page key with toOverlayKey and sets it on the page's W.store. It then
 * calls changeMetric, which picks a unit from stored settings with getUnitLabel and sends it to
 * that overlay. buildRadarTypes and getLayerTitle give the same label for each overlay, so the two
 * must be edited together. RadarTypeProvider uses buildRadarTypes while its flag is true.
 */
package com.valmelin.weather.widget.radar.layers;

import android.content.Context;
import android.webkit.WebView;

import com.valmelin.weather.widget.radar.models.Precipitation;
import com.valmelin.weather.widget.radar.models.Pressure;
import com.valmelin.weather.widget.radar.models.WindSpeed;
import com.valmelin.weather.widget.radar.models.radar.RadarType;
import com.valmelin.weather.widget.radar.util.WeatherUtils;
import com.utility.DebugLog;

import java.util.ArrayList;
import java.util.List;

import simple.weather.forecastandradar.R;

public class WeatherRadarTypes {

    /**
     * The constant names, taken through toString(), are the overlay strings every method here
     * receives, e.g. "RAIN_SNOW".
     */
    public enum OverlayType {
        WIND,
        RAIN_SNOW,
        TEMPERATURE,
        CLOUDS,
        HUMIDITY,
        PRESSURE,
        WAVES,
        CURRENTS
    }

    /**
     * Holds the name "WIND", not the page key "wind".
     */
    public static String defaultOverlay = OverlayType.WIND.toString();

    public static String toOverlayKey(String overlay) {
        // A null overlay gives an empty key. Any other unmatched string falls through to "temp" at
        // the end.
        if (overlay == null) {
            return "";
        }
        // Only WIND is compared case-sensitively. So "wind" skips this branch, matches nothing
        // else and ends as "temp", while "clouds" still maps to "clouds".
        if (overlay.equals(OverlayType.WIND.toString())) {
            return "wind";
        } else if (overlay.equalsIgnoreCase(OverlayType.RAIN_SNOW.toString())) {
            return "rain";
        } else if (overlay.equalsIgnoreCase(OverlayType.TEMPERATURE.toString())) {
            return "temp";
        } else if (overlay.equalsIgnoreCase(OverlayType.CLOUDS.toString())) {
            return "clouds";
        } else if (overlay.equalsIgnoreCase(OverlayType.HUMIDITY.toString())) {
            return "rh";
        } else if (overlay.equalsIgnoreCase(OverlayType.PRESSURE.toString())) {
            return "pressure";
        } else if (overlay.equalsIgnoreCase(OverlayType.WAVES.toString())) {
            return "waves";
        } else if (overlay.equalsIgnoreCase(OverlayType.CURRENTS.toString())) {
            return "currents";
        }

        // Unknown names select the temperature overlay, e.g. "SNOW" returns "temp".
        return "temp";
    }

    /**
     * Returns the unit text sent to the page for an overlay, reading shared preferences on each
     * call. An empty result makes changeMetric send nothing.
     */
    private static String getUnitLabel(Context context, String overlay) {
        if (context == null || overlay == null)
            return "";

        if (overlay.equalsIgnoreCase(OverlayType.TEMPERATURE.toString())) {
            if (WeatherUtils.isFahrenheit(context))
                return "°F";
            else
                return "°C";
        } else if (overlay.equalsIgnoreCase(OverlayType.WIND.toString())
                || overlay.equalsIgnoreCase(OverlayType.CURRENTS.toString())) {
            // The stored wind unit defaults to Kmh's name. A stored Mph name gives "mph", Ms gives
            // "m/s", and any other value, Kmh included, gives "km/h". CURRENTS uses the same
            // setting.
            if (com.utility.SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString()).equalsIgnoreCase(WindSpeed.Mph.toString())) {
                return "mph";
            } else if (com.utility.SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString()).equalsIgnoreCase(WindSpeed.Ms.toString())) {
                return "m/s";
            }
            return "km/h";
        } else if (overlay.equalsIgnoreCase(OverlayType.PRESSURE.toString())) {
            // With mmHg as the default, "hPa" is returned only when the stored pressure unit
            // matches none of inHg, mmHg or mbar.
            if (com.utility.SharedPreference.getString(context, "PRESSURE_UNIT", Pressure.mmHg.toString()).equalsIgnoreCase(Pressure.inHg.toString())) {
                return "inHg";
            } else if (com.utility.SharedPreference.getString(context, "PRESSURE_UNIT", Pressure.mmHg.toString()).equalsIgnoreCase(Pressure.mmHg.toString())) {
                return "mmHg";
            } else if (com.utility.SharedPreference.getString(context, "PRESSURE_UNIT", Pressure.mmHg.toString()).equalsIgnoreCase(Pressure.mbar.toString())) {
                return "mbar";
            }
            return "hPa";
        } else if (overlay.equalsIgnoreCase(OverlayType.CLOUDS.toString())) {
            // Clouds take their unit from the precipitation setting: a stored value equal to
            // Precipitation.in's name gives "in", and anything else gives "mm".
            if (com.utility.SharedPreference.getString(context, "PRECIPITATION_UNIT", Precipitation.mm.toString()).equalsIgnoreCase(Precipitation.in.toString())) {
                return "in";
            } else {
                return "mm";
            }
        } else if (overlay.equalsIgnoreCase(OverlayType.RAIN_SNOW.toString())) {
            if (com.utility.SharedPreference.getString(context, "PRECIPITATION_UNIT", Precipitation.mm.toString()).equalsIgnoreCase(Precipitation.in.toString())) {
                return "in";
            }
            return "mm";
        } else if (overlay.equalsIgnoreCase(OverlayType.WAVES.toString())) {
            // Wave height follows the wind speed setting: Mph gives "ft", and every other wind
            // unit gives "m".
            if (com.utility.SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString()).equalsIgnoreCase(WindSpeed.Mph.toString())) {
                return "ft";
            } else {
                return "m";
            }
        }
        // HUMIDITY ends here with "", so no setMetric script is ever sent for it.
        return "";
    }

    /**
     * Entries follow the enum's order, so each list position matches its OverlayType ordinal. A
     * new list is built on every call.
     */
    public static List<RadarType> buildRadarTypes(Context context) {
        List<RadarType> radarTypes = new ArrayList<>();
        // Colons are stripped from the wind and humidity labels the same way getLayerTitle strips
        // them, so the list label and the title match.
        radarTypes.add(new RadarType(context.getString(R.string.wind).replaceAll("\\:", ""), OverlayType.WIND.toString(), R.drawable.ic_wind, R.drawable.ic_wind_active));
        radarTypes.add(new RadarType(context.getString(R.string.lbl_rain_snow), OverlayType.RAIN_SNOW.toString(), R.drawable.ic_rain, R.drawable.ic_rain_active));
        radarTypes.add(new RadarType(context.getString(R.string.settings_temperature), OverlayType.TEMPERATURE.toString(), R.drawable.ic_temperature_radar, R.drawable.ic_temperature_radar_active));
        radarTypes.add(new RadarType(context.getString(R.string.lbl_clouds), OverlayType.CLOUDS.toString(), R.drawable.ic_clouds_radar, R.drawable.ic_clouds_radar_active));
        radarTypes.add(new RadarType(context.getString(R.string.details_weather_humidity).replaceAll("\\:", ""), OverlayType.HUMIDITY.toString(), R.drawable.ic_humidity, R.drawable.ic_humidity_active));
        radarTypes.add(new RadarType(context.getString(R.string.lbl_pressure), OverlayType.PRESSURE.toString(), R.drawable.ic_perssure, R.drawable.ic_perssure_active));
        radarTypes.add(new RadarType(context.getString(R.string.lbl_waves), OverlayType.WAVES.toString(), R.drawable.ic_waves, R.drawable.ic_waves_active));
        radarTypes.add(new RadarType(context.getString(R.string.lbl_currents), OverlayType.CURRENTS.toString(), R.drawable.ic_currents, R.drawable.ic_currents_active));
        return radarTypes;
    }

    /**
     * Gives the same label buildRadarTypes uses for the overlay. Null input or an unmatched name
     * gives "", and WIND is again matched case-sensitively.
     */
    public static String getLayerTitle(Context context, String overlay) {
        if (context == null || overlay == null) {
            return "";
        }
        if (overlay.equals(OverlayType.WIND.toString())) {
            return context.getString(R.string.wind).replaceAll("\\:", "");
        } else if (overlay.equalsIgnoreCase(OverlayType.RAIN_SNOW.toString())) {
            return context.getString(R.string.lbl_rain_snow);
        } else if (overlay.equalsIgnoreCase(OverlayType.TEMPERATURE.toString())) {
            return context.getString(R.string.settings_temperature);
        } else if (overlay.equalsIgnoreCase(OverlayType.CLOUDS.toString())) {
            return context.getString(R.string.lbl_clouds);
        } else if (overlay.equalsIgnoreCase(OverlayType.HUMIDITY.toString())) {
            return context.getString(R.string.details_weather_humidity).replaceAll("\\:", "");
        } else if (overlay.equalsIgnoreCase(OverlayType.PRESSURE.toString())) {
            return context.getString(R.string.lbl_pressure);
        } else if (overlay.equalsIgnoreCase(OverlayType.WAVES.toString())) {
            return context.getString(R.string.lbl_waves);
        } else if (overlay.equalsIgnoreCase(OverlayType.CURRENTS.toString())) {
            return context.getString(R.string.lbl_currents);
        }
        return "";
    }

    // Switches the map overlay through the page's JavaScript API, then applies the matching unit
    public static void changeLayer(Context context, WebView webView, final String overlay) {

        // Any null argument makes the call a no-op: no script runs and no unit is applied.
        if (context == null || webView == null || overlay == null) {
            return;
        }

        final StringBuilder sb = new StringBuilder();
        // Only the fixed key from toOverlayKey goes inside the quoted script, never the overlay
        // argument itself. For example, "PRESSURE" builds W.store.set('overlay', 'pressure').
        sb.append("W.store.set('overlay', '").append(toOverlayKey(overlay)).append("')");
        final String myjs = "javascript:" + sb.toString();
        webView.loadUrl(myjs);
        DebugLog.logd("changeLayer\n" + sb.toString());
        // The unit is sent after the overlay switch, as a separate script.
        changeMetric(context, webView, overlay);
    }

    public static void changeMetric(Context context, WebView webView, String overlay) {

        if (context == null || webView == null || overlay == null) {
            return;
        }

        // Can also be called on its own to resend the unit for an overlay without switching to it.
        String unit = getUnitLabel(context, overlay);
        // An overlay with no unit, such as HUMIDITY or a name getUnitLabel does not know, sends no
        // script.
        if (unit.isEmpty()) {
            return;
        }
        StringBuilder sb = new StringBuilder();
        // With overlay "WIND" and a stored Mph setting, this builds
        // W.overlays.wind.setMetric('mph').
        sb.append("W.overlays." + toOverlayKey(overlay) + ".setMetric('").append(unit).append("')");
        final String myjs = "javascript:" + sb.toString();
        webView.loadUrl(myjs);
        DebugLog.logd("changeMetric:\n" + sb.toString());
    }
}
