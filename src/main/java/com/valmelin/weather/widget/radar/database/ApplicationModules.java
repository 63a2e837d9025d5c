/*
 * Stores places and cached forecasts under keys built from a place id. getAddressId makes the id:
 * a fixed constant for the current location, otherwise the formatted address. The weather methods
 * then save or read Gson objects under "KEY_WEATHER_" plus that id, or "KEY_HOURLY_WEATHER_" plus
 * id, "_" and the day time. clearHourlyWeatherData removes every hourly key of one id at once.
 */
package com.valmelin.weather.widget.radar.database;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.valmelin.weather.widget.radar.models.location.Address;
import com.valmelin.weather.widget.radar.models.weather.WeatherEntity;

import java.util.List;

/**
 * Places and their cached forecasts. A place's id is its formatted address; the current location
 * has the fixed id CURRENT_ADDRESS. Forecasts are cached per id, hourly ones per id and day time.
 */
public class ApplicationModules {
    private static final String CURRENT_ADDRESS_ID = "CURRENT_ADDRESS";
    private static ApplicationModules instance;

    /**
     * Lazily creates the one shared instance. The synchronized keyword keeps two threads from each
     * creating one.
     */
    public static synchronized ApplicationModules getInstants() {
        if (instance == null) {
            instance = new ApplicationModules();
        }
        return instance;
    }

    public static String getAddressId(Address address) {
        if (address.isCurrentAddress) {
            return CURRENT_ADDRESS_ID;
        }
        // A saved place without a formatted address gets the empty id instead of null, so callers'
        // equals calls never throw.
        return address.getFormatted_address() == null ? "" : address.getFormatted_address();
    }

    public static List<Address> getAddressList(Context context) {
        return Preference.getAddressList(context);
    }

    /**
     * Looks the id up among the saved places and the current location; null when none has it.
     */
    public static Address getAddressByName(Context context, String addressId) {
        // Saved places are searched before the current location, and the first id match wins.
        for (Address address : getAddressList(context)) {
            if (getAddressId(address).equals(addressId)) {
                return address;
            }
        }
        Address current = (Address) PreferenceHelper.getObjectSPR("KEY_OBJECT_ADDRESS", Address.class, context);
        if (current != null && getAddressId(current).equals(addressId)) {
            return current;
        }
        return null;
    }

    public WeatherEntity getWeatherData(Context context, String addressId) {
        return (WeatherEntity) PreferenceHelper.getObjectSPR("KEY_WEATHER_" + addressId, WeatherEntity.class, context);
    }

    public void saveWeatherData(Context context, String addressId, WeatherEntity weatherEntity) {
        PreferenceHelper.saveObjectSPR(weatherEntity, "KEY_WEATHER_" + addressId, context);
    }

    public WeatherEntity getHourlyWeatherData(Context context, long time, String addressId) {
        // The long time is concatenated as decimal text. It therefore finds what
        // saveHourlyWeatherData stored only when that String time is the same decimal text.
        return (WeatherEntity) PreferenceHelper.getObjectSPR("KEY_HOURLY_WEATHER_" + addressId + "_" + time,
                WeatherEntity.class, context);
    }

    public void saveHourlyWeatherData(Context context, String time, String addressId, WeatherEntity weatherEntity) {
        PreferenceHelper.saveObjectSPR(weatherEntity, "KEY_HOURLY_WEATHER_" + addressId + "_" + time, context);
    }

    /** Drops every day's hourly forecast cached for the id. */
    public void clearHourlyWeatherData(Context context, String addressId) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        for (String key : prefs.getAll().keySet()) {
            // The trailing "_" confines the match to this id's keys, e.g. id "Paris" doesn't match
            // the keys of "Parisville".
            if (key.startsWith("KEY_HOURLY_WEATHER_" + addressId + "_")) {
                editor.remove(key);
            }
        }
        // Every removal goes through one editor and one apply, so the removals are committed
        // together.
        editor.apply();
    }
}
