/*
 * Reads the current screen width in pixels from the context's display metrics.
 */
package com.valmelin.weather.widget.radar.util;

import android.content.Context;

public class DisplayUtils {

    /** Screen width in pixels. */
    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
