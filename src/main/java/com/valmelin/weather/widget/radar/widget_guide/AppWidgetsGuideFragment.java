/*
 * Runs a paged walkthrough of four app widget steps with a page indicator and a single next
 * button. addGuideSteps fills guideSteps, and the same list object goes to GuidePagerAdapter,
 * which builds one PagerWidgetGuideItem per entry. A page-change listener and the next button both
 * drive updateNextButton, so its label and icon track the current page. On the last page the
 * button turns into a confirm action that leaves through the activity's back handling. View fields
 * are bound in onCreateView and released in onDestroyView.
 */
package com.valmelin.weather.widget.radar.widget_guide;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.AppCompatImageView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.valmelin.weather.widget.radar.weather.indicator.CirclePageIndicatorLockScreen;

import java.util.ArrayList;
import java.util.List;

import simple.weather.forecastandradar.R;

public class AppWidgetsGuideFragment extends Fragment {

    @BindView(R.id.pager_widget_guide)
    ViewPager pagerWidgetGuide;
    @BindView(R.id.circle_pager)
    CirclePageIndicatorLockScreen circlePager;
    @BindView(R.id.tv_next_guide)
    TextView tvNextGuide;
    @BindView(R.id.iv_next_guide)
    AppCompatImageView ivNextGuide;

    /**
     * Created anew in each onViewCreated, so a rebuilt view gets a fresh adapter over the same
     * step list.
     */
    private GuidePagerAdapter pagerAdapter;
    /**
     * The adapter holds this same list by reference, so its page count always equals this list's
     * size.
     */
    private List<GuideStep> guideSteps = new ArrayList<>();
    private Unbinder unbinder;

    /**
     * The arguments bundle is empty; the fragment needs no input.
     */
    public static AppWidgetsGuideFragment newInstance() {
        Bundle bundle = new Bundle();
        AppWidgetsGuideFragment fragment = new AppWidgetsGuideFragment();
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
        View view = inflater.inflate(R.layout.fragment_widget_guide, container, false);
        // Fills the @BindView fields; the returned Unbinder must be released in onDestroyView.
        unbinder = ButterKnife.bind(this, view);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        circlePager.setStrokeColor(Color.BLUE);
        circlePager.setFillColor(Color.BLUE);
        addGuideSteps();

        // The steps must be added first, because the adapter reads its count from this list.
        pagerAdapter = new GuidePagerAdapter(getActivity().getSupportFragmentManager(), guideSteps);
        pagerWidgetGuide.setAdapter(pagerAdapter);
        // Attached only after setAdapter, so the indicator can read the page count.
        circlePager.setViewPager(pagerWidgetGuide);

        // The listener below reacts only to selection changes, so the label for the starting page
        // is set here by hand.
        updateNextButton(0);

        // Listens for page changes to update the next button.
        pagerWidgetGuide.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                updateNextButton(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    private void addGuideSteps() {
        // Clearing first stops a second onViewCreated from doubling the list to eight pages; the
        // order of the adds is the page order.
        guideSteps.clear();
        guideSteps.add(new GuideStep(getString(R.string.lbl_guide_app_widgets_step_0), R.drawable.guide_step_0));
        guideSteps.add(new GuideStep(getString(R.string.lbl_guide_app_widgets_step_1), R.drawable.guide_step_1));
        guideSteps.add(new GuideStep(getString(R.string.lbl_guide_app_widgets_step_2), R.drawable.guide_step_2));
        guideSteps.add(new GuideStep(getString(R.string.lbl_guide_app_widgets_step_3), R.drawable.guide_step_3));
    }

    private void updateNextButton(int position) {

        // With four steps the last index is 3, so page 3 shows the confirm text and check icon,
        // and pages 0 to 2 show next and an arrow.
        if (position == guideSteps.size() - 1) {
            tvNextGuide.setText(getString(R.string.lbl_ok_got_it));
            ivNextGuide.setImageResource(R.drawable.ic_check_black_24dp);
        } else {
            tvNextGuide.setText(getString(R.string.lbl_next));
            ivNextGuide.setImageResource(R.drawable.ic_arrow_right_black_24dp);
        }
    }

    @OnClick(R.id.ll_next_page)
    void onNextGuide() {

        // On the last page the guide closes through the activity's back handling; on any other
        // page it moves ahead one page, for example from 1 to 2.
        if (pagerWidgetGuide.getCurrentItem() == guideSteps.size() - 1) {
            getActivity().onBackPressed();
        } else {
            pagerWidgetGuide.setCurrentItem(pagerWidgetGuide.getCurrentItem() + 1);
        }
    }

    @OnClick(R.id.rl_container)
    void fakeClick() {
        // Consumes clicks on the container.
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        unbinder.unbind();
    }

    private Context context;

}
