/*
 * Looks up the place passed by the widget to label the screen, sets three check boxes from
 * WidgetPrefs, and only then listens to them. onCheckedChanged writes the box that changed and
 * redraws the widgets.
 */
package com.valmelin.weather.widget.radar.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.valmelin.weather.widget.radar.database.ApplicationModules;
import com.valmelin.weather.widget.radar.models.location.Address;
import com.valmelin.weather.widget.radar.util.WeatherUtils;
import com.valmelin.weather.widget.radar.widgets.WidgetPrefs;

import simple.weather.forecastandradar.R;

/**
 * Settings of the home-screen widgets, opened from a widget with its place ("KEY_LOCATION_WIDGET":
 * address id or formatted address; absent in the no-place state). The settings apply to every
 * widget: each change is saved at once and redraws them.
 */
public class SettingActivity extends AppCompatActivity implements CompoundButton.OnCheckedChangeListener {
    private CheckBox cbOpenCalendar;
    private CheckBox cbOpenAlarm;
    private CheckBox cbSettingButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        String place = getIntent().getStringExtra("KEY_LOCATION_WIDGET");
        Address address = ApplicationModules.getAddressByName(this, place);
        TextView tvLocation = findViewById(R.id.tv_location_widget);
        // When no stored place matches, the raw extra is shown as given; the not-found label
        // appears only when the extra is absent.
        if (address != null) {
            tvLocation.setText(address.getFormatted_address());
        } else {
            tvLocation.setText(place != null ? place : getString(R.string.lbl_location_not_found));
        }

        cbOpenCalendar = findViewById(R.id.cb_open_calendar);
        cbOpenAlarm = findViewById(R.id.cb_open_alarm);
        cbSettingButton = findViewById(R.id.cb_setting_button);
        // Checked states are set before the listeners are attached, so opening the screen neither
        // writes the preferences nor redraws the widgets.
        cbOpenCalendar.setChecked(WidgetPrefs.isOpenCalendarEnabled(this));
        cbOpenAlarm.setChecked(WidgetPrefs.isOpenAlarmEnabled(this));
        cbSettingButton.setChecked(WidgetPrefs.isSettingButtonVisible(this));
        cbOpenCalendar.setOnCheckedChangeListener(this);
        cbOpenAlarm.setOnCheckedChangeListener(this);
        cbSettingButton.setOnCheckedChangeListener(this);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (buttonView == cbOpenCalendar) {
            WidgetPrefs.setOpenCalendarEnabled(this, isChecked);
        } else if (buttonView == cbOpenAlarm) {
            WidgetPrefs.setOpenAlarmEnabled(this, isChecked);
        } else {
            WidgetPrefs.setSettingButtonVisible(this, isChecked);
        }
        // Runs after each single change, so toggling two boxes redraws the widgets twice.
        WeatherUtils.updateWidgets(this);
    }
}
