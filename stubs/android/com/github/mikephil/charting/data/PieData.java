/*
 * Stand-in for the unserved library MPAndroidChart (v3.0.3 API): the data of a pie chart (one data set).
 */
package com.github.mikephil.charting.data;

public class PieData extends ChartData<PieDataSet> {
    public PieData(PieDataSet dataSet) {
        super(dataSet);
    }

    public PieDataSet getDataSet() {
        return getDataSetByIndex(0);
    }
}
