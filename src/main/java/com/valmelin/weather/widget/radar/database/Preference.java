/*
 * Keeps the user's saved places as one Gson-serialized ArrayList under a single preference key.
 * Every change reads the whole list, edits it in memory and writes the whole list back.
 */
package com.valmelin.weather.widget.radar.database;

import android.content.Context;

import com.google.gson.reflect.TypeToken;
import com.valmelin.weather.widget.radar.models.location.Address;

import java.util.ArrayList;
import java.util.List;

/**
 * The saved places, in the order the user added them, stored as one list under KEY_ADDRESS_LIST.
 */
public class Preference {
    private static final String KEY_ADDRESS_LIST = "KEY_ADDRESS_LIST";

    public static List<Address> getAddressList(Context context) {
        List<Address> list = (List<Address>) PreferenceHelper.getObjectSPR(KEY_ADDRESS_LIST,
                new TypeToken<ArrayList<Address>>() {
                }.getType(), context);
        // An absent key gives a new empty list, so callers can iterate over it or add to it
        // without a null check.
        return list == null ? new ArrayList<>() : list;
    }

    private static void saveAddressList(Context context, List<Address> list) {
        PreferenceHelper.saveObjectSPR(list, KEY_ADDRESS_LIST, context);
    }

    public static void addAddress(Context context, Address address) {
        List<Address> list = getAddressList(context);
        list.add(address);
        saveAddressList(context, list);
    }

    public static void removeDataBase(Context context, int index) {
        List<Address> list = getAddressList(context);
        // Removes by position in the stored order. An index outside the list makes
        // ArrayList.remove throw before anything is written.
        list.remove(index);
        saveAddressList(context, list);
    }

    public static void removeAddressInDB(Context context, String formattedAddress) {
        List<Address> list = getAddressList(context);
        // Walking from the end lets removal leave the unvisited indices unchanged, so every entry
        // with that formatted address is dropped. A null address removes nothing.
        for (int i = list.size() - 1; i >= 0; i--) {
            if (formattedAddress != null && formattedAddress.equals(list.get(i).getFormatted_address())) {
                list.remove(i);
            }
        }
        saveAddressList(context, list);
    }
}
