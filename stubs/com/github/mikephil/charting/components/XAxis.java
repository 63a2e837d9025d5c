// Stand-in for the MPAndroidChart charting library, not served here.
package com.github.mikephil.charting.components;

public class XAxis extends AxisBase {
}
