/*
 * Handles each request on the IntentService worker thread. It reads the receiver and location
 * extras, asks the platform Geocoder for at most one address, and joins that address's lines into
 * one comma-separated text. Without a receiver or a location it ends silently, since there is
 * nowhere to reply.
 */
package com.valmelin.weather.widget.radar.service;

import android.app.IntentService;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.text.TextUtils;

import com.utility.DebugLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import simple.weather.forecastandradar.R;

/**
 * Turns the Location sent by LocationService into an address text with Android's Geocoder and sends it back to
 * the ResultReceiver: code 0 with the text, or 1 with an error message, on which LocationService asks the
 * geocoding web service instead.
 */
public class FetchAddressIntentService extends IntentService {
    private static final int SUCCESS_RESULT = 0;
    private static final int FAILURE_RESULT = 1;

    public FetchAddressIntentService() {
        super("FetchAddressIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        ResultReceiver receiver = intent.getParcelableExtra("simple.weather.forecastandradar.RECEIVER");
        Location location = intent.getParcelableExtra("simple.weather.forecastandradar.LOCATION_DATA_EXTRA");
        if (receiver == null || location == null) {
            return;
        }
        List<Address> addresses = null;
        // Default failure text, replaced by the exception's text when the look-up throws, so the
        // receiver can see why it failed.
        String error = getString(R.string.lbl_location_not_found);
        try {
            // When no address is known, Geocoder returns an empty list or null instead of
            // throwing, so both cases are handled below as a failure.
            addresses = new Geocoder(this, Locale.getDefault())
                    .getFromLocation(location.getLatitude(), location.getLongitude(), 1);
        } catch (Exception e) {
            DebugLog.loge(e);
            error = e.toString();
        }
        Bundle bundle = new Bundle();
        if (addresses == null || addresses.isEmpty()) {
            bundle.putString("simple.weather.forecastandradar.RESULT_DATA_KEY", error);
            receiver.send(FAILURE_RESULT, bundle);
            return;
        }
        Address address = addresses.get(0);
        List<String> lines = new ArrayList<>();
        for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
            lines.add(address.getAddressLine(i));
        }
        bundle.putString("simple.weather.forecastandradar.RESULT_DATA_KEY", TextUtils.join(", ", lines));
        receiver.send(SUCCESS_RESULT, bundle);
    }
}
