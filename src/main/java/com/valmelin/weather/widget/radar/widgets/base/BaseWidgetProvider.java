/*
 * Base for the home-screen weather widgets: subclasses supply the layout, row count and view
 * building, and this class handles the broadcasts, click wiring and shared formatting.
 * onAppWidgetOptionsChanged saves the widget's maximum height per row count, and the meetsHeight
 * checks later read it back to choose how much to show. onUpdate refreshes the unit and
 * time-format fields before calling updateAppWidgetView for each widget, so the builders see
 * current settings. Every tap is sent through createBroadcastIntent back to this provider with an
 * action extra, and onReceive routes it to navigation, refresh, list paging or the calendar and
 * alarm apps. Refreshes start WidgetService, and updateRefreshState swaps the refresh icon for its
 * animation while a refresh runs.
 */
package com.valmelin.weather.widget.radar.widgets.base;

import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.RemoteViews;

import com.valmelin.weather.widget.radar.MainActivity;
import com.valmelin.weather.widget.radar.activities.SettingActivity;
import com.valmelin.weather.widget.radar.database.ApplicationModules;
import com.valmelin.weather.widget.radar.util.AutoStartUtils;
import com.valmelin.weather.widget.radar.util.DateFormatter;
import com.valmelin.weather.widget.radar.util.ContextUtils;
import com.valmelin.weather.widget.radar.util.WeatherUtils;
import com.valmelin.weather.widget.radar.util.IconMapper;
import com.valmelin.weather.widget.radar.models.Event;
import com.valmelin.weather.widget.radar.models.WindSpeed;
import com.valmelin.weather.widget.radar.models.location.Address;
import com.valmelin.weather.widget.radar.models.weather.WeatherEntity;
import com.valmelin.weather.widget.radar.service.WidgetService;
import com.valmelin.weather.widget.radar.custom.BlurDrawable;
import com.valmelin.weather.widget.radar.widgets.AddressLoader;
import com.valmelin.weather.widget.radar.widgets.WidgetPrefs;
import com.valmelin.weather.widget.radar.widgets.WidgetStateHelper;
import com.valmelin.weather.widget.radar.widgets.hourly.WidgetDailyService;
import com.valmelin.weather.widget.radar.widgets.hourly.WidgetHourlyService;
import com.utility.DebugLog;
import com.utility.SharedPreference;
import com.utility.UtilsLib;

import org.greenrobot.eventbus.EventBus;

import java.util.Calendar;
import java.util.TimeZone;

import simple.weather.forecastandradar.R;

public abstract class BaseWidgetProvider extends AppWidgetProvider {
    /**
     * Created lazily in onReceive the first time an action arrives, then reused to step between
     * saved addresses.
     */
    protected AddressLoader navigator;
    /**
     * Holds "C" or "F", reset by updateFormatPreferences from the temperature setting on each
     * onUpdate.
     */
    protected String tempUnit = "C";
    /**
     * Holds "12h" or "24h"; the empty-view builders compare against "12h" to pick the clock
     * pattern, so it keeps its default until updateFormatPreferences runs.
     */
    protected String timeFormat = "12h";
    /**
     * Size of the saved address list, read again at the start of each onUpdate.
     */
    protected int addressCount = 0;

    /**
     * Passed to AddressLoader when the user steps to the next or previous address.
     */
    public abstract Class getWidgetClass();

    /**
     * Layout for the full widget, also used to build the partial update in updateRefreshState.
     */
    public abstract int getLayoutId(Context context);

    /**
     * Row count chooses which height key and thresholds apply; only 1 to 4 are matched, and any
     * other value saves nothing and fails every meetsHeight check.
     */
    public abstract int getRowCount();

    /**
     * The platform calls this when the first instance of this widget is placed; an auto-start
     * check event is posted only if one is due.
     */
    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
        if (AutoStartUtils.shouldCheckAutoStart(context)){
            EventBus.getDefault().post(Event.CHECK_AUTO_START_MANAGER);
        }
    }

    /**
     * Called when the last instance is removed, with the same conditional auto-start event.
     */
    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);
        if (AutoStartUtils.shouldCheckAutoStart(context)){
            EventBus.getDefault().post(Event.CHECK_AUTO_START_MANAGER);
        }
    }

    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);
        context = ContextUtils.wrap(context);
        // Height comes from the launcher's options bundle and is saved under a key per row count
        // for the meetsHeight checks.
        int maxHeight = (int) newOptions.get(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT);
        if (getRowCount() == 1) {
            SharedPreference.setInt(context, "APPWIDGET_MAX_HEIGHT_ONE_ROW", maxHeight);
            // The expanded cut-off matches meetsHeightNormal for each row count; for example, a
            // two-row widget at 230 passes 224 and is marked expanded, while one at 200 is not.
            // The setExpanded call takes no widget id.
            if (maxHeight >= 100) {
                WidgetStateHelper.setExpanded(context, true);
            } else {
                WidgetStateHelper.setExpanded(context, false);
            }
        } else if (getRowCount() == 2) {
            SharedPreference.setInt(context, "APPWIDGET_MAX_HEIGHT_TWO_ROW", maxHeight);
            if (maxHeight >= 224) {
                WidgetStateHelper.setExpanded(context, true);
            } else {
                WidgetStateHelper.setExpanded(context, false);
            }
        } else if (getRowCount() == 3) {
            SharedPreference.setInt(context, "APPWIDGET_MAX_HEIGHT_THREE_ROW", maxHeight);
            if (maxHeight >= 345) {
                WidgetStateHelper.setExpanded(context, true);
            } else {
                WidgetStateHelper.setExpanded(context, false);
            }
        } else if (getRowCount() == 4) {
            SharedPreference.setInt(context, "APPWIDGET_MAX_HEIGHT_FOUR_ROW", maxHeight);
            if (maxHeight >= 468) {
                WidgetStateHelper.setExpanded(context, true);
            } else {
                WidgetStateHelper.setExpanded(context, false);
            }
        }

        // All widgets are redrawn so they pick up the new expanded state and stored height.
        WeatherUtils.updateWidgets(context);

        DebugLog.loge("\n---------------\nRow: " + getRowCount() + "\nmaxHeight: " + maxHeight + "\n---------------");
    }

    /**
     * Lowest of the three height tiers (row 1: 89, 100, 125). The stored height defaults to 1 when
     * never saved, so every tier fails until the launcher has reported options.
     */
    protected boolean meetsHeightMin(Context context) {
        String deviceModel = android.os.Build.MODEL;
        if (getRowCount() == 1) {
            // For one and two rows, a device whose model string starts with the listed prefix
            // passes regardless of the stored height; three and four rows have no such exception.
            return SharedPreference.getInt(context, "APPWIDGET_MAX_HEIGHT_ONE_ROW", 1) >= 89 || deviceModel.startsWith("SM-G950F");
        } else if (getRowCount() == 2) {
            return SharedPreference.getInt(context, "APPWIDGET_MAX_HEIGHT_TWO_ROW", 1) >= 198 || deviceModel.startsWith("SM-G950F");
        } else if (getRowCount() == 3) {
            return SharedPreference.getInt(context, "APPWIDGET_MAX_HEIGHT_THREE_ROW", 1) >= 308;
        } else if (getRowCount() == 4) {
            return SharedPreference.getInt(context, "APPWIDGET_MAX_HEIGHT_FOUR_ROW", 1) >= 417;
        }

        return false;
    }

    /**
     * Middle tier, with the same thresholds as the expanded flag in onAppWidgetOptionsChanged.
     */
    protected boolean meetsHeightNormal(Context context) {
        if (getRowCount() == 1) {
            return SharedPreference.getInt(context, "APPWIDGET_MAX_HEIGHT_ONE_ROW", 1) >= 100;
        } else if (getRowCount() == 2) {
            return SharedPreference.getInt(context, "APPWIDGET_MAX_HEIGHT_TWO_ROW", 1) >= 224;
        } else if (getRowCount() == 3) {
            return SharedPreference.getInt(context, "APPWIDGET_MAX_HEIGHT_THREE_ROW", 1) >= 345;
        } else if (getRowCount() == 4) {
            return SharedPreference.getInt(context, "APPWIDGET_MAX_HEIGHT_FOUR_ROW", 1) >= 468;
        }

        return false;
    }

    /**
     * Highest tier; for example, a three-row widget needs at least 415, compared with 308 for the
     * minimum tier.
     */
    protected boolean meetsHeightLarge(Context context) {
        if (getRowCount() == 1) {
            return SharedPreference.getInt(context, "APPWIDGET_MAX_HEIGHT_ONE_ROW", 1) >= 125;
        } else if (getRowCount() == 2) {
            return SharedPreference.getInt(context, "APPWIDGET_MAX_HEIGHT_TWO_ROW", 1) >= 270;
        } else if (getRowCount() == 3) {
            return SharedPreference.getInt(context, "APPWIDGET_MAX_HEIGHT_THREE_ROW", 1) >= 415;
        } else if (getRowCount() == 4) {
            return SharedPreference.getInt(context, "APPWIDGET_MAX_HEIGHT_FOUR_ROW", 1) >= 560;
        }

        return false;
    }

    /**
     * The abbreviated weekday is prepended only when the formatted date does not already begin
     * with it, giving for example "Mon, " followed by the date. Otherwise the date is used alone.
     * Both are taken in the given zone.
     */
    protected String formatDateLabel(Context context, String timeZone) {
        StringBuilder dateLabel = new StringBuilder();
        String dayOfWeek = WeatherUtils.formatDateTime(System.currentTimeMillis(), timeZone, "EEE");
        String date = DateFormatter.formatDate(context, System.currentTimeMillis(), timeZone);
        if (!date.startsWith(dayOfWeek)) {
            dateLabel.append(dayOfWeek);
            dateLabel.append(", ");
        }

        dateLabel.append(date);

        // The trim removes leading or trailing spaces from the formatted date.
        return dateLabel.toString().trim();
    }

    /**
     * The wind-speed setting, defaulting to km/h, picks one of the WeatherUtils converters; the
     * result is rounded to a whole number and followed by a space and the unit label from
     * resources.
     */
    protected String formatWindSpeed(Context context, double speedKph) {
        StringBuilder speedStr = new StringBuilder();
        if (SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString()).equals(WindSpeed.Kmh.toString())) {
            speedStr.append(String.valueOf(Math.round(WeatherUtils.convertToKmh(speedKph))));
            speedStr.append(" ");
            speedStr.append(context.getString(R.string.distance_km));
        } else if (SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString()).equals(WindSpeed.Ms.toString())) {
            speedStr.append(String.valueOf(Math.round(WeatherUtils.convertToMs(speedKph))));
            speedStr.append(" ");
            speedStr.append(context.getString(R.string.distance_ms));
        } else if (SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString()).equals(WindSpeed.Knot.toString())) {
            speedStr.append(String.valueOf(Math.round(WeatherUtils.convertToKnots(speedKph))));
            speedStr.append(" ");
            speedStr.append(context.getString(R.string.distance_knot));
        } else if (SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString()).equals(WindSpeed.Fts.toString())) {
            speedStr.append(String.valueOf(Math.round(WeatherUtils.convertToFts(speedKph))));
            speedStr.append(" ");
            speedStr.append(context.getString(R.string.distance_fts));
        } else {
            speedStr.append(String.valueOf(Math.round(speedKph)));
            speedStr.append(" ");
            speedStr.append(context.getString(R.string.distance_mi));
        }

        return speedStr.toString().trim();
    }

    protected int getIconResource(String sky, String icon) {
        int iconResource = WeatherUtils.getWeatherIcon(icon);
        // The check is case-sensitive; any sky text containing "Humid" replaces the icon mapped
        // from the icon code with the humidity drawable.
        if (sky.contains("Humid")) {
            iconResource = R.drawable.humidity;
        }

        return iconResource;
    }

    /**
     * Starts a refresh only when all three arguments are non-null, the address is not already
     * blocked by WidgetStateHelper.canRefresh, the network is up and the data is at least 30
     * minutes old.
     */
    protected void refreshIfStale(Context context, Address address, WeatherEntity weatherEntity) {
        if (context == null || address == null || weatherEntity == null) {
            return;
        }

        if (WidgetStateHelper.canRefresh(ApplicationModules.getAddressId(address))) {
            if (UtilsLib.isNetworkConnect(context)) {
                // 1000 * 60 * 30 = 1,800,000 ms. Data updated 45 minutes ago gives 2,700,000,
                // which passes and triggers a refresh.
                long lastRefreshWait = 1000 * 60 * 30;
                long timeDiff = System.currentTimeMillis() - weatherEntity.getUpdatedTime();
                // Because of Math.abs, an update time in the future by 30 minutes or more also
                // counts as stale.
                if (Math.abs(timeDiff) >= lastRefreshWait) {
                    requestRefresh(context, address);
                }
            }
        }

    }

    protected int getBackgroundResource(Context context, String icon) {
        // With the dark-background setting on, the dark drawable replaces the mapped background
        // for every icon; buildEmptyViews passes an empty icon code.
        int iconResource = IconMapper.getWidgetBackground(icon);
        boolean isDarkTheme = SharedPreference.getBoolean(context, "KEY_DARK_BACKGROUND_ENABLE", false);
        if (isDarkTheme) {
            iconResource = R.drawable.dark_widget_bg;
        }

        return iconResource;
    }

    // While daylight saving time is in effect, the zone's raw offset plus its DST savings is used.
    protected int getAdjustedOffset(Address address, WeatherEntity weatherEntity){
        try{
            // The offset string is in hours. For example, "5.5" becomes 5.5 * 60 * 60 * 1000 =
            // 19,800,000 ms.
            int millis = (int) (Float.parseFloat(weatherEntity.getOffset()) * 60.0F * 60.0F * 1000.0F);
            // The current location is checked against the device's default zone, and any other
            // address against the zone named in the weather data.
            if (address.isCurrentAddress){
                if (millis != TimeZone.getDefault().getRawOffset() + TimeZone.getDefault().getDSTSavings() && TimeZone.getDefault().inDaylightTime(Calendar.getInstance().getTime())){
                    return TimeZone.getDefault().getRawOffset() + TimeZone.getDefault().getDSTSavings();
                } else {
                    return millis;
                }
            } else {
                TimeZone weatherTimeZone = TimeZone.getTimeZone(weatherEntity.getTimezone());
                if (millis != weatherTimeZone.getRawOffset() + weatherTimeZone.getDSTSavings() && weatherTimeZone.inDaylightTime(Calendar.getInstance().getTime())){
                    return weatherTimeZone.getRawOffset() + weatherTimeZone.getDSTSavings();
                } else {
                    return millis;
                }
            }
        } catch (Exception e) {
            DebugLog.loge(e);
        }
        return 0;
    }

    /**
     * Each subclass builds and pushes its own full view here; onUpdate calls it once per widget.
     */
    public abstract void updateAppWidgetView(Context context, AppWidgetManager appWidgetManager, int appWidgetId);

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // When WeatherUtils says widgets may not update yet, nothing is redrawn and the platform's
        // base handler is skipped as well.
        if (!WeatherUtils.canUpdateWidgets(context)) {
            return;
        }

        context = ContextUtils.wrap(context);
        // The address count and format fields are set before the loop so that every
        // updateAppWidgetView call reads the same values.
        addressCount = ApplicationModules.getAddressList(context).size();
        updateFormatPreferences(context);
        for (int appWidgetId : appWidgetIds) {
            DebugLog.logd("appWidgetId: " + appWidgetId);
            // Each widget is wrapped separately, so an exception while building one widget is
            // printed and the rest are still updated.
            try {
                updateAppWidgetView(context, appWidgetManager, appWidgetId);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }

    /**
     * Wires every tap on the full layout; the action strings must match the ones onReceive
     * compares against.
     */
    protected void bindClickHandlers(Context context, RemoteViews remoteViews, int appWidgetId, Address address) {
        PendingIntent nextPendingIntent = createBroadcastIntent(context, appWidgetId, "simple.weather.forecastandradarWIDGET_NEXT");
        PendingIntent previousPendingIntent = createBroadcastIntent(context, appWidgetId, "simple.weather.forecastandradarWIDGET_PREVIOUS");
        PendingIntent refreshPendingIntent = createBroadcastIntent(context, appWidgetId, "simple.weather.forecastandradarWIDGET_REFRESH");
        // The refresh animation view gets a broadcast with action "fake" and widget id 11. No
        // branch in onReceive matches it, so a tap during a refresh has no effect.
        PendingIntent fakePendingIntent = createBroadcastIntent(context, 11, "fake");
        remoteViews.setOnClickPendingIntent(R.id.iv_next_widget, nextPendingIntent);
        remoteViews.setOnClickPendingIntent(R.id.iv_previous_widget, previousPendingIntent);
        remoteViews.setOnClickPendingIntent(R.id.iv_refresh_widget, refreshPendingIntent);
        remoteViews.setOnClickPendingIntent(R.id.iv_refresh_widget_animation, fakePendingIntent);

        PendingIntent hourlyNextPendingIntent = createBroadcastIntent(context, appWidgetId, "simple.weather.forecastandradar.WIDGET_HOURLY_NEXT");
        PendingIntent dailyNextPendingIntent = createBroadcastIntent(context, appWidgetId, "simple.weather.forecastandradar.WIDGET_DAILY_NEXT");
        // List rows supply their own fill-in intents; they are merged into these templates, which
        // is why createBroadcastIntent makes its PendingIntents mutable on Android 12 and later.
        remoteViews.setPendingIntentTemplate(R.id.widget_hourly_list, hourlyNextPendingIntent);
        remoteViews.setPendingIntentTemplate(R.id.widget_daily_list, dailyNextPendingIntent);

        bindDateTimeClicks(context, remoteViews, appWidgetId);
        Intent openActivity = new Intent(context, SettingActivity.class);
        // Intent extras do not count when PendingIntents are compared, so the widget id is used as
        // the action to give each widget its own settings intent.
        openActivity.setAction(String.valueOf(appWidgetId));
        openActivity.putExtra("KEY_LOCATION_WIDGET", address != null ? address.getFormatted_address() : null);
        openActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // A tap on the whole widget opens SettingActivity for this widget's address; a null
        // address sends a null location extra.
        PendingIntent openSettingActivity = PendingIntent.getActivity(context, PendingIntent.FLAG_UPDATE_CURRENT,
                openActivity, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        remoteViews.setOnClickPendingIntent(R.id.rl_widget, openSettingActivity);

        Intent openWidgetSettings = new Intent(context, MainActivity.class);
        openWidgetSettings.putExtra("OPEN_WIDGET_SETTINGS", "OPEN_WIDGET_SETTINGS");
        openWidgetSettings.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // This differs from the SettingActivity intent only by component, which is enough to keep
        // the two PendingIntents apart.
        PendingIntent widgetSettingsPendingIntent = PendingIntent.getActivity(context, PendingIntent.FLAG_UPDATE_CURRENT,
                openWidgetSettings, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        remoteViews.setOnClickPendingIntent(R.id.iv_widget_setting, widgetSettingsPendingIntent);
        // The settings button is shown or removed according to WidgetPrefs on every rebind.
        if (WidgetPrefs.isSettingButtonVisible(context)) {
            remoteViews.setViewVisibility(R.id.iv_widget_setting, View.VISIBLE);
        } else {
            remoteViews.setViewVisibility(R.id.iv_widget_setting, View.GONE);
        }
    }

    /**
     * Date taps go to the calendar action and hour taps to the alarm action; onReceive then either
     * opens that app or falls back to settings.
     */
    private void bindDateTimeClicks(Context context, RemoteViews remoteViews, int appWidgetId) {
        PendingIntent openCalendarPendingIntent = createBroadcastIntent(context, appWidgetId, "WIDGET_OPEN_CALENDAR");
        PendingIntent openAlarmPendingIntent = createBroadcastIntent(context, appWidgetId, "WIDGET_OPEN_ALARM");
        remoteViews.setOnClickPendingIntent(R.id.tv_widget_date, openCalendarPendingIntent);
        remoteViews.setOnClickPendingIntent(R.id.tv_widget_hour, openAlarmPendingIntent);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The base class is called first so the standard widget broadcasts (update, options
        // changed, enabled, disabled) still reach their callbacks; the custom handling below runs
        // only when an action extra is present.
        super.onReceive(context, intent);
        if (intent != null && intent.getExtras() != null) {
            Bundle extras = intent.getExtras();
            String action = "";
            // -1 is kept when the broadcast carries no widget id.
            int appWidgetId = -1;
            if (extras.containsKey("simple.weather.forecastandradarWIDGET_ACTION")) {
                action = extras.getString("simple.weather.forecastandradarWIDGET_ACTION", "");
            }

            if (extras.containsKey(AppWidgetManager.EXTRA_APPWIDGET_ID)) {
                appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
            }
            if (!action.isEmpty()) {
                DebugLog.loge("[" + appWidgetId + "]: " + action);
                if (navigator == null) {
                    navigator = new AddressLoader();
                }

                if (action.equals("simple.weather.forecastandradarWIDGET_NEXT")) {
                    navigator.showNext(context, appWidgetId, getWidgetClass());
                }

                if (action.equals("simple.weather.forecastandradarWIDGET_PREVIOUS")) {
                    navigator.showPrevious(context, appWidgetId, getWidgetClass());
                }

                if (action.equals("simple.weather.forecastandradarWIDGET_REFRESH")) {
                    // The widget's address id is looked up and marked as refreshing before the
                    // address itself is loaded, and nothing more happens when no address matches.
                    String addressId = WidgetStateHelper.getAddressIdForWidget(context, appWidgetId);
                    WidgetStateHelper.startRefresh(addressId);
                    DebugLog.loge("address_id: " + addressId);
                    Address address = ApplicationModules.getAddressByName(context, addressId);
                    if (address != null) {
                        // The widget must be registered as refreshing before updateRefreshState
                        // runs, or isRefreshing would be false and the static icon would stay
                        // visible.
                        WidgetStateHelper.addRefreshingWidget(appWidgetId, ApplicationModules.getAddressId(address));
                        requestRefresh(context, address);
                        updateRefreshState(context, appWidgetId);
                    }
                }

                if (action.equals("simple.weather.forecastandradar.WIDGET_HOURLY_NEXT")) {
                    // The widget id is added to a shared set and the widget is redrawn, so its
                    // list builder can read the set and advance the hourly page.
                    WidgetStateHelper.hourlyNextWidgets.add(String.valueOf(appWidgetId));
                    WeatherUtils.updateWidget(context, appWidgetId);
                }

                if (action.equals("simple.weather.forecastandradar.WIDGET_DAILY_NEXT")) {
                    WidgetStateHelper.dailyNextWidgets.add(String.valueOf(appWidgetId));
                    WeatherUtils.updateWidget(context, appWidgetId);
                }

                // With the calendar setting off, a date tap opens this widget's settings instead.
                if (action.equals("WIDGET_OPEN_CALENDAR")) {
                    if (WidgetPrefs.isOpenCalendarEnabled(context)) {
                        WeatherUtils.openCalendar(context);
                    } else {
                        openSettings(context, appWidgetId);
                    }
                }

                if (action.equals("WIDGET_OPEN_ALARM")) {
                    if (WidgetPrefs.isOpenAlarmEnabled(context)) {
                        WeatherUtils.openAlarm(context);
                    } else {
                        openSettings(context, appWidgetId);
                    }
                }
            }
        }
    }

    /**
     * Starts SettingActivity straight from the receiver's context, which needs
     * FLAG_ACTIVITY_NEW_TASK. Failures are printed, and the tap then does nothing.
     */
    private void openSettings(Context context, int appWidgetId) {
        try {
            // Unlike bindClickHandlers, this passes the stored address id rather than the
            // formatted address in the location extra.
            String addressId = WidgetStateHelper.getAddressIdForWidget(context, appWidgetId);
            Intent openActivity = new Intent(context, SettingActivity.class);
            openActivity.setAction(String.valueOf(appWidgetId));
            openActivity.putExtra("KEY_LOCATION_WIDGET", addressId);
            openActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            context.startActivity(openActivity);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Placeholder shown when no location is available: the date uses the device's default zone,
     * and the clock pattern follows the timeFormat field set by the last onUpdate.
     */
    public RemoteViews buildEmptyViews(Context context, int appWidgetId) {
        RemoteViews remoteViews =
                new RemoteViews(context.getPackageName(), R.layout.view_widget_empty);
        remoteViews.setTextViewText(R.id.tv_location_not_found, context.getString(R.string.lbl_location_not_found));
        remoteViews.setTextViewText(R.id.tv_widget_date, formatDateLabel(context, TimeZone.getDefault().getID()));
        remoteViews.setImageViewResource(R.id.iv_background_widget_empty, getBackgroundResource(context, ""));
        // "hh:mm a" gives, for example, "03:07 PM", and "HH:mm" gives "15:07".
        if (timeFormat.equals("12h")) {
            remoteViews.setTextViewText(R.id.tv_widget_hour, UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm a"));
        } else {
            remoteViews.setTextViewText(R.id.tv_widget_hour, UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm"));
        }
        bindDateTimeClicks(context, remoteViews, appWidgetId);

        Intent openSettings = new Intent(context, SettingActivity.class);
        openSettings.setAction(String.valueOf(appWidgetId));
        // The widget id goes in as an extra here, and the action again makes the PendingIntent
        // distinct per widget.
        openSettings.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        openSettings.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent openSettingActivity = PendingIntent.getActivity(context, PendingIntent.FLAG_UPDATE_CURRENT,
                openSettings, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        remoteViews.setOnClickPendingIntent(R.id.rl_widget, openSettingActivity);
        return remoteViews;
    }

    /**
     * Same placeholder in the transparent layout, but with the full set of click handlers bound to
     * the stored address.
     */
    public RemoteViews buildTransparentEmptyViews(Context context, int appWidgetId) {
        RemoteViews remoteViews =
                new RemoteViews(context.getPackageName(), R.layout.view_widget_transparent_empty);
        remoteViews.setTextViewText(R.id.tv_location_not_found, context.getString(R.string.lbl_location_not_found));
        remoteViews.setTextViewText(R.id.tv_widget_date, formatDateLabel(context, TimeZone.getDefault().getID()));
        if (timeFormat.equals("12h")) {
            remoteViews.setTextViewText(R.id.tv_widget_hour, UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm a"));
        } else {
            remoteViews.setTextViewText(R.id.tv_widget_hour, UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm"));
        }
        bindDateTimeClicks(context, remoteViews, appWidgetId);
        Address address = WidgetPrefs.getAddress(context);
        bindClickHandlers(context, remoteViews, appWidgetId, address);
        // The root click set after bindClickHandlers replaces the one it installed, because
        // RemoteViews applies its actions in order; the root then opens settings with the widget
        // id and no location extra.
        Intent openSettings = new Intent(context, SettingActivity.class);
        openSettings.setAction(String.valueOf(appWidgetId));
        openSettings.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        openSettings.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent openSettingActivity = PendingIntent.getActivity(context, PendingIntent.FLAG_UPDATE_CURRENT,
                openSettings, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        remoteViews.setOnClickPendingIntent(R.id.rl_widget, openSettingActivity);
        return remoteViews;
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    protected void bindRemoteAdapters(Context context, RemoteViews remoteViews, int appWidgetId) {
        // Daily List View
        Intent dailyIntent = new Intent(context, WidgetDailyService.class);
        dailyIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        // The intent is turned into its own URI and stored as data, because extras are ignored
        // when intents are compared; this keeps the lists of different widgets from sharing one
        // adapter.
        dailyIntent.setData(Uri.parse(dailyIntent.toUri(Intent.URI_INTENT_SCHEME)));
        remoteViews.setRemoteAdapter(R.id.widget_daily_list, dailyIntent);
        // The empty-text view is shown whenever the list has no rows.
        remoteViews.setEmptyView(R.id.widget_daily_list, R.id.tv_daily_empty);

        // Hourly List View
        Intent hourlyIntent = new Intent(context, WidgetHourlyService.class);
        hourlyIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        hourlyIntent.setData(Uri.parse(hourlyIntent.toUri(Intent.URI_INTENT_SCHEME)));
        remoteViews.setRemoteAdapter(R.id.widget_hourly_list, hourlyIntent);
        remoteViews.setEmptyView(R.id.widget_hourly_list, R.id.tv_hourly_empty);
    }

    /**
     * Draws a blurred dark background bitmap at the given opacity into the background image view.
     * The widgetId argument is not read.
     */
    protected void setBackgroundAlpha(Context context, RemoteViews rv, int widgetId, float alpha) {
        try {
            Drawable background = createGradient(context, R.color.dark, R.color.dark);
            Bitmap source = BlurDrawable.toBitmap(background);
            // The blur is drawn into a fresh bitmap: drawn over its own source, its alpha would
            // add up.
            Bitmap newBitmap = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(newBitmap);
            BlurDrawable db = new BlurDrawable(source);
            // Alpha runs from 0 to 1 and is scaled to 0 to 255. For example, 0.5 * 255 = 127.5,
            // which rounds to 128. It is applied by the blur's paint: GradientDrawable.setAlpha
            // would scale it down (51 drawn as 50).
            db.setAlpha((Math.round(alpha * 255)));
            // Blur radius is fixed at 50.
            db.setRadius(50f);
            db.draw(canvas);
            rv.setImageViewBitmap(R.id.iv_background_widget, newBitmap);
        } catch (Resources.NotFoundException e) {
            DebugLog.loge(e);
        }
    }

    /**
     * Both colors are equal in the only call, so the gradient is a solid fill.
     */
    private GradientDrawable createGradient(Context context, int startColorRes, int endColorRes) {
        return new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[]{
                ContextCompat.getColor(context, startColorRes), ContextCompat.getColor(context, endColorRes)
        });
    }

    /**
     * Sets the two format fields from the current settings; onUpdate calls it before any widget is
     * built.
     */
    protected void updateFormatPreferences(Context context) {
        if (WeatherUtils.is12HourFormat(context)) {
            timeFormat = "12h";
        } else {
            timeFormat = "24h";
        }

        if (WeatherUtils.isFahrenheit(context)) {
            tempUnit = "F";
        } else {
            tempUnit = "C";
        }
    }

    protected PendingIntent createBroadcastIntent(Context context, int appWidgetId, String action) {
        // The broadcast targets the runtime class, so each subclass receives the taps from its own
        // widgets.
        Intent widgetNext = new Intent(context, getClass());
        widgetNext.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        widgetNext.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        // onReceive compares the action name carried in this extra; the intent action below is for
        // uniqueness only.
        widgetNext.putExtra("simple.weather.forecastandradarWIDGET_ACTION", action);
        // The request code is always 0, so the widget id is appended to the action to keep
        // PendingIntents apart. For example, the next-address action for widget 42 ends in "42",
        // and it does not replace widget 7's intent.
        widgetNext.setAction(action + String.valueOf(appWidgetId));
        // Mutable from Android 12, where the list templates' rows fill in their extras.
        return PendingIntent.getBroadcast(context, 0, widgetNext, PendingIntent.FLAG_UPDATE_CURRENT
                | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0));
    }

    /**
     * Asks WidgetService to reload weather for one address, passing a refresh marker and the
     * address id; any failure, including a failed service start, is only logged.
     */
    protected void requestRefresh(Context context, Address address) {
        try {
            String addressId = ApplicationModules.getAddressId(address);
            DebugLog.loge("");
            Intent service = new Intent(context, WidgetService.class);
            service.putExtra("simple.weather.forecastandradarWIDGET_REFRESH", "simple.weather.forecastandradarWIDGET_REFRESH");
            service.putExtra("ADDRESS_ID", addressId);

            WidgetService.start(context, service);
        } catch (Exception e) {
            DebugLog.loge(e);
        }
    }

    /**
     * Sends a partial update that changes only the visibility of the two refresh views, so the
     * rest of the widget drawn by the last full update stays as it is.
     */
    protected void updateRefreshState(Context context, int appWidgetId) {
        // Update Widget
        RemoteViews remoteViews =
                new RemoteViews(context.getPackageName(), getLayoutId(context));
        // While this widget is refreshing, the static icon is hidden and the animation is shown;
        // otherwise the two are swapped back.
        if (WidgetStateHelper.isRefreshing(appWidgetId)) {
            remoteViews.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
            remoteViews.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
        } else {
            remoteViews.setViewVisibility(R.id.iv_refresh_widget, View.VISIBLE);
            remoteViews.setViewVisibility(R.id.iv_refresh_widget_animation, View.GONE);
        }
        AppWidgetManager.getInstance(context).partiallyUpdateAppWidget(appWidgetId, remoteViews);
    }
}
