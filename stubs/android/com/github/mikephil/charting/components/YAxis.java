/*
 * Stand-in for the unserved library MPAndroidChart (v3.0.3 API): a value axis (left or right).
 */
package com.github.mikephil.charting.components;

public class YAxis extends AxisBase {
    private final AxisDependency mAxisDependency;

    public enum AxisDependency {
        LEFT, RIGHT
    }

    public YAxis(AxisDependency position) {
        mAxisDependency = position;
        mYOffset = 0f;
    }

    public AxisDependency getAxisDependency() {
        return mAxisDependency;
    }
}
