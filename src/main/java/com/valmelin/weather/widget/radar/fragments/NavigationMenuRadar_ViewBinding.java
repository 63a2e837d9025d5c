/*
 * Wires the radar menu's auto-start row and its container into a NavigationMenuRadar, with a
 * debounced click on the row that calls onViewClicked. Both ids are looked up as required views,
 * so a layout missing either one makes Butter Knife throw inside the constructor.
 */
package com.valmelin.weather.widget.radar.fragments;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import simple.weather.forecastandradar.R;

public class NavigationMenuRadar_ViewBinding implements Unbinder {
  private NavigationMenuRadar target;

  private View autoStartView;

  public NavigationMenuRadar_ViewBinding(final NavigationMenuRadar target, View source) {
    this.target = target;

    View view;
    view = Utils.findRequiredView(source, R.id.ll_auto_start_manager, "field 'llAutoStartManager' and method 'onViewClicked'");
    // The view found above is cast rather than looked up again, so the field and the click target
    // are the same object.
    target.llAutoStartManager = Utils.castView(view, R.id.ll_auto_start_manager, "field 'llAutoStartManager'", LinearLayout.class);
    autoStartView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked();
      }
    });
    target.rlAutoStartManager = Utils.findRequiredViewAsType(source, R.id.rl_auto_start_manager, "field 'rlAutoStartManager'", RelativeLayout.class);
  }

  @Override
  public void unbind() {
    NavigationMenuRadar target = this.target;
    // Guards against unbinding twice. The target is first copied into a local so its fields can
    // still be nulled after this.target is cleared.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.llAutoStartManager = null;
    target.rlAutoStartManager = null;

    autoStartView.setOnClickListener(null);
    autoStartView = null;
  }
}
