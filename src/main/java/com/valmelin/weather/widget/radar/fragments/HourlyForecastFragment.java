/*
 * Shows the hour-by-hour forecast for one day at one place. newInstance packs the name, time zone,
 * coordinates and day time into arguments; onCreate unpacks them and creates the WeatherLoader.
 * onCreateView builds the list screen only when an address name was found, then calls loadWeather,
 * which first looks in the hourly cache keyed by day time and address. On a cache miss it asks
 * WeatherLoader, whose reply arrives in onRequestSuccess, which shows and then caches the result.
 * Both paths end in showWeather, so setUseCurrentAddress and setDayData must be called before the
 * view is created to affect the cache key and the moon phase.
 */
package com.valmelin.weather.widget.radar.fragments;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.valmelin.weather.widget.radar.adapters.ForecastAdapter;
import com.valmelin.weather.widget.radar.database.ApplicationModules;
import com.valmelin.weather.widget.radar.network.RequestType;
import com.valmelin.weather.widget.radar.network.WeatherLoader;
import com.valmelin.weather.widget.radar.models.weather.DataDay;
import com.valmelin.weather.widget.radar.models.weather.DataHour;
import com.valmelin.weather.widget.radar.models.weather.WeatherEntity;
import com.valmelin.weather.widget.radar.util.AdHelper;
import com.valmelin.weather.widget.radar.util.DateFormatter;
import com.valmelin.weather.widget.radar.util.WeatherUtils;
import com.valmelin.weather.widget.radar.weather.WeatherState;
import com.utility.DebugLog;
import com.utility.SharedPreference;
import com.utility.UtilsLib;

import java.util.ArrayList;
import java.util.List;

import simple.weather.forecastandradar.R;

public class HourlyForecastFragment extends WeatherFragment {
    private View rootView;
    private View progressBar;
    private ImageView darkBackgroundView;

    private Toolbar toolbar;
    private TextView addressView;
    private TextView timeView;
    private DataDay dayData;
    private ListView hourlyList;

    private LinearLayout bottomBannerLayout;
    private LinearLayout infoBannerLayout;

    private ForecastAdapter adapter;
    private EmptyStateHelper emptyStateHelper;
    private ArrayList<Object> hourlyData = new ArrayList<>();

    private String addressName;
    private String timeZone;

    private double latitude;
    private double longitude;
    /**
     * Day time in seconds: it is multiplied by 1000 before formatting, and its string form is the
     * cache key.
     */
    private long time;
    private int offsetMillis = 0;
    private boolean useCurrentAddress = false;

    private WeatherLoader weatherLoader;
    /**
     * True until a load finishes from cache or network; updateBannerVisibility uses it to tell
     * "not loaded yet" from "loaded but empty". A failed request leaves it true.
     */
    private boolean needsLoad = true;

    public void setUseCurrentAddress(boolean useCurrentAddress) {
        this.useCurrentAddress = useCurrentAddress;
    }

    public void setDayData(DataDay dayData) {
        this.dayData = dayData;
    }

    /**
     * The keys written here are the ones onCreate reads back; onCreate uses "address_name" to
     * decide whether arguments exist at all.
     */
    public static HourlyForecastFragment newInstance(String name, String timeZone, double lat, double lon, long time) {
        Bundle args = new Bundle();
        DebugLog.loge("address_name: " + name);
        args.putString("address_name", name);
        args.putString("timeZone", timeZone);
        args.putDouble("latitude", lat);
        args.putDouble("longitude", lon);
        args.putLong("time", time);
        HourlyForecastFragment hourlyForecastFragment = new HourlyForecastFragment();
        hourlyForecastFragment.setArguments(args);
        return hourlyForecastFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        // Without "address_name" the fields stay unset and no WeatherLoader is created;
        // onCreateView then falls back to the parent's view and never calls loadWeather.
        if (bundle != null && bundle.containsKey("address_name")) {
            addressName = bundle.getString("address_name");
            timeZone = bundle.getString("timeZone");
            latitude = bundle.getDouble("latitude");
            longitude = bundle.getDouble("longitude");
            time = bundle.getLong("time");
            weatherLoader = new WeatherLoader(this);
            DebugLog.loge("address_name: " + addressName);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle
            savedInstanceState) {
        if (addressName != null) {
            rootView = inflater.inflate(R.layout.fragment_list_hourly, container, false);
            initViews();
            loadWeather();
            return rootView;
        }
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    private void initViews() {
        progressBar = rootView.findViewById(R.id.progressBar);
        toolbar = rootView.findViewById(R.id.toolbar_hourly);
        addressView = rootView.findViewById(R.id.tv_address_name);
        timeView = rootView.findViewById(R.id.tv_hourly_time);
        hourlyList = rootView.findViewById(R.id.lvHour);
        bottomBannerLayout = rootView.findViewById(R.id.ll_banner_bottom);
        infoBannerLayout = rootView.findViewById(R.id.ll_banner_empty);
        darkBackgroundView = rootView.findViewById(R.id.iv_dark_background);
        emptyStateHelper = new EmptyStateHelper(rootView);
        updateBannerVisibility();
        // The spinner stays up until the cache hit, the no-network branch or a request callback
        // hides it.
        progressBar.setVisibility(View.VISIBLE);
        addressView.setText(addressName);

        // Built while offsetMillis is still 0; showWeather rewrites this title once the entity's
        // offset is known.
        timeView.setText(getContext().getString(R.string.title_hourly_weather) + " "
                + DateFormatter.formatDate(context, (time * 1000), offsetMillis, WeatherUtils.getDateFormat(getContext())));
        ((AppCompatActivity) getContext()).setSupportActionBar(toolbar);
        ((AppCompatActivity) getContext()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ((AppCompatActivity) getContext()).getSupportActionBar().setDisplayShowHomeEnabled(true);
        updateBackground();
    }

    public void updateBackground() {
        if (!SharedPreference.getBoolean(getContext(), "KEY_DARK_BACKGROUND_ENABLE", false)) {
            darkBackgroundView.setVisibility(View.GONE);
        } else {
            darkBackgroundView.setVisibility(View.VISIBLE);
        }
    }

    public void loadWeather() {
        String address = addressName;
        // The device location is cached under the fixed key "CURRENT_ADDRESS" rather than its
        // name. onRequestSuccess must use the same key when saving.
        if (useCurrentAddress) {
            address = "CURRENT_ADDRESS";
        }
        // A cache hit skips the network entirely and shows the stored entity at once.
        WeatherEntity weatherEntity = ApplicationModules.getInstants().getHourlyWeatherData(getContext(), time, address);
        if (weatherEntity != null) {
            needsLoad = false;
            progressBar.setVisibility(View.GONE);
            showWeather(weatherEntity);
            return;
        }
        // With no connection only a toast is shown; needsLoad stays true and nothing here retries.
        if (!UtilsLib.isNetworkConnect(getContext())) {
            UtilsLib.showToast(getContext(), getContext().getString(R.string.network_not_found));
            progressBar.setVisibility(View.GONE);
        } else {
            // Asynchronous: the loader was created with this fragment, and results come back
            // through onRequestSuccess or onRequestError.
            weatherLoader.requestHourlyWeather(latitude, longitude, time);
        }
    }

    public void updateBannerVisibility() {
        AdHelper.loadAd(bottomBannerLayout, WeatherState.bannerAdUnit);
        // The bottom banner always loads; the info banner only after a finished load left
        // hourlyData empty. On the call from initViews needsLoad is still true, so only the bottom
        // one loads.
        if (!needsLoad && this.hourlyData.isEmpty()) {
            AdHelper.loadAd(infoBannerLayout, WeatherState.bannerAdUnit);
        }
    }

    private void setHourlyData(List<DataHour> hourlyData) {
        // A null list keeps the previous hours instead of clearing them.
        if (hourlyData != null) {
            this.hourlyData.clear();
            this.hourlyData.addAll(hourlyData);
        }
    }

    public void showWeather(WeatherEntity weatherEntity) {
        needsLoad = false;
        if (weatherEntity != null) {
            try {
                // The offset arrives as hours in text: "5.5" gives 5.5 × 3,600,000 = 19,800,000 ms
                // and "-3" gives -10,800,000. Unparsable text keeps the previous offsetMillis.
                offsetMillis = (int) (Float.parseFloat(weatherEntity.getOffset()) * 60 * 60 * 1000);
            } catch (NumberFormatException ex) {
            }
            timeView.setText(getContext().getString(R.string.title_hourly_weather) + " " + DateFormatter.formatDate(getActivity(), (time * 1000), offsetMillis));
            setHourlyData(weatherEntity.getHourly().getData());
            timeZone = weatherEntity.getTimezone();
            // Given the hourly list and a null day list, the reverse of the daily screen.
            adapter = new ForecastAdapter(getActivity(), hourlyData, null, weatherEntity.getTimezone(), offsetMillis, WeatherState.hourlyAd, isFahrenheit(), isTimeFormat12h());
            // The moon phase is set only when setDayData supplied a day.
            if (dayData != null) {
                adapter.setMoonPhase(dayData.getMoonPhase());
            }
            hourlyList.setAdapter(adapter);
            adapter.notifyDataSetChanged();
            // An empty result hides the list, shows the empty background and loads the info
            // banner, which needs needsLoad already false.
            if (hourlyData.size() == 0) {
                hourlyList.setVisibility(View.GONE);
                emptyStateHelper.showEmptyBackground(R.drawable.bg_search_location);
                updateBannerVisibility();
                return;
            }
            hourlyList.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onRequestSuccess(RequestType requestType, String weatherData, String tag) {
        super.onRequestSuccess(requestType, weatherData, tag);
        // Any reply ends the spinner and marks loading done, even for request types not handled
        // below.
        progressBar.setVisibility(View.GONE);
        needsLoad = false;
        if (requestType.equals(RequestType.WEATHER_REQUEST_HOURLY)) {
            weatherLoader.setLoading(false);
            WeatherEntity weatherEntity = WeatherUtils.parseWeatherEntity(weatherData);
            if (weatherEntity != null) {
                try {
                    // An entity without a currently block is neither shown nor cached.
                    if (weatherEntity.getCurrently() != null) {
                        showWeather(weatherEntity);
                        String address = addressName;
                        if (useCurrentAddress) {
                            address = "CURRENT_ADDRESS";
                        }
                        // Saved under the day's time field, the key getHourlyWeatherData reads.
                        ApplicationModules.getInstants().saveHourlyWeatherData(getContext(), String.valueOf(this.time), address, weatherEntity);
                    }
                } catch (Exception e) {
                    // Errors while showing or saving are only logged; the spinner was already
                    // hidden above.
                    DebugLog.loge(e);
                }
            }

        }
    }

    @Override
    public void onRequestError(RequestType requestType, int errorCode, String message) {
        super.onRequestError(requestType, errorCode, message);
        // needsLoad stays true after an error, so updateBannerVisibility will not load the info
        // banner.
        progressBar.setVisibility(View.GONE);
    }
}
