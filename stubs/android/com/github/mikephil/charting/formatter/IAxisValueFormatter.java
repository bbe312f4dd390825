/*
 * Stand-in for the unserved library MPAndroidChart (v3.0.3 API): formats an axis label.
 */
package com.github.mikephil.charting.formatter;

import com.github.mikephil.charting.components.AxisBase;

public interface IAxisValueFormatter {
    String getFormattedValue(float value, AxisBase axis);
}
