/*
 * Stand-in for the unserved library MPAndroidChart (v3.0.3 API): the data of a line chart.
 */
package com.github.mikephil.charting.data;

public class LineData extends ChartData<LineDataSet> {
    public LineData(LineDataSet... dataSets) {
        super(dataSets);
    }
}
