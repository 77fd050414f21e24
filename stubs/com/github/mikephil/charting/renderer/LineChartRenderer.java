/* Stand-in for the chart library (com.github.mikephil.charting), which is not served here: only what the app calls. */
package com.github.mikephil.charting.renderer;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

import com.github.mikephil.charting.animation.ChartAnimator;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.utils.Utils;
import com.github.mikephil.charting.utils.ViewPortHandler;

/**
 * Draws each visible line data set through its entries that show (and one beyond each side):
 * straight or as a smooth curve, optionally filled down to zero and with circles on the entries.
 */
public class LineChartRenderer extends DataRenderer {
    private final LineChart chart;
    private final Path path = new Path();
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * One default formatter serves all sets, unlike the library, which formats with each set's own
     * value formatter.
     */
    private final ValueFormatter valueFormatter = new ValueFormatter() {
    };

    public LineChartRenderer(LineChart chart, ChartAnimator animator, ViewPortHandler viewPortHandler) {
        super(animator, viewPortHandler);
        this.chart = chart;
        fillPaint.setStyle(Paint.Style.FILL);
    }

    /** Indices of the first and last entry to draw: those that show, and one beyond each side. */
    private int[] visibleRange(ILineDataSet set) {
        if (set.getEntryCount() == 0) return null;
        int from = Math.max(0, set.getEntryIndex(chart.getLowestVisibleX()) - 1);
        int to = Math.min(set.getEntryCount() - 1, set.getEntryIndex(chart.getHighestVisibleX()) + 1);
        return new int[]{from, to};
    }

    /** The pixels of the entries from..to, as x, y pairs. */
    private float[] pixels(ILineDataSet set, int from, int to) {
        float[] pts = new float[(to - from + 1) * 2];
        for (int i = from; i <= to; i++) {
            Entry e = set.getEntryForIndex(i);
            pts[(i - from) * 2] = e.getX();
            // Only phase Y animates here; the library also uses phase X to limit how many entries
            // are drawn.
            pts[(i - from) * 2 + 1] = e.getY() * mAnimator.getPhaseY();
        }
        chart.getTransformer(set.getAxisDependency()).pointValuesToPixel(pts);
        return pts;
    }

    @Override
    public void drawData(Canvas c) {
        LineData data = chart.getLineData();
        for (ILineDataSet set : data.getDataSets()) {
            if (!set.isVisible()) continue;
            int[] range = visibleRange(set);
            if (range == null) continue;
            float[] pts = pixels(set, range[0], range[1]);
            path.reset();
            path.moveTo(pts[0], pts[1]);
            int n = pts.length / 2;
            for (int i = 1; i < n; i++) {
                // Unlike the library, STEPPED and HORIZONTAL_BEZIER draw as straight lines, and
                // the cubic curve ignores the set's cubic intensity.
                if (set.getMode() == LineDataSet.Mode.CUBIC_BEZIER) {
                    // Catmull-Rom tangents: each control point leans towards the neighbours' slope
                    int prev = Math.max(i - 2, 0);
                    int next = Math.min(i + 1, n - 1);
                    float c1x = pts[(i - 1) * 2] + (pts[i * 2] - pts[prev * 2]) / 6f;
                    float c1y = pts[(i - 1) * 2 + 1] + (pts[i * 2 + 1] - pts[prev * 2 + 1]) / 6f;
                    float c2x = pts[i * 2] - (pts[next * 2] - pts[(i - 1) * 2]) / 6f;
                    float c2y = pts[i * 2 + 1] - (pts[next * 2 + 1] - pts[(i - 1) * 2 + 1]) / 6f;
                    path.cubicTo(c1x, c1y, c2x, c2y, pts[i * 2], pts[i * 2 + 1]);
                } else {
                    path.lineTo(pts[i * 2], pts[i * 2 + 1]);
                }
            }
            if (set.isDrawFilled()) {
                YAxis axis = chart.getAxis(set.getAxisDependency());
                float[] zero = {0f, Math.min(Math.max(0f, axis.getAxisMinimum()), axis.getAxisMaximum())};
                chart.getTransformer(set.getAxisDependency()).pointValuesToPixel(zero);
                Path fill = new Path(path);
                fill.lineTo(pts[(n - 1) * 2], zero[1]);
                fill.lineTo(pts[0], zero[1]);
                fill.close();
                fillPaint.setColor(set.getFillColor());
                fillPaint.setAlpha(set.getFillAlpha());
                c.drawPath(fill, fillPaint);
            }
            mRenderPaint.setStyle(Paint.Style.STROKE);
            mRenderPaint.setColor(set.getColor());
            mRenderPaint.setStrokeWidth(set.getLineWidth());
            c.drawPath(path, mRenderPaint);
            if (set.isDrawCirclesEnabled()) {
                // A fixed 4 dp radius is used, with a white hole of half that size, unlike the
                // library, which takes each set's circle radius, hole radius and hole colour.
                float radius = Utils.convertDpToPixel(4f);
                mRenderPaint.setStyle(Paint.Style.FILL);
                for (int i = 0; i < n; i++) {
                    mRenderPaint.setColor(set.getCircleColor());
                    c.drawCircle(pts[i * 2], pts[i * 2 + 1], radius, mRenderPaint);
                    if (set.isDrawCircleHoleEnabled()) {
                        mRenderPaint.setColor(0xFFFFFFFF);
                        c.drawCircle(pts[i * 2], pts[i * 2 + 1], radius / 2f, mRenderPaint);
                    }
                }
            }
        }
    }

    /** A cross through each highlighted entry. */
    @Override
    public void drawHighlighted(Canvas c, Highlight[] indices) {
        mHighlightPaint.setStyle(Paint.Style.STROKE);
        mHighlightPaint.setStrokeWidth(Utils.convertDpToPixel(1f));
        for (Highlight h : indices) {
            ILineDataSet set = chart.getLineData().getDataSetByIndex(h.getDataSetIndex());
            if (set == null || !set.isVisible() || !set.isHighlightEnabled()) continue;
            float[] pts = {h.getX(), h.getY()};
            chart.getTransformer(set.getAxisDependency()).pointValuesToPixel(pts);
            // Both lines are always drawn in the paint's default colour, unlike the library, which
            // uses each set's highlight colour and line width and can turn either line off.
            c.drawLine(pts[0], mViewPortHandler.contentTop(), pts[0], mViewPortHandler.contentBottom(), mHighlightPaint);
            c.drawLine(mViewPortHandler.contentLeft(), pts[1], mViewPortHandler.contentRight(), pts[1], mHighlightPaint);
        }
    }

    /** Each y value above its entry, while fewer entries show than the chart's limit. */
    @Override
    public void drawValues(Canvas c) {
        LineData data = chart.getLineData();
        mValuePaint.setTextSize(Utils.convertDpToPixel(data.getValueTextSize()));
        for (ILineDataSet set : data.getDataSets()) {
            if (!set.isVisible() || !set.isDrawValuesEnabled()) continue;
            int[] range = visibleRange(set);
            if (range == null || range[1] - range[0] + 1 >= chart.getMaxVisibleCount()) continue;
            float[] pts = pixels(set, range[0], range[1]);
            mValuePaint.setColor(set.getValueTextColor());
            for (int i = 0; i < pts.length / 2; i++) {
                if (!mViewPortHandler.isInBoundsLeft(pts[i * 2]) || !mViewPortHandler.isInBoundsRight(pts[i * 2])) continue;
                String text = valueFormatter.getFormattedValue(set.getEntryForIndex(range[0] + i).getY());
                c.drawText(text, pts[i * 2], pts[i * 2 + 1] - Utils.convertDpToPixel(5f), mValuePaint);
            }
        }
    }
}
