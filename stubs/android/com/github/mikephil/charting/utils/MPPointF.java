/*
 * Stand-in for the unserved library MPAndroidChart (v3.0.3 API): a plain x/y pair, as in the library.
 */
package com.github.mikephil.charting.utils;

public class MPPointF {
    public float x;
    public float y;

    public MPPointF() {
    }

    public MPPointF(float x, float y) {
        this.x = x;
        this.y = y;
    }
}
