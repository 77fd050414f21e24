/* Stand-in for the chart library (com.github.mikephil.charting), which is not served here: only what the app calls. */
package com.github.mikephil.charting.utils;

import android.graphics.Matrix;
import android.view.View;

/**
 * Where the data is drawn inside the chart (the chart less its offsets), and how the user has
 * zoomed and panned it: the touch matrix, in pixels of that content area. Zoom never goes below
 * the whole data, and panning stops at its ends.
 */
public class ViewPortHandler {
    private final Matrix matrixTouch = new Matrix();
    private final float[] values = new float[9];
    private float chartWidth;
    private float chartHeight;
    private float offsetLeft;
    private float offsetTop;
    private float offsetRight;
    private float offsetBottom;
    private float minScaleX = 1f;
    private float maxScaleX = Float.MAX_VALUE;

    public void setChartDimens(float width, float height) {
        chartWidth = width;
        chartHeight = height;
        refresh(matrixTouch, null, false);
    }

    public void restrainViewPort(float left, float top, float right, float bottom) {
        offsetLeft = left;
        offsetTop = top;
        offsetRight = right;
        offsetBottom = bottom;
    }

    public float offsetLeft() {
        return offsetLeft;
    }

    public float offsetTop() {
        return offsetTop;
    }

    public float offsetRight() {
        return offsetRight;
    }

    public float offsetBottom() {
        return offsetBottom;
    }

    public float contentLeft() {
        return offsetLeft;
    }

    public float contentTop() {
        return offsetTop;
    }

    public float contentRight() {
        return chartWidth - offsetRight;
    }

    public float contentBottom() {
        return chartHeight - offsetBottom;
    }

    public float contentWidth() {
        return contentRight() - contentLeft();
    }

    public float contentHeight() {
        return contentBottom() - contentTop();
    }

    /** Whether pixel x is not left of the content area (one pixel of slack). */
    public boolean isInBoundsLeft(float x) {
        return contentLeft() <= x + 1f;
    }

    public boolean isInBoundsRight(float x) {
        return x - 1f <= contentRight();
    }

    public Matrix getMatrixTouch() {
        return matrixTouch;
    }

    /** The x zoom allowed, 1 being the whole data. */
    public void setMinMaxScaleX(float min, float max) {
        minScaleX = Math.max(1f, min);
        maxScaleX = Math.max(minScaleX, max);
        refresh(matrixTouch, null, false);
    }

    /**
     * Takes newMatrix as the touch matrix, kept within the allowed zoom and pan, writes the kept
     * matrix back into newMatrix and redraws the chart if asked.
     */
    public Matrix refresh(Matrix newMatrix, View chart, boolean invalidate) {
        newMatrix.getValues(values);
        float scaleX = Math.min(Math.max(values[Matrix.MSCALE_X], minScaleX), maxScaleX);
        float scaleY = Math.max(values[Matrix.MSCALE_Y], 1f);
        float width = Math.max(contentWidth(), 0f);
        float height = Math.max(contentHeight(), 0f);
        values[Matrix.MSCALE_X] = scaleX;
        values[Matrix.MSCALE_Y] = scaleY;
        values[Matrix.MTRANS_X] = Math.min(Math.max(values[Matrix.MTRANS_X], -(width * scaleX - width)), 0f);
        values[Matrix.MTRANS_Y] = Math.min(Math.max(values[Matrix.MTRANS_Y], -(height * scaleY - height)), 0f);
        values[Matrix.MSKEW_X] = 0f;
        values[Matrix.MSKEW_Y] = 0f;
        matrixTouch.setValues(values);
        if (newMatrix != matrixTouch) {
            newMatrix.set(matrixTouch);
        }
        if (invalidate && chart != null) {
            chart.invalidate();
        }
        return newMatrix;
    }
}
