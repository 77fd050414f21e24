/* Stand-in for the chart library (com.github.mikephil.charting), which is not served here: only what the app calls. */
package com.github.mikephil.charting.listener;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.github.mikephil.charting.charts.Chart;

/** Turns touches on a chart into gestures; the chart hands it every touch event. */
public abstract class ChartTouchListener<T extends Chart<?>> extends GestureDetector.SimpleOnGestureListener
        implements View.OnTouchListener {

    public enum ChartGesture { NONE, DRAG, X_ZOOM, Y_ZOOM, PINCH_ZOOM, SINGLE_TAP, DOUBLE_TAP, LONG_PRESS, FLING }

    /** Touch modes: no gesture, dragging, zooming along x, along y, or both. */
    public static final int NONE = 0;
    public static final int DRAG = 1;
    public static final int X_ZOOM = 2;
    public static final int Y_ZOOM = 3;
    public static final int PINCH_ZOOM = 4;

    protected final T mChart;
    protected final GestureDetector mGestureDetector;
    protected int mTouchMode = NONE;
    protected ChartGesture mLastGesture = ChartGesture.NONE;

    public ChartTouchListener(T chart) {
        mChart = chart;
        mGestureDetector = new GestureDetector(chart.getContext(), this);
    }

    /** The gesture in progress, one of the touch modes above. */
    public int getTouchMode() {
        return mTouchMode;
    }

    protected void startAction(MotionEvent me) {
        OnChartGestureListener l = mChart.getOnChartGestureListener();
        if (l != null) l.onChartGestureStart(me, mLastGesture);
    }

    protected void endAction(MotionEvent me) {
        OnChartGestureListener l = mChart.getOnChartGestureListener();
        if (l != null) l.onChartGestureEnd(me, mLastGesture);
    }
}
