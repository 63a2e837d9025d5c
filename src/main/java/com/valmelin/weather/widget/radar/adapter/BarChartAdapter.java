/*
 * Shows one vertical bar per BarChartItem in a RecyclerView. Each bar has its item's minimum and
 * maximum temperature as labels. The bar's pixel height comes from the item's max temperature
 * measured against the chart range.
 */
package com.valmelin.weather.widget.radar.adapter;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valmelin.weather.widget.radar.models.BarChartItem;
import com.utility.DebugLog;
import com.utility.UtilsLib;

import java.util.List;

import simple.weather.forecastandradar.R;

public class BarChartAdapter extends RecyclerView.Adapter<BarChartAdapter.BarChartViewHolder> {
    private Context context;
    private List<BarChartItem> items;

    public class BarChartViewHolder extends RecyclerView.ViewHolder {
        public ImageView barImage;
        public TextView tempMinText;
        public TextView tempMaxText;

        public BarChartViewHolder(View itemView) {
            super(itemView);
            tempMaxText = itemView.findViewById(R.id.tv_temp_max);
            tempMinText = itemView.findViewById(R.id.tv_temp_min);
            barImage = itemView.findViewById(R.id.iv_chart_item_daily);
        }
    }

    public BarChartAdapter(Context context, List<BarChartItem> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public BarChartViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new BarChartViewHolder(LayoutInflater.from(context).inflate(R.layout.item_chart_daily, parent, false));
    }

    @Override
    public void onBindViewHolder(final BarChartViewHolder holder, final int position) {

        StringBuilder tempMin = new StringBuilder();
        StringBuilder tempMax = new StringBuilder();
        // Each label is built as a space plus the value, with a suffix character on Lollipop and
        // later; trim below then drops the leading space.
        tempMin.append(" ");
        tempMin.append(items.get(position).tempMin);
        tempMax.append(" ");
        tempMax.append(items.get(position).tempMax);

        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            tempMin.append("\u1d52");
            tempMax.append("\u1d52");
        }

        holder.tempMinText.setText(tempMin.toString().trim());
        holder.tempMaxText.setText(tempMax.toString().trim());

        updateBarHeight(holder.barImage, items.get(position));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /*
       updateBarHeight
        * mChart: the bar view to resize
        * bar: the item with its max temperature and the chart range
        The height is 165dp scaled by (progressMax - (max - tempMax)) / progressMax.
    */
    private void updateBarHeight(View mChart, BarChartItem bar) {
        try {
            // Requires the bar's parent to be a LinearLayout; any other params type throws
            // ClassCastException, which the catch below logs.
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mChart.getLayoutParams();
            // dif is how far this day's max sits below the chart top: max 30 and tempMax 25 give
            // dif 5.
            int dif = bar.max - bar.tempMax;
            // Integer math: the 165dp pixel height is divided by progressMax first, truncating.
            // With 495 px, progressMax 20 and dif 5, 495/20 = 24, times 15 gives 360 px. A
            // progressMax of 0 throws ArithmeticException, which is logged and leaves the bar's
            // height unchanged.
            params.height = (UtilsLib.convertDPtoPixel(context ,165) / bar.progressMax) * (bar.progressMax - dif);
            mChart.setLayoutParams(params);
        } catch (Exception e) {
            DebugLog.loge(e);
        }
    }
}
