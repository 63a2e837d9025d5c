/*
 * Runs as a sticky background service that finds the device's position through the fused location
 * provider and turns it into a saved current address. A start command reconnects the Play Services
 * client; on connection it arms a three-minute timer and asks for one high-accuracy fix, and each
 * fix starts an address lookup in an intent service whose answer comes back through a
 * ResultReceiver. When that answer is empty or an error, a geocoding web request is tried and its
 * JSON is parsed off the main thread. A found address is saved to preferences, then widgets and
 * listeners are told, while the failure paths send the location broadcast with DETECT_LOCATION set
 * to false. lastLocation and addressPending carry state between these asynchronous steps.
 */
package com.valmelin.weather.widget.radar.service;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.ResultReceiver;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.valmelin.weather.widget.radar.database.ApplicationModules;
import com.valmelin.weather.widget.radar.database.PreferenceHelper;
import com.valmelin.weather.widget.radar.network.AddressListener;
import com.valmelin.weather.widget.radar.network.GeocodeRequests;
import com.valmelin.weather.widget.radar.network.GeocodeTask;
import com.valmelin.weather.widget.radar.network.RequestType;
import com.valmelin.weather.widget.radar.util.PlaceStorage;
import com.valmelin.weather.widget.radar.util.WeatherUtils;
import com.valmelin.weather.widget.radar.models.Event;
import com.valmelin.weather.widget.radar.models.GeoPlace;
import com.valmelin.weather.widget.radar.models.address.AddressLocation;
import com.valmelin.weather.widget.radar.models.address.Components;
import com.valmelin.weather.widget.radar.models.address.CurrentLocation;
import com.valmelin.weather.widget.radar.models.location.Address;
import com.valmelin.weather.widget.radar.models.location.Geometry;
import com.utility.DebugLog;
import com.utility.UtilsLib;

import java.text.DecimalFormat;
import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;

/**
 * Serves as its own listener for the Play Services client, the fused location updates, Volley
 * errors and the geocoding task, so every callback lands on this one instance and shares its
 * fields.
 */
public class LocationService extends Service implements Response.ErrorListener, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener,
        LocationListener, AddressListener {

    /**
     * Set to the service itself in onCreate; onConnected returns early while it is still null.
     */
    private Context context;
    private GoogleApiClient apiClient;
    /**
     * Most recent fix, null until the first onLocationChanged; the receiver and retryAddressFetch
     * only act when it is set, and its coordinates become the saved address geometry.
     */
    protected Location lastLocation;
    /**
     * Set when a lookup starts and cleared when the receiver gets an answer, so onConnected
     * restarts a lookup that has not yet answered.
     */
    protected boolean addressPending = false;
    private AddressResultReceiver addressReceiver;
    /**
     * Also the requested update interval; the fastest interval is a sixth of it, 180000 / 6 =
     * 30000 ms.
     */
    private static final long UPDATE_INTERVAL_MS = 180000L; // 3 minutes
    /**
     * Created on the thread that constructs the service, so the interval timer runs on that
     * thread's looper.
     */
    private Handler handler = new Handler();

    public LocationService() {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
        // The Handler makes the intent service's results arrive on the thread that ran onCreate.
        addressReceiver = new AddressResultReceiver(new Handler());
        buildApiClient();
        // Reacts to location providers being switched on or off; onDestroy must unregister the
        // same receiver.
        this.registerReceiver(this.providersChangedReceiver, new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION));
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Builds the client but does not connect it.
     */
    protected synchronized void buildApiClient() {
        try {
            // Without Play Services apiClient stays null; callers check for null before using it,
            // and the search ends as failed.
            if(GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) != ConnectionResult.SUCCESS){
                broadcastLocationFailure();
                return;
            }
            apiClient = new GoogleApiClient.Builder(context)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .addApi(LocationServices.API)
                    .build();
        } catch (Exception e) {
            broadcastLocationFailure();
        }
    }

    private void connectLocationClient() {
        // Dropping a live connection first makes each call a fresh connect, so onConnected fires
        // again and requests a new fix.
        disconnectApiClient();
        if (apiClient == null) {
            buildApiClient();
        }
        if (apiClient != null) {
            apiClient.connect();
        }
    }

    private void disconnectApiClient() {
        if (apiClient != null && apiClient.isConnected()) {
            apiClient.disconnect();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        connectLocationClient();
        // Asks the system to recreate the service after killing it.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        this.unregisterReceiver(this.providersChangedReceiver);
        disconnectApiClient();
        if (handler != null) {
            // Stops the interval timer from firing after the service is gone.
            handler.removeCallbacks(intervalRunnable);
        }
        super.onDestroy();
    }

    @Override
    public void onConnected(Bundle bundle) {
        if (context == null) {
            return;
        }
        try {
            if (hasLocationPermission(context)) {
                // The timer is armed before the request, so onIntervalElapsed can report a failure
                // when no fix arrives within three minutes.
                scheduleIntervalUpdate();
                LocationRequest locationRequest = LocationRequest.create();
                locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
                locationRequest.setInterval(UPDATE_INTERVAL_MS);
                locationRequest.setFastestInterval(UPDATE_INTERVAL_MS/6);
                // One fix per connection; later fixes come from the reconnects made by the timer
                // or by the provider receiver.
                locationRequest.setNumUpdates(1);
                LocationServices.FusedLocationApi.requestLocationUpdates(apiClient, locationRequest, this);
            } else {
                DebugLog.loge("Location permission not granted");
            }
            // Restarts a lookup whose answer has not come back, using whatever lastLocation holds
            // now.
            if (addressPending) {
                startAddressLookup();
            }
        } catch (Exception e) {
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    public boolean hasLocationPermission(Context context) {
        int finePermission = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION);
        int coarsePermission = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION);
        return (finePermission == PackageManager.PERMISSION_GRANTED && coarsePermission == PackageManager.PERMISSION_GRANTED);
    }

    @Override
    public void onConnectionSuspended(int i) {
        // Reconnects straight away when the connection is suspended.
        apiClient.connect();
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        disconnectApiClient();
        broadcastLocationFailure();
    }

    @Override
    public void onLocationChanged(Location location) {
        // Null fixes are dropped without touching lastLocation or starting a lookup.
        if (location != null) {
            DebugLog.logd("\n----\nlatitude: " + location.getLatitude() + "\nlongitude: " + location.getLongitude() + "\n----");
            this.lastLocation = location;
            startAddressLookup();
        }
    }

    private void scheduleIntervalUpdate() {
        if (handler == null) {
            handler = new Handler();
        }
        // Removing before posting keeps at most one pending timer, however often this is called.
        handler.removeCallbacks(intervalRunnable);
        handler.postDelayed(intervalRunnable, UPDATE_INTERVAL_MS);
    }

    // private instance of the Runnable for easy cleanup
    private Runnable intervalRunnable = () -> this.onIntervalElapsed();

    /**
     * With the screen on, the reconnect leads to onConnected, which reschedules; with it off only
     * the timer is rearmed, so the three-minute loop never stops on its own. No fix within the
     * interval ends the search as a failure.
     */
    private void onIntervalElapsed() {
        // Reporting failure does not stop the loop: the code below still reconnects or rearms.
        if (lastLocation == null) {
            broadcastLocationFailure();
        }
        if (WeatherUtils.isScreenOn(this)) {
            DebugLog.logd("Screen is ON -> update location");
            connectLocationClient();
        } else {
            DebugLog.logd("Screen is OFF -> do nothing -> start interval delay");
            scheduleIntervalUpdate();
        }
    }

    private void retryAddressFetch() {
        // Without a fix there are no coordinates to resolve, so nothing is done.
        if (this.lastLocation != null) {
            startAddressLookup();
        }
    }

    public boolean isGpsEnabled() {
        try {
            // Any exception here, such as a missing manager, is read as GPS being off.
            LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            return lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception ex) {
            return false;
        }
    }

    // Falls back to the geocoding web request when the intent service gives no address
    private void fetchAddress(double lat, double lng) {
        try {
            // With no network the search ends as a failure.
            if (UtilsLib.isNetworkConnect(this)) {
                // The answer returns through onRequestSuccess or onRequestError, both tagged
                // RequestType.ADDRESS_DETAILS.
                new GeocodeTask()
                        .execute(GeocodeRequests.fromLatLng(lat, lng)
                                , "GET_ADDRESS_FROM_LAT_LNG", true, this,
                                RequestType.ADDRESS_DETAILS);

            } else {
                broadcastLocationFailure();
            }

        } catch (Exception e) {
        }
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // A Volley network error ends the search as a failure.
        broadcastLocationFailure();
    }

    @SuppressLint("CheckResult")
    @Override
    public void onRequestSuccess(RequestType requestType, String result, String tag) {
        if (requestType == RequestType.ADDRESS_DETAILS) {
            // A null or empty body is ignored: no address is saved and no broadcast is sent.
            if (result != null && !result.isEmpty()) {
                // Parsing and saving run on the IO scheduler and the outcome is observed on the
                // main thread; the success value is discarded and any error becomes the failure
                // broadcast.
                Observable.create(e -> parseAndSaveAddress(result, e))
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(
                                saved -> ignore(saved),
                                error -> onAddressError(error));
            }
        }
    }

    private void parseAndSaveAddress(String result, ObservableEmitter<Object> e) {
        CurrentLocation currentLocation = parseCurrentLocation(result);

        // Only the first geocoding result is used; a null parse or an empty result list goes to
        // the error branch.
        if (currentLocation != null && !currentLocation
                .getResults().isEmpty()) {
            try {
                String preloadAddress = currentLocation.getResults().get(0).getFormatted_address();
                String shortAddress = formatAddress(currentLocation.getResults().get(0));
                // The "region, country" form replaces the full address when the short-address
                // setting is on.
                if (WeatherUtils.shouldUseShortAddress(context))
                    preloadAddress = shortAddress;

                // Keeps up to four decimals and drops trailing zeros, e.g. 48.137154 gives
                // "48.1372" and 12.5 gives "12.5".
                DecimalFormat df = new DecimalFormat("#.####");

                Address address = new Address();
                Geometry geometry = new Geometry(new com.valmelin.weather.widget.radar.models.location.Location(lastLocation.getLatitude(), lastLocation.getLongitude()));
                address.setFormatted_address(preloadAddress);
                address.setGeometry(geometry);
                address.isCurrentAddress = true;
                // Must run before the save below, because it compares against the address saved
                // previously.
                dropWeatherIfMoved(address);
                PreferenceHelper.saveObjectSPR(address, "KEY_OBJECT_ADDRESS", context);

                notifyAddressChanged();
                // A broadcast on the same action but without DETECT_LOCATION tells listeners the
                // lookup succeeded.
                sendBroadcast(new Intent("simple.weather.forecastandradarBROADCAST_LOCATION_SERVICE_ACTION"));
                GeoPlace geoPlace = new GeoPlace();
                geoPlace.latitude = df.format(lastLocation.getLatitude());
                geoPlace.longitude = df.format(lastLocation.getLongitude());
                geoPlace.full_address_name = preloadAddress;
                geoPlace.short_address_name = shortAddress;
                // Only this web path also stores a GeoPlace; the intent-service path in the
                // receiver does not.
                PlaceStorage.savePlace(this, geoPlace);

                e.onNext(true);

            } catch (Exception ex) {
                DebugLog.loge(ex);
                e.onError(ex);
            }
        } else {
            // No usable result is sent as an error so the subscriber broadcasts a failure.
            e.onError(new NullPointerException(""));
        }
        e.onComplete();
    }

    /**
     * The forecasts cached under CURRENT_ADDRESS, the page's and each day's hours, are for the
     * saved current place: another place drops them.
     */
    private void dropWeatherIfMoved(Address address) {
        Address saved = (Address) PreferenceHelper.getObjectSPR("KEY_OBJECT_ADDRESS", Address.class, context);
        // A missing saved address counts as moved; the comparison is on the address text, so a
        // full versus short form of one place also drops the cached forecasts.
        if (saved == null || !TextUtils.equals(saved.getFormatted_address(), address.getFormatted_address())) {
            ApplicationModules.getInstants().saveWeatherData(context, "CURRENT_ADDRESS", null);
            ApplicationModules.getInstants().clearHourlyWeatherData(context, "CURRENT_ADDRESS");
        }
    }

    private void onAddressError(Throwable error) {
        broadcastLocationFailure();
    }

    private String formatAddress(AddressLocation location) {
        // A null location gives an empty string rather than null.
        if (location == null)
            return "";
        try {
            StringBuilder mAddress = new StringBuilder();
            ArrayList<Components> address_components = location.address_components;
            for (int i = 0; i < address_components.size(); i++) {
                // Builds "region, country", e.g. "Bavaria" and "Germany" give "Bavaria, Germany",
                // in either order of the components; a missing part leaves no stray comma.
                if (address_components.get(i).types.contains("administrative_area_level_1")) {
                    mAddress.insert(0, mAddress.length() > 0 ? address_components.get(i).long_name + ", " : address_components.get(i).long_name);
                }
                if (address_components.get(i).types.contains("country")) {
                    if (mAddress.length() > 0) mAddress.append(", ");
                    mAddress.append(address_components.get(i).long_name);
                }
            }
            // When neither component is present the result is an empty string.
            return mAddress.toString().trim();

        } catch (Exception ex) {
            DebugLog.loge(ex);
        }

        // Reached only when building the short form throws; the full formatted address is used
        // then.
        return location.getFormatted_address();
    }

    @Override
    public void onRequestError(RequestType requestType, int error, String errorMessage) {
        // Errors from other request types are ignored here.
        if (requestType == RequestType.ADDRESS_DETAILS)
            broadcastLocationFailure();
    }

    private void broadcastLocationFailure() {
        // Uses the same action as success; receivers tell the two apart by DETECT_LOCATION being
        // false.
        Intent allDone = new Intent("simple.weather.forecastandradarBROADCAST_LOCATION_SERVICE_ACTION");
        allDone.putExtra("DETECT_LOCATION", false);
        sendBroadcast(allDone);
    }

    /**
     * Parses first to a JsonObject, then maps that tree to CurrentLocation; malformed JSON or a
     * non-object body gives null, which parseAndSaveAddress treats as failure.
     */
    private CurrentLocation parseCurrentLocation(String data) {
        try {
            Gson gson = new Gson();
            JsonElement elem = gson.fromJson(data, JsonObject.class);
            return gson.fromJson(elem, (new TypeToken<CurrentLocation>() {
            }).getType());

        } catch (Exception ex) {
        }
        return null;
    }

    /**
     * Receives the intent service's answer and either saves the address or falls back to the web
     * geocoding request.
     */
    class AddressResultReceiver extends ResultReceiver {

        AddressResultReceiver(Handler handler) {
            super(handler);
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            // Cleared first so a later onConnected does not start a second lookup for this answer.
            addressPending = false;
            // The address string or an error message sent from the intent service.
            String addressOutput = resultData.getString("simple.weather.forecastandradar.RESULT_DATA_KEY");

            // Without a fix the answer is dropped and no broadcast is sent.
            if (lastLocation != null) {
                // Code 0 is handled as success; any other code logs the message and falls back to
                // web geocoding.
                if (resultCode == 0) {
                    if (addressOutput == null || addressOutput.isEmpty()) {
                        fetchAddress(lastLocation.getLatitude(), lastLocation.getLongitude());
                    } else {
                        // Saves the text as returned, without the short-address setting that the
                        // web path applies.
                        Address address = new Address();
                        address.setFormatted_address(addressOutput);
                        address.isCurrentAddress = true;
                        address.setGeometry(new Geometry(new com.valmelin.weather.widget.radar.models.location.Location(lastLocation.getLatitude(), lastLocation.getLongitude())));
                        dropWeatherIfMoved(address);
                        PreferenceHelper.saveObjectSPR(address, "KEY_OBJECT_ADDRESS", context);

                        sendBroadcast(new Intent("simple.weather.forecastandradarBROADCAST_LOCATION_SERVICE_ACTION"));
                        notifyAddressChanged();
                    }
                } else {
                    DebugLog.loge("ERROR: " + addressOutput);
                    fetchAddress(lastLocation.getLatitude(), lastLocation.getLongitude());
                }
            }
        }
    }

    /**
     * Marks the lookup pending before starting it, so a reconnect in between retries it.
     */
    public void startAddressLookup() {
        addressPending = true;
        startFetchService();
    }

    protected void startFetchService() {
        try {
            Intent intent = new Intent(this, FetchAddressIntentService.class);
            // Passes the receiver and the current fix, which may still be null, as extras to the
            // intent service.
            intent.putExtra("simple.weather.forecastandradar.RECEIVER", addressReceiver);
            intent.putExtra("simple.weather.forecastandradar.LOCATION_DATA_EXTRA", lastLocation);
            context.startService(intent);
        } catch (Exception e) {

        }
    }

    /**
     * Success consumer for the Rx chain; the emitted flag needs no handling.
     */
    private static void ignore(Object result) {
    }

    public void notifyAddressChanged() {
        // Refreshes widgets, restarts the ongoing notification only below Android O when it is
        // enabled, and posts CURRENT_ADDRESS_CHANGED on the event bus.
        WeatherUtils.updateWidgets(context);
        if (WeatherUtils.isOngoingNotificationEnabled(this)
                && Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            OngoingNotificationService.start(context, new Intent());
        }
        EventBus.getDefault().post(Event.CURRENT_ADDRESS_CHANGED);
    }

    /**
     * With GPS on, a provider change starts a fresh connection and fix; with it off, only the
     * address of the last fix is looked up again.
     */
    BroadcastReceiver providersChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (isGpsEnabled()) {
                connectLocationClient();
            } else {
                retryAddressFetch();
            }
        }
    };
}
