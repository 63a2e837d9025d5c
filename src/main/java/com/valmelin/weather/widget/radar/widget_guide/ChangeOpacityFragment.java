/*
 * Lets the user choose widget opacity with a seek bar while a preview image shows the result. The
 * seek bar and preview start from the stored opacity, and the preview follows each change. The
 * value is saved only when apply is pressed, which also refreshes the widgets and shows a toast. A
 * dark background image is shown or hidden from a stored flag.
 */
package com.valmelin.weather.widget.radar.widget_guide;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.AppCompatSeekBar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.valmelin.weather.widget.radar.util.WeatherUtils;
import com.valmelin.weather.widget.radar.widgets.WidgetPrefs;
import com.utility.SharedPreference;
import com.utility.UtilsLib;

import simple.weather.forecastandradar.R;

public class ChangeOpacityFragment extends Fragment {

    @BindView(R.id.iv_background)
    ImageView ivBackground;
    @BindView(R.id.iv_background_preview)
    ImageView ivBackgroundPreview;
    @BindView(R.id.seek_bar_opacity)
    AppCompatSeekBar seekBarOpacity;

    Unbinder unbinder;
    @BindView(R.id.iv_dark_background)
    ImageView ivDarkBackground;

    public static ChangeOpacityFragment newInstance() {
        Bundle bundle = new Bundle();
        ChangeOpacityFragment fragment = new ChangeOpacityFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getContext();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_change_widget_opacity, container, false);
        unbinder = ButterKnife.bind(this, view);

        // The stored opacity is a fraction and the seek bar works in whole percent: 0.75 becomes
        // 75, and the cast truncates, so 0.755 also becomes 75.
        seekBarOpacity.setProgress((int) (WidgetPrefs.getWidgetOpacity(context) * 100));
        // The preview uses the exact stored fraction, not the truncated progress.
        ivBackgroundPreview.setAlpha(WidgetPrefs.getWidgetOpacity(context));

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        seekBarOpacity.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Moving the seek bar changes only the preview, never the stored value; progress
                // 40 gives alpha 0.4.
                ivBackgroundPreview.setAlpha(seekBarOpacity.getProgress() / 100f);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        // Called after binding because it writes to a bound view.
        updateDarkBackgroundVisibility();
    }

    public void updateDarkBackgroundVisibility() {
        // The flag reads as false when it has never been stored, so the dark background stays
        // hidden by default.
        if (!SharedPreference.getBoolean(context, "KEY_DARK_BACKGROUND_ENABLE", false)) {
            ivDarkBackground.setVisibility(View.GONE);
        } else {
            ivDarkBackground.setVisibility(View.VISIBLE);
        }
    }

    @OnClick(R.id.btn_apply)
    void onApply() {
        // Turns progress back into a fraction, for example 40 to 0.4, and only this button writes
        // it to storage.
        WidgetPrefs.setWidgetOpacity(context, seekBarOpacity.getProgress() / 100.0f);
        // Existing widgets are redrawn so the new opacity shows without waiting for their next
        // update.
        WeatherUtils.updateWidgets(context);
        UtilsLib.showToast(context, context.getString(R.string.msg_set_opacity_successfully));
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        unbinder.unbind();
    }

    @OnClick(R.id.rl_container)
    void fakeClick() {
        // Consumes clicks on the container.
    }

    private Context context;

}
