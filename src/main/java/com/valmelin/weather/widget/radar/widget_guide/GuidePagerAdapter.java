/*
 * Feeds the guide ViewPager one PagerWidgetGuideItem per GuideStep, based on the list it was
 * given.
 */
package com.valmelin.weather.widget.radar.widget_guide;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import java.util.List;

public class GuidePagerAdapter extends FragmentStatePagerAdapter {

    List<GuideStep> steps;

    public GuidePagerAdapter(FragmentManager fm, List<GuideStep> steps) {
        super(fm);
        this.steps = steps;
    }

    @Override
    public Fragment getItem(int position) {
        // Each call builds a new page fragment; the state-saving base class may drop pages and ask
        // again.
        return PagerWidgetGuideItem.newInstance(steps.get(position));
    }

    @Override
    public int getCount() {
        return this.steps.size();
    }
}
