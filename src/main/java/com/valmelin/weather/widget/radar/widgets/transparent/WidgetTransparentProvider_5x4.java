/*
 * Draws the 4-row transparent weather widget for one widget id. The flow matches the 5x3 provider:
 * choose a layout by height, load the widget's address and stored weather, then fill the views
 * with live values or "--" placeholders. Only this size also calls
 * WeatherUtils.scheduleWidgetRefresh after marking the widget updated. A null address pushes the
 * empty transparent views, and every other case binds list adapters, refresh state and click
 * handlers before the single updateAppWidget call.
 */
package com.valmelin.weather.widget.radar.widgets.transparent;

import android.app.Dialog;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.view.View;
import android.widget.RemoteViews;

import com.valmelin.weather.widget.radar.database.ApplicationModules;
import com.valmelin.weather.widget.radar.util.DateFormatter;
import com.valmelin.weather.widget.radar.util.WeatherUtils;
import com.valmelin.weather.widget.radar.models.location.Address;
import com.valmelin.weather.widget.radar.models.weather.WeatherEntity;
import com.valmelin.weather.widget.radar.widgets.AddressLoader;
import com.valmelin.weather.widget.radar.widgets.WidgetPrefs;
import com.valmelin.weather.widget.radar.widgets.WidgetStateHelper;
import com.valmelin.weather.widget.radar.widgets.base.BaseWidgetProvider;
import com.utility.UtilsLib;

import java.util.TimeZone;

import simple.weather.forecastandradar.R;

public class WidgetTransparentProvider_5x4 extends BaseWidgetProvider {

    @Override
    public Class getWidgetClass() {
        return WidgetTransparentProvider_5x4.class;
    }


    @Override
    public int getLayoutId(Context context) {
        // There are four candidate layouts. The first height check that holds, largest first,
        // picks one, and the plain 5x4 layout covers screens that meet none.
        return meetsHeightLarge(context) ? R.layout.view_widget_transparent_5x4_note8 :
                meetsHeightNormal(context) ? R.layout.view_widget_transparent_5x4_s8 :
                        meetsHeightMin(context) ? R.layout.view_widget_transparent_5x4_hl :
                                R.layout.view_widget_transparent_5x4;
    }


    @Override
    public int getRowCount() {
        return 4;
    }

    @Override
    public void updateAppWidgetView(Context mContext, AppWidgetManager appWidgetManager, int appWidgetId) {
        // The inherited loader is created only when absent, so one instance serves every later
        // update.
        if(navigator == null)
            navigator = new AddressLoader();

        int addressIndex = WidgetStateHelper.getAddressIndex(mContext, appWidgetId);
        // A null result sends the method into the empty-state branch.
        Address address = navigator.loadAddress(mContext, addressIndex, appWidgetId);

        RemoteViews menuRemoteViews = new RemoteViews(mContext.getPackageName(), getLayoutId(mContext));
        // This alpha is set on a views object that the null-address branch throws away in favour
        // of the empty views.
        setBackgroundAlpha(mContext, menuRemoteViews, appWidgetId, WidgetPrefs.getWidgetOpacity(mContext));

        if (address == null) {
            // Only these empty views get pushed; adapters, click handlers and refresh scheduling
            // are skipped.
            menuRemoteViews = buildTransparentEmptyViews(mContext, appWidgetId);
        } else {
            // This id is read only when no weather is stored, as the key for the refresh check.
            String addressId = ApplicationModules.getAddressId(address);
            WeatherEntity mWeatherEntity = navigator.loadWeatherEntity(mContext, address);
            boolean shouldRefresh = false;
            menuRemoteViews.setTextViewText(R.id.tv_address_name, address.getFormatted_address());
            menuRemoteViews.setTextViewText(R.id.tv_widget_date, formatDateLabel(mContext, TimeZone.getDefault().getID()));
            if (mWeatherEntity != null) {
                // The clock fields below are shifted by this offset so they follow the address's
                // local time.
                int timeOffset = getAdjustedOffset(address, mWeatherEntity);
                menuRemoteViews.setTextViewText(R.id.tv_widget_date, formatDateLabel(mContext, mWeatherEntity.getTimezone()));
                menuRemoteViews.setTextViewText(R.id.tv_summary, WeatherUtils.translateSummary(mWeatherEntity.getCurrently().getSummary(), mContext));
                // Converts the stored fraction to a percent and rounds it, so 0.5 gives "50%".
                menuRemoteViews.setTextViewText(R.id.tv_humidity, String.valueOf(Math.round(mWeatherEntity.getCurrently().getHumidity() * 100.0)) + "%");
                menuRemoteViews.setTextViewText(R.id.tv_uv_index, WeatherUtils.getUvIndexDescription(mContext, mWeatherEntity.getCurrently().getUvIndex()));
                menuRemoteViews.setImageViewResource(R.id.iv_summary, getIconResource(mWeatherEntity.getCurrently().getSummary(), mWeatherEntity.getCurrently().getIcon()));
                // Reads the first daily entry. A non-numeric phase string throws
                // NumberFormatException, and an empty daily list fails at get(0).
                menuRemoteViews.setImageViewResource(R.id.iv_moon_phases, WeatherUtils.getMoonPhaseIcon(Double.parseDouble(mWeatherEntity.getDaily().getData().get(0).getMoonPhase())));

                // For "C" the stored reading is rounded, passed through fahrenheitToCelsius and
                // rounded again. Any other unit shows the rounded stored value.
                if (tempUnit.equals("C")) {
                    menuRemoteViews.setTextViewText(R.id.tv_temp, String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(Math.round(mWeatherEntity.getCurrently().getTemperature())))));
                    menuRemoteViews.setTextViewText(R.id.tv_temp_max, String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(Math.round(mWeatherEntity.getDaily().getData().get(0).getTemperatureMax())))));
                    menuRemoteViews.setTextViewText(R.id.tv_temp_min, String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(Math.round(mWeatherEntity.getDaily().getData().get(0).getTemperatureMin())))));
                } else {
                    menuRemoteViews.setTextViewText(R.id.tv_temp, String.valueOf(Math.round(Math.round(mWeatherEntity.getCurrently().getTemperature()))));
                    menuRemoteViews.setTextViewText(R.id.tv_temp_max, String.valueOf(Math.round(Math.round(mWeatherEntity.getDaily().getData().get(0).getTemperatureMax()))));
                    menuRemoteViews.setTextViewText(R.id.tv_temp_min, String.valueOf(Math.round(Math.round(mWeatherEntity.getDaily().getData().get(0).getTemperatureMin()))));
                }

                // Only "12h" fills the AM/PM view; every other format blanks it and uses a 24-hour
                // pattern.
                if (timeFormat.equals("12h")) {
                    menuRemoteViews.setTextViewText(R.id.tv_widget_hour,DateFormatter.formatCurrentTime(mContext, timeOffset,"hh:mm"));
                    menuRemoteViews.setTextViewText(R.id.tv_time_type,DateFormatter.formatCurrentTime(mContext, timeOffset,"a"));
                } else {
                    menuRemoteViews.setTextViewText(R.id.tv_widget_hour,DateFormatter.formatCurrentTime(mContext, timeOffset,"HH:mm"));
                    menuRemoteViews.setTextViewText(R.id.tv_time_type, "");
                }

                // A probability string of "0.25" yields "(type) 25%". Null is treated as "0", a
                // parse failure falls back to 0, and the cast drops any fraction.
                String precipDescription = WeatherUtils.getPrecipTypeName(mContext, mWeatherEntity.getCurrently().getPrecipType());
                StringBuilder sb = new StringBuilder();
                sb.append("(").append(precipDescription).append(")");
                try {
                    sb.append(" ");
                    float precipProbability = Float.parseFloat(mWeatherEntity.getCurrently().getPrecipProbability() != null ? mWeatherEntity.getCurrently().getPrecipProbability() : "0");
                    sb.append((int) (precipProbability * 100));
                } catch (NumberFormatException e) {
                    sb.append(" 0");
                }
                sb.append("%");
                menuRemoteViews.setTextViewText(R.id.tv_rain_probability, sb.toString());
                menuRemoteViews.setTextViewText(R.id.tv_wind, formatWindSpeed(mContext, mWeatherEntity.getCurrently().getWindSpeed()));
                // With data shown, whether to refetch is left to refreshIfStale and no animation
                // is set.
                refreshIfStale(mContext, address, mWeatherEntity);
            } else {
                boolean refreshing = false;
                // A refresh is requested only if the helper permits one for this address and a
                // network is connected.
                if (WidgetStateHelper.canRefresh(addressId) && UtilsLib.isNetworkConnect(mContext)) {
                    requestRefresh(mContext, address);
                    refreshing = true;
                }

                // With no stored timezone, the date and both clock fields use the device clock.
                menuRemoteViews.setTextViewText(R.id.tv_widget_date, UtilsLib.getDateTime(System.currentTimeMillis(), "EEEE, MMMM dd"));
                menuRemoteViews.setTextViewText(R.id.tv_summary, "--");
                menuRemoteViews.setTextViewText(R.id.tv_temp, "--");
                menuRemoteViews.setTextViewText(R.id.tv_temp_max, "--");
                menuRemoteViews.setTextViewText(R.id.tv_temp_min, "--");
                menuRemoteViews.setTextViewText(R.id.tv_wind, "--");
                menuRemoteViews.setTextViewText(R.id.tv_rain_probability, "--");
                menuRemoteViews.setTextViewText(R.id.tv_humidity, "--");
                menuRemoteViews.setTextViewText(R.id.tv_uv_index, "--");
                menuRemoteViews.setImageViewResource(R.id.iv_summary, R.drawable.ic_cloudy_max);
                if (timeFormat.equals("12h")) {
                    menuRemoteViews.setTextViewText(R.id.tv_widget_hour, UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm"));
                    menuRemoteViews.setTextViewText(R.id.tv_time_type, UtilsLib.getDateTime(System.currentTimeMillis(), "a"));

                } else {
                    menuRemoteViews.setTextViewText(R.id.tv_widget_hour, UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm"));
                    menuRemoteViews.setTextViewText(R.id.tv_time_type, "");
                }
                // True only when a refresh was requested just above.
                shouldRefresh = refreshing;
            }
            bindRemoteAdapters(mContext, menuRemoteViews, appWidgetId);
            WeatherUtils.markWidgetUpdated(mContext, appWidgetId);
            // The 5x3 provider has no matching call; here every non-null address schedules the
            // widget's next refresh.
            WeatherUtils.scheduleWidgetRefresh(mContext, appWidgetId);
            new Dialog(mContext);
            updateRefreshState(mContext, appWidgetId);

            if (shouldRefresh) {
                // The spinner replaces the refresh icon only while this update's own request is
                // pending.
                menuRemoteViews.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
                menuRemoteViews.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
            }
            bindClickHandlers(mContext, menuRemoteViews, appWidgetId, address);
        }

        // The single push point for both the empty views and the filled layout.
        appWidgetManager.updateAppWidget(appWidgetId, menuRemoteViews);
    }
}
