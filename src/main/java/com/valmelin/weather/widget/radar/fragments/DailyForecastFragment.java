/*
 * Shows a location's daily forecast as a list, using only data handed in through the fragment
 * arguments; nothing is fetched here. onCreateView inflates the layout and runs initViews.
 * initViews reads the day list, time zone, offset and address name from the arguments, copies the
 * days into adapterData and binds a ForecastAdapter built with a null hourly list and that day
 * list. The unit-change callbacks later rebuild the adapter over the same adapterData, so they
 * rely on initViews having run first.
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

import com.valmelin.weather.widget.radar.AppConfig;
import com.valmelin.weather.widget.radar.adapters.ForecastAdapter;
import com.valmelin.weather.widget.radar.models.weather.DataDay;
import com.valmelin.weather.widget.radar.util.AdHelper;
import com.valmelin.weather.widget.radar.weather.WeatherState;
import com.utility.SharedPreference;

import java.util.ArrayList;

import simple.weather.forecastandradar.R;

public class DailyForecastFragment extends WeatherFragment {
    private View rootView;
    private Toolbar toolbar;
    private ImageView darkBackgroundView;
    private TextView addressView;
    private ListView dailyList;
    private ForecastAdapter adapter;
    private EmptyStateHelper emptyStateHelper;

    private LinearLayout bottomBannerLayout;

    /**
     * Backing list passed to every ForecastAdapter this fragment builds; refreshAdapterData
     * refills it from dayList.
     */
    private ArrayList<Object> adapterData = new ArrayList<>();
    private ArrayList<DataDay> dayList = new ArrayList<>();
    private String addressName;
    private String timeZone;
    /**
     * Time zone offset in milliseconds from "KEY_OFFSET"; Bundle.getInt yields 0 when the key is
     * absent.
     */
    private int offsetMillis = 0;

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle
            savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_list_day, container, false);
        // Bumps the shared view-creation counter in WeatherState once per inflate.
        WeatherState.viewCreations++;
        initViews();
        return rootView;
    }

    private void refreshAdapterData() {
        // Cleared before refilling so that repeated calls do not add the same days twice.
        adapterData.clear();
        adapterData.addAll(dayList);
        if (AppConfig.adsEnabled) {

        }
    }

    private void initViews() {
        toolbar = rootView.findViewById(R.id.toolbar_daily);
        addressView = rootView.findViewById(R.id.tv_address_name);
        dailyList = rootView.findViewById(R.id.lvDay);
        bottomBannerLayout = rootView.findViewById(R.id.ll_banner_bottom);
        darkBackgroundView = rootView.findViewById(R.id.iv_dark_background);
        emptyStateHelper = new EmptyStateHelper(rootView);
        ((AppCompatActivity) getContext()).setSupportActionBar(toolbar);
        ((AppCompatActivity) getContext()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ((AppCompatActivity) getContext()).getSupportActionBar().setDisplayShowHomeEnabled(true);
        // Must run after bottomBannerLayout is looked up above, since the ad is loaded into it.
        updateBanner();

        // The arguments carry the serialized day list under "KEY_DAY", plus the offset, time zone
        // and address name shown on this screen.
        Bundle extras = getArguments();
        dayList = (ArrayList) extras.getSerializable("KEY_DAY");
        offsetMillis = extras.getInt("KEY_OFFSET");
        timeZone = extras.getString("KEY_TIMEZONE");
        addressName = extras.getString("KEY_ADDRESS_NAME");
        addressView.setText(addressName);
        refreshAdapterData();
        adapter = new ForecastAdapter(getActivity(), null, adapterData, timeZone, offsetMillis, WeatherState.hourlyAd, isFahrenheit(), isTimeFormat12h());
        dailyList.setAdapter(adapter);
        // An empty day list hides the list and shows the location-search background in its place.
        if (adapterData.size() == 0) {
            dailyList.setVisibility(View.GONE);
            emptyStateHelper.showEmptyBackground(R.drawable.bg_search_location);
        } else {
            dailyList.setVisibility(View.VISIBLE);
        }
        adapter.notifyDataSetChanged();
        updateBackground();
    }

    public void updateBackground() {
        // The dark overlay shows only when the preference is true; a missing preference counts as
        // false.
        if (!SharedPreference.getBoolean(getContext(), "KEY_DARK_BACKGROUND_ENABLE", false)) {
            darkBackgroundView.setVisibility(View.GONE);
        } else {
            darkBackgroundView.setVisibility(View.VISIBLE);
        }
    }

    public void updateBanner() {
        AdHelper.loadAd(bottomBannerLayout, WeatherState.bannerAdUnit);
    }

    @Override
    public void onTemperatureUnitChanged() {
        super.onTemperatureUnitChanged();
        // Unit changes rebuild the adapter over the same adapterData. The days themselves are
        // not reloaded.
        adapter = new ForecastAdapter(getActivity(), null, adapterData, timeZone, offsetMillis, WeatherState.hourlyAd, isFahrenheit(), isTimeFormat12h());
        dailyList.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onWindSpeedUnitChanged() {
        super.onWindSpeedUnitChanged();
        adapter = new ForecastAdapter(getActivity(), null, adapterData, timeZone, offsetMillis, WeatherState.hourlyAd, isFahrenheit(), isTimeFormat12h());
        dailyList.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }
}
