/*
 * Saves and reads one int position through PreferenceHelper, using "POSITION" as the key in both
 * directions.
 */
package com.valmelin.weather.widget.radar.models;

import android.content.Context;

import com.valmelin.weather.widget.radar.database.PreferenceHelper;

public class LocationPrefereceHelper {
    public void setLocationPosition(int position, Context context){
        PreferenceHelper.saveIntSPR( "POSITION", position, context);
    }
    /**
     * Passes through whatever PreferenceHelper returns, including its value for a key never saved.
     */
    public int getLocationPosition(Context context){
        return  PreferenceHelper.getIntSPR("POSITION", context);
    }
}
