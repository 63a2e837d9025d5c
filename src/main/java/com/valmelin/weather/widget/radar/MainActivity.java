package com.valmelin.weather.widget.radar;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.afollestad.materialdialogs.MaterialDialog;
import com.valmelin.weather.widget.radar.activities.MyLocationActivity;
import com.valmelin.weather.widget.radar.activities.radar.RadarActivity;
import com.valmelin.weather.widget.radar.adapter.ForecastPagerAdapter;
import com.valmelin.weather.widget.radar.database.ApplicationModules;
import com.valmelin.weather.widget.radar.database.Preference;
import com.valmelin.weather.widget.radar.database.PreferenceHelper;
import com.valmelin.weather.widget.radar.fragments.DailyForecastFragment;
import com.valmelin.weather.widget.radar.fragments.HourlyForecastFragment;
import com.valmelin.weather.widget.radar.fragments.HourlyListFragment;
import com.valmelin.weather.widget.radar.fragments.NavigationDrawerFragment;
import com.valmelin.weather.widget.radar.models.Event;
import com.valmelin.weather.widget.radar.models.LiveBackgroundRes;
import com.valmelin.weather.widget.radar.models.location.Address;
import com.valmelin.weather.widget.radar.service.LocationService;
import com.valmelin.weather.widget.radar.service.ServiceLockScreen;
import com.valmelin.weather.widget.radar.util.AutoStartUtils;
import com.valmelin.weather.widget.radar.util.ContextUtils;
import com.valmelin.weather.widget.radar.util.WeatherUtils;
import com.valmelin.weather.widget.radar.weather.listener.LockSettingsListener;
import com.valmelin.weather.widget.radar.widget_guide.ChangeOpacityFragment;
import com.utility.DebugLog;
import com.utility.RuntimePermissions;
import com.utility.SharedPreference;
import com.utility.UtilsLib;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.util.ArrayList;

import simple.weather.forecastandradar.R;

/**
 * The launcher: a looping pager with one home page per place (the current location first, then the
 * saved places; an add-a-place page when there is none), the drawer, and a container above the
 * pager for the detail screens the pages open.
 */
public class MainActivity extends AppCompatActivity implements NavigationDrawerFragment.NavigationDrawerCallbacks,
        LockSettingsListener {

    /** Sent by LocationService when its search ends; DETECT_LOCATION=false marks a failure. */
    private static final String ACTION_LOCATION_SERVICE = "simple.weather.forecastandradarBROADCAST_LOCATION_SERVICE_ACTION";
    /** The request code RadarActivity also uses for the place screen. */
    private static final int REQUEST_MY_LOCATION = 110;
    private static final int REQUEST_RADAR = 111;
    private static final int REQUEST_LOCATION_PERMISSION = 112;
    /** RuntimePermissions.requestOverlayPermission's request code. */
    private static final int REQUEST_OVERLAY_PERMISSION = 1102;
    private static final String[] LOCATION_PERMISSIONS = {Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION};

    private static MainActivity instance;

    FrameLayout mProgressLoading;
    ImageView ivDarkBackground;
    AppCompatImageView ivWarningAutoStartManager;

    /** No network at start; the pages hide their rate button then. */
    public boolean networkError;
    /** Raised when the news permission dialog sent the user to the settings. */
    public boolean openAppSettings;
    public DailyForecastFragment dailyForecastFragment;
    public HourlyListFragment hourlyListFragment;
    public HourlyForecastFragment hourlyForecastFragment;
    /** Once the maker's auto-start screen was opened, the warning is not shown again. */
    public AutoStartUtils.AutoStartListener autoStartListener = opened -> {
        if (opened) {
            PreferenceHelper.saveBooleanSPR("KEY_AUTO_START_OPENED", true, this);
        }
        checkAutoStartManager();
    };

    private Unbinder unbinder;
    private DrawerLayout drawerLayout;
    private Toolbar toolbar;
    private TextView tvTitle;
    private TextView tvLockText;
    private ImageView ivLiveBackground;
    private View splash;
    private View container;
    private ViewPager viewPager;
    private NavigationDrawerFragment navigationDrawerFragment;
    private ForecastPagerAdapter pagerAdapter;
    private ArrayList<Address> addresses = new ArrayList<>();
    private LockSettingsListener lockStateListener;

    public static MainActivity getInstance() {
        return instance;
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // The language chosen in the drawer.
        super.attachBaseContext(ContextUtils.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set first: every fragment built from here on (the drawer, restored pages) reads it while it
        // is constructed.
        instance = this;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        unbinder = ButterKnife.bind(this);
        drawerLayout = findViewById(R.id.drawer_layout);
        toolbar = findViewById(R.id.toolbar);
        tvTitle = findViewById(R.id.tv_title);
        tvLockText = findViewById(R.id.tv_lock_text);
        ivLiveBackground = findViewById(R.id.iv_live_background);
        splash = findViewById(R.id.rl_splash);
        container = findViewById(R.id.fl_container);
        viewPager = findViewById(R.id.view_pager);

        networkError = !UtilsLib.isNetworkConnect(this);
        navigationDrawerFragment = (NavigationDrawerFragment) getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
        navigationDrawerFragment.setupDrawer(R.id.navigation_drawer, drawerLayout, toolbar);
        navigationDrawerFragment.setSettingsListener(this);
        onLockSettingsChanged(WeatherUtils.isLockScreenEnabled(this), "LOCK_SETTINGS");
        tvTitle.setOnClickListener(v -> openMyLocation());
        getSupportFragmentManager().addOnBackStackChangedListener(this::onBackStackChanged);
        viewPager.addOnPageChangeListener(pageChangeListener);
        setLiveBackground("DEFAULT_BACKGROUND");
        updateDarkBackground();
        checkAutoStartManager();
        EventBus.getDefault().register(this);
        registerReceiver(locationReceiver, new IntentFilter(ACTION_LOCATION_SERVICE));

        loadAddresses(null);
        // The splash covers the screen until the first page is bound.
        viewPager.post(() -> splash.setVisibility(View.GONE));
        if (hasLocationPermission()) {
            startLocationService();
        } else {
            ActivityCompat.requestPermissions(this, LOCATION_PERMISSIONS, REQUEST_LOCATION_PERMISSION);
        }
        if (getIntent().hasExtra("OPEN_WIDGET_SETTINGS")) {
            showFragment(ChangeOpacityFragment.newInstance(), true);
        }
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        unregisterReceiver(locationReceiver);
        unbinder.unbind();
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    /**
     * Fills the pager again from storage and shows the place named formattedAddress (an address id
     * or a formatted address), else the first one.
     */
    private void loadAddresses(String formattedAddress) {
        addresses = new ArrayList<>();
        Address current = (Address) PreferenceHelper.getObjectSPR("KEY_OBJECT_ADDRESS", Address.class, this);
        if (current != null) {
            addresses.add(current);
        }
        addresses.addAll(Preference.getAddressList(this));
        if (addresses.isEmpty()) {
            // No place yet: the add-a-place page; the title opens the place screen.
            addresses.add(new Address(getString(R.string.txt_add_location), true));
        }
        pagerAdapter = new ForecastPagerAdapter(getSupportFragmentManager(), addresses);
        viewPager.setAdapter(pagerAdapter);
        viewPager.setCurrentItem(pageOf(formattedAddress), false);
        // The page fragments get their views when the pager lays them out.
        viewPager.post(() -> bindPage(viewPager.getCurrentItem()));
    }

    private int pageOf(String formattedAddress) {
        int index = 0;
        for (int i = 0; i < addresses.size(); i++) {
            Address address = addresses.get(i);
            if (formattedAddress != null && (formattedAddress.equals(address.getFormatted_address())
                    || formattedAddress.equals(ApplicationModules.getAddressId(address)))) {
                index = i;
                break;
            }
        }
        // With several places page 0 is the wrap page, so the first place is page 1.
        return addresses.size() > 1 ? index + 1 : index;
    }

    private void showAddress(String formattedAddress) {
        int page = pageOf(formattedAddress);
        if (page == viewPager.getCurrentItem()) {
            bindPage(page);
        } else {
            viewPager.setCurrentItem(page, false);
        }
    }

    /** Title, background and weather of the page, its ad and radar; the next page back to its top. */
    private void bindPage(int position) {
        if (pagerAdapter == null || position >= pagerAdapter.getCount()) {
            return;
        }
        pagerAdapter.updatePage(position);
        pagerAdapter.refreshFragment(position);
        pagerAdapter.activateFragment(position);
        pagerAdapter.prepareNextFragment(position);
    }

    private final ViewPager.SimpleOnPageChangeListener pageChangeListener = new ViewPager.SimpleOnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
            bindPage(position);
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            // The wrap page at each end stands for the place at the other end: jump to that place.
            int count = pagerAdapter.getAddressCount();
            if (state == ViewPager.SCROLL_STATE_IDLE && count > 1) {
                if (viewPager.getCurrentItem() == 0) {
                    viewPager.setCurrentItem(count, false);
                } else if (viewPager.getCurrentItem() == count + 1) {
                    viewPager.setCurrentItem(1, false);
                }
            }
        }
    };

    private Address currentAddress() {
        if (pagerAdapter == null || pagerAdapter.getCount() == 0) {
            return null;
        }
        return addresses.get(pagerAdapter.getRealPosition(viewPager.getCurrentItem()));
    }

    private boolean hasLocationPermission() {
        for (String permission : LOCATION_PERMISSIONS) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    private void startLocationService() {
        // With no place to show yet, the loading overlay stays until the service reports back.
        Address address = currentAddress();
        if (address == null || address.isAdView()) {
            mProgressLoading.setVisibility(View.VISIBLE);
        }
        startService(new Intent(this, LocationService.class));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Denied: the app goes on with the saved places.
        if (requestCode == REQUEST_LOCATION_PERMISSION && hasLocationPermission()) {
            startLocationService();
        }
    }

    private final BroadcastReceiver locationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A found place arrives as Event.CURRENT_ADDRESS_CHANGED; a failure leaves the places as
            // they are.
            mProgressLoading.setVisibility(View.GONE);
            if (!intent.getBooleanExtra("DETECT_LOCATION", true)) {
                DebugLog.loge("current location not found");
            }
        }
    };

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(Event event) {
        if (event == Event.DARK_BACKGROUND_ENABLE) {
            updateDarkBackground();
        } else if (event == Event.CHECK_AUTO_START_MANAGER) {
            checkAutoStartManager();
        } else if (event == Event.CURRENT_ADDRESS_CHANGED) {
            // The current place is stored first, so it becomes the first page.
            loadAddresses(null);
        }
    }

    private void updateDarkBackground() {
        boolean dark = SharedPreference.getBoolean(this, "KEY_DARK_BACKGROUND_ENABLE", false);
        ivDarkBackground.setVisibility(dark ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_MY_LOCATION || requestCode == REQUEST_RADAR) {
            // The drawer locked itself when it opened the place screen.
            updateDrawerLock();
            if (resultCode == RESULT_OK && data != null) {
                String show = data.getStringExtra(requestCode == REQUEST_RADAR ? "ADDRESS_NAME" : "KEY_FORMATTED_ADDRESS");
                if (data.hasExtra("KEY_ADDRESS_LIST_BE_CHANGED")) {
                    loadAddresses(show);
                } else if (show != null) {
                    showAddress(show);
                }
            }
        } else if (requestCode == REQUEST_OVERLAY_PERMISSION && openAppSettings) {
            // The news permission dialog's request: its answer is used up here.
            openAppSettings = false;
        } else if (requestCode == REQUEST_OVERLAY_PERMISSION) {
            // Back from the overlay permission the lock screen asked for.
            if (RuntimePermissions.checkOverlayPermission(this)) {
                enableLockScreen();
            } else {
                UtilsLib.showToast(this, getString(R.string.lbl_alert_overlay_permission_denied));
                if (lockStateListener != null) {
                    lockStateListener.onLockSettingsChanged(false, "LOCK_SETTINGS");
                }
            }
        }
    }

    @Override
    public void onNavigationDrawerItemSelected(int position) {
        if (position == 0) {
            openMyLocation();
        } else {
            // Home: close the detail screens.
            getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    public void openMyLocation() {
        startActivityForResult(new Intent(this, MyLocationActivity.class), REQUEST_MY_LOCATION);
    }

    public void openRadarScreen() {
        Intent intent = new Intent(this, RadarActivity.class);
        Address address = currentAddress();
        if (address != null && !address.isAdView()) {
            intent.putExtra("ADDRESS_ID", ApplicationModules.getAddressId(address));
        }
        intent.putExtra("HIDE_RATE", networkError);
        startActivityForResult(intent, REQUEST_RADAR);
    }

    public void showFragment(Fragment fragment, boolean addToBackStack) {
        container.setVisibility(View.VISIBLE);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction().replace(R.id.fl_container, fragment);
        if (addToBackStack) {
            transaction.addToBackStack(null);
        }
        transaction.commit();
    }

    private void onBackStackChanged() {
        if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
            container.setVisibility(View.GONE);
        }
        updateDrawerLock();
    }

    /** The drawer stays closed while a detail screen is shown. */
    private void updateDrawerLock() {
        drawerLayout.setDrawerLockMode(getSupportFragmentManager().getBackStackEntryCount() > 0
                ? DrawerLayout.LOCK_MODE_LOCKED_CLOSED : DrawerLayout.LOCK_MODE_UNLOCKED);
    }

    public void setNavigationClickable(boolean clickable) {
        if (clickable) {
            updateDrawerLock();
        } else {
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow of a detail screen's toolbar.
        if (item.getItemId() == android.R.id.home && getSupportFragmentManager().getBackStackEntryCount() > 0) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    public void setTitleText(String title) {
        tvTitle.setText(title);
    }

    public View getLockText() {
        return tvLockText;
    }

    public void setLockStateListener(LockSettingsListener listener) {
        lockStateListener = listener;
    }

    /** The drawer switched the lock screen: the lock text shows the state. */
    @Override
    public void onLockSettingsChanged(boolean isLockOn, String source) {
        tvLockText.setText(isLockOn ? R.string.lbl_lock_screen_on : R.string.lbl_lock_screen_off);
    }

    /** The overlay permission the drawer's lock toggle asked for was granted: turns the lock screen on as the toggle does. */
    private void enableLockScreen() {
        PreferenceHelper.saveBooleanSPR("KEY_LOCK_SCREEN", true, this);
        Toast.makeText(this, R.string.msg_lock_screen_on, Toast.LENGTH_LONG).show();
        startService(new Intent(this, ServiceLockScreen.class));
        onLockSettingsChanged(true, "LOCK_SETTINGS");
        if (lockStateListener != null) {
            lockStateListener.onLockSettingsChanged(true, "LOCK_SETTINGS");
        }
        checkAutoStartManager();
    }

    /**
     * icon: a weather icon of the forecast, "ADD_LOCATION_BACKGROUND" or "DEFAULT_BACKGROUND".
     */
    public void setLiveBackground(String icon) {
        LiveBackgroundRes background = getLiveBackground(icon);
        ivLiveBackground.setImageResource(background.getVideoBackgroundRes());
        toolbar.setBackgroundResource(background.getColorBackgroundRes());
    }

    private static LiveBackgroundRes getLiveBackground(String icon) {
        switch (icon == null ? "" : icon) {
            case "ADD_LOCATION_BACKGROUND":
                return new LiveBackgroundRes(R.color.live_add_location, R.drawable.bg_live_add_location);
            case "clear-day":
                return new LiveBackgroundRes(R.color.live_clear_day, R.drawable.bg_live_clear_day);
            case "clear-night":
                return new LiveBackgroundRes(R.color.live_clear_night, R.drawable.bg_live_clear_night);
            case "partly-cloudy-day":
                return new LiveBackgroundRes(R.color.live_partly_cloudy_day, R.drawable.bg_live_partly_cloudy_day);
            case "partly-cloudy-night":
                return new LiveBackgroundRes(R.color.live_partly_cloudy_night, R.drawable.bg_live_partly_cloudy_night);
            case "cloudy":
            case "fog":
            case "wind":
                return new LiveBackgroundRes(R.color.live_cloudy, R.drawable.bg_live_cloudy);
            case "rain":
            case "sleet":
                return new LiveBackgroundRes(R.color.live_rain, R.drawable.bg_live_rain);
            case "snow":
                return new LiveBackgroundRes(R.color.live_snow, R.drawable.bg_live_snow);
            default:
                return new LiveBackgroundRes(R.color.live_default, R.drawable.bg_live_default);
        }
    }

    /**
     * The auto-start warning shows while some background work is on and the phone's maker screen
     * that allows it has not been opened yet.
     */
    public void checkAutoStartManager() {
        boolean backgroundWork = WeatherUtils.isOngoingNotificationEnabled(this) || WeatherUtils.isLockScreenEnabled(this)
                || WeatherUtils.isDailyNotificationEnabled(this) || WeatherUtils.isAutoUpdateEnabled(this);
        boolean warn = backgroundWork && AutoStartUtils.shouldCheckAutoStart(this)
                && !PreferenceHelper.getBooleanSPR("KEY_AUTO_START_OPENED", this);
        ivWarningAutoStartManager.setVisibility(warn ? View.VISIBLE : View.GONE);
        if (navigationDrawerFragment != null) {
            if (warn) {
                navigationDrawerFragment.showAutoStartManager();
            } else {
                navigationDrawerFragment.updateAutoStartVisibility();
            }
        }
    }

    void showDialogAutoStartManager() {
        new MaterialDialog.Builder(this)
                .title(R.string.drawer_auto_start_manager)
                .content(R.string.lbl_enable_auto_start_content)
                .negativeText(R.string.button_cancel)
                .positiveText(R.string.txt_open_settings)
                .onPositive((dialog, which) -> AutoStartUtils.openAutoStartSettings(this, autoStartListener))
                .show();
    }

    /** Daily news shows over other apps, so it asks for the overlay permission when that is missing. */
    public void showNewsPermissionDialog(boolean cancelable) {
        if (RuntimePermissions.checkOverlayPermission(this)) {
            return;
        }
        new MaterialDialog.Builder(this)
                .title(R.string.lbl_today_weather_news)
                .content(R.string.lbl_description_today_weather_news_permission)
                .cancelable(cancelable)
                .negativeText(R.string.button_cancel)
                .positiveText(R.string.lbl_grant)
                .onPositive((dialog, which) -> {
                    openAppSettings = true;
                    RuntimePermissions.requestOverlayPermission(this);
                })
                .show();
    }

    /** Taps on the splash and loading overlays stop there. */
    void fakeClick() {
    }
}
