// Stand-in for MPAndroidChart 2.x (com.github.mikephil.charting), which is not served here; see charts/LineChart.java.
package com.github.mikephil.charting.utils;

public interface ValueFormatter {

    String getFormattedValue(float value);
}
