/* Stand-in for the chart library (com.github.mikephil.charting), which is not served here: only what the app calls. */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;
import com.github.mikephil.charting.listener.BarLineChartTouchListener;
import com.github.mikephil.charting.utils.MPPointD;
import com.github.mikephil.charting.utils.MPPointF;
import com.github.mikephil.charting.utils.Transformer;
import com.github.mikephil.charting.utils.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * A chart with an x axis and a y axis on each side: the axes take their ranges from the data, the
 * offsets around the data area make room for their labels, and the user zooms and pans the data
 * area by touch or the caller moves it.
 */
public abstract class BarLineChartBase<T extends ChartData<? extends IDataSet<? extends Entry>>> extends Chart<T> {
    protected final YAxis mAxisLeft = new YAxis(YAxis.AxisDependency.LEFT);
    protected final YAxis mAxisRight = new YAxis(YAxis.AxisDependency.RIGHT);
    protected final Transformer mLeftAxisTransformer = new Transformer(mViewPortHandler);
    protected final Transformer mRightAxisTransformer = new Transformer(mViewPortHandler);
    private boolean pinchZoom = false;
    private boolean scaleXEnabled = true;
    private boolean scaleYEnabled = true;
    private boolean doubleTapToZoom = true;
    /**
     * The grid background is drawn unless it is switched off here, whereas the library starts with
     * it off until setDrawGridBackground(true) is called.
     */
    private boolean drawGridBackground = true;
    private boolean autoScaleMinMax = false;
    private boolean customViewPortOffsets = false;
    private float visibleXRangeMinimum = 0f;
    private float visibleXRangeMaximum = 0f;
    private final float pad = Utils.convertDpToPixel(5f);
    private final Paint gridBackgroundPaint = new Paint();
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private final Rect bounds = new Rect();

    public BarLineChartBase(Context context) {
        super(context);
        initBarLine();
    }

    public BarLineChartBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        initBarLine();
    }

    public BarLineChartBase(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initBarLine();
    }

    private void initBarLine() {
        mChartTouchListener = new BarLineChartTouchListener(this);
        gridBackgroundPaint.setColor(Color.rgb(240, 240, 240));
        linePaint.setStyle(Paint.Style.STROKE);
    }

    public YAxis getAxisLeft() {
        return mAxisLeft;
    }

    public YAxis getAxisRight() {
        return mAxisRight;
    }

    public YAxis getAxis(YAxis.AxisDependency axis) {
        return axis == YAxis.AxisDependency.LEFT ? mAxisLeft : mAxisRight;
    }

    public Transformer getTransformer(YAxis.AxisDependency axis) {
        return axis == YAxis.AxisDependency.LEFT ? mLeftAxisTransformer : mRightAxisTransformer;
    }

    /** Axes are never inverted here. */
    public boolean isInverted(YAxis.AxisDependency axis) {
        // Always false in this stub, whatever is set on the YAxis, unlike the library, which
        // returns the inverted setting of the axis given.
        return false;
    }

    /** Pinching zooms both axes alike; without it, the axis the fingers spread along. */
    public void setPinchZoom(boolean enabled) {
        pinchZoom = enabled;
    }

    public boolean isPinchZoomEnabled() {
        return pinchZoom;
    }

    public boolean isScaleXEnabled() {
        return scaleXEnabled;
    }

    public void setScaleXEnabled(boolean enabled) {
        scaleXEnabled = enabled;
    }

    public boolean isScaleYEnabled() {
        return scaleYEnabled;
    }

    public void setScaleYEnabled(boolean enabled) {
        scaleYEnabled = enabled;
    }

    public boolean isDoubleTapToZoomEnabled() {
        return doubleTapToZoom;
    }

    public void setDoubleTapToZoomEnabled(boolean enabled) {
        doubleTapToZoom = enabled;
    }

    public void setDrawGridBackground(boolean enabled) {
        drawGridBackground = enabled;
    }

    /** The y axes fit the entries that show rather than all of them. */
    public boolean isAutoScaleMinMaxEnabled() {
        return autoScaleMinMax;
    }

    public void setAutoScaleMinMaxEnabled(boolean enabled) {
        autoScaleMinMax = enabled;
    }

    /** Zoom shows no less than minXRange and no more than maxXRange of the x axis. */
    public void setVisibleXRange(float minXRange, float maxXRange) {
        visibleXRangeMinimum = minXRange;
        visibleXRangeMaximum = maxXRange;
        applyVisibleXRange();
    }

    /** Fixed offsets around the data area, in pixels, in place of those fitted to the labels. */
    public void setViewPortOffsets(float left, float top, float right, float bottom) {
        customViewPortOffsets = true;
        mViewPortHandler.restrainViewPort(left, top, right, bottom);
        prepareTransformers();
        invalidate();
    }

    public void resetViewPortOffsets() {
        customViewPortOffsets = false;
        notifyDataSetChanged();
        invalidate();
    }

    /** Undoes all zoom and pan. */
    public void fitScreen() {
        mViewPortHandler.refresh(new Matrix(), this, true);
    }

    public float getLowestVisibleX() {
        float x = (float) mLeftAxisTransformer.getValuesByTouchPoint(mViewPortHandler.contentLeft(), mViewPortHandler.contentBottom()).x;
        return Math.max(mXAxis.getAxisMinimum(), x);
    }

    public float getHighestVisibleX() {
        float x = (float) mLeftAxisTransformer.getValuesByTouchPoint(mViewPortHandler.contentRight(), mViewPortHandler.contentBottom()).x;
        return Math.min(mXAxis.getAxisMaximum(), x);
    }

    public float getVisibleXRange() {
        return Math.abs(getHighestVisibleX() - getLowestVisibleX());
    }

    /** Pans so that xValue is at the left edge of the data area and yValue at its middle. */
    public void moveViewTo(float xValue, float yValue, YAxis.AxisDependency axis) {
        float[] pts = {xValue, yValue};
        getTransformer(axis).pointValuesToPixel(pts);
        Matrix m = new Matrix(mViewPortHandler.getMatrixTouch());
        m.postTranslate(mViewPortHandler.contentLeft() - pts[0],
                (mViewPortHandler.contentTop() + mViewPortHandler.contentBottom()) / 2f - pts[1]);
        mViewPortHandler.refresh(m, this, true);
    }

    public MPPointD getValuesByTouchPoint(float x, float y, YAxis.AxisDependency axis) {
        return getTransformer(axis).getValuesByTouchPoint(x, y);
    }

    /** The value nearest to the touch among the visible data sets that can be highlighted; null if none. */
    public Highlight getHighlightByTouchPoint(float x, float y) {
        if (mData == null) return null;
        Highlight best = null;
        float bestDx = Float.MAX_VALUE;
        float bestDy = Float.MAX_VALUE;
        for (int i = 0; i < mData.getDataSetCount(); i++) {
            IDataSet<? extends Entry> set = mData.getDataSetByIndex(i);
            if (!set.isVisible() || !set.isHighlightEnabled()) continue;
            Transformer t = getTransformer(set.getAxisDependency());
            float xValue = (float) t.getValuesByTouchPoint(x, y).x;
            int index = set.getEntryIndex(xValue);
            if (index < 0) continue;
            Entry e = set.getEntryForIndex(index);
            if (!isTouchOnEntry(e, xValue)) continue;
            float[] px = {e.getX(), e.getY()};
            t.pointValuesToPixel(px);
            float dx = Math.abs(px[0] - x);
            float dy = Math.abs(px[1] - y);
            if (dx < bestDx || (dx == bestDx && dy < bestDy)) {
                best = new Highlight(e.getX(), e.getY(), i);
                bestDx = dx;
                bestDy = dy;
            }
        }
        return best;
    }

    /** Whether a touch at x value xValue is on e. */
    protected boolean isTouchOnEntry(Entry e, float xValue) {
        return true;
    }

    /** Room left of the first and right of the last entry, in x units. */
    protected float xAxisSpace() {
        return 0f;
    }

    @Override
    public void notifyDataSetChanged() {
        if (mData == null) return;
        calcAxes();
    }

    /** The axes' ranges from the data, the offsets that fit their labels and the value-to-pixel mapping. */
    private void calcAxes() {
        float[] x = mData.getXRange();
        if (x == null) x = new float[]{0f, 0f};
        mXAxis.calculate(x[0] - xAxisSpace(), x[1] + xAxisSpace());
        prepareTransformers();
        float fromX = mXAxis.getAxisMinimum();
        float toX = mXAxis.getAxisMaximum();
        if (autoScaleMinMax && mViewPortHandler.contentWidth() > 0) {
            fromX = getLowestVisibleX();
            toX = getHighestVisibleX();
        }
        for (YAxis axis : new YAxis[]{mAxisLeft, mAxisRight}) {
            float[] y = mData.getYRange(axis.getAxisDependency(), fromX, toX);
            if (y == null) y = new float[]{0f, 0f};
            axis.calculate(y[0], y[1]);
        }
        if (!customViewPortOffsets) calcOffsets();
        prepareTransformers();
        applyVisibleXRange();
    }

    private void calcOffsets() {
        float left = pad;
        float right = pad;
        // The extra offsets are added as they were stored, in pixels, whereas in the library
        // setExtraTopOffset and setExtraBottomOffset take dp and convert them to pixels.
        float top = pad + mExtraTopOffset;
        float bottom = pad + mExtraBottomOffset;
        if (mAxisLeft.isEnabled() && mAxisLeft.getPosition() == YAxis.YAxisLabelPosition.OUTSIDE_CHART) {
            left += maxLabelWidth(mAxisLeft) + pad;
        }
        if (mAxisRight.isEnabled() && mAxisRight.getPosition() == YAxis.YAxisLabelPosition.OUTSIDE_CHART) {
            right += maxLabelWidth(mAxisRight) + pad;
        }
        if (mXAxis.isEnabled()) {
            float height = maxLabelHeight(mXAxis) + pad;
            // Any x axis position other than BOTTOM puts the labels' room at the top in this stub,
            // unlike the library, which also has BOTH_SIDED for room on both sides and TOP_INSIDE
            // and BOTTOM_INSIDE for labels drawn inside the data area.
            if (mXAxis.getPosition() == XAxis.XAxisPosition.BOTTOM) bottom += height;
            else top += height;
        }
        // The legend takes no room in these offsets, unlike the library, which adds the legend's
        // size to the offsets when the legend is not drawn inside the chart.
        mViewPortHandler.restrainViewPort(left, top, right, bottom);
    }

    private float maxLabelWidth(AxisBase axis) {
        textPaint.setTextSize(axis.getTextSize());
        float width = 0f;
        for (float v : axis.labelValues(axis.getAxisMinimum(), axis.getAxisMaximum())) {
            width = Math.max(width, textPaint.measureText(axis.getValueFormatter().getFormattedValue(v)));
        }
        return width;
    }

    private float maxLabelHeight(XAxis axis) {
        textPaint.setTextSize(axis.getTextSize());
        double angle = Math.toRadians(axis.getLabelRotationAngle());
        float height = textPaint.getFontSpacing();
        for (float v : axis.labelValues(axis.getAxisMinimum(), axis.getAxisMaximum())) {
            float width = textPaint.measureText(axis.getValueFormatter().getFormattedValue(v));
            height = Math.max(height, (float) (Math.abs(width * Math.sin(angle)) + Math.abs(textPaint.getFontSpacing() * Math.cos(angle))));
        }
        return height;
    }

    private void prepareTransformers() {
        mLeftAxisTransformer.prepareMatrixValuePx(mXAxis.getAxisMinimum(), mXAxis.getAxisRange(), mAxisLeft.getAxisRange(), mAxisLeft.getAxisMinimum());
        mRightAxisTransformer.prepareMatrixValuePx(mXAxis.getAxisMinimum(), mXAxis.getAxisRange(), mAxisRight.getAxisRange(), mAxisRight.getAxisMinimum());
    }

    private void applyVisibleXRange() {
        float range = mXAxis.getAxisRange();
        float min = visibleXRangeMaximum > 0 ? range / visibleXRangeMaximum : 1f;
        float max = visibleXRangeMinimum > 0 ? range / visibleXRangeMinimum : Float.MAX_VALUE;
        mViewPortHandler.setMinMaxScaleX(min, max);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        super.onTouchEvent(event);
        if (mChartTouchListener == null || mData == null) return false;
        return mChartTouchListener.onTouch(this, event);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (drawNoData(canvas)) return;
        calcAxes();
        float left = mViewPortHandler.contentLeft();
        float top = mViewPortHandler.contentTop();
        float right = mViewPortHandler.contentRight();
        float bottom = mViewPortHandler.contentBottom();
        if (drawGridBackground) canvas.drawRect(left, top, right, bottom, gridBackgroundPaint);
        drawXAxis(canvas, false);
        drawYAxis(canvas, mAxisLeft, false);
        drawYAxis(canvas, mAxisRight, false);

        int save = canvas.save();
        canvas.clipRect(left, top, right, bottom);
        drawLimitLines(canvas, mXAxis, true);
        // Only the x axis and left axis limit lines are drawn, both through the left transformer,
        // and before the data, so the data covers them; the library also draws right axis limit
        // lines and by default draws limit lines over the data.
        drawLimitLines(canvas, mAxisLeft, false);
        if (mRenderer != null) {
            mRenderer.drawData(canvas);
            if (mIndicesToHighlight != null) mRenderer.drawHighlighted(canvas, mIndicesToHighlight);
        }
        canvas.restoreToCount(save);
        if (mRenderer != null) mRenderer.drawValues(canvas);

        drawXAxis(canvas, true);
        drawYAxis(canvas, mAxisLeft, true);
        drawYAxis(canvas, mAxisRight, true);
        drawLegend(canvas);
        drawDescription(canvas);
    }

    /** Grid lines and the axis line, or the labels. */
    private void drawXAxis(Canvas c, boolean labels) {
        if (!mXAxis.isEnabled()) return;
        boolean bottomSide = mXAxis.getPosition() == XAxis.XAxisPosition.BOTTOM;
        float lineY = bottomSide ? mViewPortHandler.contentBottom() : mViewPortHandler.contentTop();
        textPaint.setTextSize(mXAxis.getTextSize());
        textPaint.setColor(mXAxis.getTextColor());
        textPaint.setTextAlign(Paint.Align.CENTER);
        float textY = bottomSide ? lineY + pad + textPaint.getTextSize() : lineY - pad;
        for (float v : mXAxis.labelValues(getLowestVisibleX(), getHighestVisibleX())) {
            float[] pts = {v, 0f};
            mLeftAxisTransformer.pointValuesToPixel(pts);
            if (!mViewPortHandler.isInBoundsLeft(pts[0]) || !mViewPortHandler.isInBoundsRight(pts[0])) continue;
            if (labels) {
                int save = c.save();
                c.rotate(mXAxis.getLabelRotationAngle(), pts[0], textY);
                c.drawText(mXAxis.getValueFormatter().getFormattedValue(v), pts[0], textY, textPaint);
                c.restoreToCount(save);
            } else if (mXAxis.isDrawGridLinesEnabled()) {
                gridPaint();
                c.drawLine(pts[0], mViewPortHandler.contentTop(), pts[0], mViewPortHandler.contentBottom(), linePaint);
            }
        }
        if (!labels) {
            axisLinePaint(mXAxis);
            c.drawLine(mViewPortHandler.contentLeft(), lineY, mViewPortHandler.contentRight(), lineY, linePaint);
        }
    }

    private void drawYAxis(Canvas c, YAxis axis, boolean labels) {
        if (!axis.isEnabled()) return;
        boolean leftSide = axis.getAxisDependency() == YAxis.AxisDependency.LEFT;
        boolean outside = axis.getPosition() == YAxis.YAxisLabelPosition.OUTSIDE_CHART;
        float lineX = leftSide ? mViewPortHandler.contentLeft() : mViewPortHandler.contentRight();
        textPaint.setTextSize(axis.getTextSize());
        textPaint.setColor(axis.getTextColor());
        textPaint.setTextAlign(leftSide == outside ? Paint.Align.RIGHT : Paint.Align.LEFT);
        float textX = leftSide == outside ? lineX - pad : lineX + pad;
        Transformer t = getTransformer(axis.getAxisDependency());
        float low = (float) t.getValuesByTouchPoint(lineX, mViewPortHandler.contentBottom()).y;
        float high = (float) t.getValuesByTouchPoint(lineX, mViewPortHandler.contentTop()).y;
        for (float v : axis.labelValues(low, high)) {
            float[] pts = {0f, v};
            t.pointValuesToPixel(pts);
            if (labels) {
                String text = axis.getValueFormatter().getFormattedValue(v);
                textPaint.getTextBounds(text, 0, text.length(), bounds);
                c.drawText(text, textX, pts[1] + bounds.height() / 2f, textPaint);
            } else if (axis.isDrawGridLinesEnabled()) {
                gridPaint();
                c.drawLine(mViewPortHandler.contentLeft(), pts[1], mViewPortHandler.contentRight(), pts[1], linePaint);
            }
        }
        if (!labels) {
            axisLinePaint(axis);
            c.drawLine(lineX, mViewPortHandler.contentTop(), lineX, mViewPortHandler.contentBottom(), linePaint);
        }
    }

    private void gridPaint() {
        // Grid lines are always gray and 0.5 dp wide in this stub, unlike the library, which uses
        // the grid colour and grid line width set on each axis.
        linePaint.setColor(Color.GRAY);
        linePaint.setStrokeWidth(Utils.convertDpToPixel(0.5f));
        linePaint.setPathEffect(null);
    }

    private void axisLinePaint(AxisBase axis) {
        linePaint.setColor(axis.getAxisLineColor());
        linePaint.setStrokeWidth(axis.getAxisLineWidth());
        linePaint.setPathEffect(null);
    }

    /** The limit lines of an axis, across the data area, with their labels. */
    private void drawLimitLines(Canvas c, AxisBase axis, boolean vertical) {
        for (LimitLine l : axis.getLimitLines()) {
            if (!l.isEnabled()) continue;
            float[] pts = vertical ? new float[]{l.getLimit(), 0f} : new float[]{0f, l.getLimit()};
            mLeftAxisTransformer.pointValuesToPixel(pts);
            path.reset();
            if (vertical) {
                path.moveTo(pts[0], mViewPortHandler.contentTop());
                path.lineTo(pts[0], mViewPortHandler.contentBottom());
            } else {
                path.moveTo(mViewPortHandler.contentLeft(), pts[1]);
                path.lineTo(mViewPortHandler.contentRight(), pts[1]);
            }
            linePaint.setColor(l.getLineColor());
            linePaint.setStrokeWidth(l.getLineWidth());
            linePaint.setPathEffect(l.getDashPathEffect());
            c.drawPath(path, linePaint);
            if (l.getLabel() == null || l.getLabel().isEmpty()) continue;
            textPaint.setTextSize(l.getTextSize());
            textPaint.setColor(l.getTextColor());
            LimitLine.LimitLabelPosition p = l.getLabelPosition();
            boolean right = p == LimitLine.LimitLabelPosition.RIGHT_TOP || p == LimitLine.LimitLabelPosition.RIGHT_BOTTOM;
            boolean topSide = p == LimitLine.LimitLabelPosition.LEFT_TOP || p == LimitLine.LimitLabelPosition.RIGHT_TOP;
            float x;
            float y;
            if (vertical) {
                textPaint.setTextAlign(right ? Paint.Align.LEFT : Paint.Align.RIGHT);
                x = right ? pts[0] + pad : pts[0] - pad;
                y = topSide ? mViewPortHandler.contentTop() + pad + textPaint.getTextSize() : mViewPortHandler.contentBottom() - pad;
            } else {
                textPaint.setTextAlign(right ? Paint.Align.RIGHT : Paint.Align.LEFT);
                x = right ? mViewPortHandler.contentRight() - pad : mViewPortHandler.contentLeft() + pad;
                y = topSide ? pts[1] - pad : pts[1] + pad + textPaint.getTextSize();
            }
            c.drawText(l.getLabel(), x, y, textPaint);
        }
    }

    /** A coloured square and the label of each labelled data set, in one row. */
    private void drawLegend(Canvas c) {
        // The legend is always one row of squares in this stub, unlike the library, which also
        // honours a vertical orientation, word wrap and the form shape set on the legend.
        if (!mLegend.isEnabled()) return;
        textPaint.setTextSize(mLegend.getTextSize());
        textPaint.setColor(mLegend.getTextColor());
        textPaint.setTextAlign(Paint.Align.LEFT);
        float form = Utils.convertDpToPixel(8f);
        float gap = Utils.convertDpToPixel(4f);
        float itemGap = Utils.convertDpToPixel(12f);
        List<IDataSet<? extends Entry>> sets = new ArrayList<>();
        float total = 0f;
        for (int i = 0; i < mData.getDataSetCount(); i++) {
            IDataSet<? extends Entry> set = mData.getDataSetByIndex(i);
            if (set.getLabel() == null || set.getLabel().isEmpty()) continue;
            if (mLegend.getDirection() == Legend.LegendDirection.RIGHT_TO_LEFT) sets.add(0, set);
            else sets.add(set);
            total += (total > 0 ? itemGap : 0) + form + gap + textPaint.measureText(set.getLabel());
        }
        if (sets.isEmpty()) return;
        boolean inside = mLegend.isDrawInsideEnabled();
        float areaLeft = inside ? mViewPortHandler.contentLeft() : 0f;
        float areaRight = inside ? mViewPortHandler.contentRight() : getWidth();
        float areaTop = inside ? mViewPortHandler.contentTop() : 0f;
        float areaBottom = inside ? mViewPortHandler.contentBottom() : getHeight();
        float x;
        switch (mLegend.getHorizontalAlignment()) {
            case RIGHT:
                x = areaRight - pad - total;
                break;
            case CENTER:
                x = (areaLeft + areaRight - total) / 2f;
                break;
            default:
                x = areaLeft + pad;
        }
        float textHeight = textPaint.getTextSize();
        float baseline;
        switch (mLegend.getVerticalAlignment()) {
            case TOP:
                baseline = areaTop + pad + textHeight;
                break;
            case CENTER:
                baseline = (areaTop + areaBottom + textHeight) / 2f;
                break;
            default:
                baseline = areaBottom - pad;
        }
        Paint formPaint = new Paint();
        for (IDataSet<? extends Entry> set : sets) {
            formPaint.setColor(set.getColor());
            float formTop = baseline - textHeight / 2f - form / 2f;
            c.drawRect(x, formTop, x + form, formTop + form, formPaint);
            x += form + gap;
            c.drawText(set.getLabel(), x, baseline, textPaint);
            x += textPaint.measureText(set.getLabel()) + itemGap;
        }
    }

    private void drawDescription(Canvas c) {
        String text = mDescription.getText();
        if (!mDescription.isEnabled() || text == null || text.isEmpty()) return;
        textPaint.setTextSize(mDescription.getTextSize());
        textPaint.setColor(mDescription.getTextColor());
        textPaint.setTextAlign(mDescription.getTextAlign());
        MPPointF position = mDescription.getPosition();
        if (position != null) {
            c.drawText(text, position.x, position.y, textPaint);
        } else {
            c.drawText(text, getWidth() - mViewPortHandler.offsetRight() - pad,
                    getHeight() - mViewPortHandler.offsetBottom() - pad, textPaint);
        }
    }
}
