/*
 * Stand-in for the unserved library MPAndroidChart (v3.0.3 API): a pie chart View. onDraw paints with
 * Canvas one slice per entry, its angle its share of the total, in the data set's colours, a hole with
 * the centre text, and each slice's value (from the formatter) and label inside or outside the slice.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;
import com.github.mikephil.charting.formatter.IValueFormatter;

public class PieChart extends Chart<PieData> {
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private CharSequence mCenterText = "";
    private float mCenterTextSize = 12f;

    public PieChart(Context context) {
        super(context);
    }

    public PieChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PieChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setCenterText(CharSequence text) {
        mCenterText = text == null ? "" : text;
        invalidate();
    }

    public CharSequence getCenterText() {
        return mCenterText;
    }

    /** Size in dp. */
    public void setCenterTextSize(float size) {
        mCenterTextSize = size;
    }

    @Override
    protected void drawData(Canvas canvas) {
        PieDataSet set = mData.getDataSet();
        if (set == null) return;
        float total = 0f;
        for (PieEntry e : set.getValues()) total += Math.max(0f, e.getValue());
        if (total <= 0f) return;
        boolean outside = set.getYValuePosition() == PieDataSet.ValuePosition.OUTSIDE_SLICE;
        float left = getPaddingLeft() + dp(mExtraLeftOffset), right = getWidth() - getPaddingRight() - dp(mExtraRightOffset);
        float top = getPaddingTop() + dp(mExtraTopOffset), bottom = getHeight() - getPaddingBottom() - dp(mExtraBottomOffset);
        float radius = Math.min(right - left, bottom - top) / 2f - (outside ? dp(set.getValueTextSize()) * 2f : 0f);
        if (radius <= 0f) return;
        float cx = (left + right) / 2f, cy = (top + bottom) / 2f;
        RectF oval = new RectF(cx - radius, cy - radius, cx + radius, cy + radius);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        float angle = -90f;
        for (int i = 0; i < set.getEntryCount(); i++) {
            PieEntry e = set.getEntryForIndex(i);
            float sweep = Math.max(0f, e.getValue()) / total * 360f;
            mPaint.setColor(set.getColor(i));
            canvas.drawArc(oval, angle, sweep, true, mPaint);
            double mid = Math.toRadians(angle + sweep / 2f);
            float r = outside ? radius + dp(set.getValueTextSize()) : radius * 0.75f;
            float tx = cx + (float) (Math.cos(mid) * r), ty = cy + (float) (Math.sin(mid) * r);
            if (set.isDrawValuesEnabled()) {
                IValueFormatter f = set.getValueFormatter();
                String value = f != null ? f.getFormattedValue(e.getValue(), e, 0, mViewPortHandler) : String.valueOf(e.getValue());
                mTextPaint.setTextSize(dp(set.getValueTextSize()));
                mTextPaint.setColor(set.getValueTextColor());
                canvas.drawText(value, tx, ty, mTextPaint);
            }
            if (e.getLabel() != null) {
                mTextPaint.setTextSize(dp(set.getValueTextSize() * 0.8f));
                canvas.drawText(e.getLabel(), tx, ty + dp(set.getValueTextSize()), mTextPaint);
            }
            angle += sweep;
        }
        // the hole and the centre text
        mPaint.setColor(Color.WHITE);
        canvas.drawCircle(cx, cy, radius * 0.5f, mPaint);
        if (mCenterText.length() > 0) {
            mTextPaint.setTextSize(dp(mCenterTextSize));
            mTextPaint.setColor(Color.DKGRAY);
            canvas.drawText(mCenterText.toString(), cx, cy + dp(mCenterTextSize) / 3f, mTextPaint);
        }
    }
}
