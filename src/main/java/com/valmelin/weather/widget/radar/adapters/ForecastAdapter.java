/*
 * Serves one list of forecast rows, either hourly or daily, to an AdapterView. getView binds each
 * row from its item's type: a DataHour gets a formatted time, while anything else is cast to
 * DataDay and gets a weekday with max/min temperatures. Temperatures arrive as Fahrenheit values
 * and are converted unless the fahrenheit flag is set. Each row's click opens a WeatherDialogs
 * dialog with the same time offset, zone and the moon phase held at tap time.
 */
package com.valmelin.weather.widget.radar.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.valmelin.weather.widget.radar.fragments.WeatherDialogs;
import com.valmelin.weather.widget.radar.models.weather.DataDay;
import com.valmelin.weather.widget.radar.models.weather.DataHour;
import com.valmelin.weather.widget.radar.util.DateFormatter;
import com.valmelin.weather.widget.radar.util.WeatherUtils;

import java.math.BigDecimal;
import java.util.ArrayList;

import simple.weather.forecastandradar.R;

/**
 * Rows of the forecast list screens: the hours when an hour list is given, otherwise the days. A
 * tap on a row opens its detail dialog (WeatherDialogs.showHourlyDialog), which takes the moon
 * phase set through setMoonPhase for hours.
 */
public class ForecastAdapter extends BaseAdapter {
    private final Context context;
    private final ArrayList<Object> items;
    private final String timeZone;
    private final int offsetMillis;
    private final boolean fahrenheit;
    private final boolean is12h;
    private final WeatherDialogs dialogs = new WeatherDialogs();
    private String moonPhase;

    /**
     * adUnit names the list ad; no ad row is put in the list (the daily screen's
     * AppConfig.adsEnabled branch adds none).
     */
    public ForecastAdapter(Context context, ArrayList<Object> hours, ArrayList<Object> days, String timeZone,
                           int offsetMillis, String adUnit, boolean fahrenheit, boolean is12h) {
        this.context = context;
        // The hour list wins when both lists are given. When both are null, getCount reports 0
        // rows.
        this.items = hours != null ? hours : days;
        this.timeZone = timeZone;
        this.offsetMillis = offsetMillis;
        this.fahrenheit = fahrenheit;
        this.is12h = is12h;
    }

    public void setMoonPhase(String moonPhase) {
        this.moonPhase = moonPhase;
    }

    @Override
    public int getCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    private String temperature(double fahrenheitValue) {
        // Math.round rounds half up to a whole degree, e.g. 71.6 becomes "72°" and 71.4 becomes
        // "71°".
        return Math.round(fahrenheit ? fahrenheitValue : WeatherUtils.fahrenheitToCelsius(fahrenheitValue)) + "\u00b0";
    }

    private String rainChance(String precipProbability) {
        try {
            // The probability string is a fraction. movePointRight(2) turns "0.35" into 35 and
            // "35%", and intValue truncates, so "0.355" also shows "35%". A null string shows
            // "0%".
            return new BigDecimal(precipProbability == null ? "0" : precipProbability).movePointRight(2).intValue() + "%";
        } catch (NumberFormatException e) {
            // Any unparsable string, such as an empty one, also shows "0%" instead of failing the
            // row.
            return "0%";
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuses a recycled row when the list offers one, so every field and the click listener
        // below must be set again on each call.
        View view = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(R.layout.item_forecast, parent, false);
        TextView timeText = view.findViewById(R.id.tv_forecast_time);
        TextView dateText = view.findViewById(R.id.tv_forecast_date);
        ImageView iconView = view.findViewById(R.id.iv_forecast_icon);
        TextView summaryText = view.findViewById(R.id.tv_forecast_summary);
        TextView temperatureText = view.findViewById(R.id.tv_forecast_temperature);
        TextView rainText = view.findViewById(R.id.tv_forecast_rain);
        Object item = items.get(position);
        if (item instanceof DataHour) {
            DataHour hour = (DataHour) item;
            // Item times are in seconds and are multiplied into milliseconds. Hours are shifted by
            // offsetMillis, while days below are formatted in the named timeZone.
            timeText.setText(DateFormatter.formatTime(context, hour.getTime() * 1000L, offsetMillis, is12h ? "hh:mm a" : "HH:mm"));
            dateText.setText(DateFormatter.formatDate(context, hour.getTime() * 1000L, offsetMillis));
            iconView.setImageResource(WeatherUtils.getWeatherIcon(hour.getIcon()));
            summaryText.setText(WeatherUtils.translateSummary(hour.getSummary(), context));
            temperatureText.setText(temperature(hour.getTemperature()));
            rainText.setText(rainChance(hour.getPrecipProbability()));
            // The lambda reads the moonPhase field when tapped, not when bound, so a later
            // setMoonPhase call still reaches rows already on screen. The day slot is null for an
            // hour, and the reverse for a day.
            view.setOnClickListener(v -> dialogs.showHourlyDialog(context, null, hour, offsetMillis, timeZone, moonPhase));
        } else {
            DataDay day = (DataDay) item;
            // The "EEEE" pattern gives the full weekday name of the day's time.
            timeText.setText(WeatherUtils.formatDateTime(day.getTime() * 1000L, timeZone, "EEEE"));
            dateText.setText(DateFormatter.formatDate(context, day.getTime() * 1000L, timeZone));
            iconView.setImageResource(WeatherUtils.getWeatherIcon(day.getIcon()));
            summaryText.setText(WeatherUtils.translateSummary(day.getSummary(), context));
            // Shows the day's maximum before its minimum, e.g. "72° / 58°".
            temperatureText.setText(temperature(day.getTemperatureMax()) + " / " + temperature(day.getTemperatureMin()));
            rainText.setText(rainChance(day.getPrecipProbability()));
            view.setOnClickListener(v -> dialogs.showHourlyDialog(context, day, null, offsetMillis, timeZone, moonPhase));
        }
        return view;
    }
}
