// Stand-in for MPAndroidChart (com.github.mikephil.charting; no registry serves it here): only the
// members KwhChartActivity and LwirActivity call.
package com.github.mikephil.charting.utils;

import android.graphics.Color;

public class ColorTemplate {
    public static int getHoloBlue() {
        return Color.rgb(51, 181, 229);
    }
}
