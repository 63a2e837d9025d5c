/*
 * Robolectric tests of MainActivity, the home screen of pages for the saved places. Each test
 * seeds places or preferences in the application, builds the activity through start, then checks
 * the title, the pager's page count and current page, view visibilities, and the activities or
 * services it started. Answers from other screens are fed back with receiveResult, and app-wide
 * changes arrive as EventBus posts or broadcasts. Each such step is followed by idle, so queued
 * main-thread work runs before asserting. The controller field holds the one activity a test
 * builds, so tearDown can destroy it.
 */
package com.valmelin.weather.widget.radar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.utility.SharedPreference;
import com.valmelin.weather.widget.radar.activities.MyLocationActivity;
import com.valmelin.weather.widget.radar.activities.radar.RadarActivity;
import com.valmelin.weather.widget.radar.database.Preference;
import com.valmelin.weather.widget.radar.database.PreferenceHelper;
import com.valmelin.weather.widget.radar.fragments.HomeWeatherFragment;
import com.valmelin.weather.widget.radar.models.Event;
import com.valmelin.weather.widget.radar.models.location.Address;
import com.valmelin.weather.widget.radar.models.location.Geometry;
import com.valmelin.weather.widget.radar.models.location.Location;
import com.valmelin.weather.widget.radar.service.LocationService;
import com.valmelin.weather.widget.radar.service.ServiceLockScreen;
import com.valmelin.weather.widget.radar.widget_guide.ChangeOpacityFragment;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;

import java.util.ArrayList;
import java.util.Collections;

import simple.weather.forecastandradar.R;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Builds an Address with the given name and a geometry at lat/lng, the shape the pager and
     * radar screen read coordinates from.
     */
    private static Address place(String name, double lat, double lng) {
        Address address = new Address(name, false);
        address.setGeometry(new Geometry(new Location(lat, lng)));
        return address;
    }

    /**
     * Runs the tasks queued on the main looper, so work posted by handlers, receivers or fragments
     * is done before the next assertion.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Destroyed after each test, so no old screen stays registered on EventBus. */
    private ActivityController<MainActivity> controller;

    @After
    public void tearDown() {
        // Tests that never call start leave controller null; the lifecycle is ended in order:
        // pause, stop, destroy.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    private MainActivity start(Intent intent) {
        // setup runs create, start and resume; the idle after it runs what those steps posted.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        idle();
        return controller.get();
    }

    private MainActivity start() {
        return start(new Intent(app, MainActivity.class));
    }

    /**
     * The toolbar title is the name of the page being shown, so the tests use it to tell which
     * place is on screen.
     */
    private static String title(Activity activity) {
        return ((TextView) activity.findViewById(R.id.tv_title)).getText().toString();
    }

    private static ViewPager pager(Activity activity) {
        return activity.findViewById(R.id.view_pager);
    }

    private static int visibility(Activity activity, int id) {
        return activity.findViewById(id).getVisibility();
    }

    @Test
    public void startOpensTheHomePageOfTheSavedPlace() {
        // A single saved place gives a pager of exactly one page, with no wrap pages around it.
        Preference.addAddress(app, place("Munich, Bavaria, Germany", 48.1351, 11.582));

        MainActivity activity = start();

        // The created activity must be the one the static getInstance hands out.
        assertEquals(activity, MainActivity.getInstance());
        assertEquals(View.GONE, visibility(activity, R.id.rl_splash));
        assertEquals("Munich, Bavaria, Germany", title(activity));
        assertEquals(1, pager(activity).getAdapter().getCount());
        // The page fragment is found by type among the added fragments; get() fails the test if no
        // HomeWeatherFragment was added.
        HomeWeatherFragment page = (HomeWeatherFragment) activity.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof HomeWeatherFragment).findFirst().get();
        assertEquals(activity, page.mainActivity);
        assertEquals(View.VISIBLE, page.getView().findViewById(R.id.ll_home_weather).getVisibility());
        // With a saved place the page's ads block is gone; the test without a place expects it
        // visible.
        assertEquals(View.GONE, page.getView().findViewById(R.id.ll_adsview).getVisibility());

        // The toolbar's drawer button opens the drawer (its slide starts; Robolectric draws no frames to end it).
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // The navigation button carries no id, so it is located through its content description.
        ArrayList<View> button = new ArrayList<>();
        toolbar.findViewsWithText(button, toolbar.getNavigationContentDescription(), View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        ArrayList<Integer> drawerStates = new ArrayList<>();
        ((DrawerLayout) activity.findViewById(R.id.drawer_layout)).addDrawerListener(new DrawerLayout.SimpleDrawerListener() {
            @Override
            public void onDrawerStateChanged(int state) {
                drawerStates.add(state);
            }
        });
        button.get(0).performClick();
        // Exactly one state change, to settling, shows the click began opening the drawer.
        assertEquals(Collections.singletonList(DrawerLayout.STATE_SETTLING), drawerStates);

        // The radar button of the page opens the radar for this place.
        activity.openRadarScreen();
        // openRadarScreen starts RadarActivity for a result, and ADDRESS_ID carries the formatted
        // address that the radar screen uses to open on that place.
        ShadowActivity.IntentForResult radar = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(RadarActivity.class.getName(), radar.intent.getComponent().getClassName());
        assertEquals("Munich, Bavaria, Germany", radar.intent.getStringExtra("ADDRESS_ID"));
    }

    @Test
    public void withoutPlaceTheAddAPlacePageShowsAndItsTitleOpensThePlaceScreen() {
        // With nothing saved, the single page is the add-location page.
        MainActivity activity = start();

        assertEquals(activity.getString(R.string.txt_add_location), title(activity));
        HomeWeatherFragment page = (HomeWeatherFragment) activity.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof HomeWeatherFragment).findFirst().get();
        assertEquals(View.VISIBLE, page.getView().findViewById(R.id.ll_adsview).getVisibility());

        activity.findViewById(R.id.tv_title).performClick();
        ShadowActivity.IntentForResult next = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MyLocationActivity.class.getName(), next.intent.getComponent().getClassName());
        // Request code 110 is how the activity recognises the place screen's answer when it comes
        // back.
        assertEquals(110, next.requestCode);

        // The place screen answers with a new list and the place to show.
        Preference.addAddress(app, place("London, England, United Kingdom", 51.5074, -0.1278));
        Preference.addAddress(app, place("Paris, Ile-de-France, France", 48.8566, 2.3522));
        // The list-changed flag makes the activity reload the saved places, and
        // KEY_FORMATTED_ADDRESS picks the page to show after the reload.
        Intent result = new Intent().putExtra("KEY_ADDRESS_LIST_BE_CHANGED", "KEY_ADDRESS_LIST_BE_CHANGED")
                .putExtra("KEY_FORMATTED_ADDRESS", "Paris, Ile-de-France, France");
        shadowOf(activity).receiveResult(next.intent, Activity.RESULT_OK, result);
        idle();

        // Two places loop: a wrap page at each end, Paris is page 2.
        assertEquals(4, pager(activity).getAdapter().getCount());
        // The pages are wrap, London, Paris, wrap, so Paris, the second saved place, sits at index
        // 2.
        assertEquals(2, pager(activity).getCurrentItem());
        assertEquals("Paris, Ile-de-France, France", title(activity));
    }

    @Test
    public void currentAddressChangedMakesTheCurrentPlaceTheFirstPage() {
        Preference.addAddress(app, place("London, England, United Kingdom", 51.5074, -0.1278));
        MainActivity activity = start();

        // Berlin is stored as the current location under KEY_OBJECT_ADDRESS and then announced by
        // event; with London saved, the pages become wrap, Berlin, London, wrap, so Berlin is at
        // index 1.
        Address current = place("Berlin, Germany", 52.52, 13.405);
        current.isCurrentAddress = true;
        PreferenceHelper.saveObjectSPR(current, "KEY_OBJECT_ADDRESS", app);
        // The event carries no data, so the object must be saved before posting; idle runs what
        // the handler queued.
        EventBus.getDefault().post(Event.CURRENT_ADDRESS_CHANGED);
        idle();

        assertEquals(4, pager(activity).getAdapter().getCount());
        assertEquals(1, pager(activity).getCurrentItem());
        assertEquals("Berlin, Germany", title(activity));
    }

    @Test
    public void darkBackgroundEventFollowsTheStoredSetting() {
        MainActivity activity = start();
        assertEquals(View.GONE, visibility(activity, R.id.iv_dark_background));

        // The event carries no value: the handler reads KEY_DARK_BACKGROUND_ENABLE when it fires,
        // so each write must come before its post.
        SharedPreference.setBoolean(app, "KEY_DARK_BACKGROUND_ENABLE", true);
        EventBus.getDefault().post(Event.DARK_BACKGROUND_ENABLE);
        idle();
        assertEquals(View.VISIBLE, visibility(activity, R.id.iv_dark_background));

        SharedPreference.setBoolean(app, "KEY_DARK_BACKGROUND_ENABLE", false);
        EventBus.getDefault().post(Event.DARK_BACKGROUND_ENABLE);
        idle();
        assertEquals(View.GONE, visibility(activity, R.id.iv_dark_background));
    }

    @Test
    public void lockToggleGetsTheOverlayPermissionFromTheSettingsAndTheLockTextFollows() {
        MainActivity activity = start();
        // A fresh application has no KEY_LOCK_SCREEN stored, so the lock text starts in its off
        // form.
        assertEquals(activity.getString(R.string.lbl_lock_screen_off), ((TextView) activity.getLockText()).getText().toString());
        // The news permission dialog's grant and its answer come first; they leave the lock screen off.
        activity.findViewById(R.id.tg_daily_weather_news).performClick();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        // Taking the news request here matters: the next getNextStartedActivityForResult must
        // return the lock toggle's request, not this one.
        ShadowActivity.IntentForResult news = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(news.intent, Activity.RESULT_CANCELED, null);
        assertFalse(PreferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", app));

        // Without the permission the drawer's toggle sends the user to the settings.
        activity.findViewById(R.id.tg_lock_screen).performClick();
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        // 1102 is the overlay-permission request code; RadarActivityTest checks the same code
        // together with the settings action.
        assertEquals(1102, request.requestCode);
        assertFalse(PreferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", app));

        // Back with the permission granted: the lock screen is on, in the toggle and the lock text.
        controller.pause().stop();
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null);
        controller.restart().start().resume();
        idle();
        assertTrue(PreferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", app));
        // No location permission was granted in this test, so no LocationService was started and
        // the lock service is the first started service on record.
        assertEquals(ServiceLockScreen.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertTrue(((ToggleButton) activity.findViewById(R.id.tg_lock_screen)).isChecked());
        assertEquals(activity.getString(R.string.lbl_lock_screen_on), ((TextView) activity.getLockText()).getText().toString());

        // Turned off in the drawer: the lock text follows.
        activity.findViewById(R.id.tg_lock_screen).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(activity.getString(R.string.lbl_lock_screen_off), ((TextView) activity.getLockText()).getText().toString());
    }

    @Test
    public void withLocationPermissionTheServiceStartsAndAFailureLeavesThePlaces() {
        // Both location permissions are granted before setup, so the activity starts
        // LocationService instead of asking for them.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        MainActivity activity = start();

        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(LocationService.class.getName(), service.getComponent().getClassName());
        // Nothing to show yet: the loading overlay waits for the service.
        assertEquals(View.VISIBLE, visibility(activity, R.id.progress_loading));

        // The action must match the receiver's filter exactly; DETECT_LOCATION false reports a
        // failed detection, which hides the overlay and leaves the single add-location page.
        app.sendBroadcast(new Intent("simple.weather.forecastandradarBROADCAST_LOCATION_SERVICE_ACTION")
                .putExtra("DETECT_LOCATION", false));
        idle();

        assertEquals(View.GONE, visibility(activity, R.id.progress_loading));
        assertEquals(1, pager(activity).getAdapter().getCount());
        assertEquals(activity.getString(R.string.txt_add_location), title(activity));
    }

    @Test
    public void withoutLocationPermissionItAsksAndADenialKeepsTheSavedPlace() {
        Preference.addAddress(app, place("London, England, United Kingdom", 51.5074, -0.1278));
        MainActivity activity = start();

        // Without the permission no service starts; a permission request is made instead.
        assertNull(shadowOf(app).getNextStartedService());
        assertNotNull(shadowOf(activity).getLastRequestedPermission());
        // The denial is delivered by hand under request code 112; it starts no service and the
        // saved London page stays.
        activity.onRequestPermissionsResult(112, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{android.content.pm.PackageManager.PERMISSION_DENIED});

        assertNull(shadowOf(app).getNextStartedService());
        assertEquals("London, England, United Kingdom", title(activity));
    }

    @Test
    public void widgetSettingsExtraOpensTheOpacityScreenAndBackCloses() {
        // The OPEN_WIDGET_SETTINGS extra makes the activity place the opacity fragment in
        // fl_container during start-up.
        MainActivity activity = start(new Intent(app, MainActivity.class)
                .putExtra("OPEN_WIDGET_SETTINGS", "OPEN_WIDGET_SETTINGS"));

        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fl_container) instanceof ChangeOpacityFragment);
        assertEquals(View.VISIBLE, visibility(activity, R.id.fl_container));

        // Back first removes that fragment and hides its container, instead of finishing the
        // activity.
        activity.onBackPressed();
        idle();
        assertNull(activity.getSupportFragmentManager().findFragmentById(R.id.fl_container));
        assertEquals(View.GONE, visibility(activity, R.id.fl_container));
    }
}
