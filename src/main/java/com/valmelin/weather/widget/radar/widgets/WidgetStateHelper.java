package com.valmelin.weather.widget.radar.widgets;

import android.content.Context;
import android.content.SharedPreferences;

import com.valmelin.weather.widget.radar.database.ApplicationModules;
import com.valmelin.weather.widget.radar.models.location.Address;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Per-widget state shared by the providers (receiver thread) and the list factories (binder threads):
 * the saved place each widget shows, its list page requests and the running weather refreshes.
 */
public class WidgetStateHelper {
    private static final String PREFS_NAME = "widget_state";
    private static final String KEY_ADDRESS_INDEX = "ADDRESS_INDEX_";
    private static final String KEY_EXPANDED = "WIDGET_EXPANDED";

    /** Widget ids (as text) whose hourly / daily list shows its next page on the next data load. */
    public static final Set<String> hourlyNextWidgets = Collections.synchronizedSet(new HashSet<String>());
    public static final Set<String> dailyNextWidgets = Collections.synchronizedSet(new HashSet<String>());

    private static final Set<String> refreshingAddresses = Collections.synchronizedSet(new HashSet<String>());
    private static final Map<Integer, String> refreshingWidgets = new ConcurrentHashMap<>();
    private static final Map<Integer, Integer> addressIndexes = new ConcurrentHashMap<>();

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /** At app start: nothing is refreshing or paging, and each widget shows its saved place index. */
    public static void restoreState(Context context) {
        hourlyNextWidgets.clear();
        dailyNextWidgets.clear();
        refreshingAddresses.clear();
        refreshingWidgets.clear();
        addressIndexes.clear();
        for (Map.Entry<String, ?> entry : prefs(context).getAll().entrySet()) {
            if (entry.getKey().startsWith(KEY_ADDRESS_INDEX) && entry.getValue() instanceof Integer) {
                addressIndexes.put(Integer.parseInt(entry.getKey().substring(KEY_ADDRESS_INDEX.length())), (Integer) entry.getValue());
            }
        }
    }

    public static int getAddressIndex(Context context, int appWidgetId) {
        Integer index = addressIndexes.get(appWidgetId);
        return index != null ? index : 0;
    }

    public static void setAddressIndex(Context context, int appWidgetId, int addressIndex) {
        addressIndexes.put(appWidgetId, addressIndex);
        prefs(context).edit().putInt(KEY_ADDRESS_INDEX + appWidgetId, addressIndex).apply();
    }

    /** Address id of the place the widget shows, null when there is none. */
    public static String getAddressIdForWidget(Context context, int appWidgetId) {
        Address address = new AddressLoader().loadAddress(context, getAddressIndex(context, appWidgetId), appWidgetId);
        return address != null ? ApplicationModules.getAddressId(address) : null;
    }

    public static void setExpanded(Context context, boolean expanded) {
        prefs(context).edit().putBoolean(KEY_EXPANDED, expanded).apply();
    }

    /** False while a weather refresh for this address is running. */
    public static boolean canRefresh(String addressId) {
        return !refreshingAddresses.contains(addressId);
    }

    public static void startRefresh(String addressId) {
        refreshingAddresses.add(addressId);
    }

    public static void addRefreshingWidget(int appWidgetId, String addressId) {
        refreshingWidgets.put(appWidgetId, addressId);
    }

    public static boolean isRefreshing(int appWidgetId) {
        return refreshingWidgets.containsKey(appWidgetId);
    }

    /** Ends the refresh of this address and of every widget waiting for it; true if a widget was waiting. */
    public static boolean endRefresh(String addressId) {
        refreshingAddresses.remove(addressId);
        return refreshingWidgets.values().removeAll(Collections.singleton(addressId));
    }
}
