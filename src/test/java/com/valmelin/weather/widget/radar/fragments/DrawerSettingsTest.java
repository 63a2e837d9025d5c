/*
 * Robolectric tests that launch MainActivity, locate its NavigationDrawerFragment and click drawer
 * rows and toggles. They check the preferences written, services started or stopped, jobs
 * scheduled, events posted and intents sent. click performs a click and then drains due
 * main-looper tasks. restart tears the activity down and builds a new one, so toggles must show
 * state re-read from storage. Side effects are observed through Robolectric shadows: the started
 * and stopped service queues, the notification manager, the latest dialog and the window manager's
 * views. Updater listeners and the EventBus subscription are registered only around the steps they
 * observe.
 */
package com.valmelin.weather.widget.radar.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.evernote.android.job.JobManager;
import com.valmelin.weather.widget.radar.MainActivity;
import com.valmelin.weather.widget.radar.activities.MyLocationActivity;
import com.valmelin.weather.widget.radar.activities.radar.RadarActivity;
import com.valmelin.weather.widget.radar.database.ApplicationModules;
import com.valmelin.weather.widget.radar.database.PreferenceHelper;
import com.valmelin.weather.widget.radar.job.DailyNotificationJob;
import com.valmelin.weather.widget.radar.job.WeatherNewsJob;
import com.valmelin.weather.widget.radar.job.WidgetJobCreator;
import com.valmelin.weather.widget.radar.models.location.Address;
import com.valmelin.weather.widget.radar.models.Event;
import com.valmelin.weather.widget.radar.news.WeatherNewsPreference;
import com.valmelin.weather.widget.radar.service.OngoingNotificationService;
import com.valmelin.weather.widget.radar.service.ServiceLockScreen;
import com.valmelin.weather.widget.radar.util.ContextUtils;
import com.valmelin.weather.widget.radar.util.NotificationHelper;
import com.valmelin.weather.widget.radar.util.WeatherUtils;
import com.valmelin.weather.widget.radar.weather.listener.datetime.DateTimeListener;
import com.valmelin.weather.widget.radar.weather.listener.precipitation.PrecipitationListener;
import com.valmelin.weather.widget.radar.weather.listener.pressure.PressureListener;
import com.valmelin.weather.widget.radar.weather.listener.temperature.TemperatureListener;
import com.valmelin.weather.widget.radar.weather.listener.windspeed.WindSpeedListener;
import com.valmelin.weather.widget.radar.weather.updaters.DateTimeUpdater;
import com.valmelin.weather.widget.radar.weather.updaters.PrecipitationUpdater;
import com.valmelin.weather.widget.radar.weather.updaters.PressureUpdater;
import com.valmelin.weather.widget.radar.weather.updaters.TemperatureUpdater;
import com.valmelin.weather.widget.radar.weather.updaters.WindSpeedUpdater;
import com.valmelin.weather.widget.radar.widget_guide.AppWidgetsGuideActivity;
import com.utility.SharedPreference;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import simple.weather.forecastandradar.R;

/** The main screen's drawer and the unit settings dialog, driven as MainActivity hosts them. */
@RunWith(RobolectricTestRunner.class)
public class DrawerSettingsTest {
    private Application app;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private NavigationDrawerFragment drawer;
    /**
     * Collects Events delivered to onEvent while this test object is registered on the default
     * EventBus.
     */
    private final List<Object> events = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        start();
    }

    private void start() {
        // setup() runs create, start and resume. The drawer is then found by scanning the support
        // fragments for its type, and a one-second idle lets startup tasks posted to the looper
        // run.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        for (android.support.v4.app.Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof NavigationDrawerFragment) drawer = (NavigationDrawerFragment) f;
        }
        idle(1000);
    }

    private void restart() {
        // Full teardown before a fresh start, so the new drawer cannot reuse saved view state and
        // must load its toggles from preferences.
        controller.pause().stop().destroy();
        start();
    }

    private static void idle(long ms) {
        // idleFor advances the shadow main looper's clock and runs every task due within that
        // span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private View view(int id) {
        return drawer.getView().findViewById(id);
    }

    private void click(int id) {
        view(id).performClick();
        // Draining due tasks makes work the click posted to the looper finish before the test
        // asserts.
        idle(0);
    }

    private Intent nextStartedActivity() {
        return shadowOf(activity).getNextStartedActivity();
    }

    private Intent nextService(Class<?> cls) {
        // Pops the application's started-service queue, discarding intents for other classes,
        // until one for cls appears or the queue is empty (null). Discarded intents are gone for
        // later calls.
        Intent intent;
        do {
            intent = shadowOf(app).getNextStartedService();
        } while (intent != null && !cls.getName().equals(intent.getComponent().getClassName()));
        return intent;
    }

    /** Stores the current place with its weather: 50 °F. */
    private void storePlace() {
        Address place = new Address();
        place.setFormatted_address("Lyon, France");
        place.isCurrentAddress = true;
        PreferenceHelper.saveObjectSPR(place, "KEY_OBJECT_ADDRESS", app);
        // The address is current, so its id is "CURRENT_ADDRESS"; saving the weather under that id
        // is what lets the notification find a temperature and summary.
        ApplicationModules.getInstants().saveWeatherData(app, ApplicationModules.getAddressId(place),
                WeatherUtils.parseWeatherEntity("{\"currently\":{\"temperature\":50,\"summary\":\"Clear\"}}"));
    }

    /** Runs the ongoing-notification service the app started and returns what the notification shows. */
    private String ongoingText() {
        // Builds the service with the intent the app queued and runs onCreate and onStartCommand
        // (flags 0, startId 1), so the service posts its notification.
        Robolectric.buildService(OngoingNotificationService.class, nextService(OngoingNotificationService.class)).create().startCommand(0, 1);
        Notification n = shadowOf(notifications()).getNotification(NotificationHelper.ONGOING_NOTIFICATION_ID);
        assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        // Joins title and text as "title | text", e.g. "10°C Clear | Lyon, France".
        return n.extras.getString(Notification.EXTRA_TITLE) + " | " + n.extras.getString(Notification.EXTRA_TEXT);
    }

    private NotificationManager notifications() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Subscribe
    public void onEvent(Event event) {
        events.add(event);
    }

    /** Records every updater call in order. */
    private class Recorder implements TemperatureListener, WindSpeedListener, DateTimeListener, PressureListener, PrecipitationListener {
        final List<String> calls = new ArrayList<>();
        public void onTemperatureUnitChanged() { calls.add("temperature"); }
        public void onWindSpeedUnitChanged() { calls.add("wind"); }
        public void onTimeFormatChanged() { calls.add("time"); }
        public void onDateFormatChanged() { calls.add("date"); }
        public void updateCurrentTime() { calls.add("clock"); }
        public void onPressureUnitChanged() { calls.add("pressure"); }
        public void onPrecipitationUnitChanged() { calls.add("precipitation"); }
    }

    @Test
    public void unitDialogSavesOnDoneAndTellsOpenPagesAndNotification() {
        // The ongoing notification is enabled first so the unit change has a notification to
        // redraw.
        PreferenceHelper.saveBooleanSPR("KEY_NOTIFICATION_ONGOING", true, app);
        storePlace();
        Recorder recorder = new Recorder();
        // The updaters keep static listener lists, so the recorder is removed in finally to keep
        // it from seeing later tests.
        TemperatureUpdater.addListener(recorder);
        WindSpeedUpdater.addListener(recorder);
        DateTimeUpdater.addListener(recorder);
        PressureUpdater.addListener(recorder);
        PrecipitationUpdater.addListener(recorder);
        try {
            click(R.id.ll_unit_settings);
            // The half-second idle lets the dialog fragment be shown, found below under the tag
            // "dialog".
            idle(500);
            UnitSettingsDialog dialog = (UnitSettingsDialog) activity.getSupportFragmentManager().findFragmentByTag("dialog");
            View root = dialog.getView();
            ((ToggleButton) root.findViewById(R.id.tg_temperature)).performClick();
            ((ToggleButton) root.findViewById(R.id.tg_time_format)).performClick();
            // The temperature and time-format toggles are now flipped but still pending; the
            // pressure row opens a picker dialog.
            root.findViewById(R.id.rl_pressure_format).performClick();
            idle(0);
            MaterialDialog picker = (MaterialDialog) ShadowDialog.getLatestDialog();
            // The picker's RecyclerView has no view holders until it is measured and laid out, so
            // without these two calls findViewHolderForAdapterPosition returns null. Position 1 is
            // the unit that ends up stored as "inHg".
            picker.getRecyclerView().measure(0, 0);
            picker.getRecyclerView().layout(0, 0, 500, 1000);
            picker.getRecyclerView().findViewHolderForAdapterPosition(1).itemView.performClick();
            // Until Done, the Fahrenheit key is still read back as an empty string.
            assertEquals("nothing is saved before Done", "", PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", app));

            root.findViewById(R.id.btn_done).performClick();
            idle(0);
            assertEquals("true", PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", app));
            assertEquals("true", PreferenceHelper.getStringKey("KEY_FORMAT_TIME_12H", app));
            assertEquals("inHg", SharedPreference.getString(app, "PRESSURE_UNIT", ""));
            // Wind speed was not touched in the dialog, yet it is expected as "Kmh" after Done.
            assertEquals("Kmh", SharedPreference.getString(app, "WIND_SPEED_UNIT", ""));
            // Done triggers each updater once, in this fixed order, including the ones whose unit
            // was not changed; the date callback follows the time callback.
            assertEquals(java.util.Arrays.asList("temperature", "time", "date", "wind", "pressure", "precipitation"), recorder.calls);
            // The stored 50 is rendered directly once Fahrenheit is on.
            assertTrue("ongoing notification redrawn in the new unit", ongoingText().startsWith("50\u00b0F"));
        } finally {
            TemperatureUpdater.removeListener(recorder);
            WindSpeedUpdater.removeListener(recorder);
            DateTimeUpdater.removeListener(recorder);
            PressureUpdater.removeListener(recorder);
            PrecipitationUpdater.removeListener(recorder);
        }
    }

    @Test
    public void lockScreenToggleRunsServiceAndUnlockBroadcastResyncs() {
        // Grants the draw-over-apps permission in the shadow settings before the lock-screen
        // toggle is tapped.
        ShadowSettings.setCanDrawOverlays(true);
        click(R.id.tg_lock_screen);
        assertTrue(PreferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", app));
        assertNotNull(nextService(ServiceLockScreen.class));

        // The lock screen shows on screen-off; its unlock button sends the broadcast the drawer resyncs on.
        ServiceLockScreen service = Robolectric.buildService(ServiceLockScreen.class).create().get();
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle(0);
        List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(service.getSystemService(Context.WINDOW_SERVICE))).getViews();
        View lock = windows.get(windows.size() - 1);
        // The stored value is set to false before the unlock tap, so the drawer's resync has to
        // move its toggle to off.
        PreferenceHelper.saveBooleanSPR("KEY_LOCK_SCREEN", false, app);
        lock.findViewById(R.id.btn_unlock).performClick();
        idle(0);
        assertFalse(((ToggleButton) view(R.id.tg_lock_screen)).isChecked());
        // The controller-less service is destroyed by hand to end its part of the test.
        service.onDestroy();

        // Switching off asks first; "Turn off" stops the service and stores false.
        PreferenceHelper.saveBooleanSPR("KEY_LOCK_SCREEN", true, app);
        // After the restart the toggle must read true from storage.
        restart();
        assertTrue(((ToggleButton) view(R.id.tg_lock_screen)).isChecked());
        // An unlock broadcast that finds the toggle already right leaves the next tap to the user.
        app.sendBroadcast(new Intent("simple.weather.forecastandradar.weather.unlock"));
        idle(0);
        click(R.id.tg_lock_screen);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        // The positive button confirms turning off.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        assertFalse(PreferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", app));
        assertEquals(ServiceLockScreen.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void dailyNotificationToggleSchedulesAndCancelsTheDailyJob() {
        // Turning on stores the string "true" and schedules exactly one job request under the
        // daily-notification tag.
        click(R.id.tg_alarm);
        assertEquals("true", PreferenceHelper.getStringKey("KEY_DAILY_NOTIFICATION", app));
        assertEquals(1, JobManager.instance().getAllJobRequestsForTag(DailyNotificationJob.TAG).size());
        // The job creator maps that tag back to DailyNotificationJob, so the scheduled request has
        // a job to run.
        assertTrue(new WidgetJobCreator().create(DailyNotificationJob.TAG) instanceof DailyNotificationJob);
        restart();
        assertTrue("state shown after a restart", ((ToggleButton) view(R.id.tg_alarm)).isChecked());

        click(R.id.tg_alarm);
        assertEquals("false", PreferenceHelper.getStringKey("KEY_DAILY_NOTIFICATION", app));
        // Turning off cancels every request under the tag.
        assertTrue(JobManager.instance().getAllJobRequestsForTag(DailyNotificationJob.TAG).isEmpty());
    }

    @Test
    public void ongoingNotificationToggleShowsAndCancelsIt() {
        storePlace();
        // Registered only around the click, so events contains just what that click posted.
        EventBus.getDefault().register(this);
        click(R.id.tg_notifi_ongoing);
        EventBus.getDefault().unregister(this);
        assertTrue(PreferenceHelper.getBooleanSPR("KEY_NOTIFICATION_ONGOING", app));
        assertTrue("auto-start check asked for", events.contains(Event.CHECK_AUTO_START_MANAGER));
        // The stored 50 appears as 10°C: (50 − 32) × 5 / 9 = 10. The title carries the temperature
        // and summary, and the text carries the place name.
        assertEquals("10\u00b0C Clear | Lyon, France", ongoingText());

        click(R.id.tg_notifi_ongoing);
        assertFalse(PreferenceHelper.getBooleanSPR("KEY_NOTIFICATION_ONGOING", app));
        // Turning off also removes the notification, leaving none.
        assertEquals(0, shadowOf(notifications()).getAllNotifications().size());
        restart();
        assertFalse(((ToggleButton) view(R.id.tg_notifi_ongoing)).isChecked());
    }

    @Test
    public void weatherNewsToggleEnablesAndConfirmsTurningOff() {
        click(R.id.tg_daily_weather_news);
        assertTrue(WeatherNewsPreference.isEnabled(app));
        assertEquals(1, JobManager.instance().getAllJobRequestsForTag(WeatherNewsJob.TAG).size());

        click(R.id.tg_daily_weather_news);
        // The first tap toward off only opens a confirmation; in it, the NEGATIVE action turns
        // news off, unchecks the toggle and cancels the jobs.
        assertTrue("kept on until confirmed", ((ToggleButton) view(R.id.tg_daily_weather_news)).isChecked());
        MaterialDialog confirm = (MaterialDialog) ShadowDialog.getLatestDialog();
        confirm.getActionButton(DialogAction.NEGATIVE).performClick();
        assertFalse(WeatherNewsPreference.isEnabled(app));
        assertFalse(((ToggleButton) view(R.id.tg_daily_weather_news)).isChecked());
        assertTrue(JobManager.instance().getAllJobRequestsForTag(WeatherNewsJob.TAG).isEmpty());
    }

    @Test
    public void darkBackgroundToggleStoresAndPostsEvent() {
        EventBus.getDefault().register(this);
        ((ToggleButton) view(R.id.tg_dark_background)).performClick();
        EventBus.getDefault().unregister(this);
        assertTrue(SharedPreference.getBoolean(app, "KEY_DARK_BACKGROUND_ENABLE", false));
        assertTrue(events.contains(Event.DARK_BACKGROUND_ENABLE));
    }

    @Test
    public void linkRowsSendTheirIntents() {
        click(R.id.llShare);
        // Share goes out wrapped in a chooser.
        assertEquals(Intent.ACTION_CHOOSER, nextStartedActivity().getAction());
        click(R.id.llRate);
        // Rate opens the store page for this app's own package id.
        assertTrue(nextStartedActivity().getDataString().contains("details?id=" + app.getPackageName()));
        click(R.id.llMoreApp);
        assertTrue(nextStartedActivity().getDataString().startsWith("market://search"));
        click(R.id.ll_report_problem);
        // Report problem sends a chooser whose wrapped intent is a mailto with a subject ending in
        // the version, the same " 1.0" the version label shows.
        Intent mail = nextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("mailto:", mail.getDataString());
        assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).endsWith(" 1.0"));
        assertTrue(((TextView) view(R.id.tv_version)).getText().toString().endsWith(" 1.0"));
        assertEquals("the free version", View.VISIBLE, view(R.id.rl_get_full_version).getVisibility());
        click(R.id.ll_get_full_version);
        assertTrue(nextStartedActivity().getDataString().startsWith("market://details?id="));
        click(R.id.ll_weather_widgets);
        assertEquals(AppWidgetsGuideActivity.class.getName(), nextStartedActivity().getComponent().getClassName());
        click(R.id.llWeatherRadar);
        assertEquals(RadarActivity.class.getName(), nextStartedActivity().getComponent().getClassName());
        click(R.id.llLocation);
        assertEquals(MyLocationActivity.class.getName(), nextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void languageRowOffersSimCountryLanguageAndRestarts() throws InterruptedException {
        // The SIM country is set before the row is tapped, because the dialog's contents depend on
        // it.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso("fr");
        click(R.id.ll_languages_settings);
        Dialog dialog = null;
        // Waits for up to 100 rounds of 20 ms, about 2 seconds, for a MaterialDialog to become the
        // latest dialog.
        for (int i = 0; i < 100 && !(dialog instanceof MaterialDialog); i++) {
            Thread.sleep(20); // the country is looked up on an io thread
            idle(0);
            dialog = ShadowDialog.getLatestDialog();
        }
        MaterialDialog languages = (MaterialDialog) dialog;
        // Item 0 is "Auto", item 1 is English, and the SIM country's language follows at index 2.
        assertEquals("Auto", languages.getItems().get(0).toString());
        assertEquals("the SIM country's language comes next to English", "Français", languages.getItems().get(2).toString());
        languages.setSelectedIndex(2);
        languages.getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals("fr", ContextUtils.getLanguage(app));
        // The restart is expected within 3 seconds of idling, as a MainActivity intent carrying
        // FLAG_ACTIVITY_CLEAR_TASK.
        idle(3000);
        Intent restart = nextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    }

    @Test
    public void autoStartInfoAndManagerRows() {
        click(R.id.iv_auto_start_description);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        // Registers a vendor auto-start activity in the shadow package manager; the manager row is
        // then expected to launch exactly that component.
        ComponentName miui = new ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity");
        ActivityInfo info = new ActivityInfo();
        info.packageName = miui.getPackageName();
        info.name = miui.getClassName();
        shadowOf(app.getPackageManager()).addOrUpdateActivity(info);
        view(R.id.ll_auto_start_manager).performClick();
        assertEquals(miui, nextStartedActivity().getComponent());
    }
}
