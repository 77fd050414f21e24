/* Stand-in for the chart library (com.github.mikephil.charting), which is not served here: only what the app calls. */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.renderer.LineChartRenderer;

/** Lines through the entries of each data set. */
public class LineChart extends BarLineChartBase<LineData> {
    public LineChart(Context context) {
        super(context);
        mRenderer = new LineChartRenderer(this, mAnimator, mViewPortHandler);
    }

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        mRenderer = new LineChartRenderer(this, mAnimator, mViewPortHandler);
    }

    public LineChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mRenderer = new LineChartRenderer(this, mAnimator, mViewPortHandler);
    }

    public LineData getLineData() {
        return mData;
    }
}
