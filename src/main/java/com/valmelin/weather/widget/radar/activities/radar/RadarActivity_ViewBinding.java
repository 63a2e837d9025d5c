/*
 * Wires RadarActivity's layout to its fields and click handlers, as ButterKnife.bind looks for a
 * class named after the activity with a _ViewBinding suffix. The constructor finds each required
 * view in the source tree, assigns it to the activity's field and, for clickable views, installs a
 * debouncing listener that calls the activity's handler. Clickable views are also kept here so
 * unbind can detach their listeners; unbind clears the activity's fields and may run only once.
 */
package com.valmelin.weather.widget.radar.activities.radar;

import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import simple.weather.forecastandradar.R;

public class RadarActivity_ViewBinding implements Unbinder {

    /**
     * Set to null by unbind, which is how a second unbind is detected.
     */
    private RadarActivity target;

    /**
     * Only views that got click listeners are kept; views that are only assigned, such as
     * tvTypeRadar, need no entry.
     */
    private View addressClickView;
    private View dropMenuClickView;
    private View closeClickView;
    private View previousClickView;
    private View nextClickView;
    private View menuClickView;
    private View forecastClickView;
    private View reloadClickView;

    /**
     * Each lookup throws with a message naming the field or method when the id is missing from
     * source, and castView throws when the view is not of the named class.
     */
    public RadarActivity_ViewBinding(RadarActivity target, View source) {
        this.target = target;

        View view;
        view = Utils.findRequiredView(source, R.id.tv_address_radar, "field 'tvAddressRadar' and method 'onOpenMyLocation'");
        target.tvAddressRadar = Utils.castView(view, R.id.tv_address_radar, "field 'tvAddressRadar'", TextView.class);
        addressClickView = view;
        // Ignores clicks that arrive in quick succession, so a double tap calls the handler once.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onOpenMyLocation();
            }
        });
        target.tvTypeRadar = Utils.findRequiredViewAsType(source, R.id.tv_type_radar, "field 'tvTypeRadar'", TextView.class);
        // The open arrow and the close icon both call onShowMenuRadarOverlayType, which toggles
        // the menu.
        view = Utils.findRequiredView(source, R.id.iv_drop_menu, "field 'ivDropMenu' and method 'onShowMenuRadarOverlayType'");
        target.ivDropMenu = Utils.castView(view, R.id.iv_drop_menu, "field 'ivDropMenu'", ImageView.class);
        dropMenuClickView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onShowMenuRadarOverlayType();
            }
        });
        view = Utils.findRequiredView(source, R.id.iv_close_radar, "field 'ivCloseRadar' and method 'onShowMenuRadarOverlayType'");
        target.ivCloseRadar = Utils.castView(view, R.id.iv_close_radar, "field 'ivCloseRadar'", ImageView.class);
        closeClickView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onShowMenuRadarOverlayType();
            }
        });
        target.webViewRadar = Utils.findRequiredViewAsType(source, R.id.web_view_radar, "field 'webViewRadar'", WebView.class);
        target.tvProgress = Utils.findRequiredViewAsType(source, R.id.tv_progress, "field 'tvProgress'", TextView.class);
        target.rlProgress = Utils.findRequiredViewAsType(source, R.id.rl_progress, "field 'rlProgress'", RelativeLayout.class);
        target.frDropMenuRadar = Utils.findRequiredViewAsType(source, R.id.fr_drop_menu_radar, "field 'frDropMenuRadar'", FrameLayout.class);
        target.llAdsRadar = Utils.findRequiredViewAsType(source, R.id.ll_ads_radar, "field 'llAdsRadar'", LinearLayout.class);
        target.drawerLayoutRadar = Utils.findRequiredViewAsType(source, R.id.drawer_layout_radar, "field 'drawerLayoutRadar'", DrawerLayout.class);
        view = Utils.findRequiredView(source, R.id.iv_previous_radar, "field 'ivPreviousRadar' and method 'onPreviousAddress'");
        target.ivPreviousRadar = Utils.castView(view, R.id.iv_previous_radar, "field 'ivPreviousRadar'", ImageView.class);
        previousClickView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onPreviousAddress();
            }
        });
        view = Utils.findRequiredView(source, R.id.iv_next_radar, "field 'ivNextRadar' and method 'onNextAddress'");
        target.ivNextRadar = Utils.castView(view, R.id.iv_next_radar, "field 'ivNextRadar'", ImageView.class);
        nextClickView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onNextAddress();
            }
        });
        // Views bound only for their clicks get no field on the activity.
        view = Utils.findRequiredView(source, R.id.btn_menu_radar, "method 'onMenuClicked'");
        menuClickView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onMenuClicked();
            }
        });
        view = Utils.findRequiredView(source, R.id.fab_weather_forecast, "method 'onShowWeatherForecast'");
        forecastClickView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onShowWeatherForecast();
            }
        });
        view = Utils.findRequiredView(source, R.id.btn_radar_reload, "method 'onReload'");
        reloadClickView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onReload();
            }
        });
    }

    /**
     * Once this returns, every bound field on the activity is null, so the activity must not use
     * those views afterwards.
     */
    @Override
    public void unbind() {
        RadarActivity target = this.target;
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }
        this.target = null;

        target.tvAddressRadar = null;
        target.tvTypeRadar = null;
        target.ivDropMenu = null;
        target.ivCloseRadar = null;
        target.webViewRadar = null;
        target.tvProgress = null;
        target.rlProgress = null;
        target.frDropMenuRadar = null;
        target.llAdsRadar = null;
        target.drawerLayoutRadar = null;
        target.ivPreviousRadar = null;
        target.ivNextRadar = null;

        // Detaching the listeners stops the views from holding references back to the activity.
        addressClickView.setOnClickListener(null);
        addressClickView = null;
        dropMenuClickView.setOnClickListener(null);
        dropMenuClickView = null;
        closeClickView.setOnClickListener(null);
        closeClickView = null;
        previousClickView.setOnClickListener(null);
        previousClickView = null;
        nextClickView.setOnClickListener(null);
        nextClickView = null;
        menuClickView.setOnClickListener(null);
        menuClickView = null;
        forecastClickView.setOnClickListener(null);
        forecastClickView = null;
        reloadClickView.setOnClickListener(null);
        reloadClickView = null;
    }
}
