/*
 * Shows a weather map page in a WebView centred on one saved address, with a drop menu to switch
 * the overlay layer, a drawer menu, previous and next address buttons and an optional banner ad.
 * onCreate reads the saved overlay type and the intent extras, then hands the address id to
 * RadarPresenter, which answers through the RadarEventListener callbacks onAddressSelected and
 * setNavigationButtonsVisible. The first address loads the whole page through loadWindyMap; after
 * that, addresses only run JavaScript that recentres the map and reapplies the layer, and
 * pageLoaded decides which path runs. The forecast button, the drawer and back with an empty
 * fragment back stack all leave through finishWithResult, which returns the current address and
 * whether the address list changed.
 */
package com.valmelin.weather.widget.radar.activities.radar;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.google.android.gms.ads.AdListener;
import com.valmelin.weather.widget.radar.AppConfig;
import com.valmelin.weather.widget.radar.activities.MyLocationActivity;
import com.valmelin.weather.widget.radar.activities.radar.views.RadarTypeMenuView;
import com.valmelin.weather.widget.radar.base.BaseActivity;
import com.valmelin.weather.widget.radar.database.PreferenceHelper;
import com.valmelin.weather.widget.radar.fragments.NavigationMenuRadar;
import com.valmelin.weather.widget.radar.models.location.Address;
import com.valmelin.weather.widget.radar.models.radar.RadarType;
import com.valmelin.weather.widget.radar.util.AdHelper;
import com.valmelin.weather.widget.radar.util.NavigationMenus.NavigationItem;
import com.valmelin.weather.widget.radar.util.WeatherUtils;
import com.valmelin.weather.widget.radar.layers.WeatherRadarTypes;
import com.valmelin.weather.widget.radar.layers.WeatherRadarTypes.OverlayType;
import com.valmelin.weather.widget.radar.weather.BannerHolder;
import com.utility.DebugLog;
import com.utility.UtilsLib;

import simple.weather.forecastandradar.R;

/**
 * Implements RadarEventListener so the presenter, the overlay menu view and the navigation drawer
 * can all call back into this one object.
 */
public class RadarActivity extends BaseActivity implements RadarEventListener {

    /**
     * The drawer fragment is added under this tag, and onActivityResult finds it again by the same
     * tag to hand on request 1102.
     */
    private static final String TAG_NAVIGATION_MENU = "TAG_NAVIGATION_MENU";
    /**
     * ADDRESS_ID and HIDE_RATE are read from the starting intent, ADDRESS_NAME and
     * KEY_ADDRESS_LIST_BE_CHANGED are written to the result, and KEY_FORMATTED_ADDRESS is read
     * from MyLocationActivity's result.
     */
    private static final String ADDRESS_ID = "ADDRESS_ID";
    private static final String ADDRESS_NAME = "ADDRESS_NAME";
    private static final String HIDE_RATE = "HIDE_RATE";
    /**
     * Used as both key and value, because callers only test whether the key is present.
     */
    private static final String KEY_ADDRESS_LIST_BE_CHANGED = "KEY_ADDRESS_LIST_BE_CHANGED";
    private static final String KEY_FORMATTED_ADDRESS = "KEY_FORMATTED_ADDRESS";

    /**
     * Package-private because the binding class in this package assigns these fields directly;
     * they are null after unbind.
     */
    @BindView(R.id.tv_address_radar) TextView tvAddressRadar;
    @BindView(R.id.tv_type_radar) TextView tvTypeRadar;
    @BindView(R.id.iv_drop_menu) ImageView ivDropMenu;
    @BindView(R.id.iv_close_radar) ImageView ivCloseRadar;
    @BindView(R.id.web_view_radar) WebView webViewRadar;
    @BindView(R.id.tv_progress) TextView tvProgress;
    @BindView(R.id.rl_progress) RelativeLayout rlProgress;
    @BindView(R.id.fr_drop_menu_radar) FrameLayout frDropMenuRadar;

    @BindView(R.id.ll_ads_radar) LinearLayout llAdsRadar;
    @BindView(R.id.drawer_layout_radar) DrawerLayout drawerLayoutRadar;
    @BindView(R.id.iv_previous_radar) ImageView ivPreviousRadar;
    @BindView(R.id.iv_next_radar) ImageView ivNextRadar;

    private Context context;
    private RadarPresenter presenter;
    private String addressId;
    /**
     * Created lazily by whichever of scheduleStopLoading or onPageFinished runs first; it carries
     * the stop timeout and the delayed overlay and centring tasks.
     */
    private Handler progressHandler;
    /**
     * Tracks whether the overlay drop menu is showing; toggleDropMenu flips it, and the reload and
     * type-selected paths reset it to false.
     */
    private boolean menuOpen = false;
    /**
     * False until the first onPageFinished; while false, onAddressSelected loads the full page
     * instead of recentring through JavaScript.
     */
    private boolean pageLoaded = false;
    private boolean hideRate = false;
    /**
     * Set when MyLocationActivity reports a changed list; finishWithResult then adds the change
     * flag to the result.
     */
    private boolean addressListChanged = false;
    /**
     * The current map centre; 0,0 until an address arrives, and reused by reload and by the
     * delayed centring tasks.
     */
    private double latitude = 0;
    private double longitude = 0;
    /**
     * The overlay key being shown; onCreate replaces the default with the saved preference, and
     * onRadarTypeSelected updates it.
     */
    private String radarType = WeatherRadarTypes.defaultOverlay;

    // Gives up on a page that is still loading when the timeout fires.
    Runnable stopLoadingTask = new Runnable() {
        @Override
        public void run() {
            // Does nothing once the WebView field has been cleared.
            if (webViewRadar != null) {
                webViewRadar.stopLoading();
                rlProgress.setVisibility(View.GONE);
            }
        }
    };

    /**
     * Views are bound and radarType and addressId are read before the presenter is created and
     * started, because the presenter takes the address id and the later page load uses radarType.
     */
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_radar);
        ButterKnife.bind(this);
        context = this;
        radarType = PreferenceHelper.getRadarType(context);
        readIntentExtras();
        presenter = new RadarPresenter(context, addressId);
        presenter.attachView(this);
        presenter.start();
        loadAds();
        {
            tvTypeRadar.setText(WeatherRadarTypes.getLayerTitle(context, radarType));
            NavigationMenuRadar navigationMenu = NavigationMenuRadar.newInstance(hideRate);
            WeatherUtils.addFragment(
                    getSupportFragmentManager(),
                    TAG_NAVIGATION_MENU,
                    navigationMenu, R.id.fr_navigation_menu_radar);
            navigationMenu.setListener(this);
        }
    }

    /**
     * Leaves addressId null and hideRate false when the intent has no extras or lacks those keys.
     */
    private void readIntentExtras() {
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            if (bundle.containsKey(ADDRESS_ID)) {
                addressId = getIntent().getStringExtra(ADDRESS_ID);
            }
            if (bundle.containsKey(HIDE_RATE)) {
                hideRate = bundle.getBoolean(HIDE_RATE);
            }
        }
    }

    @OnClick(R.id.btn_menu_radar) void onMenuClicked() {
        drawerLayoutRadar.openDrawer(GravityCompat.START);
    }

    @OnClick(R.id.tv_address_radar) void onOpenMyLocation() {
        // Request code 110 is the one onActivityResult matches for address-list results.
        startActivityForResult(new Intent(context, MyLocationActivity.class), 110);
    }

    /**
     * The previous, next and forecast buttons only show a toast when there is no network.
     */
    @OnClick(R.id.iv_next_radar) void onNextAddress() {
        if (!UtilsLib.isNetworkConnect(context)) {
            UtilsLib.showToast(context, context.getString(R.string.network_not_found));
            return;
        }
        presenter.showNextAddress();
    }

    @OnClick(R.id.iv_previous_radar) void onPreviousAddress() {
        if (!UtilsLib.isNetworkConnect(context)) {
            UtilsLib.showToast(context, context.getString(R.string.network_not_found));
            return;
        }
        presenter.showPreviousAddress();
    }

    @OnClick(R.id.fab_weather_forecast) void onShowWeatherForecast() {
        if (!UtilsLib.isNetworkConnect(context)) {
            UtilsLib.showToast(context, context.getString(R.string.network_not_found));
            return;
        }
        finishWithResult();
    }

    /**
     * Recentres on the stored coordinates and reapplies the current layer through JavaScript
     * rather than reloading the page, then forces the drop menu closed.
     */
    @OnClick(R.id.btn_radar_reload) void onReload() {
        loadLocation(latitude, longitude);
        menuOpen = false;
        hideDropMenu();
    }

    /**
     * The open arrow and the close icon both toggle the same menu; showDropMenu and hideDropMenu
     * swap which of the two is visible.
     */
    @OnClick({ R.id.iv_drop_menu, R.id.iv_close_radar }) void onShowMenuRadarOverlayType() {
        toggleDropMenu();
    }

    /**
     * Called from RadarTypeMenuView: closes the menu, switches the layer in the loaded page and
     * keeps the new key in radarType so later recentring reapplies it.
     */
    @Override public void onRadarTypeSelected(RadarType radarType) {
        menuOpen = false;
        tvTypeRadar.setText(radarType.title);
        hideDropMenu();
        this.radarType = radarType.type;
        WeatherRadarTypes.changeLayer(context, webViewRadar, radarType.type);
    }

    /**
     * Each restore hook reapplies the metric only when the saved overlay type, read from
     * preferences rather than from radarType, is the matching layer, so other layers are left
     * alone.
     */
    @Override public void restoreTemperatureOverlay() {
        super.restoreTemperatureOverlay();
        if (PreferenceHelper.getRadarType(context).equals(OverlayType.TEMPERATURE.toString())) {
            WeatherRadarTypes.changeMetric(context, webViewRadar, OverlayType.TEMPERATURE.toString());
        }
    }

    @Override public void restoreWindOverlay() {
        super.restoreWindOverlay();
        // Wind and waves share this hook and pass the saved type through unchanged.
        if (PreferenceHelper.getRadarType(context).equals(OverlayType.WIND.toString())
                || PreferenceHelper.getRadarType(context).equals(OverlayType.WAVES.toString())) {
            WeatherRadarTypes.changeMetric(context, webViewRadar, PreferenceHelper.getRadarType(context));
        }
    }

    @Override public void restorePressureOverlay() {
        super.restorePressureOverlay();
        if (PreferenceHelper.getRadarType(context).equals(OverlayType.PRESSURE.toString())) {
            WeatherRadarTypes.changeMetric(context, webViewRadar, OverlayType.PRESSURE.toString());
        }
    }

    @Override public void restoreRainSnowOverlay() {
        super.restoreRainSnowOverlay();
        // Rain and clouds share this hook, as both follow the precipitation unit.
        if (PreferenceHelper.getRadarType(context).equals(OverlayType.RAIN_SNOW.toString())
                || PreferenceHelper.getRadarType(context).equals(OverlayType.CLOUDS.toString())) {
            WeatherRadarTypes.changeMetric(context, webViewRadar, PreferenceHelper.getRadarType(context));
        }
    }

    /**
     * The formatted address becomes addressId, which finishWithResult returns as ADDRESS_NAME.
     */
    @Override public void onAddressSelected(Address address) {
        addressId = address.getFormatted_address();
        tvAddressRadar.setText(address.getFormatted_address());
        tvTypeRadar.setText(WeatherRadarTypes.getLayerTitle(context, PreferenceHelper.getRadarType(context)));
        latitude = address.getGeometry().getLocation().getLat();
        longitude = address.getGeometry().getLocation().getLng();
        if (!pageLoaded) {
            loadWindyMap();
        } else {
            loadLocation(latitude, longitude);
        }
    }

    /**
     * Recentres the map through JavaScript and reapplies radarType; for example lat 51.5 and lng
     * -0.12 run javascript:W.maps.setView([51.5,-0.12]). Any exception is printed and swallowed.
     */
    public void loadLocation(double latitude, double longitude) {
        try {
            this.latitude = latitude;
            this.longitude = longitude;
            webViewRadar.loadUrl("javascript:W.maps.setView([" + latitude + "," + longitude + "])");
            WeatherRadarTypes.changeLayer(context, webViewRadar, radarType);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override public void setNavigationButtonsVisible(boolean visible) {
        // Previous and next are always shown or hidden together.
        if (visible) {
            ivNextRadar.setVisibility(View.VISIBLE);
            ivPreviousRadar.setVisibility(View.VISIBLE);
        } else {
            ivNextRadar.setVisibility(View.GONE);
            ivPreviousRadar.setVisibility(View.GONE);
        }
    }

    /**
     * Any item, null included, first closes an open drawer. HOME replaces addressId with the
     * presenter's current address before returning it, WEATHER_FORECAST returns addressId as it
     * is, and other items do nothing more.
     */
    @Override public void onNavigationSelected(NavigationItem item) {
        if (drawerLayoutRadar.isDrawerOpen(GravityCompat.START)) {
            drawerLayoutRadar.closeDrawer(GravityCompat.START);
        }
        if (item == null) {
            return;
        }
        if (item == NavigationItem.HOME) {
            addressId = presenter.getCurrentAddress();
            finishWithResult();
            return;
        }
        if (item == NavigationItem.MANAGER_LOCATION) {
            startActivityForResult(new Intent(context, MyLocationActivity.class), 110);
            return;
        }
        if (item == NavigationItem.WEATHER_FORECAST) {
            finishWithResult();
        }
    }

    public void finishWithResult() {
        Intent intent = new Intent();
        // Null if no address was ever selected and none came with the intent.
        intent.putExtra(ADDRESS_NAME, addressId);
        if (addressListChanged) {
            intent.putExtra(KEY_ADDRESS_LIST_BE_CHANGED, KEY_ADDRESS_LIST_BE_CHANGED);
        }
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    @SuppressLint("SetJavaScriptEnabled")
    public void loadWindyMap() {
        webViewRadar.getSettings().setJavaScriptEnabled(true);
        String url =
                "https://embed.windy.com/embed2.html?lat="
                        + (latitude)
                        + "&lng="
                        + (longitude)
                        + "&overlay="
                        + WeatherRadarTypes.toOverlayKey(radarType);
        webViewRadar.loadUrl(url);
        webViewRadar.setBackgroundColor(Color.TRANSPARENT);
        webViewRadar.getSettings().setGeolocationEnabled(true);
        webViewRadar.getSettings().setSupportZoom(true);
        webViewRadar.getSettings().setAllowContentAccess(true);
        try {
            webViewRadar.onResume();
        } catch (Exception e) {
            e.printStackTrace();
        }
        webViewRadar.setWebChromeClient(new WebChromeClient() {

            @Override
            @SuppressLint("DefaultLocale") public void onProgressChanged(WebView view, int progress) {
                try {
                    tvProgress.setText(String.format("%d%%", progress));
                } catch (Exception ignored) {
                }
            }

            // Hides the map and reports no network, but still returns super's answer.
            @Override public boolean onJsTimeout() {
                if (webViewRadar != null) {
                    webViewRadar.setVisibility(View.GONE);
                    UtilsLib.showToast(getContext(), R.string.network_not_found);
                }
                return super.onJsTimeout();
            }
        });
        webViewRadar.setWebViewClient(new WebViewClient() {
            // Every page start hides the map behind the progress panel and restarts the 90-second
            // stop timeout.
            @Override public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                webViewRadar.setVisibility(View.INVISIBLE);
                rlProgress.setVisibility(View.VISIBLE);
                scheduleStopLoading();
                DebugLog.loge("\n" + url);
            }

            // Cancels the pending timeout and reveals the map; the handler is created here if
            // needed, because the delayed work below posts to it.
            @Override public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                DebugLog.loge("\n" + url);
                try {
                    if (progressHandler == null) {
                        progressHandler = new Handler();
                    }
                    progressHandler.removeCallbacks(stopLoadingTask);
                } catch (Exception ignored) {
                }
                if (rlProgress != null) {
                    rlProgress.setVisibility(View.GONE);
                    webViewRadar.setVisibility(View.VISIBLE);
                }
                // Only on the first load: apply the overlay and centre the map once the page has settled.
                if (!pageLoaded) {
                    pageLoaded = true;
                    progressHandler.postDelayed(
                            () -> applyTemperatureOverlay(), 2500);
                }
            }

            // Runs changeMetric for temperature only when radarType is some other layer, then
            // centres the map and centres it again 1.5 s later; with the 2.5 s delay above,
            // centring runs about 2.5 s and 4 s after the first page finish. The rlProgress check
            // skips all of it once the views are cleared.
            private void applyTemperatureOverlay() {
                if (rlProgress != null) {
                    if (!radarType.equalsIgnoreCase(OverlayType.TEMPERATURE.toString())) {
                        WeatherRadarTypes.changeMetric(context, webViewRadar, OverlayType.TEMPERATURE.toString());
                    }
                    loadLocation(latitude, longitude);
                    progressHandler.postDelayed(()-> refreshLocation(), 1500);
                }
            }
            private void refreshLocation() {
                loadLocation(latitude, longitude);
            }

            // super runs first, then the request is cancelled, so a page with a certificate error
            // does not load.
            @Override public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                super.onReceivedSslError(view, handler, error);
                handler.cancel();
            }

            // Load and HTTP errors are only logged with an empty message and don't change what is
            // visible.
            @Override public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                DebugLog.loge("");
            }

            @Override public void onReceivedHttpError(WebView view, WebResourceRequest request,
                    WebResourceResponse errorResponse) {
                super.onReceivedHttpError(view, request, errorResponse);
                DebugLog.loge("");
            }
        });
    }

    /**
     * Opening needs a network connection but closing does not: with no network, a closed menu
     * stays closed and a toast is shown, while an open one can still be closed.
     */
    private void toggleDropMenu() {
        if (!menuOpen && !UtilsLib.isNetworkConnect(context)) {
            UtilsLib.showToast(context, context.getString(R.string.network_not_found));
            return;
        }
        menuOpen = !menuOpen;
        if (menuOpen) {
            showDropMenu();
        } else {
            hideDropMenu();
        }
    }

    /**
     * Adds a new RadarTypeMenuView on each open; hideDropMenu removes all children, so each open
     * shows one menu.
     */
    private void showDropMenu() {
        frDropMenuRadar.setVisibility(View.VISIBLE);
        ivCloseRadar.setVisibility(View.VISIBLE);
        ivDropMenu.setVisibility(View.GONE);
        if (frDropMenuRadar != null) {
            RadarTypeMenuView radarTypeMenuView = new RadarTypeMenuView(getContext(), this);
            frDropMenuRadar.addView(radarTypeMenuView);
        }
    }

    private void hideDropMenu() {
        frDropMenuRadar.removeAllViews();
        frDropMenuRadar.setVisibility(View.GONE);
        ivCloseRadar.setVisibility(View.GONE);
        ivDropMenu.setVisibility(View.VISIBLE);
    }

    /**
     * Replaces any earlier timeout so only the latest page start counts; 90 * 1000 ms is 90
     * seconds.
     */
    private void scheduleStopLoading() {
        if (progressHandler == null) {
            progressHandler = new Handler();
        }
        progressHandler.removeCallbacks(stopLoadingTask);
        progressHandler.postDelayed(stopLoadingTask, 90 * 1000);
    }

    /**
     * Runs only when ads are enabled and the network is up at creation; the banner is kept in the
     * shared BannerHolder.radarBanner field, hidden when loading fails and shown when it loads.
     */
    public void loadAds() {
        if (AppConfig.adsEnabled && UtilsLib.isNetworkConnect(context)) {
            BannerHolder.radarBanner = AdHelper.createBannerAd(getContext(), new AdListener() {
                @Override public void onAdFailedToLoad(int errorCode) {
                    super.onAdFailedToLoad(errorCode);
                    if (BannerHolder.radarBanner != null) {
                        BannerHolder.radarBanner.setVisibility(View.GONE);
                    }
                }

                @Override public void onAdLoaded() {
                    super.onAdLoaded();
                    if (BannerHolder.radarBanner != null) {
                        BannerHolder.radarBanner.setVisibility(View.VISIBLE);
                    }
                }
            });
            AdHelper.addBannerToLayout(llAdsRadar, BannerHolder.radarBanner);
        }
    }

    /**
     * For request 110 with RESULT_OK, a changed list makes the presenter reload around the current
     * addressId and notifies other components, while a returned formatted address reloads around
     * that address; when both extras are present, both reloads run and the formatted address runs
     * last.
     */
    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK && requestCode == 110) {
            if (data.hasExtra(KEY_ADDRESS_LIST_BE_CHANGED)) {
                addressListChanged = true;
                presenter.reloadAddresses(addressId);
                WeatherUtils.notifyAddressListChanged(this);
            }
            if (data.hasExtra(KEY_FORMATTED_ADDRESS)) {
                String address = data.getStringExtra(KEY_FORMATTED_ADDRESS);
                presenter.reloadAddresses(address);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
        // The drawer asks for the overlay permission through this activity (request 1102), so its
        // answer is handed on to the drawer.
        Fragment navigationMenu = getSupportFragmentManager().findFragmentByTag(TAG_NAVIGATION_MENU);
        if (requestCode == 1102 && navigationMenu != null) {
            navigationMenu.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Back first closes an open drawer, then pops fragment back stack entries, and only then
     * returns the result.
     */
    @Override public void onBackPressed() {
        if (drawerLayoutRadar.isDrawerOpen(GravityCompat.START)) {
            drawerLayoutRadar.closeDrawer(GravityCompat.START);
        } else if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            super.onBackPressed();
        } else {
            finishWithResult();
        }
    }

    @Override protected void onDestroy() {
        // Teardown errors are swallowed so super.onDestroy always runs. Pending stop, overlay and
        // centring tasks go with the screen.
        try {
            if (progressHandler != null) progressHandler.removeCallbacksAndMessages(null);
            presenter.detachView();
            webViewRadar.stopLoading();
        } catch (Exception ignored) {
        }
        super.onDestroy();
    }
}
