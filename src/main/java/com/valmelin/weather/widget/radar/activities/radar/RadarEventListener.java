/*
 * Joins the overlay menu, activity and drawer callbacks with the presenter's address and
 * navigation-button callbacks, so one object can receive them all.
 */
package com.valmelin.weather.widget.radar.activities.radar;

import com.valmelin.weather.widget.radar.base.ActivityCallbacks;
import com.valmelin.weather.widget.radar.fragments.NavigationMenuRadar;
import com.valmelin.weather.widget.radar.models.location.Address;

public interface RadarEventListener extends RadarTypeListener, ActivityCallbacks, NavigationMenuRadar.NavigationListener {
    void onAddressSelected(Address address);
    void setNavigationButtonsVisible(boolean visible);
}
