/* Stand-in for the chart library (com.github.mikephil.charting), which is not served here: only what the app calls. */
package com.github.mikephil.charting.utils;

import android.graphics.Matrix;
import android.graphics.RectF;

/**
 * Turns chart values into pixels and back: values are scaled onto the content area, the
 * viewport's touch matrix applies the user's zoom and pan, and the content area's offset places
 * them in the chart.
 */
public class Transformer {
    private final ViewPortHandler viewPortHandler;
    private final Matrix valueToContent = new Matrix();
    private final Matrix valueToPixel = new Matrix();
    private final Matrix pixelToValue = new Matrix();

    public Transformer(ViewPortHandler viewPortHandler) {
        this.viewPortHandler = viewPortHandler;
    }

    /** Maps xMin..xMin+deltaX and yMin..yMin+deltaY onto the content area, y growing upwards. */
    public void prepareMatrixValuePx(float xMin, float deltaX, float deltaY, float yMin) {
        float width = viewPortHandler.contentWidth();
        float height = viewPortHandler.contentHeight();
        float scaleX = width > 0 && deltaX > 0 ? width / deltaX : 1f;
        float scaleY = height > 0 && deltaY > 0 ? height / deltaY : 1f;
        valueToContent.reset();
        valueToContent.postTranslate(-xMin, -yMin);
        valueToContent.postScale(scaleX, -scaleY);
        valueToContent.postTranslate(0f, Math.max(height, 0f));
    }

    private Matrix toPixel() {
        valueToPixel.set(valueToContent);
        valueToPixel.postConcat(viewPortHandler.getMatrixTouch());
        valueToPixel.postTranslate(viewPortHandler.contentLeft(), viewPortHandler.contentTop());
        return valueToPixel;
    }

    /** Turns the (x, y) value pairs in pts into pixels, in place. */
    public void pointValuesToPixel(float[] pts) {
        toPixel().mapPoints(pts);
    }

    public void rectValueToPixel(RectF r) {
        toPixel().mapRect(r);
    }

    /** Turns the (x, y) pixel pairs in pts into values, in place. */
    public void pixelsToValue(float[] pts) {
        if (toPixel().invert(pixelToValue)) {
            pixelToValue.mapPoints(pts);
        }
    }

    public MPPointD getValuesByTouchPoint(float x, float y) {
        float[] pts = {x, y};
        pixelsToValue(pts);
        return new MPPointD(pts[0], pts[1]);
    }
}
