package com.valmelin.weather.widget.radar.activities.radar;

import android.content.Context;

import com.valmelin.weather.widget.radar.database.ApplicationModules;
import com.valmelin.weather.widget.radar.database.PreferenceHelper;
import com.valmelin.weather.widget.radar.models.location.Address;

import java.util.ArrayList;
import java.util.List;

/**
 * Walks the places for the radar screen: the current location, then the saved places. The one
 * matching the given key (an address id or a formatted address) is shown first, else the first
 * place; next and previous wrap around, since the view shows both arrows whenever there is more
 * than one place.
 */
public class RadarPresenter {

    private final Context context;
    private RadarEventListener view;
    private List<Address> addresses = new ArrayList<>();
    private int position = 0;
    /**
     * The key given at start, then the formatted address of each place shown.
     */
    private String currentAddress;

    public RadarPresenter(Context context, String addressId) {
        this.context = context;
        this.currentAddress = addressId;
    }

    public void attachView(RadarEventListener view) {
        this.view = view;
    }

    public void detachView() {
        view = null;
    }

    public void start() {
        reloadAddresses(currentAddress);
    }

    /**
     * Reads the places again and shows the one matching address.
     */
    public void reloadAddresses(String address) {
        addresses = new ArrayList<>();
        // The current location, when known, comes first, as on the home screen.
        Address current = (Address) PreferenceHelper.getObjectSPR("KEY_OBJECT_ADDRESS", Address.class, context);
        if (current != null) {
            addresses.add(current);
        }
        addresses.addAll(ApplicationModules.getAddressList(context));
        position = 0;
        for (int i = 0; i < addresses.size(); i++) {
            Address item = addresses.get(i);
            if (address != null && (address.equals(ApplicationModules.getAddressId(item))
                    || address.equals(item.getFormatted_address()))) {
                position = i;
                break;
            }
        }
        if (view != null) {
            view.setNavigationButtonsVisible(addresses.size() > 1);
        }
        showAddress();
    }

    public void showNextAddress() {
        if (addresses.isEmpty()) {
            return;
        }
        position = (position + 1) % addresses.size();
        showAddress();
    }

    public void showPreviousAddress() {
        if (addresses.isEmpty()) {
            return;
        }
        position = (position - 1 + addresses.size()) % addresses.size();
        showAddress();
    }

    public String getCurrentAddress() {
        return currentAddress;
    }

    private void showAddress() {
        if (addresses.isEmpty()) {
            return;
        }
        Address address = addresses.get(position);
        currentAddress = address.getFormatted_address();
        if (view != null) {
            view.onAddressSelected(address);
        }
    }
}
