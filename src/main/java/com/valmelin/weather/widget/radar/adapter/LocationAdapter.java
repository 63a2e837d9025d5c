/*
 * Lists saved addresses in two modes. In normal mode each row shows a delete button that confirms
 * and removes that one address, and tapping a row reports its position to the WeatherCallback. In
 * edit mode the delete button is hidden and tapping a row toggles it in a highlighted selection
 * kept as formatted-address strings; confirming deletes every selected address from storage. After
 * any deletion, onLocationsChanged is called so the owner can reload.
 */
package com.valmelin.weather.widget.radar.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valmelin.weather.widget.radar.database.Preference;
import com.valmelin.weather.widget.radar.models.location.Address;

import java.util.ArrayList;
import java.util.List;

import simple.weather.forecastandradar.R;

public class LocationAdapter extends RecyclerView.Adapter<LocationAdapter.LocationViewHolder> {

    private boolean editMode = false;
    private ArrayList<Address> addresses = new ArrayList<>();
    /**
     * Holds formatted address text, not positions, so rows with the same text are selected
     * together.
     */
    private List<String> selectedAddresses = new ArrayList<>();
    private com.valmelin.weather.widget.radar.weather.listeners.WeatherCallback listener;
    private LocationChangeListener callback;
    private Context context;

    public LocationAdapter(Context context, ArrayList<Address> addresses,
                           boolean editMode,
                           com.valmelin.weather.widget.radar.weather.listeners.WeatherCallback listener,
                           LocationChangeListener callback) {
        this.context = context;
        this.addresses = addresses;
        this.editMode = editMode;
        this.listener = listener;
        this.callback = callback;
    }

    public static class LocationViewHolder extends RecyclerView.ViewHolder {
        private TextView addressText;
        private ImageView deleteButton;
        private LinearLayout rootLayout;

        public LocationViewHolder(View v) {
            super(v);
            addressText = v.findViewById(R.id.tvInfoLocation);
            deleteButton = v.findViewById(R.id.ivDelete);
            rootLayout = v.findViewById(R.id.ll_my_location);
        }


    }

    public List<String> getSelectedAddresses() {
        return selectedAddresses;
    }

    public void setSelectedAddresses(List<String> selectedAddresses) {
        this.selectedAddresses = selectedAddresses;
    }

    /**
     * Switching mode in either direction empties whatever selection list is held, including one
     * passed to setSelectedAddresses, and redraws every row.
     */
    public void setEditMode(boolean editMode) {
        this.editMode = editMode;
        selectedAddresses.clear();
        notifyDataSetChanged();
    }

    public boolean isSelectionEmpty(){
       return selectedAddresses.isEmpty();
    }

    @Override
    public LocationViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_location, parent, false);
        return new LocationViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final LocationViewHolder holder, final int position) {
        // Each bind resets the background first so a recycled row does not keep the highlight of a
        // previously selected address.
        holder.rootLayout.setBackgroundColor(Color.parseColor("#00000000"));


        if (editMode) {
            holder.deleteButton.setVisibility(View.GONE);

            if (selectedAddresses.contains(addresses.get(position).getFormatted_address())) {
                holder.rootLayout.setBackgroundColor(Color.parseColor("#81BEF7"));
            }
        } else {
            holder.deleteButton.setVisibility(View.VISIBLE);
        }


        holder.addressText.setText(addresses.get(position).getFormatted_address());
        // Uses the position captured when the row was bound; deleteAddress rebinds later rows so
        // their captured positions shift down.
        holder.deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                confirmDelete(position);
            }
        });
        holder.rootLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (editMode) {
                    toggleSelection(addresses.get(position).getFormatted_address());
                } else {
                    listener.onItemClick(view, position, false);
                }
            }
        });
    }

    /**
     * Adds or removes the address, then redraws the whole list so the row highlight follows.
     */
    private void toggleSelection(String address) {
        if (selectedAddresses.contains(address)) {
            selectedAddresses.remove(address);
        } else {
            selectedAddresses.add(address);

        }
        notifyDataSetChanged();
    }

    /**
     * editMode is read when Delete is pressed, not when the dialog opens. Its value then picks
     * between deleting the selection and deleting the row at position.
     */
    public void confirmDelete(final int position) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.dialog_delete_address);
        builder.setMessage(R.string.dialog_msg_delete_address);
        builder.setPositiveButton(R.string.dialog_button_delete, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                //User clicked Delete button

                if (editMode) {
                    deleteSelectedAddresses();
                } else {
                    //Delete address
                    deleteAddress(position);
                }

            }
        });
        builder.setNegativeButton(R.string.dialog_button_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                //User clicked Cancel button
            }
        });
        builder.show();
    }


    /**
     * Removes each selected address from storage by its text. The adapter's own list is not
     * changed here, so the owner must reload it through onLocationsChanged.
     */
    private void deleteSelectedAddresses() {
        for (int i = 0; i < selectedAddresses.size(); i++) {
            Preference.removeAddressInDB(context,selectedAddresses.get(i));
        }

        selectedAddresses.clear();
        callback.onLocationsChanged();
    }

    /**
     * The list entry and the stored data are both removed by the same index, so the two must stay
     * in the same order. notifyItemRangeChanged rebinds the rows from position on, so their click
     * handlers capture the shifted positions.
     */
    private void deleteAddress(int position) {
        addresses.remove(position);
        Preference.removeDataBase(context, position);
        notifyItemRemoved(position);
        notifyItemRangeChanged(position, addresses.size());
        callback.onLocationsChanged();
    }

    @Override
    public int getItemCount() {
        return addresses.size();
    }

    /**
     * Implemented by the owner to reload its data after addresses are deleted.
     */
    public interface LocationChangeListener {
        void onLocationsChanged();
    }
}
