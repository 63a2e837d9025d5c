/*
 * Renders the 3-row transparent weather widget for one widget id. It picks a layout by screen
 * height, loads the address assigned to the widget and that address's stored weather, and fills a
 * RemoteViews tree that the last line pushes to the AppWidgetManager. With data, it shows current
 * conditions, today's high and low, the local clock, rain chance and wind, and leaves refetching
 * to refreshIfStale. Without data, it shows "--" placeholders and may start a refresh, showing the
 * refresh animation while that refresh is pending. The navigator, tempUnit and timeFormat fields
 * and the bind helpers are inherited from BaseWidgetProvider.
 */
package com.valmelin.weather.widget.radar.widgets.transparent;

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

public class WidgetTransparentProvider_5x3 extends BaseWidgetProvider {
    @Override
    public Class getWidgetClass() {
        return WidgetTransparentProvider_5x3.class;
    }


    @Override
    public int getLayoutId(Context context) {
        // The height checks run from largest to smallest, and the first one that holds picks the
        // layout. When none holds, the plain 5x3 layout is the fallback.
        return meetsHeightLarge(context) ? R.layout.view_widget_transparent_5x3_note8 :
                meetsHeightNormal(context) ? R.layout.view_widget_transparent_5x3_s8 :
                        meetsHeightMin(context) ? R.layout.view_widget_transparent_5x3_hl :
                                R.layout.view_widget_transparent_5x3;
    }


    @Override
    public int getRowCount() {
        return 3;
    }

    @Override
    public void updateAppWidgetView(Context mContext, AppWidgetManager appWidgetManager, int appWidgetId) {
        // The loader is built only when the inherited field is empty, so later updates reuse the
        // same instance.
        if(navigator == null)
            navigator = new AddressLoader();

        // The stored index decides which saved address this widget shows. loadAddress may return
        // null, which leads to the empty layout below.
        int addressIndex = WidgetStateHelper.getAddressIndex(mContext, appWidgetId);
        Address address = navigator.loadAddress(mContext, addressIndex, appWidgetId);

        RemoteViews menuRemoteViews = new RemoteViews(mContext.getPackageName(), getLayoutId(mContext));
        // Opacity is applied to this first views object. In the null-address branch that object is
        // replaced, so the alpha set here is not part of what gets pushed.
        setBackgroundAlpha(mContext, menuRemoteViews, appWidgetId, WidgetPrefs.getWidgetOpacity(mContext));

        if (address == null) {
            // The empty views stand in for the whole widget, so the data, refresh and click
            // bindings further down never run in this case.
            menuRemoteViews = buildTransparentEmptyViews(mContext, appWidgetId);
        } else {
            // The id is used only in the no-data branch, as the key for the refresh check.
            String addressId = ApplicationModules.getAddressId(address);
            WeatherEntity mWeatherEntity = navigator.loadWeatherEntity(mContext, address);
            boolean shouldRefresh = false;
            menuRemoteViews.setTextViewText(R.id.tv_address_name, address.getFormatted_address());
            // A device-zone date is written first. Each branch below overwrites it, with the
            // weather's zone when data exists and with a fixed pattern when it does not.
            menuRemoteViews.setTextViewText(R.id.tv_widget_date, formatDateLabel(mContext, TimeZone.getDefault().getID()));
            if (mWeatherEntity != null) {
                // The offset comes from the address and its weather, so the clock below follows
                // the address's local time rather than the device's.
                int timeOffset = getAdjustedOffset(address, mWeatherEntity);
                menuRemoteViews.setTextViewText(R.id.tv_widget_date, formatDateLabel(mContext, mWeatherEntity.getTimezone()));
                menuRemoteViews.setTextViewText(R.id.tv_summary, WeatherUtils.translateSummary(mWeatherEntity.getCurrently().getSummary(), mContext));
                // Humidity is stored as a fraction: 0.634 times 100 is 63.4, which rounds to 63
                // and is shown as "63%".
                menuRemoteViews.setTextViewText(R.id.tv_humidity, String.valueOf(Math.round(mWeatherEntity.getCurrently().getHumidity() * 100.0)) + "%");
                menuRemoteViews.setTextViewText(R.id.tv_uv_index, WeatherUtils.getUvIndexDescription(mContext, mWeatherEntity.getCurrently().getUvIndex()));
                menuRemoteViews.setImageViewResource(R.id.iv_summary, getIconResource(mWeatherEntity.getCurrently().getSummary(), mWeatherEntity.getCurrently().getIcon()));
                // The moon phase is read as a string from the first daily entry. A non-numeric
                // value makes parseDouble throw NumberFormatException out of this method, and an
                // empty daily list makes get(0) throw.
                menuRemoteViews.setImageViewResource(R.id.iv_moon_phases, WeatherUtils.getMoonPhaseIcon(Double.parseDouble(mWeatherEntity.getDaily().getData().get(0).getMoonPhase())));

                // Stored temperatures pass through fahrenheitToCelsius only for "C". Any other unit
                // shows them just rounded.
                if (tempUnit.equals("C")) {
                    menuRemoteViews.setTextViewText(R.id.tv_temp, String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(Math.round(mWeatherEntity.getCurrently().getTemperature())))));
                    menuRemoteViews.setTextViewText(R.id.tv_temp_max, String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(Math.round(mWeatherEntity.getDaily().getData().get(0).getTemperatureMax())))));
                    menuRemoteViews.setTextViewText(R.id.tv_temp_min,                        String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(Math.round(mWeatherEntity.getDaily().getData().get(0).getTemperatureMin())))));
                } else {
                    menuRemoteViews.setTextViewText(R.id.tv_temp, String.valueOf(Math.round(Math.round(mWeatherEntity.getCurrently().getTemperature()))));
                    menuRemoteViews.setTextViewText(R.id.tv_temp_max, String.valueOf(Math.round(Math.round(mWeatherEntity.getDaily().getData().get(0).getTemperatureMax()))));
                    menuRemoteViews.setTextViewText(R.id.tv_temp_min,                        String.valueOf(Math.round(Math.round(mWeatherEntity.getDaily().getData().get(0).getTemperatureMin()))));
                }

                // "12h" shows hh:mm and puts the AM/PM marker in its own view. Any other value
                // shows HH:mm and clears that view.
                if (timeFormat.equals("12h")) {
                    menuRemoteViews.setTextViewText(R.id.tv_widget_hour,DateFormatter.formatCurrentTime(mContext, timeOffset,"hh:mm"));
                    menuRemoteViews.setTextViewText(R.id.tv_time_type,DateFormatter.formatCurrentTime(mContext, timeOffset,"a"));
                } else {
                    menuRemoteViews.setTextViewText(R.id.tv_widget_hour,DateFormatter.formatCurrentTime(mContext, timeOffset,"HH:mm"));
                    menuRemoteViews.setTextViewText(R.id.tv_time_type, "");
                }

                // Builds text of the form "(type) 25%" from a probability of "0.25". A null
                // probability counts as "0", an unparsable one falls back to 0, and the int cast
                // truncates rather than rounds.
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
                // With data present, this path never sets the animation flag, and refetching is
                // left to refreshIfStale.
                refreshIfStale(mContext, address, mWeatherEntity);
            } else {
                boolean refreshing = false;
                // A refresh starts only when the helper allows one for this address and a network
                // connection exists. Otherwise the placeholders stay until a later update.
                if (WidgetStateHelper.canRefresh(addressId) && UtilsLib.isNetworkConnect(mContext)) {
                    requestRefresh(mContext, address);
                    refreshing = true;
                }

                // No weather means no time zone or offset, so the date and clock in this branch
                // use device time.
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
                // The flag ends true only when this pass itself requested a refresh.
                shouldRefresh = refreshing;
            }
            // These calls run for every non-null address, with or without data, after all text and
            // images are set.
            bindRemoteAdapters(mContext, menuRemoteViews, appWidgetId);
            WeatherUtils.markWidgetUpdated(mContext, appWidgetId);
            updateRefreshState(mContext, appWidgetId);

            if (shouldRefresh) {
                // While a refresh started here is pending, the static icon is hidden and its
                // animation is shown in the same place.
                menuRemoteViews.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
                menuRemoteViews.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
            }
            bindClickHandlers(mContext, menuRemoteViews, appWidgetId, address);
        }

        // Both branches end here, so the widget is redrawn with either the empty views or the
        // filled layout.
        appWidgetManager.updateAppWidget(appWidgetId, menuRemoteViews);
    }

}
