/*
 * Holds a long and short name plus a list of type strings, all empty by default.
 */
package com.valmelin.weather.widget.radar.models.address;

import java.util.ArrayList;

public class Components {
    public String long_name = "";
    public String short_name = "";
    public ArrayList<String> types = new ArrayList<>();
}
