/*
 * Displays the current weather, hourly and daily forecasts, a temperature chart and an embedded
 * radar map for one address, or an ad page in their place. newInstance puts the address into the
 * arguments, and onCreateView binds the views and reads the address back. updateAddress then
 * either shows cached weather or calls loadWeatherData, whose network result returns through
 * onRequestSuccess or onRequestError. updateUI copies a whole WeatherEntity into the views,
 * rebuilds both lists and both charts, and asks updateRadarView to load the map. The radar WebView
 * is driven by the radarLoading, radarLoaded and paused flags: onPause, onResume and the WebView
 * callbacks set them, and updateRadarView reads them. The unit and format callbacks redraw only
 * the views they affect, from the stored weatherData, currently and todayData.
 */
package com.valmelin.weather.widget.radar.fragments;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.valmelin.weather.widget.radar.MainActivity;
import com.valmelin.weather.widget.radar.adapter.BarChartAdapter;
import com.valmelin.weather.widget.radar.adapter.DailyAdapter;
import com.valmelin.weather.widget.radar.adapters.HourlyAdapter;
import com.valmelin.weather.widget.radar.custom.ChartValueFormatter;
import com.valmelin.weather.widget.radar.database.ApplicationModules;
import com.valmelin.weather.widget.radar.database.Preference;
import com.valmelin.weather.widget.radar.database.PreferenceHelper;
import com.valmelin.weather.widget.radar.network.RequestType;
import com.valmelin.weather.widget.radar.network.WeatherLoader;
import com.valmelin.weather.widget.radar.layers.WeatherRadarTypes;
import com.valmelin.weather.widget.radar.util.ActionLinks;
import com.valmelin.weather.widget.radar.util.AdHelper;
import com.valmelin.weather.widget.radar.util.DateFormatter;
import com.valmelin.weather.widget.radar.util.DisplayUtils;
import com.valmelin.weather.widget.radar.util.NotificationHelper;
import com.valmelin.weather.widget.radar.util.WeatherUtils;
import com.valmelin.weather.widget.radar.models.BarChartItem;
import com.valmelin.weather.widget.radar.models.Precipitation;
import com.valmelin.weather.widget.radar.models.location.Address;
import com.valmelin.weather.widget.radar.models.weather.Currently;
import com.valmelin.weather.widget.radar.models.weather.DataDay;
import com.valmelin.weather.widget.radar.models.weather.DataHour;
import com.valmelin.weather.widget.radar.models.weather.WeatherEntity;
import com.valmelin.weather.widget.radar.weather.WeatherState;
import com.valmelin.weather.widget.radar.weather.listeners.RadarCallback;
import com.valmelin.weather.widget.radar.weather.listeners.ScrollCallback;
import com.valmelin.weather.widget.radar.weather.listeners.WeatherCallback;
import com.utility.DebugLog;
import com.utility.SharedPreference;
import com.utility.UtilsLib;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.TimeZone;

import simple.weather.forecastandradar.R;

/**
 * Serves as the listener for swipe refresh, view clicks, WeatherLoader results and adapter item
 * taps. bindViews, onCreateView and the list setup methods register this object.
 */
public class HomeWeatherFragment extends WeatherFragment implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener, WeatherCallback,
        RadarCallback, ScrollCallback {

    /**
     * Width in dp of each hourly item, which setupHourlyList uses for the minimum width of the
     * hourly list in 12-hour mode. The field is static, so every instance shares it and the last
     * onCreate to run decides its value.
     */
    public static int hourlyItemWidthDp = 70;
    private View rootView;
    private SwipeRefreshLayout swipeRefresh;
    private ScrollView weatherScroll;
    private TextView temperatureText, temperatureUnitText, rainProbabilityText, maxTemperatureText,
            minTemperatureText, summaryText, sunriseText, sunsetText, humidityText,
            dewPointText, cloudCoverText, uvIndexText, pressureText, moonPhaseText,
            dateText, windText, feelsLikeText, precipitationText,
            currentlyDetailText, weatherDetailText, chanceOfRainText, hourText, hourTypeText;
    private ImageView weatherIcon, moonPhaseIcon, precipTypeIcon, shareButton, rateButton;
    private RecyclerView hourlyRecycler, dailyRecycler, dailyChartRecycler;
    private LinearLayout nativeAdViewLayout, nativeAdViewBottomLayout, currentlyDetailLayout, weatherDetailLayout, clickLocationLayout;
    private LinearLayout homeWeatherLayout, adViewBottomLayout, nativeHomeLayout, adsTwoLayout;
    private RelativeLayout adsView;
    private ScrollView adsScroll;
    private View radarContainer;
    private ImageView radarAddressButton;
    private LineChart hourlyChart;
    private HourlyAdapter hourlyAdapter;
    private DailyAdapter dailyAdapter;
    /**
     * Replaced by updateUI with the daily and hourly lists of the latest entity. They are also
     * handed to the forecast screens opened from onClick and onForecastItemClick.
     */
    private ArrayList<DataDay> dailyList = new ArrayList<>();
    private ArrayList<DataHour> hourlyList = new ArrayList<>();
    private WeatherEntity weatherData;
    /**
     * Starts as an empty Address. bindViews runs before onCreateView reads the arguments, and it
     * reaches updateRadarView, which reads isAdView; the empty Address keeps that call from
     * meeting a null address.
     */
    private Address address = new Address();
    /**
     * Empty until updateUI stores the entity's current conditions and its first day. The unit
     * change callbacks read these two fields instead of weatherData.
     */
    private Currently currently = new Currently();
    private DataDay todayData = new DataDay();
    /**
     * Null until updateUI runs, so onTimeFormatChanged uses it to tell whether weather has been
     * shown yet.
     */
    private String timeZoneId;
    /**
     * Offset in milliseconds that the date and time helpers apply to times; it is zero until
     * updateUI derives it.
     */
    private int timeOffset;
    /**
     * Set by updateAddress. When it is true, updateUI also stores the shown entity in preferences.
     */
    private boolean saveToDatabase;
    /**
     * Created on first use in cancelRadarTask.
     */
    private Handler handler;
    /**
     * True from onPageStarted until onPageFinished, an error, releaseRadar or radarReadyTask
     * clears it. updateRadarView does not start a load while it is set.
     */
    private volatile boolean radarLoading = false;
    /**
     * True between onPause and onResume; loadRadarPage returns early while it is set.
     */
    private volatile boolean paused = false;
    private WeatherLoader weatherLoader;
    private WeatherDialogs detailDialog;
    private TextView radarOverlayText;
    private WebView radarWebView;
    private ImageView fakeRadarMap;
    private ProgressBar radarProgress;

    /**
     * Puts the address under "Address" and the flag under "Load" in the arguments. onCreateView
     * reads the address back from that same key.
     */
    public static HomeWeatherFragment newInstance(Address address, boolean saveToDatabase) {
        HomeWeatherFragment fragment = new HomeWeatherFragment();
        Bundle args = new Bundle();
        args.putBoolean("Load", saveToDatabase);
        args.putSerializable("Address", address);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Set in onPageFinished and cleared by showRadarError and releaseRadar. Together with
     * radarLoading it gives updateRadarView three cases. If neither flag is set, a load is
     * scheduled. If radarLoaded is set, the page is shown and resumed. If only radarLoading is
     * set, the WebView stays hidden while the page loads.
     */
    private volatile boolean radarLoaded;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Screens wider than 1080 pixels get 50 dp hourly items and all others get 65 dp. For
        // example, a 1440-pixel-wide screen uses 50 and a 720-pixel one uses 65. When
        // getActivity() is null the width check is skipped and 65 is used.
        if (getActivity() != null && DisplayUtils.getScreenWidth(getActivity()) > 1080) {
            hourlyItemWidthDp = 50;
        } else {
            hourlyItemWidthDp = 65;
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_home, container, false);
        // The flag comes from the hosting activity's networkError. If the context is missing or is
        // not a MainActivity, the exception is swallowed and rateHidden keeps its earlier value.
        // bindViews has not run yet, and it applies the flag to the rate button at its end.
        try {
            rateHidden = ((MainActivity) Objects.requireNonNull(getContext())).networkError;
        } catch (Exception ignored) {
        }

        bindViews();
        // The lock text is hidden only when more than three addresses are saved; a null list, or
        // three or fewer addresses, keeps it visible. updateAddress repeats the same rule when the
        // page changes.
        if (Preference.getAddressList(getContext()) != null && Preference.getAddressList(getContext()).size() > 3) {
            mainActivity.getLockText().setVisibility(View.GONE);
        } else {
            mainActivity.getLockText().setVisibility(View.VISIBLE);
        }

        assert getArguments() != null;

        // Read after bindViews has already run with the empty default address.
        address = (Address) getArguments().getSerializable("Address");

        // A new loader is created for each created view, with this fragment as its callback.
        weatherLoader = new WeatherLoader(this);
        radarLoading = false;
        return rootView;
    }


    /**
     * Switches the page to a new address. An ad page shows only the ad layout. A weather page
     * shows cached weather at once and fetches new data when the cache is missing or older than 30
     * minutes. loadWeatherData reuses any cache younger than 15 minutes, so cached data between 15
     * and 30 minutes old is shown here without a request. A request for it is only made when the
     * user pulls to refresh, because loadWeatherData then finds it older than 15 minutes.
     */
    public void updateAddress(Address address, boolean saveToDatabase) {
        this.address = address;
        this.saveToDatabase = saveToDatabase;
        boolean isAdPage = this.address.isAdView();
        assert mainActivity != null;

        if (Preference.getAddressList(getContext()) != null && Preference.getAddressList(getContext()).size() > 3) {
            mainActivity.getLockText().setVisibility(View.GONE);
        } else {
            mainActivity.getLockText().setVisibility(View.VISIBLE);
        }

        // A current-location address without a name gets the localized current-location label
        // before it becomes the title.
        if ((this.address.getFormatted_address() == null || this.address.getFormatted_address().isEmpty()) && this.address.isCurrentAddress) {
            this.address.setFormatted_address(getString(R.string.txt_current_location));
        }
        mainActivity.setTitleText(this.address.getFormatted_address());
        // Ad pages hide the weather layout, scroll the ad page to the top and use a fixed
        // background key. No weather is read or requested for them.
        if (isAdPage) {
            homeWeatherLayout.setVisibility(View.GONE);
            adsView.setVisibility(View.VISIBLE);
            adsScroll.fullScroll(ScrollView.FOCUS_UP);
            mainActivity.setLiveBackground("ADD_LOCATION_BACKGROUND");
        } else {
            homeWeatherLayout.setVisibility(View.VISIBLE);
            adsView.setVisibility(View.GONE);
            // Without geometry the page neither reads the cache nor requests data, and it keeps
            // its previous contents.
            if (this.address != null && this.address.getGeometry() != null) {
                WeatherEntity weatherEntity = ApplicationModules.getInstants().getWeatherData(getContext(), ApplicationModules.getAddressId(this.address));
                if (weatherEntity != null) {
                    mainActivity.setLiveBackground(weatherEntity.getCurrently().getIcon());
                    // 30 * 60 * 1000 is 1,800,000 ms. loadWeatherData is called before updateUI,
                    // but its request answers later. So the cached values appear first and
                    // onRequestSuccess then replaces them; the cached icon sets the background
                    // before either step.
                    if (System.currentTimeMillis() - weatherEntity.getUpdatedTime() > 30 * 60 * 1000) {
                        loadWeatherData();
                    }
                    updateUI(weatherEntity);
                } else {
                    loadWeatherData();
                }
            }
        }
    }

    /**
     * Loads the ads for the current page. An ad page gets two ad units in its layouts; a weather
     * page gets a banner in its bottom layout.
     */
    public void updateAdVisibility() {
        if (address.isAdView()) {
            homeWeatherLayout.setVisibility(View.GONE);
            adsView.setVisibility(View.VISIBLE);

            AdHelper.loadAd(nativeHomeLayout, WeatherState.HOME_NATIVE_AD);
            AdHelper.loadAd(adsTwoLayout, WeatherState.bannerAdUnit);
            adsScroll.fullScroll(ScrollView.FOCUS_UP);
        } else {
            AdHelper.loadAd(adViewBottomLayout, WeatherState.bannerAdUnit);
        }
    }

    /**
     * Stays false unless onCreateView copies the activity flag, or setRateButtonHidden runs after
     * the views exist.
     */
    private boolean rateHidden = false;

    /**
     * When views are not bound yet, nothing changes, including the stored flag, so bindViews
     * applies the flag again at its end.
     */
    public void setRateButtonHidden(boolean hidden) {
        if (rateButton != null) {
            this.rateHidden = hidden;
            if (hidden) {
                rateButton.setVisibility(View.GONE);
            } else {
                rateButton.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Fetches weather for the address coordinates unless a recent cache can serve. Without a
     * context or coordinates it returns without doing anything. A cache younger than 15 minutes
     * (900,000 ms) ends the call. In that case the cache is drawn only if nothing is shown yet, so
     * a refresh ten minutes after the last update just stops the spinner. Offline, a toast is
     * shown and the page keeps its data. Any exception is swallowed.
     */
    private void loadWeatherData() {
        double lat, lng;
        if (getContext() == null) {
            return;
        }
        if (address != null && address.getGeometry() != null && address.getGeometry().getLocation() != null) {
            lng = address.getGeometry().getLocation().getLng();
            lat = address.getGeometry().getLocation().getLat();
            DebugLog.logd("\nlatitude, longitude: " + lat + "," + lng);
        } else {
            return;
        }
        try {
            WeatherEntity cacheWeather = ApplicationModules.getInstants().getWeatherData(getContext(), ApplicationModules.getAddressId(this.address));
            if (cacheWeather != null && System.currentTimeMillis() - cacheWeather.getUpdatedTime() < 15 * 60 * 1000) {
                DebugLog.logd("\nUse data in DB - Data updated: " + UtilsLib.getDateTime(cacheWeather.getUpdatedTime(), "dd-MM-yyyy HH:mm:ss"));
                // Checking weatherData keeps a page that already shows data from being redrawn
                // from the cache.
                if (weatherData == null) {
                    updateUI(cacheWeather);
                }
                swipeRefresh.setRefreshing(false);
                mainActivity.setNavigationClickable(true);
                return;
            }

            if (UtilsLib.isNetworkConnect(getContext())) {
                // The loading dialog shown here is dismissed by onRequestSuccess and
                // onRequestError.
                WeatherUtils.showLoadingDialog(getContext(), getContext().getString(R.string.alert_loading_data));
                // The result comes back through onRequestSuccess or onRequestError.
                weatherLoader.requestWeather(lat, lng, 0L);
            } else {
                // With no network the background falls back to the default key and the spinner
                // stops; the weather already on screen stays.
                mainActivity.setLiveBackground("DEFAULT_BACKGROUND");
                swipeRefresh.setRefreshing(false);
                UtilsLib.showToast(getContext(), getContext().getString(R.string.network_not_found));

            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Called by the swipe gesture. The spinner is turned on here. It is turned off by
     * loadWeatherData on its cache and offline paths, or by the request callbacks.
     */
    @Override
    public void onRefresh() {
        swipeRefresh.setRefreshing(true);
        loadWeatherData();
        mainActivity.setNavigationClickable(true);
    }

    /**
     * Looks up every view in rootView and wires the listeners, so it must run after inflation in
     * onCreateView. It sets the initial visibilities, starts the scroll reset and the radar check,
     * and applies rateHidden last, once rateButton exists.
     */
    public void bindViews() {
        radarContainer = rootView.findViewById(R.id.fl_container_radar);
        clickLocationLayout = rootView.findViewById(R.id.ll_click_location);
        clickLocationLayout.setOnClickListener(view -> onLocationClick(view));
        nativeHomeLayout = rootView.findViewById(R.id.ll_native_home_page);
        adsTwoLayout = rootView.findViewById(R.id.ll_ads_two);
        nativeAdViewLayout = rootView.findViewById(R.id.ll_native_adview);
        adViewBottomLayout = rootView.findViewById(R.id.ll_AdView_Botton);
        nativeAdViewBottomLayout = rootView.findViewById(R.id.ll_native_adview_bottom);
        homeWeatherLayout = rootView.findViewById(R.id.ll_home_weather);
        adsView = rootView.findViewById(R.id.ll_adsview);
        homeWeatherLayout.setVisibility(View.VISIBLE);
        radarWebView = rootView.findViewById(R.id.web_radar_address);
        fakeRadarMap = rootView.findViewById(R.id.iv_fake_radar_map);
        radarProgress = rootView.findViewById(R.id.progress_bar_radar);
        radarAddressButton = rootView.findViewById(R.id.btn_radar_address);
        hourlyChart = rootView.findViewById(R.id.line_chart_hourly);
        dailyChartRecycler = rootView.findViewById(R.id.rvChartDaily);
        radarOverlayText = rootView.findViewById(R.id.tv_overlay_web_radar);
        currentlyDetailLayout = rootView.findViewById(R.id.ll_detail_currently);
        weatherDetailLayout = rootView.findViewById(R.id.ll_detail_weather_detail);
        homeWeatherLayout.setVisibility(View.VISIBLE);

        // The current-conditions detail link starts hidden and the weather detail link starts
        // visible. updateUI recomputes both once the text has been laid out.
        currentlyDetailLayout.setVisibility(View.GONE);

        weatherDetailLayout.setVisibility(View.VISIBLE);
        currentlyDetailText = rootView.findViewById(R.id.tv_detail_currently);
        weatherDetailText = rootView.findViewById(R.id.tv_detail_weather_detail);
        chanceOfRainText = rootView.findViewById(R.id.tv_chance_of_rain);

        swipeRefresh = rootView.findViewById(R.id.swipe_refresh_layout);
        swipeRefresh.setOnRefreshListener(this);
        swipeRefresh.setColorSchemeResources(R.color.red_strip);
        weatherScroll = rootView.findViewById(R.id.scrollWeather);
        adsScroll = rootView.findViewById(R.id.scroll_page_ads);

        assert mainActivity != null;

        hourTypeText = rootView.findViewById(R.id.tvHourType);
        dateText = rootView.findViewById(R.id.tvDate);
        hourText = rootView.findViewById(R.id.tvHour);
        temperatureText = rootView.findViewById(R.id.tvTemperature);
        temperatureUnitText = rootView.findViewById(R.id.tvTypeTemperature);
        maxTemperatureText = rootView.findViewById(R.id.tvMaxTemperature);
        minTemperatureText = rootView.findViewById(R.id.tvMinTemperature);
        windText = rootView.findViewById(R.id.tvWind);
        rainProbabilityText = rootView.findViewById(R.id.tv_rain_probability);
        summaryText = rootView.findViewById(R.id.tvSummary);
        precipTypeIcon = rootView.findViewById(R.id.ivPrecipType);
        rateButton = rootView.findViewById(R.id.iv_rate_home);
        shareButton = rootView.findViewById(R.id.iv_share_home);
        humidityText = rootView.findViewById(R.id.tvHumidity);
        precipitationText = rootView.findViewById(R.id.tvPrecipitation);
        feelsLikeText = rootView.findViewById(R.id.tvWillHome);
        sunriseText = rootView.findViewById(R.id.tvSunrise);
        dewPointText = rootView.findViewById(R.id.tvDewPoint);
        cloudCoverText = rootView.findViewById(R.id.tvCloudCover);
        uvIndexText = rootView.findViewById(R.id.tv_uv_index);
        pressureText = rootView.findViewById(R.id.tvPressure);
        sunsetText = rootView.findViewById(R.id.tvSunset);
        weatherIcon = rootView.findViewById(R.id.ivWeatherHome);
        moonPhaseText = rootView.findViewById(R.id.tv_moon_phases);
        moonPhaseIcon = rootView.findViewById(R.id.iv_moon_phases);
        dailyRecycler = rootView.findViewById(R.id.rvDay);
        hourlyRecycler = rootView.findViewById(R.id.rvHour);

        TextView moreHourView = rootView.findViewById(R.id.llMoreHour);
        TextView moreDayView = rootView.findViewById(R.id.llMoreDay);

        // The ad layouts and the radar spinner start hidden; updateAdVisibility and the WebView
        // callbacks change them later.
        nativeAdViewLayout.setVisibility(View.GONE);
        nativeAdViewBottomLayout.setVisibility(View.GONE);
        adViewBottomLayout.setVisibility(View.GONE);
        radarProgress.setVisibility(View.GONE);
        // A transparent background lets the container show behind the WebView before its page
        // draws.
        radarWebView.setBackgroundColor(Color.TRANSPARENT);
        // The container is hidden when the device is below Lollipop or the radar is disabled.
        // updateRadarView applies the same checks, so no load is started for a hidden container.
        if ("simple.weather.forecastandradar".startsWith("com.weather.forecast.hourlyweather") || Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP || WeatherUtils.isRadarDisabled()) {
            radarContainer.setVisibility(View.GONE);
        }
        moreHourView.setOnClickListener(this);
        moreDayView.setOnClickListener(this);
        hourlyRecycler.setOnClickListener(this);
        dailyRecycler.setOnClickListener(this);
        radarAddressButton.setOnClickListener(this);
        radarOverlayText.setOnClickListener(this);
        currentlyDetailText.setOnClickListener(this);
        weatherDetailText.setOnClickListener(this);
        resetScrollAndRefresh();
        // Swipe refresh is enabled only while the scroll view is at its top. A downward pull
        // inside scrolled content therefore scrolls back up instead of refreshing.
        // updateSwipeOnScroll, added in updateUI, applies the same rule.
        weatherScroll.getViewTreeObserver().addOnScrollChangedListener(() -> HomeWeatherFragment.this.updateSwipeEnabled());
        shareButton.setOnClickListener(view -> HomeWeatherFragment.this.onShareClick(view));
        rateButton.setOnClickListener(view -> onRateClick(view));

        // Applies the stored flag now that rateButton is bound.
        setRateButtonHidden(rateHidden);
    }

    private void onLocationClick(View view) {
        mainActivity.openMyLocation();
    }

    /**
     * A scrollY of 0 means the content is at its top.
     */
    private void updateSwipeEnabled() {
        if (weatherScroll.getScrollY() == 0) {
            swipeRefresh.setEnabled(true);
        } else {
            swipeRefresh.setEnabled(false);
        }
    }

    private void onShareClick(View v) {
        ActionLinks.shareApp(getActivity());
    }

    private void onRateClick(View v) {
        WeatherUtils.rateApp(getContext());
    }

    /**
     * Sets the hourly chart's side margins to 16 dp in 12-hour mode and 7 dp in 24-hour mode. The
     * cast requires the chart's parent to be a LinearLayout. setupTemperatureChart calls this
     * before drawing.
     */
    public void updateChartLayout() {
        LinearLayout.LayoutParams parms;
        parms = (LinearLayout.LayoutParams) hourlyChart.getLayoutParams();
        if (isTimeFormat12h()) {
            parms.leftMargin = UtilsLib.convertDPtoPixel(getContext(), 16);
            parms.rightMargin = UtilsLib.convertDPtoPixel(getContext(), 16);
        } else {
            parms.leftMargin = UtilsLib.convertDPtoPixel(getContext(), 7);
            parms.rightMargin = UtilsLib.convertDPtoPixel(getContext(), 7);
        }
        hourlyChart.setLayoutParams(parms);
    }

    /**
     * Handles a finished request. The dialog and spinner stop for every request type, but only
     * WEATHER_REQUEST parses the body. A parsed entity is stamped, drawn, saved under the address
     * id, and pushed to the notification and widgets. A body that does not parse leaves the page
     * as it was. The radar is started here when no load is running or done, since updateRadarView
     * needs weatherData.
     */
    @Override
    public void onRequestSuccess(RequestType requestType, String response, String tag) {
        Log.e(getClass().getSimpleName(), "onSuccess: " + this.address.getFormatted_address());
        WeatherUtils.dismissLoadingDialog();
        swipeRefresh.setRefreshing(false);
        if (requestType.equals(RequestType.WEATHER_REQUEST)) {
            // Clears the loader's loading flag before the result is used.
            weatherLoader.setLoading(false);
            WeatherEntity weatherEntity = WeatherUtils.parseWeatherEntity(response);
            if (weatherEntity != null) {
                weatherEntity.setAddressFormatted(address.getFormatted_address());
                // The updated time stamped here is what the 15- and 30-minute cache checks compare
                // against.
                weatherEntity.setUpdatedTime(System.currentTimeMillis());
                updateUI(weatherEntity);
                if (address != null) {
                    // Stored under the same address id that updateAddress and loadWeatherData
                    // read.
                    ApplicationModules.getInstants().saveWeatherData(context, ApplicationModules.getAddressId(address), weatherEntity);
                    // The ongoing notification is refreshed for the current-location page. When
                    // the first-address option is on, it is also refreshed for the address whose
                    // formatted name equals that of the first saved address.
                    if (WeatherUtils.isOngoingNotificationEnabled(context)) {
                        if (address.isCurrentAddress) {
                            NotificationHelper.updateNotification(context);
                        } else {
                            List<Address> list = ApplicationModules.getAddressList(context);
                            if (WeatherUtils.isFirstAddressNotification(context)) {
                                if (!WeatherUtils.isNullOrEmpty(list)) {
                                    if (address.getFormatted_address().equals(list.get(0).getFormatted_address())) {
                                        NotificationHelper.updateNotification(context);
                                    }
                                }
                            }
                        }
                    }
                }
                // Widgets are refreshed after every parsed result, whether or not the notification
                // changed.
                WeatherUtils.updateWidgets(getContext());
            }
            swipeRefresh.setRefreshing(false);
            // Navigation is re-enabled whether or not the body parsed.
            mainActivity.setNavigationClickable(true);
            // Starts the radar only if no page is loading or loaded.
            if (!radarLoaded && !radarLoading) {
                updateRadarView();
            }
        }
        // The base class handles the response after this fragment, for every request type.
        super.onRequestSuccess(requestType, response, tag);
    }

    /**
     * Scrolls both scroll views to the top and rechecks the radar. The scrolls are posted so they
     * run after the work already queued on the view. When weatherScroll is null the views are not
     * bound and nothing happens.
     */
    public void resetScrollAndRefresh() {
        if (weatherScroll != null) {
            weatherScroll.post(() -> {
                scrollWeatherToTop();
            });
            adsScroll.post(() -> {
                scrollAdsToTop();
            });
            updateRadarView();
        }
    }

    private void scrollWeatherToTop() {
        weatherScroll.fullScroll(View.FOCUS_UP);
    }

    private void scrollAdsToTop() {
        adsScroll.fullScroll(View.FOCUS_UP);
    }

    /**
     * Copies a WeatherEntity into the page. It keeps the entity in weatherData, derives
     * timeOffset, fills the texts and icons, rebuilds both lists and charts, sets the background,
     * asks for the radar, and checks for cut-off text after layout. A null entity is ignored. The
     * entity needs at least one day of daily data, because the first day supplies today's range,
     * sunrise, sunset and moon phase.
     */
    @SuppressLint("DefaultLocale")
    private void updateUI(WeatherEntity weatherEntity) {
        if (weatherEntity == null) {
            return;
        }
        DebugLog.logd("updateUI");
        this.weatherData = weatherEntity;

        try {
            // The offset field holds hours as text. For example, "-5.5" gives -5.5 * 3,600,000 =
            // -19,800,000 ms. If the text does not parse, timeOffset keeps its earlier value.
            timeOffset = (int) (Float.parseFloat(weatherEntity.getOffset()) * 60 * 60 * 1000);
        } catch (NumberFormatException ignored) {
        }
        if (saveToDatabase) {
            PreferenceHelper.saveObjectSPR(weatherEntity, "KEY_ADD_DATABASE_WEATHER", getContext());
        }
        int id;
        // When the zone is in daylight time now, timeOffset becomes the raw offset plus the DST
        // savings, replacing the value from the entity; otherwise the parsed value stays. The
        // current-location page uses the device zone, and other pages use the entity's zone id.
        // For example, a zone with a raw offset of 3,600,000 ms and 3,600,000 ms of summer savings
        // gives 7,200,000. java.util.TimeZone maps an unknown id to GMT, which has no daylight
        // time.
        if (address.isCurrentAddress) {
            id = TimeZone.getDefault().getRawOffset();
            if (TimeZone.getDefault().inDaylightTime(Calendar.getInstance().getTime())) {
                id += TimeZone.getDefault().getDSTSavings();
                if (timeOffset != id) {
                    timeOffset = id;
                }
            }
        } else {
            id = TimeZone.getTimeZone(this.weatherData.getTimezone()).getRawOffset();
            if (TimeZone.getTimeZone(this.weatherData.getTimezone()).inDaylightTime(Calendar.getInstance().getTime())) {
                id += TimeZone.getTimeZone(this.weatherData.getTimezone()).getDSTSavings();
                if (timeOffset != id) {
                    timeOffset = id;
                }
            }
        }
        currently = this.weatherData.getCurrently();
        timeZoneId = weatherData.getTimezone();
        // id is reused here for the icon resource. A summary containing "Humid" swaps in the
        // humidity drawable, which is then set on both weatherIcon and precipTypeIcon.
        id = WeatherUtils.getWeatherIcon(currently.getIcon());
        if (currently.getSummary().contains("Humid")) {
            id = R.drawable.humidity;
        }
        // format time
        dateText.setText(DateFormatter.formatCurrentDate(getContext(), timeOffset));
        // Weather times are in seconds, hence the * 1000L. updateCurrentTime below overwrites this
        // text with the current clock.
        hourText.setText(DateFormatter.formatTime(getContext(), currently.getTime() * 1000L, timeOffset, "HH:mm"));
        // set summary
        summaryText.setText(WeatherUtils.translateSummary(currently.getSummary(), getContext()));
        // hourly and daily forecast
        hourlyList = this.weatherData.getHourly().getData();
        dailyList = this.weatherData.getDaily().getData();
        // Throws IndexOutOfBoundsException on an empty daily list. The same first day feeds
        // sunrise, sunset and moon phase below.
        todayData = dailyList.get(0);
        if (!isTimeFormat12h()) {

            sunriseText.setText(DateFormatter.formatTime(getContext(), this.weatherData.getDaily().getData().get(0).getSunriseTime() * 1000L, timeOffset, "HH:mm"));
            sunsetText.setText(DateFormatter.formatTime(getContext(), this.weatherData.getDaily().getData().get(0).getSunsetTime() * 1000L, timeOffset, "HH:mm"));
        } else {
            // Dots are removed from the AM/PM marker, so "p.m." becomes "pm". onTimeFormatChanged
            // formats the same times without this step.
            sunriseText.setText(DateFormatter.formatTime(getContext(), this.weatherData.getDaily().getData().get(0).getSunriseTime() * 1000L, timeOffset, "hh:mm a").replaceAll("\\.", ""));
            sunsetText.setText(DateFormatter.formatTime(getContext(), this.weatherData.getDaily().getData().get(0).getSunsetTime() * 1000L, timeOffset, "hh:mm a").replaceAll("\\.", ""));
        }
        updateCurrentTime();
        // set temperature
        if (isFahrenheit()) {
            // Values arrive in Fahrenheit and are only rounded here; the other branch converts
            // them first.
            temperatureText.setText(String.format("%d", Math.round(currently.getTemperature())));
            minTemperatureText.setText(String.format("%d", Math.round(todayData.getTemperatureMin())));
            maxTemperatureText.setText(String.format("%d", Math.round(todayData.getTemperatureMax())));
            temperatureUnitText.setText("F");
        } else {

            // A Celsius value from 1 to 9 gets a leading zero, so a converted value that rounds to
            // 7 shows as "07". Zero, negative values and values of 10 or more are shown as they
            // are. onTemperatureUnitChanged applies the same padding.
            if (Math.round(WeatherUtils.fahrenheitToCelsius(currently.getTemperature())) < 10 & Math.round(WeatherUtils.fahrenheitToCelsius(currently.getTemperature())) > 0) {
                temperatureText.setText(String.format("0%d", Math.round(WeatherUtils.fahrenheitToCelsius(currently.getTemperature()))));
            } else {
                temperatureText.setText(String.format("%d", Math.round(WeatherUtils.fahrenheitToCelsius(currently.getTemperature()))));
            }

            minTemperatureText.setText(String.format("%d", Math.round(WeatherUtils.fahrenheitToCelsius(todayData.getTemperatureMin()))));
            maxTemperatureText.setText(String.format("%d", Math.round(WeatherUtils.fahrenheitToCelsius(todayData.getTemperatureMax()))));
            temperatureUnitText.setText("C");
        }
        weatherIcon.setImageResource(id);
        // set cloud cover
        cloudCoverText.setText(String.format("%d%%", Math.round(currently.getCloudCover() * 100.0)));
        // set humidity
        humidityText.setText(String.format("%d%%", Math.round(currently.getHumidity() * 100.0)));
        // set moon phases and image phase moon
        moonPhaseText.setText(WeatherUtils.getMoonPhaseName(Double.parseDouble(this.weatherData.getDaily().getData().get(0).getMoonPhase()), getContext()));
        moonPhaseIcon.setImageResource(WeatherUtils.getMoonPhaseIcon(Double.parseDouble(this.weatherData.getDaily().getData().get(0).getMoonPhase())));
        // set uv index
        int uvIndex = (int) currently.getUvIndex();
        String uvIndexInfo = WeatherUtils.getUvIndexDescription(getContext(), currently.getUvIndex());
        uvIndexText.setText(uvIndex + " (" + uvIndexInfo + ")");
        // set percentage of raining
        StringBuilder percent = new StringBuilder();

        // Builds "(type) NN%". The probability is a decimal string moved two places right and
        // truncated, so "0.375" gives 37. A null probability gives 0, and text that is not a
        // number gives " 0". The same text goes to both rain views.
        percent.append("(").append(WeatherUtils.getPrecipTypeName(getContext(), currently.getPrecipType())).append(")");
        try {
            percent.append(" ").append(new BigDecimal(currently.getPrecipProbability() == null ? "0" : currently.getPrecipProbability()).movePointRight(2).intValue());
        } catch (NumberFormatException ignored) {
            percent.append(" 0");
        }
        percent.append("%");
        chanceOfRainText.setText(percent.toString().trim());
        rainProbabilityText.setText(percent.toString().trim());
        // set dew point
        DecimalFormat precipFormat = new DecimalFormat("#0.######");
        if (isFahrenheit()) {
            dewPointText.setText(String.format("%d", Math.round(currently.getDewPoint())));
            feelsLikeText.setText(String.format("%d", Math.round(currently.getApparentTemperature())));
        } else {
            // F to C
            dewPointText.setText(String.format("%d", Math.round(WeatherUtils.fahrenheitToCelsius(currently.getDewPoint()))));
            feelsLikeText.setText(String.format("%d", Math.round(WeatherUtils.fahrenheitToCelsius(currently.getApparentTemperature()))));
        }
        // set wind speed and direction
        updateWindSpeed();
        // set precipitation
        if (SharedPreference.getString(getContext(), "PRECIPITATION_UNIT", Precipitation.mm.toString()).equals(Precipitation.mm.toString())) {
            precipitationText.setText(precipFormat.format(WeatherUtils.inchesToMm(currently.getPrecipIntensity()))
                    + " " + getContext().getString(R.string.unit_mm));
        } else {
            precipitationText.setText(String.format("%s %s", precipFormat.format(currently.getPrecipIntensity()),
                    getContext().getString(R.string.unit_in)));
        }
        // set air pressure
        pressureText.setText(WeatherUtils.getPressureText(getContext(), currently.getPressure()));
        // Both lists and charts are rebuilt from the hourlyList, dailyList and timeOffset set
        // above, so these calls must come after those assignments.
        setupHourlyList();
        setupDailyList();
        // precipTypeIcon shows the same drawable as weatherIcon.
        precipTypeIcon.setImageResource(id);

        mainActivity.setLiveBackground(currently.getIcon());

        weatherScroll.getViewTreeObserver().addOnScrollChangedListener(this::updateSwipeOnScroll);

        // weatherData is now set, which updateRadarView requires before it schedules a load.
        updateRadarView();

        // Posted so the check for cut-off text runs after the new texts are laid out.
        summaryText.post(this::updateDetailVisibility);

        showDetailsDelayed();
    }


    /**
     * Same top-of-scroll rule as updateSwipeEnabled.
     */
    private void updateSwipeOnScroll() {
        if (weatherScroll.getScrollY() == 0) {
            swipeRefresh.setEnabled(true);
        } else {
            swipeRefresh.setEnabled(false);
        }
    }

    /**
     * Shows the link to the current-conditions dialog when the summary, wind or rain text is cut
     * off.
     */
    private void updateDetailVisibility() {
        if (WeatherUtils.isTextTruncated(summaryText) || WeatherUtils.isTextTruncated(windText) || WeatherUtils.isTextTruncated(rainProbabilityText)) {
            currentlyDetailLayout.setVisibility(View.VISIBLE);
        } else {
            currentlyDetailLayout.setVisibility(View.GONE);
        }
    }

    /**
     * The weather detail link is hidden first because updateDetailLayout only ever makes it
     * visible. Without this step, the link would stay visible after a single update with cut-off
     * text. The check is posted so it runs after layout.
     */
    private void showDetailsDelayed() {
        weatherDetailLayout.setVisibility(View.GONE);
        new Handler().post(this::updateDetailLayout);
    }

    /**
     * One cut-off value among the detail fields is enough to show the link.
     */
    private void updateDetailLayout() {
        if (WeatherUtils.isTextTruncated(humidityText)
                || WeatherUtils.isTextTruncated(chanceOfRainText)
                || WeatherUtils.isTextTruncated(moonPhaseText)
                || WeatherUtils.isTextTruncated(precipitationText)
                || WeatherUtils.isTextTruncated(feelsLikeText)
                || WeatherUtils.isTextTruncated(sunriseText)
                || WeatherUtils.isTextTruncated(dewPointText)
                || WeatherUtils.isTextTruncated(cloudCoverText)
                || WeatherUtils.isTextTruncated(uvIndexText)
                || WeatherUtils.isTextTruncated(pressureText)
                || WeatherUtils.isTextTruncated(sunsetText)
        ) {
            weatherDetailLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Builds the speed text in the chosen unit, followed by the direction taken from the bearing.
     * Does nothing when currently is null.
     */
    private void updateWindSpeed() {
        if (currently == null){
            return;
        }
        windText.setText(WeatherUtils.getWindSpeedText(getContext(), currently.getWindSpeed())
                + " " + WeatherUtils.getWindDirection(currently.getWindBearing(), getContext()));
    }

    /**
     * Decides what the radar WebView does now. With the radar disabled, on an ad page or on a
     * device below Lollipop it does nothing. If nothing is loading or loaded, a load is scheduled
     * two seconds later when the device is online and weather is known; otherwise the spinner is
     * hidden and a later call retries. A loaded page is shown and resumed. A page that is still
     * loading is hidden until onPageFinished shows it.
     */
    public void updateRadarView() {

        if (WeatherUtils.isRadarDisabled()) {
            return;
        }
        if ("simple.weather.forecastandradar".startsWith("com.weather.forecast.hourlyweather")
                || address.isAdView()
                || WeatherUtils.isRadarDisabled()
                || Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP
        ) {
            return;
        }

        if (!radarLoaded && !radarLoading) {

            if (UtilsLib.isNetworkConnect(getContext()) && weatherData != null) {
                // If onPause happens during the 2,000 ms delay, loadRadarPage sees paused and
                // returns.
                new Handler().postDelayed(this::loadRadarPage, 2000);
            } else {
                radarProgress.setVisibility(View.GONE);
            }
        } else {
            if (radarLoaded) {
                radarWebView.setVisibility(View.VISIBLE);
                radarWebView.onResume();
            } else {
                radarWebView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Loads the radar map page for the weather coordinates and installs the clients that drive the
     * radar flags. Any exception during this setup, such as coordinates that do not parse, is
     * printed. The method then returns with both flags unchanged.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void loadRadarPage() {
        try {
            if (paused) {
                return;
            }
            double latitude = Double.parseDouble(weatherData.getLatitude());
            double longitude = Double.parseDouble(weatherData.getLongitude());
            radarWebView.getSettings().setJavaScriptEnabled(true);
            radarWebView.getSettings().setAppCacheEnabled(true);
            // The coordinates are appended as Java doubles, so 21.03 and 105.85 produce
            // "lat=21.03&lng=105.85".
            radarWebView.loadUrl("https://embed.windy.com/embed2.html?lat=" + latitude + "&lng=" + longitude);

            radarWebView.setWebChromeClient(new WebChromeClient() {
                @Override
                public boolean onJsTimeout() {
                    showRadarError();
                    return super.onJsTimeout();
                }
            });

            radarWebView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    super.onPageStarted(view, url, favicon);
                    if (radarProgress != null) {
                        radarProgress.setVisibility(View.VISIBLE);
                    }
                    // Setting radarLoading here stops updateRadarView from scheduling a second
                    // load while this one runs.
                    radarLoading = true;
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    // The page counts as loaded even when the network is gone. In that case the
                    // WebView is only hidden, so the next updateRadarView shows it again.
                    radarLoaded = true;
                    radarLoading = false;
                    if (radarProgress != null) {
                        radarProgress.setVisibility(View.GONE);
                    }
                    if (radarWebView != null) {
                        radarWebView.setVisibility(View.VISIBLE);
                    }
                    if (!UtilsLib.isNetworkConnect(getContext())) {
                        if (radarWebView != null) {
                            radarWebView.setVisibility(View.GONE);
                        }
                    }
                    // The default overlay is applied 2.5 seconds after the page finishes, and
                    // again one second later, through WeatherRadarTypes.changeLayer.
                    new Handler().postDelayed(this::applyOverlay, 2500);
                }

                private void applyOverlay() {
                    WeatherRadarTypes.changeLayer(context, radarWebView, WeatherRadarTypes.defaultOverlay);
                    new Handler().postDelayed(this::reapplyOverlay, 1000);
                }

                private void reapplyOverlay() {
                    WeatherRadarTypes.changeLayer(context, radarWebView, WeatherRadarTypes.defaultOverlay);
                }

                @Override
                public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                    super.onReceivedError(view, request, error);
                    showRadarError();
                }

                @Override
                public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                    // HTTP error statuses are handled like load errors.
                    super.onReceivedHttpError(view, request, errorResponse);
                    showRadarError();
                }

            });
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

        try {
            // Resumes the WebView in case releaseRadar paused it earlier.
            radarWebView.onResume();
        } catch (Exception ignored) {
        }
    }

    /**
     * Hides the radar and clears both flags, so the next updateRadarView schedules a fresh load.
     */
    private void showRadarError() {
        try {
            DebugLog.loge("");
            radarWebView.setVisibility(View.GONE);
            radarProgress.setVisibility(View.GONE);
            radarLoading = false;
            radarLoaded = false;
        } catch (Exception e) {
            DebugLog.loge(e);
        }
    }

    /**
     * Stops and pauses the radar WebView and hides its spinner; ad pages are left untouched.
     */
    private void releaseRadar() {
        try {
            if (address.isAdView()) {
                return;
            }
            DebugLog.loge("\naddress: " + address.getFormatted_address());

            radarLoaded = false;
            radarLoading = false;
            if (radarWebView != null) {
                // Both flags are reset first, so after this WebView is paused the next
                // updateRadarView treats the radar as not yet loaded and loads it again.
                radarWebView.stopLoading();
                radarWebView.onPause();
            }
            if (radarProgress != null) {
                radarProgress.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes any pending radarReadyTask from this handler. removeCallbacks affects only runnables
     * posted to this same Handler object.
     */
    private void cancelRadarTask() {
        if (handler == null) {
            handler = new Handler();
        }
        handler.removeCallbacks(radarReadyTask);
    }

    /**
     * When run, shows the placeholder map and hides the spinner. If the page is still loading and
     * has not finished, it clears radarLoading and destroys the WebView through clearWebView.
     */
    private Runnable radarReadyTask = new Runnable() {
        @Override
        public void run() {
            try {
                fakeRadarMap.setVisibility(View.VISIBLE);
                radarProgress.setVisibility(View.GONE);
                if (!radarLoaded && radarLoading) {
                    if (radarWebView != null) {
                        radarLoading = false;
                        clearWebView(radarWebView);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The radar WebView is destroyed with the view unless the radar is disabled.
        if (!WeatherUtils.isRadarDisabled()) {
            clearWebView(radarWebView);
        }
    }

    /**
     * Stops and empties the WebView, then destroys it. destroy comes last because a WebView must
     * not be used after destroy(). A null WebView is ignored.
     */
    private void clearWebView(WebView webView) {
        if (webView != null) {
            webView.loadUrl("");
            webView.stopLoading();
            webView.setTag(null);
            webView.clearHistory();
            webView.removeAllViews();
            webView.clearCache(true);
            webView.destroy();
        }
    }

    // Show daily temperature
    public void updateDailyChart() {
        if (weatherData == null || weatherData.getDaily() == null || weatherData.getDaily().getData().isEmpty()) {
            return;
        }

        int min = 0, max = 0, progressMax = 0, m = 0;
        double min_daily, max_daily;

        ArrayList<BarChartItem> infos = new ArrayList<>();

        for (DataDay day : weatherData.getDaily().getData()) {
            max_daily = day.getTemperatureMax();
            min_daily = day.getTemperatureMin();
            if (!isFahrenheit()) {
                max_daily = WeatherUtils.fahrenheitToCelsius(max_daily);
                min_daily = WeatherUtils.fahrenheitToCelsius(min_daily);
            }

            // Rounded before the comparisons, so all bounds are whole numbers.
            max_daily = Math.round(max_daily);
            min_daily = Math.round(min_daily);

            // The first day seeds both bounds with its high.
            if (m == 0) {
                max = (int) max_daily;
                min = max;
            }

            int k = (int) Math.abs(max_daily - min_daily);

            if (progressMax < k) {
                progressMax = k;
            }

            if (max < max_daily) {
                max = (int) max_daily;
            }

            // the lower bound follows the daily maximum temperatures
            if (min > max_daily) {
                min = (int) max_daily;
            }

            infos.add(new BarChartItem(k, (int) min_daily, (int) max_daily));
            m++;
        }

        // Replaces the largest span found in the loop with the shared range plus 2.
        progressMax = Math.abs(max - min) + 2;

        for (int i = 0; i < infos.size(); i++) {
            BarChartItem item = infos.get(i);
            item.progressMax = progressMax;
            item.min = min;
            item.max = max;
        }

        showDailyBars(infos);
    }

    /**
     * Lays the bars out horizontally. On API 24 and up the list is at least 56 dp wide for each
     * day in dailyList.
     */
    public void showDailyBars(ArrayList<BarChartItem> infos) {
        BarChartAdapter adapter = new BarChartAdapter(getContext(), infos);
        LinearLayoutManager charLayoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
        dailyChartRecycler.setLayoutManager(charLayoutManager);
        dailyChartRecycler.setItemAnimator(new DefaultItemAnimator());
        dailyChartRecycler.setAdapter(adapter);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            dailyChartRecycler.setMinimumWidth(dailyList.size() * UtilsLib.convertDPtoPixel(getContext(), 56));
        }
    }

    // Show hour temperature
    public void loadHourlyTemperatures() {
        // Builds the hourly temperature list on an io thread and hands it to setupTemperatureChart
        // on the main thread.
        fetchHourlyTemperatures()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(hourlyTemperatureObserver());
    }

    /**
     * Sets the chart's vertical range from 5 below the lowest value to 2 above the highest. For
     * example, temperatures from 18 to 27 give an axis from 13 to 29. An empty list leaves the
     * axis unchanged. Sorting a copy keeps the caller's list order.
     */
    private void setAxisRange(ArrayList<Integer> items, YAxis leftAxis) {
        ArrayList<Integer> sortedTemperatures = new ArrayList<>(items);
        Collections.sort(sortedTemperatures);

        if (!sortedTemperatures.isEmpty()) {
            float top = sortedTemperatures.get(sortedTemperatures.size() - 1) + 2;
            float bottom = sortedTemperatures.get(0) - 5;

            leftAxis.setAxisMaximum(top);
            leftAxis.setAxisMinimum(bottom);
        }
    }

    /**
     * Ignores a missing chart or an empty list, so a page without hourly data keeps its previous
     * chart. Otherwise it sets the margins, turns off touch, zoom and the legend, loads the data,
     * and hides the x axis.
     */
    public void setupTemperatureChart(ArrayList<Integer> temperatureData) {
        if (hourlyChart == null || temperatureData.isEmpty()) {
            return;
        }

        updateChartLayout();
        hourlyChart.getDescription().setEnabled(false);
        hourlyChart.setDragEnabled(false);
        hourlyChart.setScaleEnabled(false);
        hourlyChart.setPinchZoom(false);
        hourlyChart.setTouchEnabled(false);
        hourlyChart.setDrawGridBackground(false);
        hourlyChart.setDragDecelerationEnabled(false);

        updateTemperatureData(temperatureData);

        hourlyChart.getLegend().setEnabled(false);

        XAxis xl = hourlyChart.getXAxis();
        xl.setDrawGridLines(false);
        xl.setDrawAxisLine(false);
        xl.setGridColor(Color.TRANSPARENT);
        hourlyChart.getXAxis().setEnabled(false);
    }

    /**
     * Plots one point per hour, at x = index and y = temperature, with both y axes hidden. When
     * the chart already has a data set, its values are replaced in place and its styling is kept.
     * Otherwise a filled, styled set is created.
     */
    public void updateTemperatureData(ArrayList<Integer> temperatureData) {
        YAxis leftAxis = hourlyChart.getAxisLeft();
        setAxisRange(temperatureData, leftAxis);
        leftAxis.setDrawGridLines(false);
        leftAxis.setDrawAxisLine(false);
        leftAxis.setEnabled(false);
        hourlyChart.getAxisRight().setEnabled(false);
        ArrayList<Entry> values = new ArrayList<>();
        for (int i = 0; i < temperatureData.size(); i++) {
            values.add(new Entry(i, temperatureData.get(i), null));
        }

        if (hourlyChart.getData() != null &&
                hourlyChart.getData().getDataSetCount() > 0) {
            // Only the first data set is updated; the chart holds a single line.
            LineDataSet set1 = (LineDataSet) hourlyChart.getData().getDataSetByIndex(0);
            set1.setValues(values);
            hourlyChart.getData().notifyDataChanged();
            hourlyChart.notifyDataSetChanged();
        } else {
            LineDataSet set1 = new LineDataSet(values, "");
            set1.setDrawIcons(false);
            set1.setDrawFilled(true);
            set1.setColor(Color.parseColor("#e6424d"));
            set1.setLineWidth(2f);
            set1.setValueTextSize(14f);
            set1.setValueTextColor(Color.WHITE);
            set1.setValueFormatter(new ChartValueFormatter(getContext()));

            // Gradient drawable fills need API 18; older devices get a plain white fill.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                set1.setFillDrawable(android.support.v4.content.ContextCompat.getDrawable(getContext(), R.drawable.fade_white));
            } else {
                set1.setFillColor(Color.WHITE);
            }

            ArrayList<ILineDataSet> dataSets = new ArrayList<>();
            dataSets.add(set1);
            LineData data = new LineData(dataSets);
            data.setHighlightEnabled(false);
            hourlyChart.setData(data);
        }
        hourlyChart.invalidate();
    }

    /**
     * Nothing runs until subscription. emitHourlyTemperatures then runs on the scheduler chosen by
     * subscribeOn.
     */
    public Observable<ArrayList<Integer>> fetchHourlyTemperatures() {
        return Observable.create(emitter -> {
                    emitHourlyTemperatures(emitter);
                }
        );
    }

    /**
     * Rounds each hour's temperature once, converting to Celsius first when needed. With no
     * weather data, or no hours, it emits an empty list, which setupTemperatureChart ignores. An
     * exception thrown here goes to the observer's onError, which does nothing, so the chart keeps
     * its previous data.
     */
    private void emitHourlyTemperatures(ObservableEmitter<ArrayList<Integer>> emitter) {
        ArrayList<Integer> temperatures = new ArrayList<>();
        if (weatherData != null && !weatherData.getHourly().getData().isEmpty()) {
            for (DataHour hour : weatherData.getHourly().getData()) {
                int temperature;
                temperature = (int) Math.round(hour.getTemperature());
                if (!isFahrenheit()) {
                    temperature = (int) Math.round(WeatherUtils.fahrenheitToCelsius(hour.getTemperature()));

                }
                temperatures.add(temperature);
            }
        }

        // Emits only while the subscriber is still attached.
        if (!emitter.isDisposed()) {
            emitter.onNext(temperatures);
            emitter.onComplete();
        }
    }

    /**
     * Only onNext does work; errors and completion are ignored.
     */
    public Observer<ArrayList<Integer>> hourlyTemperatureObserver() {
        return new Observer<ArrayList<Integer>>() {
            @Override
            public void onSubscribe(Disposable d) {

            }

            @Override
            public void onNext(ArrayList<Integer> temperatures) {
                setupChart(temperatures);
            }

            public void setupChart(ArrayList<Integer> temperatures) {
                setupTemperatureChart(temperatures);
            }

            @Override
            public void onError(Throwable e) {

            }

            @Override
            public void onComplete() {

            }
        };
    }

    /**
     * Builds a new hourly adapter with the current offset, unit and time format. The unit and
     * format callbacks call this again for that reason. On API 24 and up, the list's minimum width
     * is the item count times hourlyItemWidthDp in 12-hour mode, or 50 dp otherwise; for example,
     * 48 items at 65 dp need 3,120 dp. Exceptions are logged.
     */
    public void setupHourlyList() {
        try {
            hourlyAdapter = new HourlyAdapter(getContext(), hourlyList, timeOffset, isFahrenheit(), isTimeFormat12h(), this, this);
            LinearLayoutManager layoutManager
                    = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
            hourlyRecycler.setLayoutManager(layoutManager);
            hourlyRecycler.setItemAnimator(new DefaultItemAnimator());
            hourlyRecycler.setAdapter(hourlyAdapter);
            loadHourlyTemperatures();

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                if (isTimeFormat12h()) {
                    hourlyRecycler.setMinimumWidth(hourlyAdapter.getItemCount() * UtilsLib.convertDPtoPixel(getContext(), hourlyItemWidthDp));
                } else {
                    hourlyRecycler.setMinimumWidth(hourlyAdapter.getItemCount() * UtilsLib.convertDPtoPixel(getContext(), 50));
                }
            }
        } catch (Exception e) {
            DebugLog.loge(e);
        }
    }

    /**
     * Follows the same pattern for the daily list, which also rebuilds the daily bar chart. The
     * minimum width is 56 dp per day.
     */
    public void setupDailyList() {
        try {
            dailyAdapter = new DailyAdapter(getContext(), dailyList, timeZoneId, this);
            LinearLayoutManager layoutManager
                    = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
            dailyRecycler.setLayoutManager(layoutManager);
            dailyRecycler.setItemAnimator(new DefaultItemAnimator());
            dailyRecycler.setAdapter(dailyAdapter);
            updateDailyChart();

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                dailyRecycler.setMinimumWidth(dailyList.size() * UtilsLib.convertDPtoPixel(getContext(), 56));
            }
        } catch (Exception e) {
            DebugLog.loge(e);
        }
    }

    /**
     * Redraws only the temperature texts, from currently and todayData, with the same leading-zero
     * rule as updateUI. It then rebuilds both lists so their items and charts use the new unit. A
     * loaded radar page is switched to the temperature metric.
     */
    @Override
    public void onTemperatureUnitChanged() {
        super.onTemperatureUnitChanged();

        if (isFahrenheit()) {
            feelsLikeText.setText(Long.toString(Math.round(currently.getApparentTemperature())));
            temperatureText.setText(Long.toString(Math.round(currently.getTemperature())));
            minTemperatureText.setText(Long.toString(Math.round(todayData.getTemperatureMin())));
            maxTemperatureText.setText(Long.toString(Math.round(todayData.getTemperatureMax())));
            temperatureUnitText.setText("F");
            dewPointText.setText(Long.toString(Math.round(currently.getDewPoint())));
        } else {
            dewPointText.setText(Long.toString(Math.round(WeatherUtils.fahrenheitToCelsius(currently.getDewPoint()))));
            feelsLikeText.setText(Long.toString(Math.round(WeatherUtils.fahrenheitToCelsius(currently.getApparentTemperature()))));
            minTemperatureText.setText(Long.toString(Math.round(WeatherUtils.fahrenheitToCelsius(todayData.getTemperatureMin()))));
            maxTemperatureText.setText(Long.toString(Math.round(WeatherUtils.fahrenheitToCelsius(todayData.getTemperatureMax()))));

            temperatureUnitText.setText("C");
            if ((Math.round(WeatherUtils.fahrenheitToCelsius(currently.getTemperature())) < 10) & (Math.round(WeatherUtils.fahrenheitToCelsius(currently.getTemperature())) > 0)) {
                temperatureText.setText("0" + Long.toString(Math.round(WeatherUtils.fahrenheitToCelsius(currently.getTemperature()))));
            } else {
                temperatureText.setText(Long.toString(Math.round(WeatherUtils.fahrenheitToCelsius(currently.getTemperature()))));
            }
        }

        setupHourlyList();
        setupDailyList();
        if (radarWebView != null && radarLoaded) {
            WeatherRadarTypes.changeMetric(context, radarWebView, WeatherRadarTypes.OverlayType.TEMPERATURE.toString());
        }
    }

    /**
     * Redraws the wind text and, when the radar page is loaded, switches it to the wind metric.
     */
    @Override
    public void onWindSpeedUnitChanged() {
        super.onWindSpeedUnitChanged();
        updateWindSpeed();
        if (radarWebView != null && radarLoaded) {
            WeatherRadarTypes.changeMetric(context, radarWebView, WeatherRadarTypes.OverlayType.WIND.toString());
        }
    }

    @Override
    public void onTimeFormatChanged() {
        super.onTimeFormatChanged();
        // timeZoneId is set only by updateUI, so a non-null value means weatherData is present.
        // Sunrise, sunset, the clock and the hourly list are redrawn in the new format.
        if (timeZoneId != null) {
            if (!isTimeFormat12h()) {
                sunriseText.setText(DateFormatter.formatTime(getContext(), weatherData.getDaily().getData().get(0).getSunriseTime() * 1000L, timeOffset, "HH:mm"));
                sunsetText.setText(DateFormatter.formatTime(getContext(), weatherData.getDaily().getData().get(0).getSunsetTime() * 1000L, timeOffset, "HH:mm"));
            } else {
                sunriseText.setText(DateFormatter.formatTime(getContext(), weatherData.getDaily().getData().get(0).getSunriseTime() * 1000L, timeOffset, "hh:mm a"));
                sunsetText.setText(DateFormatter.formatTime(getContext(), weatherData.getDaily().getData().get(0).getSunsetTime() * 1000L, timeOffset, "hh:mm a"));
            }
            updateCurrentTime();
            setupHourlyList();
        }
    }

    /**
     * Redraws only the date; before any weather has been shown, timeOffset is still zero.
     */
    @Override
    public void onDateFormatChanged() {
        super.onDateFormatChanged();
        dateText.setText(DateFormatter.formatCurrentDate(getContext(), timeOffset));
    }


    /**
     * Applies the same unit rule as updateUI to the stored current conditions.
     */
    @Override
    public void onPrecipitationUnitChanged() {
        super.onPrecipitationUnitChanged();
        DecimalFormat precipFormat = new DecimalFormat("#0.######");
        if (SharedPreference.getString(getContext(), "PRECIPITATION_UNIT", Precipitation.mm.toString()).equals(Precipitation.mm.toString())) {
            precipitationText.setText(precipFormat.format(WeatherUtils.inchesToMm(currently.getPrecipIntensity()))
                    + " " + getContext().getString(R.string.unit_mm));
        } else {
            precipitationText.setText(String.format("%s %s", precipFormat.format(currently.getPrecipIntensity()),
                    getContext().getString(R.string.unit_in)));
        }
    }

    /**
     * Redraws only the pressure text.
     */
    @Override
    public void onPressureUnitChanged() {
        super.onPressureUnitChanged();
        pressureText.setText(WeatherUtils.getPressureText(getContext(), currently.getPressure()));
    }

    /**
     * Stops the dialog and spinner for every request type. For a weather request the loader is
     * marked idle and navigation is enabled. ERROR_LOADING keeps the current background, while
     * other codes reset it. message must not be null, because isEmpty is called on it.
     */
    @Override
    public void onRequestError(RequestType requestType, int errorCode, String message) {
        WeatherUtils.dismissLoadingDialog();
        swipeRefresh.setRefreshing(false);
        Log.e(getClass().getSimpleName(), "onError: " + this.address.getFormatted_address());
        if (requestType.equals(RequestType.WEATHER_REQUEST)) {
            weatherLoader.setLoading(false);
            mainActivity.setNavigationClickable(true);
            if (errorCode != WeatherLoader.ERROR_LOADING) {
                mainActivity.setLiveBackground("DEFAULT_BACKGROUND");
            }
            swipeRefresh.setRefreshing(false);
            // An empty message is not shown.
            if (!message.isEmpty()) {
                showToast(message);
            }
        }
        super.onRequestError(requestType, errorCode, message);
    }

    /**
     * After the base class handles a Volley error, the background resets and the spinner stops.
     */
    @Override
    public void onErrorResponse(VolleyError error) {
        super.onErrorResponse(error);
        mainActivity.setLiveBackground("DEFAULT_BACKGROUND");
        swipeRefresh.setRefreshing(false);
    }


    /**
     * Routes taps on the views registered in bindViews. The radar button and the radar overlay
     * text both open the radar screen. The more buttons open the daily or hourly list screens, and
     * the detail texts open dialogs.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.btn_radar_address:
                if (getContext() instanceof MainActivity) {
                    ((MainActivity) getContext()).openRadarScreen();
                }
                break;
            case R.id.llMoreDay:

                // Both more buttons check hourlyList, so neither opens before hourly data has been
                // drawn.
                if (hourlyList.size() != 0) {
                    mainActivity.dailyForecastFragment = new DailyForecastFragment();
                    Bundle args = new Bundle();
                    args.putSerializable("KEY_DAY", dailyList);
                    args.putString("KEY_TIMEZONE", timeZoneId);
                    args.putInt("KEY_OFFSET", timeOffset);
                    args.putString("KEY_ADDRESS_NAME", address.getFormatted_address());
                    mainActivity.dailyForecastFragment.setArguments(args);
                    // The drawer is locked closed before the forecast screen is shown.
                    NavigationDrawerFragment.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                    mainActivity.showFragment(mainActivity.dailyForecastFragment, true);
                }
                break;
            case R.id.llMoreHour:
                if (hourlyList.size() != 0) {
                    mainActivity.hourlyListFragment = new HourlyListFragment();
                    Bundle args = new Bundle();
                    args.putSerializable("KEY_HOURLY", hourlyList);
                    args.putSerializable("KEY_DAY", dailyList);
                    args.putString("KEY_TIMEZONE", timeZoneId);
                    args.putInt("KEY_OFFSET", timeOffset);
                    args.putString("KEY_ADDRESS_NAME", address.getFormatted_address());
                    mainActivity.hourlyListFragment.setArguments(args);
                    NavigationDrawerFragment.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                    mainActivity.showFragment(mainActivity.hourlyListFragment, true);
                }
                break;

            case R.id.tv_detail_currently:
                // One WeatherDialogs is created on first use and kept for later taps.
                if (detailDialog == null) {
                    detailDialog = new WeatherDialogs();
                }
                detailDialog.showCurrentlyDialog(getContext(), currently, timeOffset, todayData);
                break;

            case R.id.tv_detail_weather_detail:
                if (detailDialog == null) {
                    detailDialog = new WeatherDialogs();
                }
                detailDialog.showDetailDialog(getContext(), weatherData, currently, timeOffset);
                break;
            case R.id.tv_overlay_web_radar:
                if (getContext() instanceof MainActivity) {
                    ((MainActivity) getContext()).openRadarScreen();
                }
                break;

        }
    }

    /**
     * paused is cleared before updateRadarView, so the load it schedules is not skipped when it
     * runs. radarWebView is null before the view exists.
     */
    @Override
    public void onResume() {
        super.onResume();
        paused = false;
        if (radarWebView != null) {
            updateRadarView();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        paused = true;
        // Sets paused before the release, so a load still posted from updateRadarView returns
        // without touching the paused view.
        if (!WeatherUtils.isRadarDisabled()) {
            // The cancel and the release run only when the radar is enabled.
            cancelRadarTask();
            releaseRadar();
        }
    }

    /**
     * Item taps from the adapters open the same daily and hourly screens as the more buttons,
     * without the list-size check.
     */
    @Override
    public void onForecastItemClick(View v, boolean longClick) {
        int id = v.getId();
        switch (id) {
            case R.id.ll_day:
                mainActivity.dailyForecastFragment = new DailyForecastFragment();
                Bundle args = new Bundle();
                args.putSerializable("KEY_DAY", dailyList);
                args.putString("KEY_TIMEZONE", timeZoneId);
                args.putInt("KEY_OFFSET", timeOffset);
                args.putString("KEY_ADDRESS_NAME", address.getFormatted_address());
                mainActivity.dailyForecastFragment.setArguments(args);
                NavigationDrawerFragment.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                mainActivity.showFragment(mainActivity.dailyForecastFragment, true);
                break;
            case R.id.ll_hour:
                mainActivity.hourlyListFragment = new HourlyListFragment();
                Bundle arg = new Bundle();
                arg.putSerializable("KEY_HOURLY", hourlyList);
                arg.putSerializable("KEY_DAY", dailyList);
                arg.putString("KEY_TIMEZONE", timeZoneId);
                arg.putInt("KEY_OFFSET", timeOffset);
                arg.putString("KEY_ADDRESS_NAME", address.getFormatted_address());
                mainActivity.hourlyListFragment.setArguments(arg);
                NavigationDrawerFragment.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                mainActivity.showFragment(mainActivity.hourlyListFragment, true);
                break;
        }
    }

    /**
     * A tap on a day name opens the hourly forecast for that day. position indexes the daily data,
     * and the address must have coordinates. A missing geometry or a bad position throws, and the
     * exception is only logged.
     */
    @Override
    public void onItemClick(View v, int position, boolean longClick) {
        int id = v.getId();
        switch (id) {
            case R.id.tv_day_of_week:
                try {
                    if (weatherData != null) {
                        String address_name = address.getFormatted_address();
                        double latitude = address.getGeometry().getLocation().getLat();
                        double longitude = address.getGeometry().getLocation().getLng();
                        long time = weatherData.getDaily().getData().get(position).getTime();
                        mainActivity.hourlyForecastFragment = HourlyForecastFragment.newInstance(address_name, timeZoneId, latitude, longitude, time);
                        mainActivity.hourlyForecastFragment.setDayData(weatherData.getDaily().getData().get(position));
                        mainActivity.hourlyForecastFragment.setUseCurrentAddress(address.isCurrentAddress);
                        NavigationDrawerFragment.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                        mainActivity.showFragment(mainActivity.hourlyForecastFragment, true);
                    }
                } catch (Exception e) {
                    DebugLog.loge(e);
                }
                break;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * In 24-hour mode hourText shows "HH:mm" and the AM/PM view is cleared. In 12-hour mode the
     * hour and the marker go to separate views. Errors are logged.
     */
    @Override
    public void updateCurrentTime() {

        try {
            if (!isTimeFormat12h()) {
                hourText.setText(DateFormatter.formatCurrentTime(getContext(), timeOffset, "HH:mm"));
                hourTypeText.setText("");
            } else {
                hourText.setText(DateFormatter.formatCurrentTime(getContext(), timeOffset, "hh:mm"));
                hourTypeText.setText(DateFormatter.formatCurrentTime(getContext(), timeOffset, "a"));
            }

        } catch (Exception e) {
            DebugLog.loge(e);
        }


    }
}
