/*
 * Stand-in for the unserved library MPAndroidChart (v3.0.3 API): bar entries, with stack labels for stacked bars.
 */
package com.github.mikephil.charting.data;

import java.util.List;

public class BarDataSet extends DataSet<BarEntry> {
    private String[] mStackLabels = new String[]{"Stack"};

    public BarDataSet(List<BarEntry> yVals, String label) {
        super(yVals, label);
    }

    public void setStackLabels(String[] labels) {
        mStackLabels = labels;
    }

    public String[] getStackLabels() {
        return mStackLabels;
    }

    public boolean isStacked() {
        for (BarEntry e : mValues) {
            float[] vals = e.getYVals();
            if (vals != null && vals.length > 1) return true;
        }
        return false;
    }
}
