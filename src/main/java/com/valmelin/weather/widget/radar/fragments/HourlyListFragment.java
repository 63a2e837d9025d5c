/*
 * Shows an hourly forecast list for one place, built entirely from data passed in the fragment's
 * arguments. onCreateView inflates the layout and runs setupViews. setupViews binds the views,
 * makes the toolbar the activity's action bar and loads a banner. It then reads the hour list, day
 * list, time zone, offset and address name from the bundle and hands them to a ForecastAdapter.
 * The rows come from hourlyItems, a copy of hourlyData, while dayItems supplies the first day's
 * moon phase. The unit and time-format callbacks rebuild the adapter over the same items so it
 * takes the current settings.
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
import com.valmelin.weather.widget.radar.models.weather.DataDay;
import com.valmelin.weather.widget.radar.models.weather.DataHour;
import com.valmelin.weather.widget.radar.util.AdHelper;
import com.valmelin.weather.widget.radar.weather.WeatherState;
import com.utility.SharedPreference;

import java.util.ArrayList;

import simple.weather.forecastandradar.R;

public class HourlyListFragment extends WeatherFragment {
    private View rootView;
    private Toolbar toolbar;
    private TextView addressView, timeView;
    private ListView hourList;
    private LinearLayout bannerView;
    private ImageView darkBackgroundView;

    private ForecastAdapter hourlyAdapter;
    private EmptyStateHelper emptyStateHelper;
    /**
     * The same list instance is passed to every adapter built here, and copyHourlyToItems refills
     * it in place rather than replacing it.
     */
    private ArrayList<Object> hourlyItems = new ArrayList<>();
    private ArrayList<Object> dayItems = new ArrayList<>();
    /**
     * Replaced in setupViews by whatever the bundle holds under KEY_HOURLY, which may be null.
     */
    private ArrayList<DataHour> hourlyData = new ArrayList<>();
    private String timeZone, addressName;
    private int utcOffset = 0;

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        // attachToRoot is false because the fragment's container attaches the returned view
        // itself.
        rootView = layoutInflater.inflate(R.layout.fragment_list_hourly, viewGroup, false);
        // Bumps a shared counter in WeatherState each time this fragment builds its view.
        WeatherState.viewCreations++;
        setupViews();
        return rootView;
    }

    /**
     * A null source leaves hourlyItems as it was; otherwise clearing first keeps a repeated call
     * from doubling the rows.
     */
    private void copyHourlyToItems() {
        if (hourlyData == null) return;
        hourlyItems.clear();
        hourlyItems.addAll(hourlyData);
    }

    private void setupViews() {
        toolbar = (Toolbar)rootView.findViewById(R.id.toolbar_hourly);
        addressView = (TextView)rootView.findViewById(R.id.tv_address_name);
        timeView = (TextView)rootView.findViewById(R.id.tv_hourly_time);
        hourList = (ListView)rootView.findViewById(R.id.lvHour);
        bannerView = (LinearLayout)rootView.findViewById(R.id.ll_banner_bottom);
        darkBackgroundView = (ImageView) rootView.findViewById(R.id.iv_dark_background);
        emptyStateHelper = new EmptyStateHelper(rootView);

        ((AppCompatActivity) this.getContext()).setSupportActionBar(toolbar);
        ((AppCompatActivity) this.getContext()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ((AppCompatActivity) this.getContext()).getSupportActionBar().setDisplayShowHomeEnabled(true);

        // The banner is loaded before the arguments are read, so it appears even if the data is
        // empty.
        updateBanner();

        // getArguments is used without a null check, so the fragment must be created with an
        // arguments bundle.
        Bundle bundle = getArguments();
        // Unchecked casts: the bundle must hold an ArrayList of DataHour under KEY_HOURLY and a
        // list whose first element is a DataDay under KEY_DAY.
        hourlyData = (ArrayList<DataHour>)bundle.getSerializable("KEY_HOURLY");
        dayItems = (ArrayList<Object>) bundle.getSerializable("KEY_DAY");

        // Must run after hourlyData is assigned above, or it would copy the empty initial list.
        copyHourlyToItems();
        timeZone = bundle.getString("KEY_TIMEZONE");
        // Bundle.getInt gives 0 when the key is absent, which matches the field's default.
        utcOffset = bundle.getInt("KEY_OFFSET");
        addressName = bundle.getString("KEY_ADDRESS_NAME");
        addressView.setText(addressName);
        timeView.setText(getContext().getString(R.string.title_hourly_weather));
        // The unit and time-format flags are fixed at construction, which is why the callbacks
        // below build a new adapter instead of reusing this one.
        hourlyAdapter = new ForecastAdapter(this.getActivity(), this.hourlyItems, this.dayItems, this.timeZone, this.utcOffset, WeatherState.hourlyAd, isFahrenheit(), isTimeFormat12h());
        // Needs dayItems to hold at least one entry whose first element is a DataDay; an empty
        // list fails here.
        hourlyAdapter.setMoonPhase(((DataDay)dayItems.get(0)).getMoonPhase());
        hourList.setAdapter(this.hourlyAdapter);
        this.hourlyAdapter.notifyDataSetChanged();
        // For example, with no KEY_HOURLY entry hourlyData is null, hourlyItems stays empty, and
        // the list is hidden behind the empty-state background.
        if (hourlyItems.size() == 0) {
            hourList.setVisibility(View.GONE);
            emptyStateHelper.showEmptyBackground(R.drawable.bg_search_location);
        } else hourList.setVisibility(View.VISIBLE);

        updateDarkBackground();
    }

    /**
     * Public so it can be called again when the preference changes; a missing preference counts as
     * false and hides the overlay.
     */
    public void updateDarkBackground() {
        boolean isEnableDarkBackground = SharedPreference.getBoolean(getContext(), "KEY_DARK_BACKGROUND_ENABLE", false);
        if (!isEnableDarkBackground) {
            darkBackgroundView.setVisibility(View.GONE);
        } else {
            darkBackgroundView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Fills bannerView using the ad unit currently stored in WeatherState.
     */
    public void updateBanner() {
        AdHelper.loadAd(bannerView, WeatherState.bannerAdUnit);
    }

    @Override
    public void onTemperatureUnitChanged() {
        // Each callback builds a new adapter so it reads the current unit settings, with the first
        // day's moon phase for the hour dialogs. The items are not reloaded, so the rows stay the
        // same.
        super.onTemperatureUnitChanged();
        this.hourlyAdapter = new ForecastAdapter(this.getActivity(), this.hourlyItems, this.dayItems, this.timeZone, this.utcOffset, WeatherState.hourlyAd, isFahrenheit(), isTimeFormat12h());
        this.hourlyAdapter.setMoonPhase(((DataDay) dayItems.get(0)).getMoonPhase());
        this.hourList.setAdapter(this.hourlyAdapter);
        this.hourlyAdapter.notifyDataSetChanged();
    }

    /**
     * Rebuilds the adapter the same way as the temperature callback; no wind unit is passed to the
     * constructor.
     */
    @Override
    public void onWindSpeedUnitChanged() {
        super.onWindSpeedUnitChanged();
        this.hourlyAdapter = new ForecastAdapter(this.getActivity(), this.hourlyItems, this.dayItems, this.timeZone, this.utcOffset, WeatherState.hourlyAd, isFahrenheit(), isTimeFormat12h());
        this.hourlyAdapter.setMoonPhase(((DataDay) dayItems.get(0)).getMoonPhase());
        this.hourList.setAdapter(this.hourlyAdapter);
        this.hourlyAdapter.notifyDataSetChanged();
    }

    /**
     * isTimeFormat12h() is read again here, so the new adapter formats hours with the changed
     * setting.
     */
    @Override
    public void onTimeFormatChanged() {
        super.onTimeFormatChanged();
        this.hourlyAdapter = new ForecastAdapter(this.getActivity(), this.hourlyItems, this.dayItems, this.timeZone, this.utcOffset, WeatherState.hourlyAd, isFahrenheit(), isTimeFormat12h());
        this.hourlyAdapter.setMoonPhase(((DataDay) dayItems.get(0)).getMoonPhase());
        this.hourList.setAdapter(this.hourlyAdapter);
        this.hourlyAdapter.notifyDataSetChanged();
    }
}
