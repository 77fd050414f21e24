/* Stand-in for the chart library (com.github.mikephil.charting), which is not served here: only what the app calls. */
package com.github.mikephil.charting.renderer;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import com.github.mikephil.charting.animation.ChartAnimator;
import com.github.mikephil.charting.buffer.BarBuffer;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.dataprovider.BarDataProvider;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.github.mikephil.charting.utils.Transformer;
import com.github.mikephil.charting.utils.ViewPortHandler;

/** Draws each visible bar data set through drawDataSet, with one buffer per data set. */
public class BarChartRenderer extends DataRenderer {
    protected final BarDataProvider mChart;
    protected BarBuffer[] mBarBuffers;
    protected final Paint mShadowPaint = new Paint();
    protected final Paint mBarBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF barRect = new RectF();

    public BarChartRenderer(BarDataProvider chart, ChartAnimator animator, ViewPortHandler viewPortHandler) {
        super(animator, viewPortHandler);
        mChart = chart;
        mShadowPaint.setStyle(Paint.Style.FILL);
        mBarBorderPaint.setStyle(Paint.Style.STROKE);
        mHighlightPaint.setColor(0x78000000);
    }

    /** A buffer for each data set, large enough for its entries. */
    private void initBuffers(BarData data) {
        if (mBarBuffers == null || mBarBuffers.length != data.getDataSetCount()) {
            mBarBuffers = new BarBuffer[data.getDataSetCount()];
        }
        for (int i = 0; i < mBarBuffers.length; i++) {
            // Four floats per entry; unlike the library, stacked sets get no extra room for their
            // stack parts.
            int size = data.getDataSetByIndex(i).getEntryCount() * 4;
            if (mBarBuffers[i] == null || mBarBuffers[i].buffer.length != size) {
                mBarBuffers[i] = new BarBuffer(size);
            }
        }
    }

    /**
     * Bar values are never drawn, because drawValues stays the empty one inherited, unlike the
     * library.
     */
    @Override
    public void drawData(Canvas c) {
        BarData data = mChart.getBarData();
        initBuffers(data);
        for (int i = 0; i < data.getDataSetCount(); i++) {
            IBarDataSet set = data.getDataSetByIndex(i);
            if (set.isVisible()) drawDataSet(c, set, i);
        }
    }

    /** Filled bars in the data set's colours. */
    protected void drawDataSet(Canvas c, IBarDataSet dataSet, int index) {
        Transformer trans = mChart.getTransformer(dataSet.getAxisDependency());
        BarBuffer buffer = mBarBuffers[index];
        buffer.setPhases(mAnimator.getPhaseX(), mAnimator.getPhaseY());
        buffer.setDataSet(index);
        buffer.setInverted(mChart.isInverted(dataSet.getAxisDependency()));
        buffer.setBarWidth(mChart.getBarData().getBarWidth());
        buffer.feed(dataSet);
        trans.pointValuesToPixel(buffer.buffer);
        // Unlike the library, no bar shadows or borders are drawn, because both of those paints go
        // unused.
        for (int j = 0; j < buffer.size(); j += 4) {
            if (!mViewPortHandler.isInBoundsLeft(buffer.buffer[j + 2])) continue;
            if (!mViewPortHandler.isInBoundsRight(buffer.buffer[j])) break;
            mRenderPaint.setColor(dataSet.getColor(j / 4));
            c.drawRect(buffer.buffer[j], buffer.buffer[j + 1], buffer.buffer[j + 2], buffer.buffer[j + 3], mRenderPaint);
        }
    }

    /** A dark veil over each highlighted bar. */
    @Override
    public void drawHighlighted(Canvas c, Highlight[] indices) {
        BarData data = mChart.getBarData();
        for (Highlight h : indices) {
            IBarDataSet set = data.getDataSetByIndex(h.getDataSetIndex());
            if (set == null || !set.isVisible() || !set.isHighlightEnabled()) continue;
            int index = set.getEntryIndex(h.getX());
            if (index < 0) continue;
            BarEntry e = set.getEntryForIndex(index);
            float half = data.getBarWidth() / 2f;
            barRect.set(e.getX() - half, Math.max(e.getY(), 0f), e.getX() + half, Math.min(e.getY(), 0f));
            mChart.getTransformer(set.getAxisDependency()).rectValueToPixel(barRect);
            // Unlike the library, the veil ignores each set's own highlight colour and alpha.
            c.drawRect(barRect, mHighlightPaint);
        }
    }
}
