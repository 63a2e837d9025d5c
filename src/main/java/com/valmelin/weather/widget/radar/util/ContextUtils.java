package com.valmelin.weather.widget.radar.util;

import android.content.Context;
import android.content.res.Configuration;

import com.utility.SharedPreference;

import java.util.Locale;

/**
 * The app language chosen in the menu: "auto" follows the system, else a language code.
 */
public class ContextUtils {

    private static final String KEY_LANGUAGE = "KEY_LANGUAGE";

    public static String getLanguage(Context context) {
        return SharedPreference.getString(context, KEY_LANGUAGE, "auto");
    }

    public static void setLanguage(Context context, String language) {
        SharedPreference.setString(context, KEY_LANGUAGE, language);
    }

    /** A context whose resources are in the chosen language; the same context for "auto". */
    public static Context wrap(Context context) {
        String language = getLanguage(context);
        if ("auto".equalsIgnoreCase(language)) {
            return context;
        }
        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        // "pt-BR" is language "pt", country "BR", as the language menu reads it.
        String[] parts = language.split("-");
        configuration.setLocale(parts.length > 1 ? new Locale(parts[0], parts[1]) : new Locale(language));
        return context.createConfigurationContext(configuration);
    }
}
