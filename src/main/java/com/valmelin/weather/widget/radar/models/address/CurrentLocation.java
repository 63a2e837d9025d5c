/*
 * Serializable wrapper around a list of AddressLocation results; the list is null until setResults
 * is called.
 */
package com.valmelin.weather.widget.radar.models.address;

import java.io.Serializable;
import java.util.ArrayList;

public class CurrentLocation implements Serializable {
    ArrayList<AddressLocation> results;

    public ArrayList<AddressLocation> getResults() {
        return results;
    }

    public void setResults(ArrayList<AddressLocation> results) {
        this.results = results;
    }
}
