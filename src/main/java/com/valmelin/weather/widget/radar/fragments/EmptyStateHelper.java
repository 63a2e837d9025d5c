package com.valmelin.weather.widget.radar.fragments;

import android.view.View;

/**
 * Shows a forecast screen's empty state: the given picture as the background of the screen's root
 * view, behind the hidden list.
 */
public class EmptyStateHelper {
    private final View root;

    public EmptyStateHelper(View root) {
        this.root = root;
    }

    public void showEmptyBackground(int drawableRes) {
        root.setBackgroundResource(drawableRes);
    }
}
