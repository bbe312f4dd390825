/*
 * Stand-in for the unserved library MPAndroidChart (v3.0.3 API): a bar chart whose bars run from left
 * to right, x index 0 at the bottom; the x axis labels stand on the left (position BOTTOM), the left
 * value axis on top and the right one below, as in the library. Drawing is in BarChart.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.util.AttributeSet;

public class HorizontalBarChart extends BarChart {

    public HorizontalBarChart(Context context) {
        super(context);
    }

    public HorizontalBarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HorizontalBarChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected boolean isHorizontal() {
        return true;
    }
}
