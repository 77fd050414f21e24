/* Stand-in for the chart library (com.github.mikephil.charting), which is not served here: only what the app calls. */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.interfaces.dataprovider.BarDataProvider;
import com.github.mikephil.charting.renderer.BarChartRenderer;

/** Bars centred on their entries' x, from 0 to their y. */
public class BarChart extends BarLineChartBase<BarData> implements BarDataProvider {
    public BarChart(Context context) {
        super(context);
        mRenderer = new BarChartRenderer(this, mAnimator, mViewPortHandler);
    }

    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        mRenderer = new BarChartRenderer(this, mAnimator, mViewPortHandler);
    }

    public BarChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mRenderer = new BarChartRenderer(this, mAnimator, mViewPortHandler);
    }

    @Override
    public BarData getBarData() {
        return mData;
    }

    /** No grey bar is drawn behind the bars. */
    @Override
    public boolean isDrawBarShadowEnabled() {
        return false;
    }

    /** Puts the bars of the data sets side by side in groups (see BarData.groupBars). */
    public void groupBars(float fromX, float groupSpace, float barSpace) {
        mData.groupBars(fromX, groupSpace, barSpace);
        notifyDataSetChanged();
    }

    @Override
    protected float xAxisSpace() {
        return mData.getBarWidth() / 2f;
    }

    @Override
    protected boolean isTouchOnEntry(Entry e, float xValue) {
        return Math.abs(e.getX() - xValue) <= mData.getBarWidth() / 2f;
    }
}
