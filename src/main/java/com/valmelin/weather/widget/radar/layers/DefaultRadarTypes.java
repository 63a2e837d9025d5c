/*
 * Builds the fallback list of radar layer choices. Each entry pairs a localized label with a layer
 * kind name, an icon and that icon's _active variant. RadarTypeProvider returns this list only
 * when its useWeatherRadarTypes flag is false.
 */
package com.valmelin.weather.widget.radar.layers;

import android.content.Context;

import com.valmelin.weather.widget.radar.models.radar.RadarType;

import java.util.ArrayList;
import java.util.List;

import simple.weather.forecastandradar.R;

public class DefaultRadarTypes {

    /**
     * Only the constant names are used outside this enum: getRadarTypes passes each constant's
     * toString(), which here is its declared name, e.g. "UV_INDEX".
     */
    enum RadarLayerKind {
        TEMPERATURE,
        APPARENT_TEMPERATURE,
        RADAR,
        PRECIPITATION_RATE,
        WIND_SPEED,
        WIND_GUST,
        DEW_POINT,
        UV_INDEX,
        SEA_LEVEL_PRESSURE,
        OZONE,
        EMOJI
    }

    public static List<RadarType> getRadarTypes(Context context) {
        // A new list is built on every call, so a caller can change it without affecting later
        // calls. The eleven entries appear in the enum's order.
        List<RadarType> radarTypes = new ArrayList<>();
        radarTypes.add(new RadarType(context.getString(R.string.lbl_temperature), RadarLayerKind.TEMPERATURE.toString(), R.drawable.ic_temperature_radar, R.drawable.ic_temperature_radar_active));
        radarTypes.add(new RadarType(context.getString(R.string.lbl_fell_live), RadarLayerKind.APPARENT_TEMPERATURE.toString(), R.drawable.ic_fell_like, R.drawable.ic_fell_like_active));
        radarTypes.add(new RadarType(context.getString(R.string.lbl_radar), RadarLayerKind.RADAR.toString(), R.drawable.ic_rain, R.drawable.ic_rain_active));
        // This entry shares the rain icons with the RADAR entry, so the two differ only by label
        // and kind name.
        radarTypes.add(new RadarType(context.getString(R.string.lbl_forecast), RadarLayerKind.PRECIPITATION_RATE.toString(), R.drawable.ic_rain, R.drawable.ic_rain_active));
        radarTypes.add(new RadarType(context.getString(R.string.lbl_wind_speed), RadarLayerKind.WIND_SPEED.toString(), R.drawable.ic_wind, R.drawable.ic_wind_active));
        radarTypes.add(new RadarType(context.getString(R.string.lbl_wind_gust), RadarLayerKind.WIND_GUST.toString(), R.drawable.ic_wind_gusts, R.drawable.ic_wind_gusts_active));
        radarTypes.add(new RadarType(context.getString(R.string.lbl_dew_point), RadarLayerKind.DEW_POINT.toString(), R.drawable.ic_swell, R.drawable.ic_swell_active));
        radarTypes.add(new RadarType(context.getString(R.string.lbl_index_uv), RadarLayerKind.UV_INDEX.toString(), R.drawable.ic_uv_index, R.drawable.ic_uv_index_active));
        radarTypes.add(new RadarType(context.getString(R.string.lbl_msl_pressure), RadarLayerKind.SEA_LEVEL_PRESSURE.toString(), R.drawable.ic_perssure, R.drawable.ic_perssure_active));
        // The pattern "\\:" is a regex for a literal colon, so every colon in the ozone label is
        // removed, e.g. "Ozone:" becomes "Ozone".
        radarTypes.add(new RadarType(context.getString(R.string.lbl_ozone).replaceAll("\\:", ""), RadarLayerKind.OZONE.toString(), R.drawable.ic_ozone, R.drawable.ic_ozone_active));
        radarTypes.add(new RadarType(context.getString(R.string.lbl_emoji), RadarLayerKind.EMOJI.toString(), R.drawable.ic_low_cloud, R.drawable.ic_low_cloud_active));
        return radarTypes;
    }
}
