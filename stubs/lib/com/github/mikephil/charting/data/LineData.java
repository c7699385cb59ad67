// Stand-in for MPAndroidChart 2.x (com.github.mikephil.charting), which is not served here; see charts/LineChart.java.
package com.github.mikephil.charting.data;

import java.util.ArrayList;
import java.util.List;

public class LineData {

    private final List<String> xVals;
    private final List<LineDataSet> dataSets = new ArrayList<>();

    public LineData(List<String> xVals, LineDataSet dataSet) {
        this.xVals = xVals;
        dataSets.add(dataSet);
    }

    /**
     * Adds null data sets too and keeps no y range, unlike MPAndroidChart.
     */
    public void addDataSet(LineDataSet dataSet) {
        dataSets.add(dataSet);
    }

    public List<LineDataSet> getDataSets() {
        return dataSets;
    }

    public List<String> getXVals() {
        return xVals;
    }
}
