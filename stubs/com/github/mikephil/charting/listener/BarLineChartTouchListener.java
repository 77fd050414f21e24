/* Stand-in for the chart library (com.github.mikephil.charting), which is not served here: only what the app calls. */
package com.github.mikephil.charting.listener;

import android.graphics.Matrix;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.github.mikephil.charting.charts.BarLineChartBase;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.utils.Utils;
import com.github.mikephil.charting.utils.ViewPortHandler;

/**
 * The touches of bar and line charts: one finger drags the view, two zoom it (both axes with
 * pinch zoom, else the axis the fingers spread along), a tap highlights the value under it or
 * clears the highlight, a double tap zooms in where enabled.
 */
public class BarLineChartTouchListener extends ChartTouchListener<BarLineChartBase<?>> {
    private final Matrix savedMatrix = new Matrix();
    private final Matrix matrix = new Matrix();
    private float startX;
    private float startY;
    private float startDist;
    private float startXDist;
    private float startYDist;
    private float midX;
    private float midY;
    private Highlight lastHighlighted;
    private final float touchSlop;
    /**
     * Two fingers closer than 10 dp start no zoom in this stub; MPAndroidChart's own listener uses
     * 3.5 dp.
     */
    private final float minPinchDist = Utils.convertDpToPixel(10f);

    public BarLineChartTouchListener(BarLineChartBase<?> chart) {
        super(chart);
        touchSlop = ViewConfiguration.get(chart.getContext()).getScaledTouchSlop();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        mGestureDetector.onTouchEvent(event);
        ViewPortHandler vph = mChart.getViewPortHandler();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mTouchMode = NONE;
                startAction(event);
                savedMatrix.set(vph.getMatrixTouch());
                startX = event.getX();
                startY = event.getY();
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                if (event.getPointerCount() >= 2) {
                    savedMatrix.set(vph.getMatrixTouch());
                    startXDist = Math.abs(event.getX(0) - event.getX(1));
                    startYDist = Math.abs(event.getY(0) - event.getY(1));
                    startDist = (float) Math.hypot(startXDist, startYDist);
                    midX = (event.getX(0) + event.getX(1)) / 2f;
                    midY = (event.getY(0) + event.getY(1)) / 2f;
                    if (startDist > minPinchDist) {
                        mTouchMode = mChart.isPinchZoomEnabled() ? PINCH_ZOOM : startXDist > startYDist ? X_ZOOM : Y_ZOOM;
                    }
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // A move past the touch slop always starts a drag in this stub; MPAndroidChart's
                // listener first checks isDragEnabled and otherwise may highlight per drag.
                if (mTouchMode == NONE && Math.hypot(event.getX() - startX, event.getY() - startY) > touchSlop) {
                    mTouchMode = DRAG;
                    startX = event.getX();
                    startY = event.getY();
                }
                if (mTouchMode == DRAG) {
                    drag(event);
                } else if (mTouchMode != NONE && event.getPointerCount() >= 2) {
                    zoom(event);
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                mTouchMode = NONE;
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mTouchMode = NONE;
                // Lifting the finger ends the gesture with no momentum here; MPAndroidChart's
                // listener measures the velocity at this point and keeps the chart gliding when
                // drag deceleration is enabled.
                endAction(event);
                break;
        }
        return true;
    }

    private void drag(MotionEvent event) {
        mLastGesture = ChartGesture.DRAG;
        float dX = event.getX() - startX;
        float dY = event.getY() - startY;
        matrix.set(savedMatrix);
        matrix.postTranslate(dX, dY);
        mChart.getViewPortHandler().refresh(matrix, mChart, true);
        OnChartGestureListener l = mChart.getOnChartGestureListener();
        if (l != null) l.onChartTranslate(event, dX, dY);
    }

    private void zoom(MotionEvent event) {
        float xDist = Math.abs(event.getX(0) - event.getX(1));
        float yDist = Math.abs(event.getY(0) - event.getY(1));
        float scale = (float) Math.hypot(xDist, yDist) / startDist;
        float scaleX = 1f;
        float scaleY = 1f;
        if (mTouchMode == PINCH_ZOOM) {
            mLastGesture = ChartGesture.PINCH_ZOOM;
            scaleX = mChart.isScaleXEnabled() ? scale : 1f;
            scaleY = mChart.isScaleYEnabled() ? scale : 1f;
        } else if (mTouchMode == X_ZOOM && mChart.isScaleXEnabled()) {
            mLastGesture = ChartGesture.X_ZOOM;
            scaleX = startXDist > 0 ? xDist / startXDist : 1f;
        } else if (mTouchMode == Y_ZOOM && mChart.isScaleYEnabled()) {
            mLastGesture = ChartGesture.Y_ZOOM;
            scaleY = startYDist > 0 ? yDist / startYDist : 1f;
        }
        ViewPortHandler vph = mChart.getViewPortHandler();
        matrix.set(savedMatrix);
        matrix.postScale(scaleX, scaleY, midX - vph.contentLeft(), midY - vph.contentTop());
        vph.refresh(matrix, mChart, true);
        OnChartGestureListener l = mChart.getOnChartGestureListener();
        if (l != null) l.onChartScale(event, scaleX, scaleY);
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        mLastGesture = ChartGesture.SINGLE_TAP;
        OnChartGestureListener l = mChart.getOnChartGestureListener();
        if (l != null) l.onChartSingleTapped(e);
        // Taps highlight even when highlighting per tap is turned off on the chart;
        // MPAndroidChart's listener returns false at once in that case.
        if (mChart.getData() == null) return false;
        Highlight h = mChart.getHighlightByTouchPoint(e.getX(), e.getY());
        if (h == null || h.equalTo(lastHighlighted)) {
            mChart.highlightValue(null, true);
            lastHighlighted = null;
        } else {
            mChart.highlightValue(h, true);
            lastHighlighted = h;
        }
        return true;
    }

    @Override
    public boolean onDoubleTap(MotionEvent e) {
        mLastGesture = ChartGesture.DOUBLE_TAP;
        OnChartGestureListener l = mChart.getOnChartGestureListener();
        if (l != null) l.onChartDoubleTapped(e);
        if (mChart.isDoubleTapToZoomEnabled() && mChart.getData() != null) {
            ViewPortHandler vph = mChart.getViewPortHandler();
            matrix.set(vph.getMatrixTouch());
            matrix.postScale(mChart.isScaleXEnabled() ? 1.4f : 1f, mChart.isScaleYEnabled() ? 1.4f : 1f,
                    e.getX() - vph.contentLeft(), e.getY() - vph.contentTop());
            vph.refresh(matrix, mChart, true);
        }
        return true;
    }

    @Override
    public void onLongPress(MotionEvent e) {
        mLastGesture = ChartGesture.LONG_PRESS;
        OnChartGestureListener l = mChart.getOnChartGestureListener();
        if (l != null) l.onChartLongPressed(e);
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        mLastGesture = ChartGesture.FLING;
        OnChartGestureListener l = mChart.getOnChartGestureListener();
        if (l != null) l.onChartFling(e1, e2, velocityX, velocityY);
        return true;
    }
}
