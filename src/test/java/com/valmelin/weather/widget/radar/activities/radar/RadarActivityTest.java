/*
 * Tests RadarActivity, which shows a weather map in a WebView for the saved places, and
 * RadarPresenter, which orders those places. The RecordingWebView shadow logs every loadUrl, so
 * tests can check the javascript: commands the screen sends once the page reports finished.
 * finishPageLoad fakes that callback and then clears the log. setUp saves Oslo then Bergen, so the
 * screen opens on Oslo and next moves to Bergen. Overlay-permission requests carry code 1102 and
 * are answered through answerOverlayRequest. The presenter test drives a proxy view that records
 * the callbacks it receives in calls.
 */
package com.valmelin.weather.widget.radar.activities.radar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import com.valmelin.weather.widget.radar.activities.MyLocationActivity;
import com.valmelin.weather.widget.radar.database.Preference;
import com.valmelin.weather.widget.radar.database.PreferenceHelper;
import com.valmelin.weather.widget.radar.models.location.Address;
import com.valmelin.weather.widget.radar.models.location.Geometry;
import com.valmelin.weather.widget.radar.models.location.Location;
import com.valmelin.weather.widget.radar.service.ServiceLockScreen;
import com.valmelin.weather.widget.radar.util.WeatherUtils;
import com.valmelin.weather.widget.radar.weather.updaters.PrecipitationUpdater;
import com.valmelin.weather.widget.radar.weather.updaters.PressureUpdater;
import com.valmelin.weather.widget.radar.weather.updaters.WindSpeedUpdater;
import com.utility.SharedPreference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import simple.weather.forecastandradar.R;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RadarActivityTest.RecordingWebView.class)
public class RadarActivityTest {

    /** Keeps every URL and script the app hands to a WebView (the map page itself never loads). */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        /**
         * Static because Robolectric creates the shadow instances itself; setUp clears it so each
         * test starts with an empty log.
         */
        static final List<String> loaded = new ArrayList<>();

        @Implementation
        @Override
        protected void loadUrl(String url) {
            loaded.add(url);
            // Calling super keeps ShadowWebView's last loaded URL current, which many assertions
            // read.
            super.loadUrl(url);
        }
    }

    private Context context;
    private ActivityController<RadarActivity> controller;
    private RadarActivity activity;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        RecordingWebView.loaded.clear();
        // Oslo ends up at index 0 and Bergen at index 1 in every test.
        Preference.addAddress(context, place("Oslo, Norway", 59.91, 10.75));
        Preference.addAddress(context, place("Bergen, Norway", 60.39, 5.32));
    }

    private static Address place(String name, double lat, double lng) {
        Address address = new Address(name, false);
        address.setGeometry(new Geometry(new Location(lat, lng)));
        return address;
    }

    private void open(Intent intent) {
        controller = Robolectric.buildActivity(RadarActivity.class, intent).setup();
        activity = controller.get();
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private <T extends View> T view(int id) {
        return activity.findViewById(id);
    }

    private void click(int id) {
        view(id).performClick();
        idle();
    }

    /** The page-finished callback the real map page would give. */
    private void finishPageLoad() {
        WebView webView = view(R.id.web_view_radar);
        shadowOf(webView).getWebViewClient().onPageFinished(webView, shadowOf(webView).getLastLoadedUrl());
        idle();
        // Clearing after the callback drops what the load itself sent, so later checks see only
        // the scripts the tested action sent.
        RecordingWebView.loaded.clear();
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    @Test
    public void opensOnFirstPlaceMapWithSavedLayer() {
        open(new Intent(context, RadarActivity.class));

        WebView webView = view(R.id.web_view_radar);
        // The first load carries the place's latitude and longitude and the wind overlay, the
        // layer used when none has been stored.
        assertEquals("https://embed.windy.com/embed2.html?lat=59.91&lng=10.75&overlay=wind",
                shadowOf(webView).getLastLoadedUrl());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertEquals("Oslo, Norway", text(R.id.tv_address_radar));
        assertEquals("Wind", text(R.id.tv_type_radar));
        assertEquals(View.VISIBLE, view(R.id.iv_next_radar).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.iv_previous_radar).getVisibility());
        ViewGroup ads = view(R.id.ll_ads_radar);
        assertEquals("the unfilled banner hides", View.GONE, ads.getChildAt(0).getVisibility());
    }

    @Test
    public void opensOnThePlaceNamedInTheIntent() {
        // ADDRESS_ID selects the place by its formatted address, so Bergen opens even though Oslo
        // is saved first.
        open(new Intent(context, RadarActivity.class).putExtra("ADDRESS_ID", "Bergen, Norway"));

        assertEquals("https://embed.windy.com/embed2.html?lat=60.39&lng=5.32&overlay=wind",
                shadowOf((WebView) view(R.id.web_view_radar)).getLastLoadedUrl());
        assertEquals("Bergen, Norway", text(R.id.tv_address_radar));
    }

    @Test
    public void layerPickSendsOverlayAndUnitScriptsAndIsRemembered() {
        open(new Intent(context, RadarActivity.class));
        finishPageLoad();

        click(R.id.iv_drop_menu);
        ViewGroup menu = view(R.id.fr_drop_menu_radar);
        assertEquals(View.VISIBLE, menu.getVisibility());
        ViewGroup rows = (ViewGroup) menu.getChildAt(0);
        // The menu's first child holds eight layer rows, and row index 2 is temperature.
        assertEquals(8, rows.getChildCount());
        rows.getChildAt(2).performClick(); // TEMPERATURE
        idle();

        assertEquals(View.GONE, menu.getVisibility());
        assertEquals("Temperature", text(R.id.tv_type_radar));
        // The choice is stored as TEMPERATURE; the next screen reads it back to build its first
        // URL with the temp overlay.
        assertEquals("TEMPERATURE", PreferenceHelper.getRadarType(context));
        // After the page has loaded, a layer pick goes out as two scripts: one switching the
        // overlay, one setting its unit.
        assertTrue(RecordingWebView.loaded.contains("javascript:W.store.set('overlay', 'temp')"));
        assertTrue(RecordingWebView.loaded.contains("javascript:W.overlays.temp.setMetric('°C')"));

        // A new screen starts on the remembered layer.
        controller.pause().stop().destroy();
        open(new Intent(context, RadarActivity.class));
        assertTrue(shadowOf((WebView) view(R.id.web_view_radar)).getLastLoadedUrl().endsWith("&overlay=temp"));
        assertEquals("Temperature", text(R.id.tv_type_radar));
    }

    @Test
    public void nextAndPreviousMoveTheLoadedMapByScript() {
        open(new Intent(context, RadarActivity.class));
        finishPageLoad();

        click(R.id.iv_next_radar);
        assertEquals("Bergen, Norway", text(R.id.tv_address_radar));
        assertTrue(RecordingWebView.loaded.contains("javascript:W.maps.setView([60.39,5.32])"));
        assertTrue(RecordingWebView.loaded.contains("javascript:W.store.set('overlay', 'wind')"));
        // Moving between places only re-centres the already loaded map by script: no https URL is
        // loaded again.
        assertFalse(RecordingWebView.loaded.stream().anyMatch(url -> url.startsWith("https:")));

        click(R.id.iv_previous_radar);
        assertEquals("Oslo, Norway", text(R.id.tv_address_radar));
        assertTrue(RecordingWebView.loaded.contains("javascript:W.maps.setView([59.91,10.75])"));
    }

    @Test
    public void reloadRecentresAndClosesTheLayerMenu() {
        open(new Intent(context, RadarActivity.class));
        finishPageLoad();
        click(R.id.iv_drop_menu);

        // Reload re-centres on the shown place, Oslo, and closes the open layer menu.
        click(R.id.btn_radar_reload);
        assertEquals(View.GONE, view(R.id.fr_drop_menu_radar).getVisibility());
        assertTrue(RecordingWebView.loaded.contains("javascript:W.maps.setView([59.91,10.75])"));

        // One tap opens the menu again.
        click(R.id.iv_drop_menu);
        assertEquals(View.VISIBLE, view(R.id.fr_drop_menu_radar).getVisibility());
    }

    @Test
    public void forecastButtonReturnsTheShownPlace() {
        open(new Intent(context, RadarActivity.class));
        // Next moves to Bergen first, so the result names the place on screen rather than the
        // first saved one.
        click(R.id.iv_next_radar);

        click(R.id.fab_weather_forecast);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals("Bergen, Norway", result.getStringExtra("ADDRESS_NAME"));
        // The place list was not changed here, so the list-changed extra is absent.
        assertFalse(result.hasExtra("KEY_ADDRESS_LIST_BE_CHANGED"));
    }

    @Test
    public void backAfterAChangedPlaceListReportsTheChange() {
        open(new Intent(context, RadarActivity.class));
        click(R.id.tv_address_radar);
        Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(MyLocationActivity.class.getName(), started.getComponent().getClassName());

        // The location screen deleted Oslo and returns.
        Preference.removeDataBase(context, 0);
        // With Oslo deleted only Bergen is left, so the screen shows Bergen and hides the next
        // arrow; it keeps the list-changed flag and reports it on back.
        shadowOf(activity).receiveResult(started, Activity.RESULT_OK,
                new Intent().putExtra("KEY_ADDRESS_LIST_BE_CHANGED", "KEY_ADDRESS_LIST_BE_CHANGED"));
        idle();
        assertEquals("Bergen, Norway", text(R.id.tv_address_radar));
        assertEquals(View.GONE, view(R.id.iv_next_radar).getVisibility());

        activity.onBackPressed();
        Intent result = shadowOf(activity).getResultIntent();
        assertTrue(activity.isFinishing());
        assertEquals("Bergen, Norway", result.getStringExtra("ADDRESS_NAME"));
        assertTrue(result.hasExtra("KEY_ADDRESS_LIST_BE_CHANGED"));
    }

    @Test
    public void drawerHomeAndSavedPlacesRows() {
        open(new Intent(context, RadarActivity.class));

        // The saved-places row opens the place screen and leaves the radar screen open; the home
        // row then finishes with the shown place, Oslo.
        click(R.id.llLocation);
        assertEquals(MyLocationActivity.class.getName(),
                shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());
        assertFalse(activity.isFinishing());

        click(R.id.llHome);
        assertTrue(activity.isFinishing());
        assertEquals("Oslo, Norway", shadowOf(activity).getResultIntent().getStringExtra("ADDRESS_NAME"));
    }

    @Test
    public void unitChangeReappliesTheMetricOfTheShownLayerOnly() {
        open(new Intent(context, RadarActivity.class));
        WebView webView = view(R.id.web_view_radar);
        SharedPreference.setString(context, "WIND_SPEED_UNIT", "Mph");

        // The updaters are called statically and reach the open screen; a pressure change sends
        // nothing while wind is shown, so the last URL is still the https page.
        PressureUpdater.update(); // the wind layer is shown: nothing to send
        assertTrue(shadowOf(webView).getLastLoadedUrl().startsWith("https:"));
        WindSpeedUpdater.update();
        // The stored Mph is sent in lower case as the wind layer's metric.
        assertEquals("javascript:W.overlays.wind.setMetric('mph')", shadowOf(webView).getLastLoadedUrl());

        // The clouds layer follows the precipitation unit.
        PreferenceHelper.saveStringSPR("KEY_RADAR_TYPE", "CLOUDS", context);
        SharedPreference.setString(context, "PRECIPITATION_UNIT", "in");
        PrecipitationUpdater.update();
        assertEquals("javascript:W.overlays.clouds.setMetric('in')", shadowOf(webView).getLastLoadedUrl());
    }

    /** The drawer's overlay request goes out from the activity (code 1102) and its answer comes back through it. */
    @Test
    public void drawerOverlayPermissionAnswerReachesTheLockToggle() {
        open(new Intent(context, RadarActivity.class));
        ToggleButton lock = view(R.id.tg_lock_screen);

        // Granted for the weather news: the lock screen stays off.
        click(R.id.tg_daily_weather_news);
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        // Answering the news request here consumes it, so the lock toggle's request is the next
        // one taken.
        answerOverlayRequest(true);
        assertFalse(PreferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", context));

        // Withdrawn again in the system settings, then denied for the lock screen: toast, toggle back off.
        ShadowSettings.setCanDrawOverlays(false);
        click(R.id.tg_lock_screen);
        // A denial leaves the toggle unchecked and shows the overlay-denied toast.
        answerOverlayRequest(false);
        assertFalse(lock.isChecked());
        assertEquals(context.getString(R.string.lbl_alert_overlay_permission_denied), ShadowToast.getTextOfLatestToast());

        // Granted for the lock screen: stored and the service started.
        click(R.id.tg_lock_screen);
        answerOverlayRequest(true);
        assertTrue(lock.isChecked());
        assertTrue(PreferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", context));
        assertEquals(ServiceLockScreen.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());

        // An unlock broadcast that finds the toggle already right leaves the next tap to the user: it asks to turn off.
        context.sendBroadcast(new Intent("simple.weather.forecastandradar.weather.unlock"));
        idle();
        // Since the toggle is on, the tap asks whether to turn the lock screen off, and that
        // dialog's text is checked.
        click(R.id.tg_lock_screen);
        assertEquals(context.getString(R.string.txt_off_lock_screen),
                ((MaterialDialog) ShadowDialog.getLatestDialog()).getContentView().getText().toString());
    }

    @Test
    public void settingsSnapshotWithTheLockScreenOnAsksNothingWhenItIsOff() {
        // The lock setting is true when reloadSettings takes its snapshot and false when the
        // screen opens; the toggle follows the stored false and no dialog is shown.
        PreferenceHelper.saveBooleanSPR("KEY_LOCK_SCREEN", true, context);
        WeatherUtils.reloadSettings(context);
        PreferenceHelper.saveBooleanSPR("KEY_LOCK_SCREEN", false, context);
        open(new Intent(context, RadarActivity.class));
        assertFalse(((ToggleButton) view(R.id.tg_lock_screen)).isChecked());
        assertNull(ShadowDialog.getLatestDialog());
    }

    private void answerOverlayRequest(boolean granted) {
        // The permission state is set before the result arrives; the result code is cancelled in
        // both cases, so only the permission state decides the outcome.
        ShadowSettings.setCanDrawOverlays(granted);
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(1102, request.requestCode);
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, request.intent.getAction());
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        idle();
    }

    // ---- presenter rules ----

    private final List<String> calls = new ArrayList<>();

    private RadarPresenter presenter(String addressId) {
        // The proxy records only two callbacks: a selected place as its formatted address, and
        // arrow visibility as "arrows " plus the flag; every other call returns null.
        RadarEventListener view = (RadarEventListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {RadarEventListener.class}, (proxy, method, args) -> {
                    if (method.getName().equals("onAddressSelected")) {
                        calls.add(((Address) args[0]).getFormatted_address());
                    } else if (method.getName().equals("setNavigationButtonsVisible")) {
                        calls.add("arrows " + args[0]);
                    }
                    return null;
                });
        RadarPresenter presenter = new RadarPresenter(context, addressId);
        // The view is attached before start, so the callbacks made during start are recorded too.
        presenter.attachView(view);
        presenter.start();
        return presenter;
    }

    @Test
    public void presenterPutsTheCurrentLocationFirstAndFindsItById() {
        Address current = place("Here, Norway", 63.43, 10.39);
        current.isCurrentAddress = true;
        PreferenceHelper.saveObjectSPR(current, "KEY_OBJECT_ADDRESS", context);

        RadarPresenter presenter = presenter("CURRENT_ADDRESS");
        presenter.showPreviousAddress();
        // The current location is put first, giving Here, Oslo, Bergen; start reports the arrows
        // visible and selects Here by CURRENT_ADDRESS, then previous wraps from the first place to
        // the last, Bergen.
        assertEquals(Arrays.asList("arrows true", "Here, Norway", "Bergen, Norway"), calls);
    }
}
