/*
 * Feeds a RecyclerView with one fixed-width cell per DataHour, showing time, weather icon and
 * rounded temperature. Widths are set once per cell in onCreateViewHolder, because the is12h flag
 * is fixed for the adapter's life. onBindViewHolder fills the text and icon and resets the click
 * that goes to the ScrollCallback.
 */
package com.valmelin.weather.widget.radar.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.utility.UtilsLib;
import com.valmelin.weather.widget.radar.fragments.HomeWeatherFragment;
import com.valmelin.weather.widget.radar.models.weather.DataHour;
import com.valmelin.weather.widget.radar.util.DateFormatter;
import com.valmelin.weather.widget.radar.util.WeatherUtils;
import com.valmelin.weather.widget.radar.weather.listeners.RadarCallback;
import com.valmelin.weather.widget.radar.weather.listeners.ScrollCallback;

import java.util.ArrayList;

import simple.weather.forecastandradar.R;

/**
 * The home page's hourly strip: time, icon and temperature per hour. Items are as wide as the
 * hourly chart's steps (HomeWeatherFragment.hourlyItemWidthDp in 12-hour mode, 50 dp otherwise), so
 * chart point i sits above item i. A tap on an hour goes to listener.onForecastItemClick.
 */
public class HourlyAdapter extends RecyclerView.Adapter<HourlyAdapter.HourViewHolder> {
    private final Context context;
    private final ArrayList<DataHour> hours;
    private final int offsetMillis;
    private final boolean fahrenheit;
    private final boolean is12h;
    private final ScrollCallback listener;

    public class HourViewHolder extends RecyclerView.ViewHolder {
        TextView timeText;
        ImageView iconView;
        TextView temperatureText;

        HourViewHolder(View itemView) {
            super(itemView);
            timeText = itemView.findViewById(R.id.tv_hour_time);
            iconView = itemView.findViewById(R.id.iv_hour_icon);
            temperatureText = itemView.findViewById(R.id.tv_hour_temperature);
        }
    }

    /** The page passes itself as both callbacks; only the click callback is called here. */
    public HourlyAdapter(Context context, ArrayList<DataHour> hours, int offsetMillis, boolean fahrenheit, boolean is12h,
                         ScrollCallback listener, RadarCallback radarCallback) {
        this.context = context;
        this.hours = hours;
        this.offsetMillis = offsetMillis;
        this.fahrenheit = fahrenheit;
        this.is12h = is12h;
        this.listener = listener;
    }

    @Override
    public HourViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_hourly, parent, false);
        // Widths are set in pixels converted from dp, so that each cell matches one step of the
        // hourly chart above it. Changing either width without changing the chart would misalign
        // the points and the hours.
        view.getLayoutParams().width = UtilsLib.convertDPtoPixel(context, is12h ? HomeWeatherFragment.hourlyItemWidthDp : 50);
        return new HourViewHolder(view);
    }

    @Override
    public void onBindViewHolder(HourViewHolder holder, int position) {
        DataHour hour = hours.get(position);
        // "h a" gives labels like "3 PM" in 12-hour mode, and "HH:mm" gives "15:00" otherwise.
        // Times are seconds shifted by offsetMillis.
        holder.timeText.setText(DateFormatter.formatTime(context, hour.getTime() * 1000L, offsetMillis, is12h ? "h a" : "HH:mm"));
        holder.iconView.setImageResource(WeatherUtils.getWeatherIcon(hour.getIcon()));
        // Stored temperatures are Fahrenheit, so conversion happens only when the user has not
        // chosen Fahrenheit. The result is then rounded half up to a whole degree.
        double temperature = fahrenheit ? hour.getTemperature() : WeatherUtils.fahrenheitToCelsius(hour.getTemperature());
        holder.temperatureText.setText(Math.round(temperature) + "\u00b0");
        // The listener is set on every bind because recycled cells keep the previous listener. The
        // cell's view is passed along with false.
        holder.itemView.setOnClickListener(v -> listener.onForecastItemClick(v, false));
    }

    @Override
    public int getItemCount() {
        return hours.size();
    }
}
