package com.zenrino.seal.Charts;

import android.graphics.Matrix;
import android.view.MotionEvent;

import com.github.mikephil.charting.charts.Chart;
import com.github.mikephil.charting.listener.ChartTouchListener;
import com.github.mikephil.charting.listener.OnChartGestureListener;

/**
 * Keeps the zoom and pan of coupled charts in step: when the user zooms or drags the source
 * chart, its touch matrix is copied to each target chart that has data.
 */
public class CoupleChartGestureListener implements OnChartGestureListener {
    private final Chart<?> sourceChart;
    private final Chart<?>[] targetCharts;

    public CoupleChartGestureListener(Chart<?> sourceChart, Chart<?>[] targetCharts) {
        this.sourceChart = sourceChart;
        this.targetCharts = targetCharts;
    }

    /**
     * Gives every target the source's zoom and pan. Each target gets its own copy, as the
     * viewport keeps the copy within its own limits.
     */
    public void syncCharts() {
        Matrix sourceMatrix = sourceChart.getViewPortHandler().getMatrixTouch();
        for (Chart<?> target : targetCharts) {
            if (target == null || target.getData() == null) continue;
            target.getViewPortHandler().refresh(new Matrix(sourceMatrix), target, true);
        }
    }

    @Override
    public void onChartGestureStart(MotionEvent me, ChartTouchListener.ChartGesture lastPerformedGesture) {
    }

    /** A double tap zooms without a scale callback; the gesture's end carries it over. */
    @Override
    public void onChartGestureEnd(MotionEvent me, ChartTouchListener.ChartGesture lastPerformedGesture) {
        syncCharts();
    }

    @Override
    public void onChartLongPressed(MotionEvent me) {
    }

    @Override
    public void onChartDoubleTapped(MotionEvent me) {
    }

    @Override
    public void onChartSingleTapped(MotionEvent me) {
    }

    @Override
    public void onChartFling(MotionEvent me1, MotionEvent me2, float velocityX, float velocityY) {
    }

    @Override
    public void onChartScale(MotionEvent me, float scaleX, float scaleY) {
        syncCharts();
    }

    @Override
    public void onChartTranslate(MotionEvent me, float dX, float dY) {
        syncCharts();
    }
}
