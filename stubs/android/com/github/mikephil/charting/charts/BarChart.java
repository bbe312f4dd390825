/*
 * Stand-in for the unserved library MPAndroidChart (v3.0.3 API): a bar chart View. onDraw paints with
 * Canvas what the data says: one (stacked) bar per entry in the data set's colours, the x axis labels
 * from its formatter, value axis labels and grid lines, the legend (stack labels or the set label), the
 * values when enabled, and the marker of the highlighted bar. A touch highlights the bar under it; a
 * click without a touch (performClick) highlights the next bar in turn.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.formatter.IValueFormatter;
import com.github.mikephil.charting.highlight.Highlight;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class BarChart extends BarLineChartBase<BarData> {
    protected boolean mDrawValueAboveBar = true;
    protected boolean mHighlightFullBarEnabled = false;
    protected boolean mFitBars = false;

    private final Paint mBarPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mContent = new RectF();
    private float mMinX, mMaxX, mMinY, mMaxY;
    private float mTouchX = Float.NaN, mTouchY = Float.NaN;

    public BarChart(Context context) {
        super(context);
    }

    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BarChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /** Whether the bars run from left to right (HorizontalBarChart) instead of upwards. */
    protected boolean isHorizontal() {
        return false;
    }

    public void setDrawValueAboveBar(boolean enabled) {
        mDrawValueAboveBar = enabled;
    }

    public void setHighlightFullBarEnabled(boolean enabled) {
        mHighlightFullBarEnabled = enabled;
    }

    public void setFitBars(boolean enabled) {
        mFitBars = enabled;
    }

    private static BarEntry entryForX(BarDataSet set, float x) {
        BarEntry best = null;
        for (BarEntry e : set.getValues()) {
            if (best == null || Math.abs(e.getX() - x) < Math.abs(best.getX() - x)) best = e;
        }
        return best;
    }

    // ---- touch ----

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            mTouchX = event.getX();
            mTouchY = event.getY();
        }
        return super.onTouchEvent(event);
    }

    @Override
    public boolean performClick() {
        boolean handled = super.performClick();
        if (!isEmpty()) {
            BarDataSet set = mData.getDataSetByIndex(0);
            Highlight h = null;
            if (!Float.isNaN(mTouchX) && getWidth() > 0) {
                h = highlightAt(set, mTouchX, mTouchY);
            } else if (set != null && set.getEntryCount() > 0) {
                int next = 0;
                if (mHighlighted != null) {
                    for (int i = 0; i < set.getEntryCount(); i++) {
                        if (set.getEntryForIndex(i).getX() == mHighlighted.getX()) next = (i + 1) % set.getEntryCount();
                    }
                }
                BarEntry e = set.getEntryForIndex(next);
                h = new Highlight(e.getX(), e.getY(), 0);
            }
            mTouchX = Float.NaN;
            mTouchY = Float.NaN;
            highlightValue(h);
        }
        return true;
    }

    private Highlight highlightAt(BarDataSet set, float px, float py) {
        if (set == null || !set.isHighlightEnabled()) return null;
        layoutContent();
        float x = isHorizontal() ? xForPixel(py) : xForPixel(px);
        BarEntry e = entryForX(set, x);
        if (e == null) return null;
        int stack = -1;
        float[] vals = e.getYVals();
        if (vals != null) {
            float value = valueForPixel(isHorizontal() ? px : py);
            float acc = 0f;
            for (int i = 0; i < vals.length; i++) {
                if (Float.isNaN(vals[i]) || vals[i] < 0) continue;
                acc += vals[i];
                if (value <= acc) {
                    stack = i;
                    break;
                }
            }
        }
        return new Highlight(e.getX(), e.getY(), 0, stack);
    }

    // ---- geometry ----

    private void computeRanges() {
        mMinX = Float.MAX_VALUE;
        mMaxX = -Float.MAX_VALUE;
        float minY = 0f, maxY = 0f;
        for (BarDataSet set : mData.getDataSets()) {
            for (BarEntry e : set.getValues()) {
                mMinX = Math.min(mMinX, e.getX());
                mMaxX = Math.max(mMaxX, e.getX());
                minY = Math.min(minY, e.getNegativeSum());
                maxY = Math.max(maxY, e.getPositiveSum());
            }
        }
        if (mMinX > mMaxX) {
            mMinX = 0f;
            mMaxX = 0f;
        }
        YAxis axis = mAxisLeft.isEnabled() || !mAxisRight.isEnabled() ? mAxisLeft : mAxisRight;
        YAxis other = axis == mAxisLeft ? mAxisRight : mAxisLeft;
        float range = maxY - minY;
        if (axis.isAxisMinCustom()) minY = axis.getAxisMinimum();
        else if (other.isAxisMinCustom()) minY = other.getAxisMinimum();
        else if (minY < 0) minY -= range * 0.1f;
        maxY += range * 0.1f;
        if (maxY <= minY) maxY = minY + 1f;
        mMinY = minY;
        mMaxY = maxY;
    }

    private List<String[]> legendItems() {
        List<String[]> items = new ArrayList<>();
        for (BarDataSet set : mData.getDataSets()) {
            String[] stackLabels = set.getStackLabels();
            if (set.isStacked() && stackLabels != null) {
                for (int i = 0; i < stackLabels.length; i++) {
                    items.add(new String[]{stackLabels[i], String.valueOf(set.getColor(i))});
                }
            } else if (set.getLabel() != null && set.getLabel().length() > 0) {
                items.add(new String[]{set.getLabel(), String.valueOf(set.getColor(0))});
            }
        }
        return items;
    }

    private float textHeight(float sizeDp) {
        mTextPaint.setTextSize(dp(sizeDp));
        Paint.FontMetrics fm = mTextPaint.getFontMetrics();
        return fm.descent - fm.ascent;
    }

    private float legendHeight() {
        if (!mLegend.isEnabled() || mLegend.isDrawInsideEnabled() || legendItems().isEmpty()) return 0f;
        return Math.max(dp(mLegend.getFormSize()), textHeight(mLegend.getTextSize())) + 2 * dp(mLegend.getYOffset());
    }

    private float xLabelExtent() {
        if (!mXAxis.isEnabled()) return 0f;
        if (!isHorizontal()) return textHeight(mXAxis.getTextSize()) + dp(mXAxis.getYOffset());
        mTextPaint.setTextSize(dp(mXAxis.getTextSize()));
        float w = 0f;
        for (float x = mMinX; x <= mMaxX; x += 1f) {
            w = Math.max(w, mTextPaint.measureText(xLabel(x)));
        }
        return w + dp(mXAxis.getXOffset());
    }

    private String xLabel(float x) {
        try {
            return mXAxis.getFormattedLabel(x);
        } catch (RuntimeException e) {
            return "";
        }
    }

    private float valueAxisExtent(YAxis axis) {
        if (!axis.isEnabled()) return 0f;
        if (isHorizontal()) return textHeight(axis.getTextSize()) + dp(axis.getYOffset()) + dp(2f);
        mTextPaint.setTextSize(dp(axis.getTextSize()));
        return mTextPaint.measureText(formatValue(mMaxY)) + dp(axis.getXOffset());
    }

    private void layoutContent() {
        computeRanges();
        float left = getPaddingLeft();
        float top = getPaddingTop() + dp(mExtraTopOffset);
        float right = getWidth() - getPaddingRight();
        float bottom = getHeight() - getPaddingBottom() - dp(mExtraBottomOffset);
        float legend = legendHeight();
        if (mLegend.getVerticalAlignment() == Legend.LegendVerticalAlignment.BOTTOM) bottom -= legend;
        else top += legend;
        float xExtent = xLabelExtent();
        boolean xAtStart = mXAxis.getPosition() == XAxis.XAxisPosition.BOTTOM
                || mXAxis.getPosition() == XAxis.XAxisPosition.BOTH_SIDED;
        boolean xAtEnd = mXAxis.getPosition() == XAxis.XAxisPosition.TOP
                || mXAxis.getPosition() == XAxis.XAxisPosition.BOTH_SIDED;
        if (isHorizontal()) {
            // x axis BOTTOM is drawn on the left, TOP on the right; the left value axis on top, the right one below
            if (xAtStart) left += xExtent;
            if (xAtEnd) right -= xExtent;
            top += valueAxisExtent(mAxisLeft);
            bottom -= valueAxisExtent(mAxisRight);
            if (mAxisLeft.isEnabled() || mAxisRight.isEnabled()) {
                // room for half of the last value label past the content's right edge
                mTextPaint.setTextSize(dp(mAxisRight.getTextSize()));
                right -= mTextPaint.measureText(formatValue(mMaxY)) / 2f;
            }
        } else {
            if (xAtStart) bottom -= xExtent;
            if (xAtEnd) top += xExtent;
            left += valueAxisExtent(mAxisLeft);
            right -= valueAxisExtent(mAxisRight);
        }
        if (right < left) right = left;
        if (bottom < top) bottom = top;
        mContent.set(left, top, right, bottom);
        mViewPortHandler.setContentRect(left, top, right, bottom);
    }

    /** Pixel along the category direction for an x value (bars centred on it). */
    private float pixelForX(float x) {
        float span = (mMaxX - mMinX) + 1f;
        float t = (x - mMinX + 0.5f) / span;
        return isHorizontal() ? mContent.bottom - t * mContent.height() : mContent.left + t * mContent.width();
    }

    private float xForPixel(float p) {
        float span = (mMaxX - mMinX) + 1f;
        float t = isHorizontal() ? (mContent.bottom - p) / mContent.height() : (p - mContent.left) / mContent.width();
        return t * span + mMinX - 0.5f;
    }

    private float pixelForValue(float v) {
        float t = (v - mMinY) / (mMaxY - mMinY);
        return isHorizontal() ? mContent.left + t * mContent.width() : mContent.bottom - t * mContent.height();
    }

    private float valueForPixel(float p) {
        float t = isHorizontal() ? (p - mContent.left) / mContent.width() : (mContent.bottom - p) / mContent.height();
        return mMinY + t * (mMaxY - mMinY);
    }

    private float barHalfThickness() {
        float span = (mMaxX - mMinX) + 1f;
        float band = (isHorizontal() ? mContent.height() : mContent.width()) / span;
        return band * mData.getBarWidth() / 2f;
    }

    private RectF barRect(float x, float from, float to) {
        float c = pixelForX(x);
        float h = barHalfThickness();
        float a = pixelForValue(from), b = pixelForValue(to);
        return isHorizontal()
                ? new RectF(Math.min(a, b), c - h, Math.max(a, b), c + h)
                : new RectF(c - h, Math.min(a, b), c + h, Math.max(a, b));
    }

    private static String formatValue(float v) {
        if (v == (long) v) return String.valueOf((long) v);
        return String.format(Locale.US, "%.1f", v);
    }

    // ---- drawing ----

    @Override
    protected void drawData(Canvas canvas) {
        layoutContent();
        drawGridAndAxes(canvas);
        drawBars(canvas);
        drawLegend(canvas);
        drawMarker(canvas);
    }

    private void drawGridAndAxes(Canvas canvas) {
        mLinePaint.setStrokeWidth(dp(0.7f));
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        // value axes: ticks, labels, grid lines
        YAxis[] axes = {mAxisLeft, mAxisRight};
        for (YAxis axis : axes) {
            if (!axis.isEnabled()) continue;
            int n = Math.max(2, axis.getLabelCount());
            mTextPaint.setTextSize(dp(axis.getTextSize()));
            mTextPaint.setColor(axis.getTextColor());
            boolean start = axis.getAxisDependency() == YAxis.AxisDependency.LEFT;
            for (int i = 0; i < n; i++) {
                float v = mMinY + (mMaxY - mMinY) * i / (n - 1);
                float p = pixelForValue(v);
                if (axis.isDrawGridLinesEnabled()) {
                    mLinePaint.setColor(axis.getGridColor());
                    if (isHorizontal()) canvas.drawLine(p, mContent.top, p, mContent.bottom, mLinePaint);
                    else canvas.drawLine(mContent.left, p, mContent.right, p, mLinePaint);
                }
                {
                    String label = axis.getValueFormatter() != null ? axis.getFormattedLabel(v) : formatValue(v);
                    if (isHorizontal()) {
                        float y = start ? mContent.top - dp(axis.getYOffset())
                                : mContent.bottom + dp(axis.getYOffset()) + textHeight(axis.getTextSize()) * 0.8f;
                        canvas.drawText(label, p, y, mTextPaint);
                    } else {
                        mTextPaint.setTextAlign(start ? Paint.Align.RIGHT : Paint.Align.LEFT);
                        float x = start ? mContent.left - dp(axis.getXOffset()) : mContent.right + dp(axis.getXOffset());
                        canvas.drawText(label, x, p, mTextPaint);
                        mTextPaint.setTextAlign(Paint.Align.CENTER);
                    }
                }
            }
            if (axis.isDrawAxisLineEnabled()) {
                mLinePaint.setColor(axis.getAxisLineColor());
                if (isHorizontal()) {
                    float y = start ? mContent.top : mContent.bottom;
                    canvas.drawLine(mContent.left, y, mContent.right, y, mLinePaint);
                } else {
                    float x = start ? mContent.left : mContent.right;
                    canvas.drawLine(x, mContent.top, x, mContent.bottom, mLinePaint);
                }
            }
        }
        // x axis: one label per category, grid lines, axis line
        if (!mXAxis.isEnabled()) return;
        mTextPaint.setTextSize(dp(mXAxis.getTextSize()));
        mTextPaint.setColor(mXAxis.getTextColor());
        boolean atStart = mXAxis.getPosition() != XAxis.XAxisPosition.TOP
                && mXAxis.getPosition() != XAxis.XAxisPosition.TOP_INSIDE;
        for (float x = mMinX; x <= mMaxX; x += 1f) {
            float p = pixelForX(x);
            if (mXAxis.isDrawGridLinesEnabled()) {
                mLinePaint.setColor(mXAxis.getGridColor());
                if (isHorizontal()) canvas.drawLine(mContent.left, p, mContent.right, p, mLinePaint);
                else canvas.drawLine(p, mContent.top, p, mContent.bottom, mLinePaint);
            }
            {
                String label = xLabel(x);
                if (isHorizontal()) {
                    mTextPaint.setTextAlign(atStart ? Paint.Align.RIGHT : Paint.Align.LEFT);
                    float lx = atStart ? mContent.left - dp(mXAxis.getXOffset()) : mContent.right + dp(mXAxis.getXOffset());
                    canvas.drawText(label, lx, p + textHeight(mXAxis.getTextSize()) / 3f, mTextPaint);
                } else {
                    mTextPaint.setTextAlign(Paint.Align.CENTER);
                    float ly = atStart ? mContent.bottom + dp(mXAxis.getYOffset()) + textHeight(mXAxis.getTextSize()) * 0.8f
                            : mContent.top - dp(mXAxis.getYOffset());
                    canvas.drawText(label, p, ly, mTextPaint);
                }
            }
        }
        if (mXAxis.isDrawAxisLineEnabled()) {
            mLinePaint.setColor(mXAxis.getAxisLineColor());
            if (isHorizontal()) {
                float x = atStart ? mContent.left : mContent.right;
                canvas.drawLine(x, mContent.top, x, mContent.bottom, mLinePaint);
            } else {
                float y = atStart ? mContent.bottom : mContent.top;
                canvas.drawLine(mContent.left, y, mContent.right, y, mLinePaint);
            }
        }
    }

    private void drawBars(Canvas canvas) {
        List<BarDataSet> sets = mData.getDataSets();
        for (int s = 0; s < sets.size(); s++) {
            BarDataSet set = sets.get(s);
            for (BarEntry e : set.getValues()) {
                float[] vals = e.getYVals();
                if (vals == null) vals = new float[]{e.getY()};
                float pos = 0f, neg = 0f;
                for (int i = 0; i < vals.length; i++) {
                    float v = vals[i];
                    if (Float.isNaN(v) || v == 0f) continue;
                    float from = v >= 0 ? pos : neg;
                    float to = from + v;
                    if (v >= 0) pos = to;
                    else neg = to;
                    RectF r = barRect(e.getX(), Math.max(from, mMinY), Math.max(to, mMinY));
                    mBarPaint.setColor(set.getColor(i));
                    canvas.drawRect(r, mBarPaint);
                    if (set.isDrawValuesEnabled()) drawValue(canvas, set, s, e, v, r);
                }
                if (mHighlighted != null && mHighlighted.getDataSetIndex() == s && mHighlighted.getX() == e.getX()) {
                    mBarPaint.setColor(Color.argb(120, 0, 0, 0));
                    canvas.drawRect(barRect(e.getX(), Math.max(neg, mMinY), Math.max(pos, mMinY)), mBarPaint);
                }
            }
        }
    }

    private void drawValue(Canvas canvas, BarDataSet set, int setIndex, BarEntry e, float v, RectF r) {
        IValueFormatter f = set.getValueFormatter();
        String text = f != null ? f.getFormattedValue(v, e, setIndex, mViewPortHandler) : formatValue(v);
        if (text == null || text.length() == 0) return;
        mTextPaint.setTextSize(dp(set.getValueTextSize()));
        mTextPaint.setColor(set.getValueTextColor());
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        float th = textHeight(set.getValueTextSize());
        mTextPaint.setTextSize(dp(set.getValueTextSize()));
        if (isHorizontal()) {
            float x = mDrawValueAboveBar ? r.right + mTextPaint.measureText(text) / 2f + dp(4f) : r.centerX();
            canvas.drawText(text, x, r.centerY() + th / 3f, mTextPaint);
        } else {
            float y = mDrawValueAboveBar ? r.top - dp(4f) : r.centerY() + th / 3f;
            canvas.drawText(text, r.centerX(), y, mTextPaint);
        }
    }

    private void drawLegend(Canvas canvas) {
        if (!mLegend.isEnabled() || mLegend.getForm() == Legend.LegendForm.NONE) return;
        List<String[]> items = legendItems();
        if (items.isEmpty()) return;
        float form = dp(mLegend.getFormSize());
        float space = dp(mLegend.getXEntrySpace());
        float gap = dp(mLegend.getFormToTextSpace());
        mTextPaint.setTextSize(dp(mLegend.getTextSize()));
        mTextPaint.setColor(mLegend.getTextColor());
        mTextPaint.setTextAlign(Paint.Align.LEFT);
        float th = textHeight(mLegend.getTextSize());
        mTextPaint.setTextSize(dp(mLegend.getTextSize()));
        boolean vertical = mLegend.getOrientation() == Legend.LegendOrientation.VERTICAL;
        float total = 0f;
        for (String[] item : items) total += form + gap + mTextPaint.measureText(item[0]) + space;
        float lineHeight = Math.max(form, th);
        float x;
        switch (mLegend.getHorizontalAlignment()) {
            case RIGHT:
                x = getWidth() - getPaddingRight() - dp(mLegend.getXOffset()) - (vertical ? maxLabel(items, form, gap) : total - space);
                break;
            case CENTER:
                x = (getWidth() - (vertical ? maxLabel(items, form, gap) : total - space)) / 2f;
                break;
            default:
                x = getPaddingLeft() + dp(mLegend.getXOffset());
        }
        float y;
        float blockHeight = vertical ? items.size() * (lineHeight + dp(mLegend.getYEntrySpace())) : lineHeight;
        switch (mLegend.getVerticalAlignment()) {
            case BOTTOM:
                y = getHeight() - getPaddingBottom() - dp(mExtraBottomOffset) - dp(mLegend.getYOffset()) - blockHeight;
                break;
            case CENTER:
                y = (getHeight() - blockHeight) / 2f;
                break;
            default:
                y = getPaddingTop() + dp(mExtraTopOffset) + dp(mLegend.getYOffset());
        }
        float startX = x;
        for (String[] item : items) {
            float w = form + gap + mTextPaint.measureText(item[0]);
            if (!vertical && x + w > getWidth() && x > startX) {
                x = startX;
                y += lineHeight + dp(mLegend.getYEntrySpace());
            }
            mBarPaint.setColor(Integer.parseInt(item[1]));
            float cy = y + lineHeight / 2f;
            if (mLegend.getForm() == Legend.LegendForm.CIRCLE) {
                canvas.drawCircle(x + form / 2f, cy, form / 2f, mBarPaint);
            } else if (mLegend.getForm() == Legend.LegendForm.LINE) {
                canvas.drawRect(x, cy - dp(1f), x + form, cy + dp(1f), mBarPaint);
            } else if (mLegend.getForm() != Legend.LegendForm.EMPTY) {
                canvas.drawRect(x, cy - form / 2f, x + form, cy + form / 2f, mBarPaint);
            }
            canvas.drawText(item[0], x + form + gap, cy + th / 3f, mTextPaint);
            if (vertical) y += lineHeight + dp(mLegend.getYEntrySpace());
            else x += w + space;
        }
    }

    private float maxLabel(List<String[]> items, float form, float gap) {
        float m = 0f;
        for (String[] item : items) m = Math.max(m, form + gap + mTextPaint.measureText(item[0]));
        return m;
    }

    /** The marker's content follows the highlight at once, not only when the chart is next drawn. */
    @Override
    public void highlightValue(Highlight highlight) {
        super.highlightValue(highlight);
        BarEntry e = highlightedEntry();
        if (mMarker != null && e != null) mMarker.refreshContent(e, highlight);
    }

    private BarEntry highlightedEntry() {
        if (mHighlighted == null || mData == null) return null;
        BarDataSet set = mData.getDataSetByIndex(mHighlighted.getDataSetIndex());
        if (set == null) return null;
        for (BarEntry candidate : set.getValues()) {
            if (candidate.getX() == mHighlighted.getX()) return candidate;
        }
        return null;
    }

    private void drawMarker(Canvas canvas) {
        if (mMarker == null || !mDrawMarkers) return;
        BarEntry e = highlightedEntry();
        if (e == null) return;
        float end = pixelForValue(Math.max(e.getPositiveSum(), mMinY));
        float c = pixelForX(e.getX());
        float px = isHorizontal() ? end : c;
        float py = isHorizontal() ? c : end;
        mMarker.refreshContent(e, mHighlighted);
        mMarker.draw(canvas, px, py);
    }
}
