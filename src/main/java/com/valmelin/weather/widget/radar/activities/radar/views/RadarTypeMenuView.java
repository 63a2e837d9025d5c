/*
 * Builds a vertical list of rows, one for each radar layer from
 * RadarTypeProvider.selectRadarTypes. Each row is inflated from item_radar_type and gets its title
 * and an icon. The active icon marks the layer that is currently saved in preferences. Taps save
 * the new layer first and then hand it to the listener.
 */
package com.valmelin.weather.widget.radar.activities.radar.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valmelin.weather.widget.radar.activities.radar.RadarTypeListener;
import com.valmelin.weather.widget.radar.database.PreferenceHelper;
import com.valmelin.weather.widget.radar.layers.RadarTypeProvider;
import com.valmelin.weather.widget.radar.models.radar.RadarType;

import simple.weather.forecastandradar.R;

/**
 * The radar layer list: one row per layer, the saved one with its active icon. A tap saves the
 * layer and hands it to the listener.
 */
public class RadarTypeMenuView extends LinearLayout {

    public RadarTypeMenuView(Context context, final RadarTypeListener listener) {
        super(context);
        setOrientation(VERTICAL);
        // PreferenceHelper.getRadarType falls back to the default overlay, so on a fresh install
        // the default layer's row gets the active icon.
        String savedType = PreferenceHelper.getRadarType(context);
        LayoutInflater inflater = LayoutInflater.from(context);
        for (final RadarType radarType : RadarTypeProvider.selectRadarTypes(context)) {
            // Passing this as the parent but attachToRoot=false gives the row the parent's layout
            // params, while addView below attaches it exactly once.
            View row = inflater.inflate(R.layout.item_radar_type, this, false);
            ((TextView) row.findViewById(R.id.tv_radar_type)).setText(radarType.title);
            ((ImageView) row.findViewById(R.id.iv_radar_type)).setImageResource(
                    radarType.type.equals(savedType) ? radarType.iconActive : radarType.icon);
            row.setOnClickListener(v -> {
                // Saved under the key PreferenceHelper.getRadarType reads.
                PreferenceHelper.saveStringSPR("KEY_RADAR_TYPE", radarType.type, getContext());
                listener.onRadarTypeSelected(radarType);
            });
            addView(row);
        }
    }
}
