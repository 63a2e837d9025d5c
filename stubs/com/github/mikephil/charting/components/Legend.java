// Stand-in for the MPAndroidChart charting library, not served here. The chart draws no legend.
package com.github.mikephil.charting.components;

public class Legend extends ComponentBase {
}
