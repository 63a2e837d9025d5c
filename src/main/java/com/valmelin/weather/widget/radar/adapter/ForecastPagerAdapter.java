/*
 * Drives a looping ViewPager of weather pages, one per saved address. With more than one address
 * it adds a copy of the last address before the first and a copy of the first after the last. For
 * example, 3 addresses give pages 0 to 4, mapping to addresses 2, 0, 1, 2, 0. Fragments are cached
 * by page index in a SparseArray. The other methods read that cache to push updates into live
 * pages without rebuilding them: ad visibility, address, scroll reset and radar.
 */
package com.valmelin.weather.widget.radar.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.SparseArray;
import android.view.ViewGroup;

import com.valmelin.weather.widget.radar.models.location.Address;
import com.utility.DebugLog;

import java.util.ArrayList;

public class ForecastPagerAdapter extends FragmentStatePagerAdapter {

    private ArrayList<Address> addresses = new ArrayList<>();
    /**
     * Keys are page indexes, not address indexes; each page starts with a null slot.
     */
    SparseArray<Fragment> fragments = new SparseArray<>();
    private boolean loopEnabled = true;

    public ForecastPagerAdapter(FragmentManager fm, ArrayList<Address> addressesList) {
        super(fm);
        this.addresses = addressesList;
        if (this.addresses == null) {
            this.addresses = new ArrayList<>();
        }
        resetFragments();
    }

    /**
     * Pre-filling null for every page makes fragments.size() equal the page count, which
     * prepareNextFragment and setRateButtonHidden use as their bound.
     */
    private void resetFragments() {
        fragments.clear();
        int count = addresses.size();
        if (count > 1) {
            count += 2;
        }
        for (int i = 0; i < count; i++) {
            fragments.put(i, null);
        }
    }

    @Override
    public Fragment getItem(int position) {

        int realPosition = getRealPosition(position);
        // The second argument is false only for page 1, the first real page.
        if (fragments.get(position) == null) {
            fragments.put(position, com.valmelin.weather.widget.radar.fragments.HomeWeatherFragment.newInstance(addresses.get(realPosition), position != 1));
        }
        // A cached fragment that is already attached is not handed out again; a fresh one is
        // returned instead and is not cached.
        if (!fragments.get(position).isAdded()) {
            return fragments.get(position);
        }
        return com.valmelin.weather.widget.radar.fragments.HomeWeatherFragment.newInstance(addresses.get(realPosition), position != 1);
    }

    /**
     * A page the pager restored after the activity was rebuilt comes back without getItem, so it
     * is cached here too.
     */
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        fragments.put(position, fragment);
        return fragment;
    }

    /**
     * With 3 addresses, page 0 maps to 2, page 4 to 0 and page 2 to 1. With one address, page 0
     * maps to 0. Positions outside 0 to count+1 are not checked.
     */
    public int getRealPosition(int position) {
        int realPosition;
        int count = addresses.size();

        if (position == 0) {//first
            realPosition = count - 1;
        } else if (position == count + 1) {//end
            realPosition = 0;
        } else {
            realPosition = position - 1;
        }
        return realPosition;
    }

    @Override
    public int getCount() {
        int count = addresses.size();
        if (count > 1) {
            count += 2;
        }
        return count;
    }

    /**
     * Refreshes ad visibility on a cached real page; a page with no fragment yet is skipped.
     */
    public void refreshFragment(int position) {
        int count = addresses.size();
        boolean rebindPage = true;
        // The two wrap pages are skipped; a single address has none.
        if (count > 1 && ((position == 0) || position == count + 1)) {
            rebindPage = false;
        }

        if (fragments.get(position) != null && rebindPage) {
            ((com.valmelin.weather.widget.radar.fragments.HomeWeatherFragment) fragments.get(position)).updateAdVisibility();
        }
    }

    public void setRateButtonHidden(boolean hidden) {
        if (fragments != null) {
            for (int i = 0; i < fragments.size(); i++) {
                com.valmelin.weather.widget.radar.fragments.HomeWeatherFragment fragment = (com.valmelin.weather.widget.radar.fragments.HomeWeatherFragment) fragments.get(i);
                if (fragment != null) {
                    fragment.setRateButtonHidden(hidden);
                }
            }
        }
    }

    /**
     * Rebinds a cached real page to its address and refreshes its ads, leaving wrap pages as they
     * are. The second updateAddress argument is true only for the first address.
     */
    public void rebindPage(int position) {
        int count = addresses.size();
        int realPos = 0;
        boolean rebindPage = true;
        if (position == 0) {
            realPos = count - 1;
            // A single address has no wrap pages: page 0 is its real page.
            rebindPage = count == 1;
        } else if (position == count + 1) {
            realPos = 0;
            rebindPage = false;
        } else {
            realPos = position - 1;
        }
        if (fragments.get(position) != null && rebindPage) {
            com.valmelin.weather.widget.radar.fragments.HomeWeatherFragment frag = ((com.valmelin.weather.widget.radar.fragments.HomeWeatherFragment) fragments.get(position));
            frag.updateAddress(addresses.get(realPos), realPos == 0);
            frag.updateAdVisibility();

        }

    }

    /**
     * Unlike rebindPage, this also updates the two wrap pages and leaves ad visibility alone.
     */
    public void updatePage(int position) {
        DebugLog.loge("position: " + position);
        int count = addresses.size();
        int realPos = 0;
        if (position == 0) {
            realPos = count - 1;
        } else if (position == count + 1) {
            realPos = 0;
        } else {
            realPos = position - 1;
        }
        if (fragments.get(position) != null) {
            ((com.valmelin.weather.widget.radar.fragments.HomeWeatherFragment) fragments.get(position)).updateAddress(addresses.get(realPos), realPos == 0);
        }
    }

    /**
     * Resets scroll and refreshes the cached page at position + 1, skipped past the last page.
     * Errors are printed, not thrown.
     */
    public void prepareNextFragment(int position) {
        int nextPosition = position + 1;
        try {
            if (nextPosition < fragments.size()) {
                if (fragments.get(nextPosition) != null) {
                    ((com.valmelin.weather.widget.radar.fragments.HomeWeatherFragment) fragments.get(nextPosition)).resetScrollAndRefresh();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks the cached fragment at position to update its radar view. A missing page is skipped and
     * errors are printed.
     */
    public void activateFragment(int position) {
        try {

            if (fragments.get(position) != null) {
                ((com.valmelin.weather.widget.radar.fragments.HomeWeatherFragment) fragments.get(position)).updateRadarView();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public int getAddressCount() {
        if(addresses == null) return  0;
        return addresses.size();
    }
}
