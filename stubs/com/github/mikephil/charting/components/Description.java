// Stand-in for the MPAndroidChart charting library, not served here. The chart draws no description text.
package com.github.mikephil.charting.components;

public class Description extends ComponentBase {
}
