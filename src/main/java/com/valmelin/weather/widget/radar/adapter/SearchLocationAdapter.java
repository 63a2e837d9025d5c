/*
 * Backs a ListView of address search results. Each row shows an address's formatted text, and
 * tapping the row's inner layout reports its position to the WeatherCallback. The list is held by
 * reference from the constructor, so it must not change without the ListView being told.
 */
package com.valmelin.weather.widget.radar.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valmelin.weather.widget.radar.models.location.Address;

import java.util.ArrayList;

import simple.weather.forecastandradar.R;

public class SearchLocationAdapter extends BaseAdapter {
    private Context context;
    private ArrayList<Address> addresses;
    private com.valmelin.weather.widget.radar.weather.listeners.WeatherCallback listener;

    public SearchLocationAdapter(Context context, ArrayList<Address> addresses, com.valmelin.weather.widget.radar.weather.listeners.WeatherCallback listener) {
        this.context = context;
        this.addresses = addresses;
        this.listener = listener;
    }

    public class SearchViewHolder {
        TextView addressText;
        LinearLayout itemLayout;
    }

    @Override
    public int getCount() {
        return addresses.size();
    }

    @Override
    public Object getItem(int i) {
        return addresses.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Row ids are just positions, so an id follows the slot, not the address, when the list
        // changes.
        return i;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup viewGroup) {
        SearchViewHolder holder;
        View view;
        // A new row is inflated only when no recycled view is offered. The holder stored in its
        // tag lets recycled rows skip the findViewById lookups.
        if (convertView == null) {
            LayoutInflater linflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            holder = new SearchViewHolder();
            view = linflater.inflate(
                    R.layout.item_search_location, null);
            holder.addressText = (TextView) view.findViewById(R.id.tv_info_location_search);
            holder.itemLayout = (LinearLayout) view.findViewById(R.id.ll_item_search);
            view.setTag(holder);
        } else {
            view = convertView;
            holder = (SearchViewHolder) view.getTag();
        }
        Address address = addresses.get(position);
        holder.addressText.setText(address.getFormatted_address());
        // The listener is replaced on every bind so a recycled row reports its current position.
        holder.itemLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onItemClick(view, position, false);
            }
        });
        return view;
    }


}
