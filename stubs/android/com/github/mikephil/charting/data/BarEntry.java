/*
 * Stand-in for the unserved library MPAndroidChart (v3.0.3 API): a bar entry; stacked when built with several values (y is then their sum).
 */
package com.github.mikephil.charting.data;

public class BarEntry extends Entry {
    private float[] mYVals;

    public BarEntry(float x, float y) {
        super(x, y);
    }

    public BarEntry(float x, float[] vals) {
        super(x, sum(vals));
        mYVals = vals;
    }

    public float[] getYVals() {
        return mYVals;
    }

    public float getPositiveSum() {
        if (mYVals == null) return Math.max(0f, getY());
        float s = 0f;
        for (float v : mYVals) if (v > 0) s += v;
        return s;
    }

    public float getNegativeSum() {
        if (mYVals == null) return Math.min(0f, getY());
        float s = 0f;
        for (float v : mYVals) if (v < 0) s += v;
        return s;
    }

    private static float sum(float[] vals) {
        float s = 0f;
        for (float v : vals) if (!Float.isNaN(v)) s += v;
        return s;
    }
}
