// Stand-in for the MPAndroidChart charting library (com.github.mikephil.charting), not served here.
// Only the members the app calls, written from those calls.
package com.github.mikephil.charting.components;

public abstract class ComponentBase {
    protected boolean mEnabled = true;

    public void setEnabled(boolean enabled) {
        mEnabled = enabled;
    }

    public boolean isEnabled() {
        return mEnabled;
    }
}
