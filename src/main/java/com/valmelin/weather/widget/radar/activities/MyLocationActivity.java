/*
 * Lets the user manage saved places. The stored list is loaded into a list adapter, a typed name
 * is sent to the geocoding task, and the parsed answer fills a second list. Tapping a saved place
 * ends the screen through finishWithResult, and tapping a search result saves that place first.
 * Deletes made in edit mode come back through onLocationsChanged, which reloads the list from
 * storage. Every exit, back included, returns RESULT_OK, and addressListChanged, once raised,
 * decides whether the list-changed extra is sent.
 */
package com.valmelin.weather.widget.radar.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.valmelin.weather.widget.radar.adapter.LocationAdapter;
import com.valmelin.weather.widget.radar.adapter.SearchLocationAdapter;
import com.valmelin.weather.widget.radar.database.Preference;
import com.valmelin.weather.widget.radar.models.address.AddressLocation;
import com.valmelin.weather.widget.radar.models.address.CurrentLocation;
import com.valmelin.weather.widget.radar.models.location.Address;
import com.valmelin.weather.widget.radar.network.AddressListener;
import com.valmelin.weather.widget.radar.network.GeocodeRequests;
import com.valmelin.weather.widget.radar.network.GeocodeTask;
import com.valmelin.weather.widget.radar.network.RequestType;
import com.utility.DebugLog;

import java.util.ArrayList;

import simple.weather.forecastandradar.R;

/**
 * Saved places: search a name with the geocoding service and add a result, open, delete one, or delete a
 * selection in edit mode. Returns RESULT_OK with KEY_ADDRESS_LIST_BE_CHANGED when the list changed and
 * KEY_FORMATTED_ADDRESS with the place to show.
 */
public class MyLocationActivity extends AppCompatActivity implements LocationAdapter.LocationChangeListener, AddressListener {

    /**
     * The caller only tests that this extra is present; its value is the key itself.
     */
    private static final String KEY_ADDRESS_LIST_BE_CHANGED = "KEY_ADDRESS_LIST_BE_CHANGED";
    private static final String KEY_FORMATTED_ADDRESS = "KEY_FORMATTED_ADDRESS";

    /**
     * Built once and handed to LocationAdapter, so onLocationsChanged refills it in place rather
     * than replacing it.
     */
    private final ArrayList<Address> addresses = new ArrayList<>();
    /**
     * Refilled in place on every answer, then the adapter is told with notifyDataSetChanged.
     */
    private final ArrayList<Address> searchResults = new ArrayList<>();
    private LocationAdapter locationAdapter;
    private SearchLocationAdapter searchAdapter;
    private EditText etSearch;
    private View ivDeleteSelected;
    private boolean editMode = false;
    /**
     * Once raised it stays raised until the screen ends, so a later plain back still reports an
     * earlier add or delete.
     */
    private boolean addressListChanged = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_location);
        Toolbar toolbar = findViewById(R.id.toolbar_my_location);
        toolbar.setNavigationOnClickListener(v -> onBackPressed());
        etSearch = findViewById(R.id.et_search_location);
        // The keyboard's search key runs the same search as the search icon; other actions are
        // left to the field.
        etSearch.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                searchLocation();
                return true;
            }
            return false;
        });
        findViewById(R.id.iv_search_location).setOnClickListener(v -> searchLocation());
        findViewById(R.id.iv_edit_location).setOnClickListener(v -> setEditMode(!editMode));
        ivDeleteSelected = findViewById(R.id.iv_delete_selected);
        ivDeleteSelected.setOnClickListener(v -> {
            // In edit mode confirmDelete ignores the position and deletes the selection.
            if (!locationAdapter.isSelectionEmpty()) {
                locationAdapter.confirmDelete(-1);
            }
        });

        addresses.addAll(Preference.getAddressList(this));
        locationAdapter = new LocationAdapter(this, addresses, editMode,
                (view, position, longClick) -> finishWithResult(addresses.get(position).getFormatted_address()), this);
        RecyclerView rvMyLocation = findViewById(R.id.rv_my_location);
        rvMyLocation.setLayoutManager(new LinearLayoutManager(this));
        rvMyLocation.setAdapter(locationAdapter);

        searchAdapter = new SearchLocationAdapter(this, searchResults,
                (view, position, longClick) -> addAddress(searchResults.get(position)));
        ListView lvSearch = findViewById(R.id.lv_search_location);
        lvSearch.setAdapter(searchAdapter);
    }

    /**
     * Keeps the flag, the adapter and the delete-selected button in step; onLocationsChanged calls
     * it with false after a delete.
     */
    private void setEditMode(boolean editMode) {
        this.editMode = editMode;
        locationAdapter.setEditMode(editMode);
        ivDeleteSelected.setVisibility(editMode ? View.VISIBLE : View.GONE);
    }

    private void searchLocation() {
        String text = etSearch.getText().toString().trim();
        // Text made only of whitespace counts as empty too, so no request is sent for it.
        if (text.isEmpty()) {
            Toast.makeText(this, R.string.msg_enter_location_name, Toast.LENGTH_SHORT).show();
            return;
        }
        new GeocodeTask().execute(GeocodeRequests.fromAddress(text), text, false, this, RequestType.ADDRESS_DETAILS);
    }

    @Override
    public void onRequestSuccess(RequestType requestType, String response, String tag) {
        // Earlier results are dropped first, so a failed parse or an empty answer leaves an empty
        // list and the not-found toast.
        searchResults.clear();
        CurrentLocation result = null;
        try {
            result = new Gson().fromJson(response, CurrentLocation.class);
        } catch (Exception e) {
            DebugLog.loge(e);
        }
        if (result != null && result.getResults() != null) {
            for (AddressLocation location : result.getResults()) {
                // Only the formatted address and the geometry are copied into the new place.
                Address address = new Address();
                address.setFormatted_address(location.getFormatted_address());
                address.setGeometry(location.getGeometry());
                searchResults.add(address);
            }
        }
        searchAdapter.notifyDataSetChanged();
        if (searchResults.isEmpty()) {
            Toast.makeText(this, R.string.lbl_location_not_found, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onRequestError(RequestType requestType, int errorCode, String message) {
        // Clearing here keeps an older search's results from staying on screen after a failed one.
        searchResults.clear();
        searchAdapter.notifyDataSetChanged();
        Toast.makeText(this, R.string.network_not_found, Toast.LENGTH_SHORT).show();
    }

    private void addAddress(Address address) {
        // Saved before finishing, so the caller's reload, set off by the raised flag, already
        // finds the new place; its formatted address then picks the page to show.
        Preference.addAddress(this, address);
        addressListChanged = true;
        finishWithResult(address.getFormatted_address());
    }

    @Override
    public void onLocationsChanged() {
        // The edit-mode delete leaves the list as it was, so it is read again from storage.
        addressListChanged = true;
        addresses.clear();
        addresses.addAll(Preference.getAddressList(this));
        setEditMode(false);
    }

    @Override
    public void onBackPressed() {
        // Back is not a cancel: it returns RESULT_OK, with no place to show.
        finishWithResult(null);
    }

    /**
     * For example, after an edit-mode delete and then back, the intent carries only the
     * list-changed extra, so MainActivity reloads its pages and shows the first; with no change
     * and no place it carries no extras, and MainActivity only updates its drawer lock.
     */
    private void finishWithResult(String formattedAddress) {
        Intent intent = new Intent();
        if (addressListChanged) {
            intent.putExtra(KEY_ADDRESS_LIST_BE_CHANGED, KEY_ADDRESS_LIST_BE_CHANGED);
        }
        if (formattedAddress != null) {
            intent.putExtra(KEY_FORMATTED_ADDRESS, formattedAddress);
        }
        setResult(RESULT_OK, intent);
        finish();
    }
}
