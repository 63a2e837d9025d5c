/*
 * Shows one guide step as a description line and an image. newInstance puts the GuideStep into the
 * arguments Bundle, onCreate reads it back into step, and onViewCreated shows its text and loads
 * its drawable with Glide. Because the step is in the arguments, it comes back when the framework
 * rebuilds the fragment.
 */
package com.valmelin.weather.widget.radar.widget_guide;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.AppCompatImageView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.request.RequestOptions;
import com.utility.DebugLog;

import simple.weather.forecastandradar.R;

public class PagerWidgetGuideItem extends Fragment {


    @BindView(R.id.iv_step_of_guide)
    AppCompatImageView ivStepOfGuide;
    @BindView(R.id.tv_step_description)
    TextView tvStepDescription;
    Unbinder unbinder;

    private GuideStep step;

    public static PagerWidgetGuideItem newInstance(GuideStep step) {

        Bundle bundle = new Bundle();
        // The key must match the one read in onCreate.
        bundle.putParcelable("widgetGuide", step);
        PagerWidgetGuideItem fragment = new PagerWidgetGuideItem();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            // Read here rather than kept from newInstance, so a fragment rebuilt from saved state
            // still gets its step.
            step = getArguments().getParcelable("widgetGuide");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_widget_guide_item, container, false);
        unbinder = ButterKnife.bind(this, view);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // step must be set by this point, which holds when the fragment was made through
        // newInstance.
        tvStepDescription.setText(step.text);
        loadIcon(getContext(), step.iconRes, ivStepOfGuide);
    }


    /**
     * Loads a drawable resource into the view through Glide, fit inside its bounds. The same
     * resource is the placeholder, so the icon shows even before the request ends, and the request
     * gets top priority.
     */
    public void loadIcon(Context context, int iconRes, ImageView view) {
        try {
            Glide.with(context)
                    .load(iconRes)
                    .apply(new RequestOptions()
                            .centerInside()
                            .placeholder(iconRes)
                            .priority(Priority.IMMEDIATE))
                    .into(view);
        } catch (Exception e) {
            // Exceptions from Glide are only logged, and the image view keeps its earlier content.
            DebugLog.loge(e);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        unbinder.unbind();
    }
}
