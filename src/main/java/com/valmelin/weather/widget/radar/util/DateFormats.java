package com.valmelin.weather.widget.radar.util;

/**
 * Date patterns offered in the unit settings besides the system format.
 */
public class DateFormats {
    public static final String[] FORMATS = {
            "dd/MM/yyyy",
            "MM/dd/yyyy",
            "yyyy/MM/dd",
            "dd-MM-yyyy",
            "yyyy-MM-dd",
            "dd.MM.yyyy",
            "MMM dd, yyyy",
            "dd MMM yyyy"
    };
}
