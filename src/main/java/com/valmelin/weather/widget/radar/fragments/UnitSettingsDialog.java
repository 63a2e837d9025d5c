/*
 * A dialog for choosing temperature unit, clock format, date format, wind speed, pressure and
 * precipitation units. loadPreferences reads stored values into fields and labels, and the toggles
 * and the pick lists opened from onClick change only those fields and labels. Nothing is written
 * until Done: savePreferences then stores each value, runs the matching updater, refreshes the
 * ongoing notification when needed, redraws widgets and leaves through onBackPressed. Because
 * onResume calls loadPreferences again, the fields go back to the stored values whenever the
 * dialog resumes.
 */
package com.valmelin.weather.widget.radar.fragments;

import android.content.Context;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.afollestad.materialdialogs.MaterialDialog;
import com.valmelin.weather.widget.radar.database.PreferenceHelper;
import com.valmelin.weather.widget.radar.models.Precipitation;
import com.valmelin.weather.widget.radar.models.Pressure;
import com.valmelin.weather.widget.radar.models.WindSpeed;
import com.valmelin.weather.widget.radar.util.DateFormats;
import com.valmelin.weather.widget.radar.util.NotificationHelper;
import com.valmelin.weather.widget.radar.util.WeatherUtils;
import com.valmelin.weather.widget.radar.weather.updaters.DateTimeUpdater;
import com.valmelin.weather.widget.radar.weather.updaters.PrecipitationUpdater;
import com.valmelin.weather.widget.radar.weather.updaters.PressureUpdater;
import com.valmelin.weather.widget.radar.weather.updaters.TemperatureUpdater;
import com.valmelin.weather.widget.radar.weather.updaters.WindSpeedUpdater;
import com.utility.SharedPreference;
import com.utility.UtilsLib;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import simple.weather.forecastandradar.R;

public class UnitSettingsDialog extends DialogFragment implements View.OnClickListener {
    private Context context;
    private View rootView;
    private ToggleButton temperatureToggle;
    private ToggleButton timeFormatToggle;
    private TextView dateFormatView;
    private TextView pressureFormatView;
    private TextView precipitationFormatView;

    /**
     * Pending choices live in these fields until savePreferences writes them; the label views
     * mirror them.
     */
    boolean fahrenheit = false;
    private TextView distanceFormatView;
    boolean is12h = false;
    String dateFormat = "";
    String windSpeedUnit = "";
    String pressureUnit = "";
    String precipitationUnit = "";
    /**
     * Label lists for the unit pickers, built on first opening of each picker and reused
     * afterwards.
     */
    private List<String> windSpeedUnitList;
    private List<String> pressureUnitList;
    private List<String> precipitationUnitList;

    /**
     * The arguments bundle is empty; all state comes from stored preferences.
     */
    public static UnitSettingsDialog newInstance() {
        Bundle bundle = new Bundle();
        UnitSettingsDialog fragment = new UnitSettingsDialog();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The activity is captured before super.onCreate and used for all preference reads and
        // labels in this dialog.
        context = getActivity();
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.dialog_unit_settings, container, false);
        bindViews();
        loadPreferences();
        // Drops the dialog title so only the inflated layout shows.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        return rootView;
    }

    private void bindViews() {
        temperatureToggle = rootView.findViewById(R.id.tg_temperature);
        timeFormatToggle = rootView.findViewById(R.id.tg_time_format);
        dateFormatView = rootView.findViewById(R.id.tv_date_format);
        pressureFormatView = rootView.findViewById(R.id.tv_pressure_format);
        precipitationFormatView = rootView.findViewById(R.id.tv_precipitation_format);
        distanceFormatView = rootView.findViewById(R.id.tv_distance_format);

        TextView precipitationTextView = rootView.findViewById(R.id.tv_precipitation);

        View distanceLayout = rootView.findViewById(R.id.rl_distance_format);
        View pressureLayout = rootView.findViewById(R.id.rl_pressure_format);
        View precipitationLayout = rootView.findViewById(R.id.rl_precipitation_format);
        View dateFormatLayout = rootView.findViewById(R.id.rl_date_format);
        View doneButton = rootView.findViewById(R.id.btn_done);

        dateFormatLayout.setOnClickListener(this);
        distanceLayout.setOnClickListener(this);
        pressureLayout.setOnClickListener(this);
        precipitationLayout.setOnClickListener(this);
        doneButton.setOnClickListener(this);
        // The toggles only update the pending fields; nothing is stored until Done.
        temperatureToggle.setOnCheckedChangeListener((buttonView, isChecked) -> onFahrenheitToggled(buttonView, isChecked));
        timeFormatToggle.setOnCheckedChangeListener((buttonView, isChecked) -> onTimeFormatToggled(buttonView, isChecked));

        String label = context.getString(R.string.details_weather_precipitation);
        // Removes every colon from the label, so "Precipitation:" becomes "Precipitation".
        precipitationTextView.setText(label.replaceAll(":", ""));
    }

    private void onFahrenheitToggled(CompoundButton buttonView, boolean isChecked) {
        fahrenheit = isChecked;
    }

    private void onTimeFormatToggled(CompoundButton buttonView, boolean isChecked) {
        is12h = isChecked;
    }

    private void loadPreferences() {
        // These two are stored as strings; Boolean.parseBoolean gives false for null or anything
        // other than "true" ignoring case, so a missing value means Celsius and the 24-hour clock.
        is12h = Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FORMAT_TIME_12H", context));
        fahrenheit = Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", context));

        // An empty default means the same as "SYSTEM_DATE_FORMAT": follow the system date format.
        dateFormat = SharedPreference.getString(context, "DATE_FORMAT", "");
        windSpeedUnit = SharedPreference.getString(this.context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString());
        pressureUnit = SharedPreference.getString(this.context, "PRESSURE_UNIT", Pressure.mbar.toString());
        precipitationUnit = SharedPreference.getString(this.context, "PRECIPITATION_UNIT", Precipitation.mm.toString());

        timeFormatToggle.setChecked(is12h);
        temperatureToggle.setChecked(fahrenheit);

        // Otherwise the label shows the current date rendered in the chosen pattern.
        dateFormatView.setText(dateFormat.isEmpty() || dateFormat.equalsIgnoreCase("SYSTEM_DATE_FORMAT") ? context.getString(R.string.lbl_system) : UtilsLib.getDateTime(System.currentTimeMillis(), dateFormat));
        // Enum valueOf needs the stored text to be an exact constant name; any other text throws
        // IllegalArgumentException.
        distanceFormatView.setText(WeatherUtils.getUnitName(context, WindSpeed.valueOf(windSpeedUnit)));
        pressureFormatView.setText(WeatherUtils.getUnitName(context, Pressure.valueOf(pressureUnit)));
        precipitationFormatView.setText(WeatherUtils.getUnitName(context, Precipitation.valueOf(precipitationUnit)));
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // copyFrom keeps the existing window attributes; only width, height and gravity are
        // overridden, giving a full-width, content-high, centered dialog.
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.copyFrom(getDialog().getWindow().getAttributes());
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        layoutParams.gravity = Gravity.CENTER;
        getDialog().getWindow().setAttributes(layoutParams);
        // Re-reads stored preferences on each resume, replacing any pending choices in the fields
        // and labels.
        loadPreferences();
    }

    private void savePreferences() {
        // Compared before the saves below so WeatherUtils still reports the previous values. The
        // notification is refreshed, after the saves, only if the temperature unit or clock format
        // changed.
        boolean notificationChanged = !String.valueOf(fahrenheit).equals(String.valueOf(WeatherUtils.isFahrenheit(context))) || !String.valueOf(is12h).equals(String.valueOf(WeatherUtils.is12HourFormat(context)));
        // Each of the two boolean settings is saved, then reloadSettings runs before its updater,
        // so the updater follows the newly saved value.
        PreferenceHelper.saveStringSPR("KEY_FAHRENHEIT_TEMPERATURE", String.valueOf(fahrenheit), getActivity());
        WeatherUtils.reloadSettings(getContext());
        TemperatureUpdater.update();
        PreferenceHelper.saveStringSPR("KEY_FORMAT_TIME_12H", String.valueOf(is12h), getActivity());
        WeatherUtils.reloadSettings(getContext());
        DateTimeUpdater.updateTimeFormat();
        // Requires both a change in temperature unit or clock format and the ongoing notification
        // being enabled.
        if (notificationChanged) {
            if (WeatherUtils.isOngoingNotificationEnabled(context)) {
                NotificationHelper.updateNotification(getActivity());
            }
        }
        // The date format and the three units are written every time, changed or not, each
        // followed by its own updater.
        SharedPreference.setString(getActivity(), "DATE_FORMAT", dateFormat);
        DateTimeUpdater.updateDateFormat();
        SharedPreference.setString(getActivity(), "WIND_SPEED_UNIT", windSpeedUnit);
        WindSpeedUpdater.update();
        SharedPreference.setString(getActivity(), "PRESSURE_UNIT", pressureUnit);
        PressureUpdater.update();
        SharedPreference.setString(getActivity(), "PRECIPITATION_UNIT", precipitationUnit);
        PrecipitationUpdater.update();
        // After all saves the widgets are redrawn once, and the back press closes the dialog.
        WeatherUtils.updateWidgets(getContext());
        getActivity().onBackPressed();
    }

    private String getSystemDateFormat() {
        // Reads the system date pattern; when it is missing or empty the locale's medium date
        // format is used instead.
        String dateFormat = Settings.System.getString(getContext().getContentResolver(), "date_format");
        java.text.DateFormat df = TextUtils.isEmpty(dateFormat) ? DateFormat.getMediumDateFormat(getContext().getApplicationContext()) : new SimpleDateFormat(dateFormat);
        // Renders the current date with that format, trimmed of surrounding whitespace, for the
        // first list entry.
        return df.format(System.currentTimeMillis()).trim();
    }

    private void showDateFormatDialog() {
        // Position 0 is the system entry, so pattern FORMATS[i] sits at position i + 1; a stored
        // value equal to FORMATS[2] preselects position 3. An empty, "SYSTEM_DATE_FORMAT" or
        // unknown value leaves 0.
        int index = 0;
        List<String> dateFormats = new ArrayList<>();
        dateFormats.add(getSystemDateFormat() + " (" + getContext().getString(R.string.lbl_system) + ")");

        for (int i = 0; i < DateFormats.FORMATS.length; i++) {
            // Each entry shows the current date in that pattern followed by the pattern itself in
            // parentheses.
            dateFormats.add(UtilsLib.getDateTime(System.currentTimeMillis(), DateFormats.FORMATS[i]) + " (" + DateFormats.FORMATS[i] + ")");
        }

        for (int i = 0; i < DateFormats.FORMATS.length; i++) {
            if (dateFormat.equals(DateFormats.FORMATS[i])) {
                index = i + 1;
            }
        }

        // The callback changes the pending field only; cancelling leaves dateFormat as it was.
        new MaterialDialog.Builder(getActivity()).title(R.string.lbl_choose_date_format).items(dateFormats).itemsCallbackSingleChoice(index, (dialog, view, which, text) -> onDateFormatSelected(dialog, view, which, text))
                .negativeText(R.string.button_cancel).build().show();
    }

    /**
     * Position 0 stores the "SYSTEM_DATE_FORMAT" marker rather than an empty string, and
     * loadPreferences treats both as system; position k > 0 maps back to FORMATS[k - 1].
     */
    private boolean onDateFormatSelected(MaterialDialog dialog, View view, int which, CharSequence text) {
        if (which == 0) {
            dateFormat = "SYSTEM_DATE_FORMAT";
            dateFormatView.setText(getContext().getString(R.string.lbl_system));
        } else {
            dateFormat = DateFormats.FORMATS[which - 1];
            dateFormatView.setText(UtilsLib.getDateTime(System.currentTimeMillis(), dateFormat));
        }
        return true;
    }

    private void showWindSpeedDialog() {
        if (windSpeedUnitList == null) {
            windSpeedUnitList = WindSpeed.getList(context);
        }

        // Preselects the stored unit's position in WindSpeed.values(); if nothing matches,
        // position 0 is preselected.
        int index = 0;
        for (int i = 0; i < WindSpeed.values().length; i++) {
            if (windSpeedUnit.equals(WindSpeed.values()[i].toString())) {
                index = i;
            }
        }
        new MaterialDialog.Builder(getActivity())
                .title(R.string.lbl_choose_wind_speed_unit)
                .items(windSpeedUnitList)
                .itemsCallbackSingleChoice(index, (dialog, view, which, text) -> onWindSpeedSelected(dialog, view, which, text))
                .negativeText(R.string.button_cancel)
                .build().show();
    }

    private boolean onWindSpeedSelected(MaterialDialog dialog, View view, int which, CharSequence text) {
        // Positions map to units as 0 Mph, 1 Kmh, 2 Ms, 3 Knot, 4 Fts; any other position leaves
        // the pending unit unchanged.
        if (which == 0) {
            windSpeedUnit = WindSpeed.Mph.toString();
            distanceFormatView.setText(WeatherUtils.getUnitName(context, WindSpeed.Mph));
        } else if (which == 1) {
            windSpeedUnit = WindSpeed.Kmh.toString();
            distanceFormatView.setText(WeatherUtils.getUnitName(context, WindSpeed.Kmh));
        } else if (which == 2) {
            windSpeedUnit = WindSpeed.Ms.toString();
            distanceFormatView.setText(WeatherUtils.getUnitName(context, WindSpeed.Ms));
        } else if (which == 3) {
            windSpeedUnit = WindSpeed.Knot.toString();
            distanceFormatView.setText(WeatherUtils.getUnitName(context, WindSpeed.Knot));
        } else if (which == 4) {
            windSpeedUnit = WindSpeed.Fts.toString();
            distanceFormatView.setText(WeatherUtils.getUnitName(context, WindSpeed.Fts));
        }
        return true;
    }

    private void showPressureDialog() {
        if (pressureUnitList == null) {
            pressureUnitList = Pressure.getList(context);
        }

        // Same preselection as for wind speed, using the order of Pressure.values().
        int index = 0;
        for (int i = 0; i < Pressure.values().length; i++) {
            if (pressureUnit.equals(Pressure.values()[i].toString())) {
                index = i;
            }
        }

        new MaterialDialog.Builder(getActivity())
                .title(R.string.lbl_choose_pressure_unit)
                .items(pressureUnitList)
                .itemsCallbackSingleChoice(index, (dialog, view, which, text) -> onPressureSelected(dialog, view, which, text))
                .negativeText(R.string.button_cancel)
                .build().show();
    }

    private boolean onPressureSelected(MaterialDialog dialog, View view, int which, CharSequence text) {
        // Positions map to units as 0 mmHg, 1 inHg, 2 hPa, 3 mbar; any other position leaves the
        // pending unit unchanged.
        if (which == 0) {
            pressureUnit = Pressure.mmHg.toString();
            pressureFormatView.setText(WeatherUtils.getUnitName(context, Pressure.mmHg));
        } else if (which == 1) {
            pressureUnit = Pressure.inHg.toString();
            pressureFormatView.setText(WeatherUtils.getUnitName(context, Pressure.inHg));
        } else if (which == 2) {
            pressureUnit = Pressure.hPa.toString();
            pressureFormatView.setText(WeatherUtils.getUnitName(context, Pressure.hPa));
        } else if (which == 3) {
            pressureUnit = Pressure.mbar.toString();
            pressureFormatView.setText(WeatherUtils.getUnitName(context, Pressure.mbar));
        }
        return true;
    }

    private void showPrecipitationDialog() {
        if (precipitationUnitList == null) {
            precipitationUnitList = Precipitation.getList(context);
        }
        int index = 0;
        // Same preselection again, using the order of Precipitation.values().
        for (int i = 0; i < Precipitation.values().length; i++) {
            if (precipitationUnit.equals(Precipitation.values()[i].toString())) {
                index = i;
            }
        }

        new MaterialDialog.Builder(getActivity())
                .title(R.string.lbl_choose_precipitation_unit)
                .items(precipitationUnitList)
                .itemsCallbackSingleChoice(index, (dialog, view, which, text) -> onPrecipitationSelected(dialog, view, which, text))
                .negativeText(R.string.button_cancel)
                .build().show();
    }

    private boolean onPrecipitationSelected(MaterialDialog dialog, View view, int which, CharSequence text) {
        // Position 0 selects millimetres and 1 inches; any other position is ignored.
        if (which == 0) {
            precipitationUnit = Precipitation.mm.toString();
            precipitationFormatView.setText(WeatherUtils.getUnitName(context, Precipitation.mm));
        } else if (which == 1) {
            precipitationUnit = Precipitation.in.toString();
            precipitationFormatView.setText(WeatherUtils.getUnitName(context, Precipitation.in));
        }
        return true;
    }

    @Override
    public void onClick(View clickedView) {
        // Clicks from views not listed here do nothing; the toggles report through their own
        // listeners.
        switch (clickedView.getId()) {
            case R.id.rl_distance_format: {
                showWindSpeedDialog();
                break;
            }
            case R.id.rl_pressure_format: {
                showPressureDialog();
                break;
            }
            case R.id.rl_precipitation_format: {
                showPrecipitationDialog();
                break;
            }
            case R.id.rl_date_format: {
                showDateFormatDialog();
                break;
            }
            case R.id.btn_done: {
                // Only Done persists the pending choices.
                savePreferences();
                break;
            }
        }
    }
}
