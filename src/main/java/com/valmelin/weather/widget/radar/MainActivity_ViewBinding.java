/*
 * Binds MainActivity's views from an inflated layout and wires their clicks. The constructor looks
 * up each required view by id and assigns the typed ones to the activity's fields. It also
 * attaches debounced click listeners that call fakeClick or showDialogAutoStartManager. The
 * clickable views are kept so unbind can detach their listeners and clear the fields; unbind may
 * run only once.
 */
package com.valmelin.weather.widget.radar;

import android.support.v7.widget.AppCompatImageView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import simple.weather.forecastandradar.R;

public class MainActivity_ViewBinding implements Unbinder {
  private MainActivity target;

  private View loadingView;

  private View autoStartWarningView;

  private View splashView;

  public MainActivity_ViewBinding(MainActivity target, View source) {
    this.target = target;

    View view;
    // findRequiredView throws if the id is absent from the layout; the quoted text names the field
    // and method in that error.
    view = Utils.findRequiredView(source, R.id.progress_loading, "field 'mProgressLoading' and method 'fakeClick'");
    target.mProgressLoading = Utils.castView(view, R.id.progress_loading, "field 'mProgressLoading'", FrameLayout.class);
    loadingView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.fakeClick();
      }
    });
    target.ivDarkBackground = Utils.findRequiredViewAsType(source, R.id.iv_dark_background, "field 'ivDarkBackground'", ImageView.class);
    view = Utils.findRequiredView(source, R.id.iv_warning_auto_start_manager, "field 'ivWarningAutoStartManager' and method 'showDialogAutoStartManager'");
    target.ivWarningAutoStartManager = Utils.castView(view, R.id.iv_warning_auto_start_manager, "field 'ivWarningAutoStartManager'", AppCompatImageView.class);
    autoStartWarningView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.showDialogAutoStartManager();
      }
    });
    // The splash root gets a click handler but no field, so only the view reference is kept for
    // unbind.
    view = Utils.findRequiredView(source, R.id.rl_splash, "method 'fakeClick'");
    splashView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.fakeClick();
      }
    });
  }

  @Override
  public void unbind() {
    MainActivity target = this.target;
    // A second unbind fails here instead of touching views that were already released.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mProgressLoading = null;
    target.ivDarkBackground = null;
    target.ivWarningAutoStartManager = null;

    // Listeners are removed so the views no longer reach the activity through the anonymous
    // listener classes.
    loadingView.setOnClickListener(null);
    loadingView = null;
    autoStartWarningView.setOnClickListener(null);
    autoStartWarningView = null;
    splashView.setOnClickListener(null);
    splashView = null;
  }
}
