// Stand-in for MPAndroidChart (com.github.mikephil.charting; no registry serves it here): only the
// members KwhChartActivity and LwirActivity call.
package com.github.mikephil.charting.components;

public class YAxis extends AxisBase {
}
