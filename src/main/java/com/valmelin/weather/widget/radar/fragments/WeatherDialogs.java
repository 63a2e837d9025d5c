/*
 * Builds and shows three full-width popup dialogs of weather readings: current conditions with the
 * day's low and high, a detail sheet for current conditions plus today's sunrise, sunset and moon
 * phase, and a sheet for either one forecast day or one forecast hour. Each show method inflates
 * its own layout on its first call, keeps the root view and its child views in fields, and on
 * every call refills that same view, detaches it from any previous parent and hands it to a new
 * Dialog. Temperatures are converted from Fahrenheit and precipitation from inches unless the
 * user's preferences say otherwise, and wind and pressure are converted according to preference
 * strings read fresh on each call. The Fahrenheit and 12-hour clock choices come from the two
 * boolean helpers at the end.
 */
package com.valmelin.weather.widget.radar.fragments;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valmelin.weather.widget.radar.database.PreferenceHelper;
import com.valmelin.weather.widget.radar.util.DateFormatter;
import com.valmelin.weather.widget.radar.util.WeatherUtils;
import com.valmelin.weather.widget.radar.models.Precipitation;
import com.valmelin.weather.widget.radar.models.Pressure;
import com.valmelin.weather.widget.radar.models.WindSpeed;
import com.valmelin.weather.widget.radar.models.weather.Currently;
import com.valmelin.weather.widget.radar.models.weather.DataDay;
import com.valmelin.weather.widget.radar.models.weather.DataHour;
import com.valmelin.weather.widget.radar.models.weather.WeatherEntity;
import com.utility.DebugLog;
import com.utility.SharedPreference;

import java.math.BigDecimal;
import java.text.DecimalFormat;

import simple.weather.forecastandradar.R;

/**
 * Its only state is the three cached view trees below, so calls on one instance reuse the same
 * views, while a second instance would inflate its own set.
 */
public class WeatherDialogs {

    /**
     * References for the current-conditions dialog. They stay null until the first
     * showCurrentlyDialog call and then keep pointing into the one inflated layout.
     */
    private ImageView currentCloseButton;
    private ImageView currentSummaryIcon;
    private View currentView;
    private TextView currentDateText;
    private TextView currentHourText;
    private TextView currentTemperatureText;
    private TextView currentTemperatureUnitText;
    private TextView currentMinTemperatureText;
    private TextView currentMaxTemperatureText;
    private TextView currentRainProbabilityText;
    private TextView currentSummaryText;
    private TextView currentWindText;
    private View currentContainer;
    /**
     * References for the detail dialog, filled once by the first showDetailDialog call and reused
     * after that.
     */
    private View detailView;
    private ImageView detailCloseButton;
    private TextView detailRainChanceText;
    private TextView detailUvIndexText;
    private TextView detailPrecipitationText;
    private TextView detailSunriseText;
    private TextView detailSunsetText;
    private TextView detailMoonPhaseText;
    private TextView detailDewPointText;
    private TextView detailCloudCoverText;
    private TextView detailHumidityText;
    private TextView detailPressureText;
    private TextView detailApparentTemperatureText;
    private ImageView detailWeatherIcon;
    private ImageView detailMoonIcon;

    /**
     * References for the day-or-hour dialog, filled once by the first showHourlyDialog call.
     * Unlike the other two groups, these fields have package access.
     */
    TextView hourlyDateText;
    TextView hourlyTimeText;
    ImageView hourlyWeatherIcon;
    TextView hourlySummaryText;
    TextView hourlyApparentTemperatureText;
    TextView hourlyCloudCoverText;
    TextView hourlyHumidityText;
    TextView hourlyDewPointText;
    TextView hourlyPressureText;
    TextView hourlyUvIndexText;
    TextView hourlyPrecipitationText;
    TextView hourlyWindSpeedText;
    TextView hourlyRainChanceText;
    TextView hourlyMinTemperatureText;
    TextView hourlyMaxTemperatureText;
    TextView hourlyOzoneText;
    TextView hourlyTemperatureText;
    TextView hourlyMoonPhaseText;
    TextView hourlyWindBearingText;
    TextView hourlyDayText;
    TextView hourlyTemperatureUnitText;
    LinearLayout hourlyTemperatureLayout;
    LinearLayout hourlyMinMaxLayout;
    private View hourlyView;
    View hourlyCloseButton;

    /**
     * Fills and shows the current-conditions dialog. The temperature, summary, precipitation and
     * wind come from currently, and the low and high come from day; timeOffset is passed to the
     * date and time formatters. If any step throws, the stack trace is printed and no dialog
     * appears.
     */
    public void showCurrentlyDialog(Context context, final Currently currently, int timeOffset, final DataDay day) {
        // The layout is inflated with no parent, so its root's XML layout params are ignored; the
        // dialog window attributes set below decide its size. Later calls skip this block and
        // reuse the views, which keep the context of that first inflation.
        if (currentView == null) {
            currentView = LayoutInflater.from(context).inflate(R.layout.dialog_detail_currently, null);
            currentDateText = (TextView) currentView.findViewById(R.id.tvDate);
            currentHourText = (TextView) currentView.findViewById(R.id.tvHour);
            currentTemperatureText = (TextView) currentView.findViewById(R.id.tvTemperature);
            currentTemperatureUnitText = (TextView) currentView.findViewById(R.id.tvTypeTemperature);
            currentMaxTemperatureText = (TextView) currentView.findViewById(R.id.tvMaxTemperature);
            currentMinTemperatureText = (TextView) currentView.findViewById(R.id.tvMinTemperature);
            currentRainProbabilityText = (TextView) currentView.findViewById(R.id.tv_rain_probability);
            currentWindText = (TextView) currentView.findViewById(R.id.tvWind);
            currentSummaryText = (TextView) currentView.findViewById(R.id.tvSummary);
            currentSummaryIcon = (ImageView) currentView.findViewById(R.id.iv_summary);
            currentCloseButton = (ImageView) currentView.findViewById(R.id.iv_close_dialog);
            currentContainer = currentView.findViewById(R.id.rl_dialog_container);
        }

        try {
            // A view can belong to only one parent. The view from the previous dialog is detached
            // here, otherwise setContentView would fail because the view already has a parent.
            if (currentView.getParent() != null) {
                ((ViewGroup) currentView.getParent()).removeAllViews();
            }

            // The icon follows the icon code unless the untranslated summary contains "Humid".
            // That check is case-sensitive, so "humid" alone keeps the coded icon.
            int icon = WeatherUtils.getWeatherIcon(currently.getIcon());
            if (currently.getSummary().contains("Humid")) icon = R.drawable.humidity;
            currentSummaryIcon.setImageResource(icon);

            currentDateText.setText(DateFormatter.formatCurrentDate(context, timeOffset));

            // A false or unset 12-hour preference gives 24-hour time, for example 14:05. Otherwise
            // the pattern gives, for example, 02:05 PM.
            if (!is12HourFormat(context))
                currentHourText.setText(DateFormatter.formatCurrentTime(context, timeOffset, "HH:mm"));
            else
                currentHourText.setText(DateFormatter.formatCurrentTime(context, timeOffset, "hh:mm a"));

            currentSummaryText.setText(WeatherUtils.translateSummary(currently.getSummary(), context));
            // Raw temperatures are taken as Fahrenheit. They are shown rounded as-is, or converted
            // to Celsius and then rounded, and the unit label is set to match.
            if (isFahrenheit(context)) {
                currentTemperatureText.setText(Math.round(currently.getTemperature()) + "");
                currentMinTemperatureText.setText(Math.round(day.getTemperatureMin()) + "");
                currentMaxTemperatureText.setText(Math.round(day.getTemperatureMax()) + "");
                currentTemperatureUnitText.setText("F");
            } else {
                // Single-digit positive Celsius values get a leading zero
                if (Math.round(WeatherUtils.fahrenheitToCelsius(currently.getTemperature())) < 10 & Math.round(WeatherUtils.fahrenheitToCelsius(currently.getTemperature())) > 0) {
                    // Rounded values of 7 show as "07". Values of 0, 10 and -3 take the else
                    // branch and show as "0", "10" and "-3".
                    currentTemperatureText.setText("0" + Math.round(WeatherUtils.fahrenheitToCelsius(currently.getTemperature())));
                } else {
                    currentTemperatureText.setText(Math.round(WeatherUtils.fahrenheitToCelsius(currently.getTemperature())) + "");
                }
                // The low and high never get the leading zero that the current temperature may
                // get.
                currentMinTemperatureText.setText(Math.round(WeatherUtils.fahrenheitToCelsius(day.getTemperatureMin())) + "");
                currentMaxTemperatureText.setText(Math.round(WeatherUtils.fahrenheitToCelsius(day.getTemperatureMax())) + "");
                currentTemperatureUnitText.setText("C");
            }

            // The result has the form "(type) NN%". For example, a type name "Rain" and a
            // probability of "0.3" give "(Rain) 30%".
            StringBuilder precipitation = new StringBuilder();
            precipitation.append("(").append(WeatherUtils.getPrecipTypeName(context, currently.getPrecipType())).append(")");
            // The probability arrives as a fraction in a string. Null is read as "0", and a
            // non-number falls back to 0. The fraction of a percent is dropped, so "0.456" shows 45
            // and "0.5" shows 50.
            try {
                precipitation.append(" ").append(new BigDecimal(currently.getPrecipProbability() == null ? "0" : currently.getPrecipProbability()).movePointRight(2).intValue());
            } catch (NumberFormatException nfe) {
                precipitation.append(" ").append("0");
            }
            precipitation.append("%");
            currentRainProbabilityText.setText(precipitation.toString().trim());


            // The preference is read again for each comparison, with the km/h string as the
            // default. So an unset preference shows km/h, and a stored value that matches none of
            // the four names falls through to the last branch.
            StringBuilder distance = new StringBuilder();
            if (SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString()).equals(WindSpeed.Kmh.toString())) {
                distance.append(String.valueOf(Math.round(WeatherUtils.convertToKmh(currently.getWindSpeed()))));
                distance.append(" ");
                distance.append(context.getString(R.string.distance_km));
            } else if (SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString()).equals(WindSpeed.Ms.toString())) {
                distance.append(String.valueOf(Math.round(WeatherUtils.convertToMs(currently.getWindSpeed()))));
                distance.append(" ");
                distance.append(context.getString(R.string.distance_ms));
            } else if (SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString()).equals(WindSpeed.Knot.toString())) {
                distance.append(String.valueOf(Math.round(WeatherUtils.convertToKnots(currently.getWindSpeed()))));
                distance.append(" ");
                distance.append(context.getString(R.string.distance_knot));
            } else if (SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString()).equals(WindSpeed.Fts.toString())) {
                distance.append(String.valueOf(Math.round(WeatherUtils.convertToFts(currently.getWindSpeed()))));
                distance.append(" ");
                distance.append(context.getString(R.string.distance_fts));
            } else {
                // The fallback shows the raw wind speed only rounded, with no conversion, next to
                // the distance_mi label.
                distance.append(String.valueOf(Math.round(currently.getWindSpeed())));
                distance.append(" ");
                distance.append(context.getString(R.string.distance_mi));
            }

            // The compass direction from the wind bearing follows the speed after a space, for
            // example "12 km/h NE" if the labels read that way.
            currentWindText.setText(distance.toString() + " " + WeatherUtils.getWindDirection(currently.getWindBearing(), context));

            // A new Dialog is made on every call, but it wraps the same cached view.
            final Dialog dialog = new Dialog(context);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(currentView);

            dialog.show();
            // The current window attributes are copied first, so only width, height and gravity
            // change. The dialog then spans the screen width and is as tall as its content,
            // centred.
            WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
            lp.copyFrom(dialog.getWindow().getAttributes());
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
            lp.gravity = Gravity.CENTER;
            dialog.getWindow().setAttributes(lp);

            // The listener is replaced on every call, so the close button always dismisses the
            // dialog made by this call. A failure to dismiss is logged, not thrown.
            currentCloseButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        dialog.dismiss();
                    } catch (Exception e) {
                        DebugLog.loge(e);
                    }
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Fills and shows the detail dialog. Cloud cover, humidity, dew point, feels-like temperature,
     * precipitation, pressure, UV and rain chance come from currently. Sunrise, sunset and moon
     * phase come from the first entry of the entity's daily data. Any exception is logged through
     * DebugLog and no dialog appears.
     */
    public void showDetailDialog(Context context, final WeatherEntity entity, Currently currently, int timeOffset) {
        // The layout is inflated once on the first call. Later calls reuse these references and
        // the context of that first inflation.
        if (detailView == null) {
            detailView = LayoutInflater.from(context).inflate(R.layout.dialog_weather_detail, null);
            detailHumidityText = (TextView) detailView.findViewById(R.id.tvHumidity);
            detailRainChanceText = (TextView) detailView.findViewById(R.id.tv_chance_of_rain);
            detailPrecipitationText = (TextView) detailView.findViewById(R.id.tvPrecipitation);
            detailApparentTemperatureText = (TextView) detailView.findViewById(R.id.tvWillHome);
            detailSunriseText = (TextView) detailView.findViewById(R.id.tvSunrise);
            detailDewPointText = (TextView) detailView.findViewById(R.id.tvDewPoint);
            detailCloudCoverText = (TextView) detailView.findViewById(R.id.tvCloudCover);
            detailUvIndexText = (TextView) detailView.findViewById(R.id.tv_uv_index);
            detailPressureText = (TextView) detailView.findViewById(R.id.tvPressure);
            detailSunsetText = (TextView) detailView.findViewById(R.id.tvSunset);
            detailMoonPhaseText = (TextView) detailView.findViewById(R.id.tv_moon_phases);
            detailWeatherIcon = (ImageView) detailView.findViewById(R.id.ivWeatherHome);
            detailMoonIcon = (ImageView) detailView.findViewById(R.id.iv_moon_phases);
            detailCloseButton = (ImageView) detailView.findViewById(R.id.iv_close_dialog);
        }
        try {
            // The cached view is detached from the previous dialog's window before it is set as
            // new content, because a view can have only one parent.
            if (detailView.getParent() != null) {
                ((ViewGroup) detailView.getParent()).removeAllViews();
            }

            // The icon follows the same rule as the current dialog: the icon code, unless the
            // untranslated summary contains "Humid".
            int icon = WeatherUtils.getWeatherIcon(currently.getIcon());
            if (currently.getSummary().contains("Humid")) icon = R.drawable.humidity;

            // Cloud cover is a fraction scaled to a rounded percent with no space before the sign.
            // For example, 0.456 becomes 45.6 and shows "46%".
            detailCloudCoverText.setText(String.valueOf(Math.round(currently.getCloudCover() * 100.0)) + "%");

            detailWeatherIcon.setImageResource(icon);

            // Humidity follows the same rule as cloud cover, so 0.8 shows "80%".
            detailHumidityText.setText(String.valueOf(Math.round(currently.getHumidity() * 100.0)) + "%");
            // Only numbers are written here. Unlike the current dialog, no F or C label is set for
            // dew point or feels-like temperature.
            if (isFahrenheit(context)) {
                detailDewPointText.setText(String.valueOf(Math.round(currently.getDewPoint())));
                detailApparentTemperatureText.setText(String.valueOf(Math.round(currently.getApparentTemperature())));
            } else {
                detailDewPointText.setText(String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(currently.getDewPoint()))));
                detailApparentTemperatureText.setText(String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(currently.getApparentTemperature()))));
            }

            // The pattern keeps at least one integer digit and up to six fraction digits, and
            // drops trailing zeros. So 0 shows "0", 1.25 shows "1.25" and 0.1234567 rounds to
            // "0.123457".
            DecimalFormat format = new DecimalFormat("#0.######");

            // Precipitation intensity is taken as inches. It is converted to millimetres when the
            // preference is unset or set to mm; any other stored value shows the raw inches.
            if (SharedPreference.getString(context, "PRECIPITATION_UNIT", Precipitation.mm.toString()).equals(Precipitation.mm.toString())) {
                detailPrecipitationText.setText(format.format(WeatherUtils.inchesToMm(currently.getPrecipIntensity())) + " " + context.getString(R.string.unit_mm));
            } else {
                detailPrecipitationText.setText(format.format(currently.getPrecipIntensity()) + " " + context.getString(R.string.unit_in));
            }

            // Every pressure result is rounded to a whole number, so an inHg reading loses its
            // fraction. An unset preference defaults to mbar, which matches none of the first
            // three checks and so lands in the last branch. That branch, like the hPa branch,
            // shows the raw value unconverted.
            if (SharedPreference.getString(context, "PRESSURE_UNIT", Pressure.mbar.toString()).equals(Pressure.mmHg.toString())) {
                detailPressureText.setText(String.valueOf(Math.round(WeatherUtils.convertToMmHg(currently.getPressure()))) + " " + context.getString(R.string.unit_mmHg));
            } else if (SharedPreference.getString(context, "PRESSURE_UNIT", Pressure.mbar.toString()).equals(Pressure.inHg.toString())) {
                detailPressureText.setText(String.valueOf(Math.round(WeatherUtils.convertToInHg(currently.getPressure()))) + " " + context.getString(R.string.unit_inHg));
            } else if (SharedPreference.getString(context, "PRESSURE_UNIT", Pressure.mbar.toString()).equals(Pressure.hPa.toString())) {
                detailPressureText.setText(String.valueOf(Math.round(currently.getPressure())) + " " + context.getString(R.string.unit_hPa));
            } else {
                detailPressureText.setText(String.valueOf(Math.round(currently.getPressure())) + " " + context.getString(R.string.unit_mbar));
            }

            // The cast truncates toward zero while the description gets the unrounded value. For
            // example, 5.8 shows "5" followed by the description chosen for 5.8.
            int uvI = (int) currently.getUvIndex();
            String textuvi = WeatherUtils.getUvIndexDescription(context, currently.getUvIndex());
            detailUvIndexText.setText(uvI + " (" + textuvi + ")");

            // The rain chance is built the same way as in the current dialog: a "(type) NN%"
            // string where the fraction is scaled by 100 and truncated, null counts as "0", and
            // unparsable text shows 0.
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append("(").append(WeatherUtils.getPrecipTypeName(context, currently.getPrecipType())).append(")");
            try {
                stringBuilder.append(" ").append(new BigDecimal(currently.getPrecipProbability() == null ? "0" : currently.getPrecipProbability()).movePointRight(2).intValue());
            } catch (NumberFormatException nfe) {
                stringBuilder.append(" ").append("0");
            }
            stringBuilder.append("%");
            detailRainChanceText.setText(stringBuilder.toString().trim());

            // Sunrise and sunset come from daily entry 0 and are multiplied by 1000L before
            // formatting. The long literal keeps the product in long arithmetic. If the daily list
            // is empty, get(0) throws and the outer catch stops the dialog from showing.
            if (!is12HourFormat(context))
                detailSunriseText.setText(DateFormatter.formatTime(context, entity.getDaily().getData().get(0).getSunriseTime() * 1000L, timeOffset, "HH:mm"));
            else
                detailSunriseText.setText(DateFormatter.formatTime(context, entity.getDaily().getData().get(0).getSunriseTime() * 1000L, timeOffset, "hh:mm a"));

            if (!is12HourFormat(context))
                detailSunsetText.setText(DateFormatter.formatTime(context, entity.getDaily().getData().get(0).getSunsetTime() * 1000L, timeOffset, "HH:mm"));
            else
                detailSunsetText.setText(DateFormatter.formatTime(context, entity.getDaily().getData().get(0).getSunsetTime() * 1000L, timeOffset, "hh:mm a"));

            // The moon phase is stored as text and parsed on each use. Text that is not a number,
            // or null, throws here, and the outer catch then skips the dialog. The value is parsed
            // twice, once for the name and once for the icon.
            detailMoonPhaseText.setText(WeatherUtils.getMoonPhaseName(Double.parseDouble(entity.getDaily().getData().get(0).getMoonPhase()), context));
            detailMoonIcon.setImageResource(WeatherUtils.getMoonPhaseIcon(Double.parseDouble(entity.getDaily().getData().get(0).getMoonPhase())));

            // A new Dialog is made on each call around the single cached detail view.
            final Dialog dialog = new Dialog(context);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(detailView);

            dialog.show();
            // Copying the current attributes before the change keeps the theme's other window
            // settings. Only width, height and gravity change, giving a full-width, content-high,
            // centred dialog.
            WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
            lp.copyFrom(dialog.getWindow().getAttributes());
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
            lp.gravity = Gravity.CENTER;
            dialog.getWindow().setAttributes(lp);

            // The listener is re-bound on each call so that it closes this call's dialog and not
            // an earlier one.
            detailCloseButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        dialog.dismiss();
                    } catch (Exception e) {
                        DebugLog.loge(e);
                    }
                }
            });

        } catch (Exception e) {
            DebugLog.loge(e);
        }
    }

    /**
     * Shows either a forecast day or a forecast hour in the same cached layout. If day is non-null
     * it wins even when hour is also given; otherwise hour is used. If both are null, only the
     * fallback icon is set and the other views keep their text from the previous call, or the
     * layout's own text on the first call. There is no try block, so exceptions from parsing or
     * missing data reach the caller.
     */
    public void showHourlyDialog(Context context, DataDay day, DataHour hour, int offset, String timeZone, String moonPhase) {
        // The layout is inflated once on the first call, and these references are reused by later
        // calls, whichever branch they take.
        if (hourlyView == null) {
            hourlyView = LayoutInflater.from(context).inflate(R.layout.dialog_weather_detail_item, null);
            hourlySummaryText = (TextView) hourlyView.findViewById(R.id.tv_summary_item);
            hourlyTimeText = (TextView) hourlyView.findViewById(R.id.tvTimeHour);
            hourlyDateText = (TextView) hourlyView.findViewById(R.id.tvDateHourly);
            hourlyHumidityText = (TextView) hourlyView.findViewById(R.id.tvHumidity);
            hourlyRainChanceText = (TextView) hourlyView.findViewById(R.id.tv_chance_of_rain);
            hourlyPrecipitationText = (TextView) hourlyView.findViewById(R.id.tvPrecipitation);
            hourlyWindSpeedText = (TextView) hourlyView.findViewById(R.id.tvWidSpeed);
            hourlyApparentTemperatureText = (TextView) hourlyView.findViewById(R.id.tvWillChill);
            hourlyDewPointText = (TextView) hourlyView.findViewById(R.id.tvDewPoint);
            hourlyCloudCoverText = (TextView) hourlyView.findViewById(R.id.tvCloudCover);
            hourlyPressureText = (TextView) hourlyView.findViewById(R.id.tvPressure);
            hourlyWeatherIcon = (ImageView) hourlyView.findViewById(R.id.ivWeather);
            hourlyTemperatureText = (TextView) hourlyView.findViewById(R.id.tvTemperature);
            hourlyMinTemperatureText = (TextView) hourlyView.findViewById(R.id.tvMinTemperature);
            hourlyMaxTemperatureText = (TextView) hourlyView.findViewById(R.id.tvMaxTemperature);
            hourlyWindBearingText = (TextView) hourlyView.findViewById(R.id.tvWindDrect);
            hourlyDayText = (TextView) hourlyView.findViewById(R.id.tvDay);
            hourlyTemperatureUnitText = (TextView) hourlyView.findViewById(R.id.tvTypeTemperature);
            hourlyTemperatureLayout = (LinearLayout) hourlyView.findViewById(R.id.llTemperature);
            hourlyMinMaxLayout = (LinearLayout) hourlyView.findViewById(R.id.llMinMaxTemperature);
            hourlyOzoneText = (TextView) hourlyView.findViewById(R.id.tv_ozone);
            hourlyUvIndexText = (TextView) hourlyView.findViewById(R.id.tv_uv_index);
            hourlyMoonPhaseText = (TextView) hourlyView.findViewById(R.id.tv_moon_phases);
            hourlyCloseButton = hourlyView.findViewById(R.id.iv_close_dialog);
        }

        int icon;
        DecimalFormat f;
        // This pattern allows up to five fraction digits, one fewer than the detail dialog. For
        // example, 0.1234567 shows "0.12346".
        f = new DecimalFormat("#0.#####");

        // The cached view is shared by both branches, so each branch sets every visibility it
        // needs. A day shows the day label and the low/high row, and hides the single-temperature
        // row.
        if (day != null) {
            hourlyDayText.setVisibility(View.VISIBLE);
            hourlyTemperatureLayout.setVisibility(View.GONE);
            hourlyMinMaxLayout.setVisibility(View.VISIBLE);
            // In the day case the feels-like field shows the day's maximum apparent temperature,
            // and the unit label is left unchanged.
            if (isFahrenheit(context)) {
                hourlyApparentTemperatureText.setText(String.valueOf(Math.round((day.getApparentTemperatureMax()))));
                hourlyDewPointText.setText(String.valueOf(Math.round(day.getDewPoint())));
                hourlyMaxTemperatureText.setText(String.valueOf(Math.round(day.getTemperatureMax())));
                hourlyMinTemperatureText.setText(String.valueOf(Math.round(day.getTemperatureMin())));
            } else {
                hourlyApparentTemperatureText.setText(String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius((day.getApparentTemperatureMax())))));
                hourlyDewPointText.setText(String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(day.getDewPoint()))));
                hourlyMaxTemperatureText.setText(String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(day.getTemperatureMax()))));
                hourlyMinTemperatureText.setText(String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(day.getTemperatureMin()))));
            }

            // Precipitation intensity is taken as inches. It is converted to millimetres unless
            // the preference holds a value other than mm, in which case the raw inches are shown.
            if (SharedPreference.getString(context, "PRECIPITATION_UNIT", Precipitation.mm.toString()).equals(Precipitation.mm.toString())) {
                hourlyPrecipitationText.setText(f.format(WeatherUtils.inchesToMm(day.getPrecipIntensity())) + " " + context.getString(R.string.unit_mm));
            } else {
                hourlyPrecipitationText.setText(f.format(day.getPrecipIntensity()) + " " + context.getString(R.string.unit_in));
            }

            // Pressure uses the same four-way choice as the detail dialog. An unset preference
            // defaults to mbar and shows the rounded raw value.
            if (SharedPreference.getString(context, "PRESSURE_UNIT", Pressure.mbar.toString()).equals(Pressure.mmHg.toString())) {
                hourlyPressureText.setText(String.valueOf(Math.round(WeatherUtils.convertToMmHg(day.getPressure()))) + " " + context.getString(R.string.unit_mmHg));
            } else if (SharedPreference.getString(context, "PRESSURE_UNIT", Pressure.mbar.toString()).equals(Pressure.inHg.toString())) {
                hourlyPressureText.setText(String.valueOf(Math.round(WeatherUtils.convertToInHg(day.getPressure()))) + " " + context.getString(R.string.unit_inHg));
            } else if (SharedPreference.getString(context, "PRESSURE_UNIT", Pressure.mbar.toString()).equals(Pressure.hPa.toString())) {
                hourlyPressureText.setText(String.valueOf(Math.round(day.getPressure())) + " " + context.getString(R.string.unit_hPa));
            } else {
                hourlyPressureText.setText(String.valueOf(Math.round(day.getPressure())) + " " + context.getString(R.string.unit_mbar));
            }

            // Wind uses the same four named units as the current dialog. An unset preference gives
            // km/h, and an unmatched value shows the raw rounded speed with the distance_mi label.
            if (SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString()).equals(WindSpeed.Kmh.toString())) {
                hourlyWindSpeedText.setText(Math.round(WeatherUtils.convertToKmh(day.getWindSpeed())) + " " + context.getString(R.string.distance_km));
            } else if (SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString()).equals(WindSpeed.Ms.toString())) {
                hourlyWindSpeedText.setText(Math.round(WeatherUtils.convertToMs(day.getWindSpeed())) + " " + context.getString(R.string.distance_ms));
            } else if (SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString()).equals(WindSpeed.Knot.toString())) {
                hourlyWindSpeedText.setText(Math.round(WeatherUtils.convertToKnots(day.getWindSpeed())) + " " + context.getString(R.string.distance_knot));
            } else if (SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString()).equals(WindSpeed.Fts.toString())) {
                hourlyWindSpeedText.setText(Math.round(WeatherUtils.convertToFts(day.getWindSpeed())) + " " + context.getString(R.string.distance_fts));
            } else {
                hourlyWindSpeedText.setText(Math.round(day.getWindSpeed()) + " " + context.getString(R.string.distance_mi));
            }

            // The number is truncated by the cast while the description uses the full value, so
            // 5.8 shows "5" with the description for 5.8.
            int uvI = (int) day.getUvIndex();
            String textuvi = WeatherUtils.getUvIndexDescription(context, day.getUvIndex());
            hourlyUvIndexText.setText(uvI + " (" + textuvi + ")");

            // Here the percent sign follows a space, so 0.456 shows "46 %". This differs from the
            // detail dialog's "46%".
            hourlyCloudCoverText.setText(Math.round(day.getCloudCover() * 100.0) + " %");
            // The day label is computed from timeZone, while the time below is formatted with the
            // numeric offset. The two inputs are independent.
            String dayLabel = WeatherUtils.formatDayLabel(day.getTime(), timeZone, context);

            hourlySummaryText.setText(WeatherUtils.translateSummary(day.getSummary(), context));
            // The day text view is made visible above but given empty text, and the day label goes
            // into the date view instead.
            hourlyDayText.setText("");
            hourlyDateText.setText(dayLabel);
            // The day's time is formatted with WeatherUtils.getTimePattern rather than the
            // is12HourFormat check used everywhere else in this class.
            hourlyTimeText.setText(DateFormatter.formatTime(context, day.getTime() * 1000L, offset, WeatherUtils.getTimePattern(context)));
            hourlyHumidityText.setText(String.valueOf(Math.round(day.getHumidity() * 100.0)) + " %");

            // The single temperature is hidden for a day. The hour branch turns it back on,
            // because the view is cached across calls.
            hourlyTemperatureText.setVisibility(View.GONE);
            hourlyWindBearingText.setText(WeatherUtils.getWindDirection(day.getWindBearing(), context));
            // A day uses its own moon-phase string, while an hour relies on the moonPhase
            // argument. A non-numeric string throws out of this method.
            hourlyMoonPhaseText.setText(WeatherUtils.getMoonPhaseName(Double.parseDouble(day.getMoonPhase()), context));

            StringBuilder precipitation = new StringBuilder();
            precipitation.append("(").append(WeatherUtils.getPrecipTypeName(context, day.getPrecipType())).append(")");
            try {
                // The rain chance follows the same rule as the other dialogs: the fraction is
                // moved two places and truncated, null is read as "0", and unparsable text shows
                // 0.
                precipitation.append(" ").append(new BigDecimal(day.getPrecipProbability() == null ? "0" : day.getPrecipProbability()).movePointRight(2).intValue());
            } catch (NumberFormatException nfe) {
                precipitation.append(" ").append("0");
            }
            precipitation.append("%");
            hourlyRainChanceText.setText(precipitation.toString().trim());
            // Ozone is shown unconverted, joined by string concatenation with the Dobson unit
            // label.
            hourlyOzoneText.setText(day.getOzone() + " " + context.getString(R.string.unit_dobson));
            icon = WeatherUtils.getWeatherIcon(day.getIcon());
            if (day.getSummary().contains("Humid")) icon = R.drawable.humidity;
        } else if (hour != null) {
            hourlyDayText.setVisibility(View.GONE);
            hourlyTemperatureLayout.setVisibility(View.VISIBLE);
            hourlyMinMaxLayout.setVisibility(View.GONE);
            // A day shown before in this cached view hid the temperature.
            hourlyTemperatureText.setVisibility(View.VISIBLE);
            // Hour temperatures are taken as Fahrenheit. They are shown rounded as-is, or
            // converted to Celsius and rounded, and the unit label is set to match. Unlike the
            // current dialog, no leading zero is added.
            if (isFahrenheit(context)) {
                hourlyDewPointText.setText(String.valueOf(Math.round(hour.getDewPoint())));
                hourlyApparentTemperatureText.setText(String.valueOf(Math.round((hour.getApparentTemperature()))));
                hourlyTemperatureText.setText(String.valueOf(Math.round((hour.getTemperature()))));
                hourlyTemperatureUnitText.setText("F");
            } else {
                hourlyDewPointText.setText(String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(hour.getDewPoint()))));
                hourlyApparentTemperatureText.setText(String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius((hour.getApparentTemperature())))));
                hourlyTemperatureText.setText(String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius((hour.getTemperature())))));
                hourlyTemperatureUnitText.setText("C");
            }

            // The pressure branches match the day case. An unset preference defaults to mbar and
            // reaches the last branch with the raw rounded value.
            if (SharedPreference.getString(context, "PRESSURE_UNIT", Pressure.mbar.toString()).equals(Pressure.mmHg.toString())) {
                hourlyPressureText.setText(String.valueOf(Math.round(WeatherUtils.convertToMmHg(hour.getPressure()))) + " " + context.getString(R.string.unit_mmHg));
            } else if (SharedPreference.getString(context, "PRESSURE_UNIT", Pressure.mbar.toString()).equals(Pressure.inHg.toString())) {
                hourlyPressureText.setText(String.valueOf(Math.round(WeatherUtils.convertToInHg(hour.getPressure()))) + " " + context.getString(R.string.unit_inHg));
            } else if (SharedPreference.getString(context, "PRESSURE_UNIT", Pressure.mbar.toString()).equals(Pressure.hPa.toString())) {
                hourlyPressureText.setText(String.valueOf(Math.round(hour.getPressure())) + " " + context.getString(R.string.unit_hPa));
            } else {
                hourlyPressureText.setText(String.valueOf(Math.round(hour.getPressure())) + " " + context.getString(R.string.unit_mbar));
            }

            if (SharedPreference.getString(context, "PRECIPITATION_UNIT", Precipitation.mm.toString()).equals(Precipitation.mm.toString())) {
                hourlyPrecipitationText.setText(f.format(WeatherUtils.inchesToMm(hour.getPrecipIntensity())) + " " + context.getString(R.string.unit_mm));
            } else {
                hourlyPrecipitationText.setText(f.format(hour.getPrecipIntensity()) + " " + context.getString(R.string.unit_in));
            }

            // Wind speed for an hour follows the same unit rules as for a day, including the
            // unconverted fallback with the distance_mi label.
            if (SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString()).equals(WindSpeed.Kmh.toString())) {
                hourlyWindSpeedText.setText(Math.round(WeatherUtils.convertToKmh(hour.getWindSpeed())) + " " + context.getString(R.string.distance_km));
            } else if (SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString()).equals(WindSpeed.Ms.toString())) {
                hourlyWindSpeedText.setText(Math.round(WeatherUtils.convertToMs(hour.getWindSpeed())) + " " + context.getString(R.string.distance_ms));
            } else if (SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString()).equals(WindSpeed.Knot.toString())) {
                hourlyWindSpeedText.setText(Math.round(WeatherUtils.convertToKnots(hour.getWindSpeed())) + " " + context.getString(R.string.distance_knot));
            } else if (SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString()).equals(WindSpeed.Fts.toString())) {
                hourlyWindSpeedText.setText(Math.round(WeatherUtils.convertToFts(hour.getWindSpeed())) + " " + context.getString(R.string.distance_fts));
            } else {
                hourlyWindSpeedText.setText(Math.round(hour.getWindSpeed()) + " " + context.getString(R.string.distance_mi));
            }

            int uvI = (int) hour.getUvIndex();
            String textuvi = WeatherUtils.getUvIndexDescription(context, hour.getUvIndex());
            hourlyUvIndexText.setText(uvI + " (" + textuvi + ")");

            // An hour uses the is12HourFormat check: 24-hour "HH:mm" unless the preference parses
            // as true, in which case "hh:mm a" is used.
            if (!is12HourFormat(context))
                hourlyTimeText.setText(DateFormatter.formatTime(context, hour.getTime() * 1000L, offset, "HH:mm"));
            else
                hourlyTimeText.setText(DateFormatter.formatTime(context, hour.getTime() * 1000L, offset, "hh:mm a"));

            hourlySummaryText.setText(WeatherUtils.translateSummary(hour.getSummary(), context));
            // An hour's date line comes from its own timestamp and the offset, in place of the day
            // label used in the day branch.
            hourlyDateText.setText(DateFormatter.formatDate(context, hour.getTime() * 1000L, offset));
            hourlyCloudCoverText.setText(String.valueOf(Math.round((hour.getCloudCover() * 100.0))) + " %");
            hourlyHumidityText.setText(String.valueOf(Math.round(hour.getHumidity() * 100.0)) + " %");
            hourlyWindBearingText.setText(WeatherUtils.getWindDirection(hour.getWindBearing(), context));
            // The moon phase for an hour comes from the moonPhase argument, not from the hour. If
            // that argument is null or not numeric, parseDouble throws, and the exception leaves
            // this method before any dialog is shown.
            hourlyMoonPhaseText.setText(WeatherUtils.getMoonPhaseName(Double.parseDouble(moonPhase), context));

            StringBuilder precipitation = new StringBuilder();
            precipitation.append("(").append(WeatherUtils.getPrecipTypeName(context, hour.getPrecipType())).append(")");
            try {
                // As in the other dialogs, the probability is scaled by 100 and truncated, null
                // counts as "0", and unparsable text shows 0.
                precipitation.append(" ").append(new BigDecimal(hour.getPrecipProbability() == null ? "0" : hour.getPrecipProbability()).movePointRight(2).intValue());
            } catch (NumberFormatException nfe) {
                precipitation.append(" ").append("0");
            }
            precipitation.append("%");
            hourlyRainChanceText.setText(precipitation.toString().trim());

            hourlyOzoneText.setText(hour.getOzone() + " " + context.getString(R.string.unit_dobson));
            // The icon comes from the hour's icon code, replaced by the humidity drawable when the
            // untranslated summary contains "Humid".
            icon = WeatherUtils.getWeatherIcon(hour.getIcon());
            if (hour.getSummary().contains("Humid")) icon = R.drawable.humidity;
        } else {
            // With neither a day nor an hour, only this fallback icon is set and the remaining
            // views keep their earlier content.
            icon = R.drawable.ic_cloudy_max;
        }
        // The icon is applied once after the branches, because every branch assigns it.
        hourlyWeatherIcon.setImageResource(icon);

        // The cached view is detached from the previous dialog before setContentView. This happens
        // after the views are filled, so a failure while filling them leaves the old dialog
        // untouched.
        if (hourlyView.getParent() != null) ((ViewGroup) hourlyView.getParent()).removeAllViews();

        // A new Dialog wraps the cached view on each call.
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(hourlyView);
        dialog.show();

        // Copying the shown window's attributes keeps the theme's other settings. Only width,
        // height and gravity change, giving a full-width, content-high, centred dialog.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(dialog.getWindow().getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.gravity = Gravity.CENTER;
        dialog.getWindow().setAttributes(lp);

        // The listener is replaced on each call so that it dismisses this call's dialog. A dismiss
        // failure is logged rather than thrown.
        hourlyCloseButton.setOnClickListener(view -> {
            try {
                dialog.dismiss();
            } catch (Exception e) {
                DebugLog.loge(e);
            }
        });

    }

    /**
     * The preference is stored as a string. Boolean.parseBoolean is true only for "true" in any
     * letter case, so an unset or null value means Celsius.
     */
    public boolean isFahrenheit(Context context) {
        return Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", context));
    }

    /**
     * The same string rule applies: only "true" in any case selects the 12-hour pattern, and
     * anything else, including an unset preference, gives 24-hour time.
     */
    public boolean is12HourFormat(Context context) {
        return Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FORMAT_TIME_12H", context));
    }
}
