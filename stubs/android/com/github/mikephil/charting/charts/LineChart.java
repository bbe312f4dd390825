/*
 * Stand-in for the unserved library MPAndroidChart (v3.0.3 API): a line chart View. onDraw paints with
 * Canvas what the data says: each data set as a line through its entries (x from the axis minimum to the
 * axis maximum, values from 0 to the largest value), filled below when asked, with its circles and
 * values, the x axis labels from its formatter (rotated by the label angle), and the legend (the set
 * labels).
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.IValueFormatter;

import java.util.Locale;

public class LineChart extends BarLineChartBase<LineData> {
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mContent = new RectF();
    private float mMinX, mMaxX, mMaxY;

    public LineChart(Context context) {
        super(context);
    }

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LineChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    private void computeRanges() {
        mMinX = Float.MAX_VALUE;
        mMaxX = -Float.MAX_VALUE;
        mMaxY = 0f;
        for (LineDataSet set : mData.getDataSets()) {
            for (Entry e : set.getValues()) {
                mMinX = Math.min(mMinX, e.getX());
                mMaxX = Math.max(mMaxX, e.getX());
                mMaxY = Math.max(mMaxY, e.getY());
            }
        }
        if (mXAxis.isAxisMinCustom()) mMinX = mXAxis.getAxisMinimum();
        if (mXAxis.isAxisMaxCustom()) mMaxX = mXAxis.getAxisMaximum();
        if (mMaxX <= mMinX) mMaxX = mMinX + 1f;
        mMaxY = mMaxY <= 0f ? 1f : mMaxY * 1.15f;
    }

    private float px(float x) {
        return mContent.left + (x - mMinX) / (mMaxX - mMinX) * mContent.width();
    }

    private float py(float y) {
        return mContent.bottom - y / mMaxY * mContent.height();
    }

    private static String format(float v) {
        if (v == (long) v) return String.valueOf((long) v);
        return String.format(Locale.US, "%.1f", v);
    }

    @Override
    protected void drawData(Canvas canvas) {
        computeRanges();
        float legend = mLegend.isEnabled() ? dp(mLegend.getTextSize()) + 2 * dp(mLegend.getYOffset()) : 0f;
        float labels = mXAxis.isEnabled() ? dp(mXAxis.getTextSize()) * (mXAxis.getLabelRotationAngle() == 0f ? 1.5f : 3f) : 0f;
        mContent.set(getPaddingLeft() + dp(16f + mExtraLeftOffset), getPaddingTop() + dp(8f + mExtraTopOffset) + legend,
                getWidth() - getPaddingRight() - dp(16f + mExtraRightOffset),
                getHeight() - getPaddingBottom() - dp(mExtraBottomOffset) - labels);
        if (mContent.width() <= 0 || mContent.height() <= 0) return;

        // x axis labels, one per step of 1 (at most the label count when the axis is wide)
        if (mXAxis.isEnabled()) {
            mTextPaint.setTextSize(dp(mXAxis.getTextSize()));
            mTextPaint.setColor(mXAxis.getTextColor());
            mTextPaint.setTextAlign(mXAxis.getLabelRotationAngle() == 0f ? Paint.Align.CENTER : Paint.Align.RIGHT);
            float step = Math.max(1f, (float) Math.ceil((mMaxX - mMinX) / Math.max(1, mXAxis.getLabelCount())));
            for (float x = mMinX; x <= mMaxX; x += step) {
                String label;
                try {
                    label = mXAxis.getFormattedLabel(x);
                } catch (RuntimeException e) {
                    label = "";
                }
                float lx = px(x), ly = mContent.bottom + dp(mXAxis.getTextSize()) + dp(2f);
                canvas.save();
                canvas.rotate(mXAxis.getLabelRotationAngle(), lx, ly);
                canvas.drawText(label, lx, ly, mTextPaint);
                canvas.restore();
            }
        }
        mPaint.setColor(mXAxis.getAxisLineColor());
        mPaint.setStrokeWidth(dp(0.7f));
        canvas.drawLine(mContent.left, mContent.bottom, mContent.right, mContent.bottom, mPaint);

        for (int s = 0; s < mData.getDataSets().size(); s++) {
            LineDataSet set = mData.getDataSets().get(s);
            if (set.getEntryCount() == 0) continue;
            Path line = new Path();
            for (int i = 0; i < set.getEntryCount(); i++) {
                Entry e = set.getEntryForIndex(i);
                if (i == 0) line.moveTo(px(e.getX()), py(e.getY()));
                else line.lineTo(px(e.getX()), py(e.getY()));
            }
            if (set.isDrawFilledEnabled()) {
                Path fill = new Path(line);
                fill.lineTo(px(set.getEntryForIndex(set.getEntryCount() - 1).getX()), mContent.bottom);
                fill.lineTo(px(set.getEntryForIndex(0).getX()), mContent.bottom);
                fill.close();
                canvas.save();
                canvas.clipPath(fill);
                if (set.getFillDrawable() != null) {
                    set.getFillDrawable().setBounds((int) mContent.left, (int) mContent.top, (int) mContent.right, (int) mContent.bottom);
                    set.getFillDrawable().draw(canvas);
                } else {
                    mPaint.setStyle(Paint.Style.FILL);
                    mPaint.setColor(set.getColor(0));
                    mPaint.setAlpha(80);
                    canvas.drawRect(mContent, mPaint);
                }
                canvas.restore();
            }
            mPaint.setAlpha(255);
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setStrokeWidth(dp(set.getLineWidth()));
            mPaint.setColor(set.getColor(0));
            canvas.drawPath(line, mPaint);
            mPaint.setStyle(Paint.Style.FILL);
            mTextPaint.setTextAlign(Paint.Align.CENTER);
            mTextPaint.setTextSize(dp(set.getValueTextSize()));
            mTextPaint.setColor(set.getValueTextColor());
            for (Entry e : set.getValues()) {
                float x = px(e.getX()), y = py(e.getY());
                if (set.isDrawCirclesEnabled()) {
                    mPaint.setColor(set.getCircleColor());
                    canvas.drawCircle(x, y, dp(set.getCircleRadius()), mPaint);
                    if (set.isDrawCircleHoleEnabled()) {
                        mPaint.setColor(set.getCircleHoleColor());
                        canvas.drawCircle(x, y, dp(set.getCircleHoleRadius()), mPaint);
                    }
                }
                if (set.isDrawValuesEnabled()) {
                    IValueFormatter f = set.getValueFormatter();
                    String text = f != null ? f.getFormattedValue(e.getY(), e, s, mViewPortHandler) : format(e.getY());
                    canvas.drawText(text, x, y - dp(set.getCircleRadius() + 3f), mTextPaint);
                }
            }
        }

        // legend: each set's colour and label
        if (mLegend.isEnabled() && mLegend.getForm() != Legend.LegendForm.NONE) {
            mTextPaint.setTextSize(dp(mLegend.getTextSize()));
            mTextPaint.setColor(mLegend.getTextColor());
            boolean right = mLegend.getHorizontalAlignment() == Legend.LegendHorizontalAlignment.RIGHT;
            mTextPaint.setTextAlign(right ? Paint.Align.RIGHT : Paint.Align.LEFT);
            float y = getPaddingTop() + dp(mLegend.getYOffset()) + dp(mLegend.getTextSize());
            float x = right ? getWidth() - getPaddingRight() - dp(mLegend.getXOffset()) : getPaddingLeft() + dp(mLegend.getXOffset());
            for (LineDataSet set : mData.getDataSets()) {
                String label = set.getLabel() == null ? "" : set.getLabel();
                float w = mTextPaint.measureText(label);
                float form = dp(mLegend.getFormSize());
                float formX = right ? x - w - dp(4f) - form : x;
                mPaint.setColor(set.getColor(0));
                canvas.drawRect(formX, y - form, formX + form, y, mPaint);
                canvas.drawText(label, right ? x : x + form + dp(4f), y, mTextPaint);
                x += right ? -(w + form + dp(12f)) : w + form + dp(12f);
            }
        }
    }
}
