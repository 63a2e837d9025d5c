/*
 * End-to-end Robolectric tests of the transparent home-screen widgets. The weather comes from a
 * local WeatherServer whose URL is saved as the service address. A widget's refresh reaches
 * WidgetService as a started service, and runRefresh runs it until it stops itself. List reload
 * notices are caught by a proxy in place of the widget service. The daily and hourly lists are
 * driven through their RemoteViewsFactory objects to check paging and row layout, and taps send
 * each view's PendingIntent. setUp forces SDK 25 and starts the server; tearDown restores the SDK
 * and stops the server, so each test gets its own server.
 */
package com.valmelin.weather.widget.radar.widgets;

import android.app.Application;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.os.Build;
import android.os.Looper;
import android.support.v4.app.JobIntentService;
import android.util.Xml;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import com.android.internal.appwidget.IAppWidgetService;
import com.standin.WeatherServer;
import com.valmelin.weather.widget.radar.MainActivity;
import com.valmelin.weather.widget.radar.activities.SettingActivity;
import com.valmelin.weather.widget.radar.database.ApplicationModules;
import com.valmelin.weather.widget.radar.database.Preference;
import com.valmelin.weather.widget.radar.database.PreferenceHelper;
import com.valmelin.weather.widget.radar.models.location.Address;
import com.valmelin.weather.widget.radar.models.location.Geometry;
import com.valmelin.weather.widget.radar.models.location.Location;
import com.valmelin.weather.widget.radar.models.weather.WeatherEntity;
import com.valmelin.weather.widget.radar.service.WidgetService;
import com.valmelin.weather.widget.radar.util.WeatherUtils;
import com.valmelin.weather.widget.radar.widgets.hourly.WidgetDailyService;
import com.valmelin.weather.widget.radar.widgets.hourly.WidgetHourlyService;
import com.valmelin.weather.widget.radar.widgets.transparent.WidgetTransparentProvider_5x3;
import com.valmelin.weather.widget.radar.widgets.transparent.WidgetTransparentProvider_5x4;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.util.ReflectionHelpers;
import org.xmlpull.v1.XmlPullParser;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import simple.weather.forecastandradar.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WidgetsTest {
    /**
     * The place names also serve as the ADDRESS_ID keys under which weather is cached; runRefresh
     * returns MUNICH and getWeatherData is looked up with it.
     */
    private static final String MUNICH = "Munich, Germany";
    private static final String OSLO = "Oslo, Norway";
    private final Application app = RuntimeEnvironment.getApplication();
    private ShadowAppWidgetManager widgets;
    private WeatherServer server;
    /**
     * Captured when the test object is built, before setUp overwrites SDK_INT, so tearDown can put
     * the real value back.
     */
    private final int sdk = Build.VERSION.SDK_INT;
    /** Lists the home screen was told to reload, as "widget id/list id". */
    private final List<String> reloaded = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // Robolectric's JobScheduler keeps enqueued work without running it, so WidgetService (a
        // JobIntentService) is run on its path below Android 8: startService, then the same onHandleWork.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 25);
        // JobIntentService keeps the way it picked per service: drop one an earlier test in this sandbox picked at SDK 35.
        ((Map<?, ?>) ReflectionHelpers.getStaticField(JobIntentService.class, "sClassWorkEnqueuer")).clear();
        server = new WeatherServer(0).start();
        // The server's actual port is read back and written into WEATHER_SERVICE_URL, so the app's
        // forecast requests go to this server.
        PreferenceHelper.saveStringSPR("WEATHER_SERVICE_URL", "http://127.0.0.1:" + server.getPort() + "/forecast/", app);
        widgets = shadowOf(AppWidgetManager.getInstance(app));
        // AppWidgetManager hands the reload notice to the home screen's service: here a recorder.
        ReflectionHelpers.setField(AppWidgetManager.getInstance(app), "mService", Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{IAppWidgetService.class}, (proxy, method, args) -> {
                    if (method.getName().equals("notifyAppWidgetViewDataChanged")) {
                        for (int id : (int[]) args[1]) reloaded.add(id + "/" + args[2]);
                    }
                    return null;
                }));
    }

    private void assertListsReloaded(int id) {
        // Both lists must have been reloaded for this widget. Clearing afterwards makes the next
        // check see only new notices.
        assertTrue(reloaded.containsAll(Arrays.asList(id + "/" + R.id.widget_daily_list, id + "/" + R.id.widget_hourly_list)));
        reloaded.clear();
    }

    @After
    public void tearDown() {
        // Runs even after a failed test, so the forced SDK and the server never leak into the next
        // test.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        server.stop();
    }

    private void addPlaces() {
        // Munich is saved first, so a new widget starts on it, as addFirstWidget checks.
        Preference.addAddress(app, place(MUNICH, 48.14, 11.58));
        Preference.addAddress(app, place(OSLO, 59.91, 10.75));
    }

    private static Address place(String name, double lat, double lng) {
        Address address = new Address(name, false);
        address.setGeometry(new Geometry(new Location(lat, lng)));
        return address;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String text(int widgetId, int viewId) {
        return ((TextView) widgets.getViewFor(widgetId).findViewById(viewId)).getText().toString();
    }

    /** Taps a view of the widget as the home screen does (its PendingIntent is sent) and lets the broadcasts run. */
    private void tap(int widgetId, int viewId) {
        // Clicking the rendered view sends the PendingIntent the widget attached to it; idle()
        // then lets the resulting broadcasts and redraws run.
        widgets.getViewFor(widgetId).findViewById(viewId).performClick();
        idle();
    }

    /** Runs the WidgetService work the widget queued until it is done (the refresh ended and the widgets redrawn). */
    private String runRefresh() throws Exception {
        // Takes the queued start intent, so a second call sees the next one. The ADDRESS_ID extra
        // tells which place was asked for.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(WidgetService.class.getName(), started.getComponent().getClassName());
        String addressId = started.getStringExtra("ADDRESS_ID");
        // startCommand runs the service's start path. The fetch continues in the background, so
        // the loop polls the main looper every 20 ms until the service stops itself or 15 s pass.
        WidgetService service = Robolectric.buildService(WidgetService.class, started).create().startCommand(0, 1).get();
        long end = System.currentTimeMillis() + 15000;
        while (!shadowOf(service).isStoppedBySelf() && System.currentTimeMillis() < end) {
            idle();
            Thread.sleep(20);
        }
        // One more pass delivers the redraws posted as the service stopped.
        idle();
        return addressId;
    }

    private long updatedTime(String addressId) {
        WeatherEntity entity = ApplicationModules.getInstants().getWeatherData(app, addressId);
        // Returns 0 when nothing is cached, so a later time always compares as greater.
        return entity == null ? 0 : entity.getUpdatedTime();
    }

    private int addFirstWidget(Class<? extends android.appwidget.AppWidgetProvider> provider) throws Exception {
        // Every provider is created here with the 5x3 layout. The name check shows the first saved
        // place is drawn.
        int id = widgets.createWidget(provider, R.layout.view_widget_transparent_5x3);
        idle();
        assertEquals(MUNICH, text(id, R.id.tv_address_name));
        return id;
    }

    @Test
    public void addedWidgetFetchesWeatherAndDrawsItAndRefreshTapFetchesAgain() throws Exception {
        addPlaces();
        int id = addFirstWidget(WidgetTransparentProvider_5x3.class);
        // Nothing cached yet: dashes, and the widget asks the service for the place's weather.
        assertEquals("--", text(id, R.id.tv_temp));
        GridView hourly = widgets.getViewFor(id).findViewById(R.id.widget_hourly_list);
        // The hourly grid names its empty-state view, which shows until rows arrive.
        assertEquals(R.id.tv_hourly_empty, hourly.getEmptyView().getId());
        assertEquals(MUNICH, runRefresh());
        assertListsReloaded(id);
        assertRowsWholeAtMinSize(id, R.xml.widget_transparent_5x3);

        WeatherEntity cached = ApplicationModules.getInstants().getWeatherData(app, MUNICH);
        // The cached °F temperature is first rounded, then converted and rounded again: 71.6
        // becomes 72 and then 22.2, shown as "22".
        String celsius = String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(Math.round(cached.getCurrently().getTemperature()))));
        assertEquals(WeatherUtils.isFahrenheit(app) ? String.valueOf(Math.round(cached.getCurrently().getTemperature())) : celsius,
                text(id, R.id.tv_temp));
        // Humidity is stored as a fraction, so 0.53 is shown as "53%".
        assertEquals(Math.round(cached.getCurrently().getHumidity() * 100) + "%", text(id, R.id.tv_humidity));
        assertTrue(text(id, R.id.tv_rain_probability).endsWith("%"));

        // Fresh data: a redraw asks for nothing, a tap on refresh fetches again.
        widgets.getAppWidgetProviderFor(id).onUpdate(app, AppWidgetManager.getInstance(app), new int[]{id});
        assertNull(shadowOf(app).getNextStartedService());
        Thread.sleep(5);
        tap(id, R.id.iv_refresh_widget);
        // After the tap the widget shows as refreshing, and its place refuses another refresh
        // until this one ends.
        assertTrue(WidgetStateHelper.isRefreshing(id));
        assertFalse(WidgetStateHelper.canRefresh(MUNICH));
        runRefresh();
        assertListsReloaded(id);
        assertTrue(updatedTime(MUNICH) > cached.getUpdatedTime());
        assertFalse(WidgetStateHelper.isRefreshing(id));
        // Once the refresh ends the refresh icon is visible again.
        assertEquals(View.VISIBLE, widgets.getViewFor(id).findViewById(R.id.iv_refresh_widget).getVisibility());
    }

    @Test
    public void failedRefreshEndsTheSpinnerWithoutAskingAgainAndAgain() throws Exception {
        addPlaces();
        // Stopping the server before the widget exists makes every request in this test fail.
        server.stop();
        int id = addFirstWidget(WidgetTransparentProvider_5x3.class);
        runRefresh();
        // The new widget's request failed: nothing is redrawn, so nothing asks again.
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals("--", text(id, R.id.tv_temp));
        tap(id, R.id.iv_refresh_widget);
        assertTrue(WidgetStateHelper.isRefreshing(id));
        // The tap's request fails: the waiting widget is redrawn without the spinner and asks once more;
        // those failures redraw nothing, so the requests stop.
        runRefresh();
        assertFalse(WidgetStateHelper.isRefreshing(id));
        // Runs at most three more queued refreshes. The check after the loop shows the chain of
        // requests has stopped by then.
        for (int i = 0; i < 3 && shadowOf(app).peekNextStartedService() != null; i++) {
            runRefresh();
        }
        assertNull(shadowOf(app).peekNextStartedService());
    }

    @Test
    public void dateShowsThePlacesWeekday() throws Exception {
        // The phone is at UTC+14 and the place at UTC-11 at the stand-in: their weekdays always differ.
        TimeZone phone = TimeZone.getDefault();
        // In Etc/ zone names the sign is reversed: Etc/GMT-14 is UTC+14, and Etc/GMT+11 is UTC-11.
        TimeZone.setDefault(TimeZone.getTimeZone("Etc/GMT-14"));
        try {
            Preference.addAddress(app, place("Apia, Samoa", -13.83, -171.76));
            int id = widgets.createWidget(WidgetTransparentProvider_5x3.class, R.layout.view_widget_transparent_5x3);
            idle();
            runRefresh();
            assertTrue(text(id, R.id.tv_widget_date).startsWith(WeatherUtils.formatDateTime(System.currentTimeMillis(), "Etc/GMT+11", "EEE")));
        } finally {
            // Restored in finally, so a failure here does not shift the time zone for later tests.
            TimeZone.setDefault(phone);
        }
    }

    @Test
    public void nextAndPreviousStepThroughTheSavedPlacesOnBothWidgets() throws Exception {
        addPlaces();
        // Both widgets start on Munich. Each keeps its own place, and with two places next and
        // previous wrap around: large goes from Munich back to Oslo, and small goes from Oslo
        // forward to Munich.
        int small = addFirstWidget(WidgetTransparentProvider_5x3.class);
        int large = addFirstWidget(WidgetTransparentProvider_5x4.class);
        tap(small, R.id.iv_next_widget);
        assertEquals(OSLO, text(small, R.id.tv_address_name));
        assertEquals(MUNICH, text(large, R.id.tv_address_name));
        tap(large, R.id.iv_previous_widget);
        assertEquals(OSLO, text(large, R.id.tv_address_name));
        tap(small, R.id.iv_next_widget);
        assertEquals(MUNICH, text(small, R.id.tv_address_name));
    }

    private RemoteViewsService.RemoteViewsFactory listFactory(Class<? extends RemoteViewsService> service, int widgetId) {
        Intent intent = new Intent(app, service).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        // The factory gets the widget id through the intent; onCreate is called as the host would
        // before asking for rows.
        RemoteViewsService.RemoteViewsFactory factory =
                Robolectric.buildService(service, intent).create().get().onGetViewFactory(intent);
        factory.onCreate();
        return factory;
    }

    private String rowText(RemoteViewsService.RemoteViewsFactory factory, int position, int viewId) {
        // apply inflates the row's RemoteViews into a real view without a parent.
        View row = factory.getViewAt(position).apply(app, null);
        return ((TextView) row.findViewById(viewId)).getText().toString();
    }

    /** Lays the widget out at its provider's declared minimum size, with its list rows: both lists show them whole. */
    private void assertRowsWholeAtMinSize(int id, int providerXml) throws Exception {
        XmlResourceParser xml = app.getResources().getXml(providerXml);
        // Moves to the root element of the provider XML so its minWidth and minHeight can be read;
        // a missing attribute gives 0.
        while (xml.next() != XmlPullParser.START_TAG) { }
        TypedArray size = app.obtainStyledAttributes(Xml.asAttributeSet(xml), new int[]{android.R.attr.minWidth, android.R.attr.minHeight});
        View widget = widgets.getViewFor(id);
        int[] lists = {R.id.widget_daily_list, R.id.widget_hourly_list};
        for (int listId : lists) {
            RemoteViewsService.RemoteViewsFactory rows = listFactory(listId == lists[0] ? WidgetDailyService.class : WidgetHourlyService.class, id);
            ((GridView) widget.findViewById(listId)).setAdapter(new ArrayAdapter<Integer>(app, 0, new Integer[]{0}) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    return rows.getViewAt(position).apply(app, parent);
                }
            });
        }
        // Measures the widget exactly at its declared minimum size. Each list's first row must end
        // within the list's height.
        widget.measure(View.MeasureSpec.makeMeasureSpec(size.getDimensionPixelSize(0, 0), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(size.getDimensionPixelSize(1, 0), View.MeasureSpec.EXACTLY));
        widget.layout(0, 0, widget.getMeasuredWidth(), widget.getMeasuredHeight());
        for (int listId : lists) {
            GridView list = widget.findViewById(listId);
            assertTrue(list.getChildAt(0).getBottom() <= list.getHeight());
        }
    }

    /**
     * Taps a row of a widget list: the host sends the list's click template (the list view's tag) filled in by
     * the row, then reloads the list data as notifyAppWidgetViewDataChanged makes it do.
     */
    private void tapRow(int widgetId, int listId, RemoteViewsService.RemoteViewsFactory factory) throws Exception {
        GridView list = widgets.getViewFor(widgetId).findViewById(listId);
        ((PendingIntent) list.getTag()).send(app, 0, new Intent());
        idle();
        // The host reloads the list after a data-changed notice; here the factory is reloaded
        // directly.
        factory.onDataSetChanged();
    }

    @Test
    public void tappingTheDailyAndHourlyListsShowsTheirNextPage() throws Exception {
        addPlaces();
        int id = addFirstWidget(WidgetTransparentProvider_5x4.class);
        runRefresh();
        assertNotEquals("--", text(id, R.id.tv_temp));
        WeatherEntity cached = ApplicationModules.getInstants().getWeatherData(app, MUNICH);
        assertRowsWholeAtMinSize(id, R.xml.widget_transparent_5x4);

        RemoteViewsService.RemoteViewsFactory daily = listFactory(WidgetDailyService.class, id);
        // Five rows per page. The first page starts at day 0, one tap moves to day 2, and a second
        // tap returns to day 0.
        assertEquals(5, daily.getCount());
        assertEquals(day(cached, 0), rowText(daily, 0, R.id.tv_day_item_widget_hourly));
        tapRow(id, R.id.widget_daily_list, daily);
        // 8 days: the second page shows days 2 to 6, the third starts over.
        assertEquals(day(cached, 2), rowText(daily, 0, R.id.tv_day_item_widget_hourly));
        tapRow(id, R.id.widget_daily_list, daily);
        assertEquals(day(cached, 0), rowText(daily, 0, R.id.tv_day_item_widget_hourly));
        // A forecast of fewer than six days is listed from its first day.
        WeatherEntity shortForecast = ApplicationModules.getInstants().getWeatherData(app, MUNICH);
        // Keeps only days 0 to 2 and saves them. After the reload the list starts at day 0, and
        // the full forecast is then saved back for the hourly part.
        shortForecast.getDaily().getData().subList(3, shortForecast.getDaily().getData().size()).clear();
        ApplicationModules.getInstants().saveWeatherData(app, MUNICH, shortForecast);
        daily.onDataSetChanged();
        assertEquals(day(cached, 0), rowText(daily, 0, R.id.tv_day_item_widget_hourly));
        ApplicationModules.getInstants().saveWeatherData(app, MUNICH, cached);

        RemoteViewsService.RemoteViewsFactory hourly = listFactory(WidgetHourlyService.class, id);
        assertEquals(5, hourly.getCount());
        String firstHour = rowText(hourly, 0, R.id.tv_hour_item_widget_hourly);
        // The row shows the sixth hour in the place's zone, as "h a" or "HH:mm" depending on the
        // 12-hour setting.
        String sixthHour = WeatherUtils.formatDateTime(cached.getHourly().getData().get(5).getTime() * 1000L,
                cached.getTimezone(), WeatherUtils.is12HourFormat(app) ? "h a" : "HH:mm");
        tapRow(id, R.id.widget_hourly_list, hourly);
        assertEquals(sixthHour, rowText(hourly, 0, R.id.tv_hour_item_widget_hourly));
        assertNotEquals(firstHour, sixthHour);
        // 49 hours make ten pages (the last holds 4); the eleventh tap starts over.
        for (int page = 1; page < 9; page++) {
            tapRow(id, R.id.widget_hourly_list, hourly);
        }
        assertEquals(4, hourly.getCount());
        tapRow(id, R.id.widget_hourly_list, hourly);
        assertEquals(firstHour, rowText(hourly, 0, R.id.tv_hour_item_widget_hourly));
    }

    private static String day(WeatherEntity entity, int index) {
        // Times are stored in seconds, so they are multiplied by 1000 and then formatted as a
        // weekday in the place's zone.
        return WeatherUtils.formatDateTime(entity.getDaily().getData().get(index).getTime() * 1000L, entity.getTimezone(), "EEE");
    }

    @Test
    public void widgetWithoutPlaceShowsTheEmptyStateAndOpensItsSettings() {
        // With no saved place the widget shows the not-found label, and its layout has no daily
        // list.
        int id = widgets.createWidget(WidgetTransparentProvider_5x3.class, R.layout.view_widget_transparent_5x3);
        idle();
        assertEquals(app.getString(R.string.lbl_location_not_found), text(id, R.id.tv_location_not_found));
        assertNull(widgets.getViewFor(id).findViewById(R.id.widget_daily_list));
        // Its daily list, if asked all the same, loads its five rows of dashes.
        assertEquals(5, listFactory(WidgetDailyService.class, id).getCount());

        // Tapping the body opens SettingActivity with this widget's id, so the widget can be set
        // up.
        tap(id, R.id.rl_widget);
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(SettingActivity.class.getName(), settings.getComponent().getClassName());
        assertEquals(id, settings.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
    }

    @Test
    public void dateTimeAndSettingButtonsOpenTheirScreens() throws Exception {
        addPlaces();
        int id = addFirstWidget(WidgetTransparentProvider_5x3.class);
        tap(id, R.id.tv_widget_date);
        // The date opens a VIEW intent and the hour opens the alarm list while their shortcuts are
        // on.
        assertEquals(Intent.ACTION_VIEW, shadowOf(app).getNextStartedActivity().getAction());
        tap(id, R.id.tv_widget_hour);
        assertEquals(android.provider.AlarmClock.ACTION_SHOW_ALARMS, shadowOf(app).getNextStartedActivity().getAction());

        // The widget's body opens its settings with its place; there the date shortcut and the settings
        // button are turned off.
        tap(id, R.id.rl_widget);
        // The screen is built from the intent the tap recorded, so it shows the widget's saved
        // place.
        SettingActivity screen = Robolectric.buildActivity(SettingActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        assertEquals(MUNICH, ((TextView) screen.findViewById(R.id.tv_location_widget)).getText().toString());
        screen.findViewById(R.id.cb_open_calendar).performClick();
        idle();
        screen.findViewById(R.id.cb_setting_button).performClick();
        idle();
        // Turning off the settings button redraws the widget with that icon GONE.
        assertEquals(View.GONE, widgets.getViewFor(id).findViewById(R.id.iv_widget_setting).getVisibility());

        // Now the date opens the widget's settings with its place.
        tap(id, R.id.tv_widget_date);
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(SettingActivity.class.getName(), settings.getComponent().getClassName());
        assertEquals(MUNICH, settings.getStringExtra("KEY_LOCATION_WIDGET"));

        // performClick still fires although the icon is GONE, so the intent attached to the button
        // can still be checked.
        tap(id, R.id.iv_widget_setting);
        Intent main = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals("OPEN_WIDGET_SETTINGS", main.getStringExtra("OPEN_WIDGET_SETTINGS"));
    }
}
