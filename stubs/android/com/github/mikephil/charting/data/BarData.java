/*
 * Stand-in for the unserved library MPAndroidChart (v3.0.3 API): the data of a bar chart.
 */
package com.github.mikephil.charting.data;

public class BarData extends ChartData<BarDataSet> {
    private final float mBarWidth = 0.85f;

    public BarData(BarDataSet... dataSets) {
        super(dataSets);
    }

    public float getBarWidth() {
        return mBarWidth;
    }
}
