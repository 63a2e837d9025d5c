/*
 * Fills a RecyclerView of daily forecast rows from a list of DataDay. Each row shows the weekday
 * in the given timezone, a weather icon chosen from the summary and icon text, the rain
 * probability as a whole percent, and an icon for the precipitation type. Tapping the weekday
 * label reports the row's position to the WeatherCallback given at construction, when one was
 * given.
 */
package com.valmelin.weather.widget.radar.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.valmelin.weather.widget.radar.util.WeatherUtils;
import com.valmelin.weather.widget.radar.models.weather.DataDay;

import java.math.BigDecimal;
import java.util.ArrayList;

import simple.weather.forecastandradar.R;

public class DailyAdapter extends RecyclerView.Adapter<DailyAdapter.DailyViewHolder> {
    private Context context;
    private ArrayList<DataDay> days;
    private String timezone;
    private com.valmelin.weather.widget.radar.weather.listeners.WeatherCallback listener;

    public class DailyViewHolder extends RecyclerView.ViewHolder {
        public TextView dayOfWeekText;
        public ImageView summaryIcon;
        public ImageView rainTypeIcon;
        public TextView rainProbabilityText;

        public DailyViewHolder(View itemView) {
            super(itemView);
            dayOfWeekText = itemView.findViewById(R.id.tv_day_of_week);
            summaryIcon = itemView.findViewById(R.id.iv_summary);
            rainProbabilityText = itemView.findViewById(R.id.tv_hourly_rain_probability);
            rainTypeIcon = itemView.findViewById(R.id.iv_hourly_rain_probability);
        }
    }

    /**
     * The list is held by reference, so later changes to it show in the rows only after a notify
     * call.
     */
    public DailyAdapter(Context context, ArrayList<DataDay> days, String timezone, com.valmelin.weather.widget.radar.weather.listeners.WeatherCallback listener) {
        this.context = context;
        this.days = days;
        this.timezone = timezone;
        this.listener = listener;
    }

    @Override
    public DailyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new DailyViewHolder(LayoutInflater.from(context)
                .inflate(R.layout.item_daily, parent, false));
    }

    @Override
    public void onBindViewHolder(DailyViewHolder holder, final int position) {
        // The time is in seconds, a long, so the milliseconds do not overflow. "EEE" gives the
        // short weekday in the row's timezone.
        DataDay day = days.get(position);
        // for day of week
        String dayOfWeekTime = WeatherUtils.formatDateTime(day.getTime() * 1000,
                timezone, "EEE");
        holder.dayOfWeekText.setText(dayOfWeekTime);

        // summary icon
        holder.summaryIcon.setImageResource(WeatherUtils.getWeatherIcon(day.getSummary(),
                day.getIcon(), true));

        // rain probability
        StringBuilder stringBuilder = new StringBuilder();
        // The probability is a 0–1 fraction: "0.35" shows 35%. The fraction of a percent is dropped,
        // so 0.999 shows 99. Null and unparsable text both show 0%.
        try {
            stringBuilder.append(new BigDecimal(day.getPrecipProbability() == null ? "0" : day.getPrecipProbability()).movePointRight(2).intValue());
        } catch (NumberFormatException e) {
            stringBuilder.append("0");
        }

        // The percent sign is added after both the parsed value and the 0 fallback.
        stringBuilder.append("%");

        // rain type icon
        holder.rainTypeIcon.setImageResource(WeatherUtils
                .getPrecipTypeIconResource(day.getPrecipType()));
        holder.rainProbabilityText.setText(stringBuilder.toString());

        // Only the weekday text is clickable. It reports the position captured at bind time and
        // passes false as the third argument in every case.
        holder.dayOfWeekText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With a null listener the click has no effect.
                if(listener != null){
                    listener.onItemClick(view, position, false);
                }
            }
        });

    }

    @Override
    public int getItemCount() {
        // The row count follows the list size; an empty list shows no rows.
        return days.size();
    }
}
