package com.valmelin.weather.widget.radar.util;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.valmelin.weather.widget.radar.weather.WeatherState;

/**
 * Loads ads into the screens' ad containers.
 */
public class AdHelper {

    /**
     * Loads an ad of the given unit into the container; the container is hidden when loading
     * fails and shown when an ad arrives.
     */
    public static void loadAd(LinearLayout container, String adUnit) {
        AdView adView = createAd(container.getContext(), adUnit, new AdListener() {
            @Override
            public void onAdFailedToLoad(int errorCode) {
                container.setVisibility(View.GONE);
            }

            @Override
            public void onAdLoaded() {
                container.setVisibility(View.VISIBLE);
            }
        });
        addBannerToLayout(container, adView);
    }

    public static AdView createBannerAd(Context context, AdListener listener) {
        return createAd(context, WeatherState.bannerAdUnit, listener);
    }

    /**
     * Moves the banner out of any earlier parent into the layout, replacing what the layout held.
     */
    public static void addBannerToLayout(LinearLayout layout, AdView banner) {
        if (banner.getParent() != null) {
            ((ViewGroup) banner.getParent()).removeView(banner);
        }
        layout.removeAllViews();
        layout.addView(banner);
    }

    private static AdView createAd(Context context, String adUnit, AdListener listener) {
        AdView adView = new AdView(context);
        adView.setAdUnitId(adUnit);
        adView.setAdListener(listener);
        adView.loadAd(new AdRequest.Builder().build());
        return adView;
    }
}
