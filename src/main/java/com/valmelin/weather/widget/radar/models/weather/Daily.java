/*
 * Wraps the forecast's list of days; the getter hands out the live list, not a copy.
 */
package com.valmelin.weather.widget.radar.models.weather;

import java.io.Serializable;
import java.util.ArrayList;

public class Daily implements Serializable {
    private ArrayList<DataDay> data = new ArrayList<>();

    public ArrayList<DataDay> getData() {
        return data;
    }
}
