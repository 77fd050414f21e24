/* Stand-in for the chart library (com.github.mikephil.charting), which is not served here: only what the app calls. */
package com.github.mikephil.charting.data;

import android.graphics.Color;

import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.utils.Utils;

import java.util.List;

public class LineDataSet extends DataSet<Entry> implements ILineDataSet {
    /** Straight segments between the entries, or a smooth curve through them. */
    public enum Mode { LINEAR, CUBIC_BEZIER }

    /**
     * This stub's Mode offers only LINEAR and CUBIC_BEZIER, while MPAndroidChart also has STEPPED
     * and HORIZONTAL_BEZIER.
     */
    private Mode mode = Mode.LINEAR;
    private float lineWidth = Utils.convertDpToPixel(1f);
    private boolean drawFilled = false;
    private int fillColor = Color.rgb(140, 234, 255);
    private int fillAlpha = 85;
    private boolean drawCircles = true;
    private boolean drawCircleHole = true;
    private int circleColor = Color.rgb(140, 234, 255);

    public LineDataSet(List<Entry> entries, String label) {
        super(entries, label);
    }

    @Override
    public Mode getMode() {
        return mode;
    }

    public void setMode(Mode mode) {
        this.mode = mode;
    }

    @Override
    public float getLineWidth() {
        return lineWidth;
    }

    /** In dp. */
    public void setLineWidth(float width) {
        // Any width is taken here; MPAndroidChart clamps it to 0 to 10 dp before converting it to
        // pixels.
        lineWidth = Utils.convertDpToPixel(width);
    }

    /** Whether the area under the line is filled. */
    @Override
    public boolean isDrawFilled() {
        return drawFilled;
    }

    public void setDrawFilled(boolean filled) {
        drawFilled = filled;
    }

    @Override
    public int getFillColor() {
        return fillColor;
    }

    public void setFillColor(int color) {
        fillColor = color;
    }

    @Override
    public int getFillAlpha() {
        return fillAlpha;
    }

    public void setFillAlpha(int alpha) {
        fillAlpha = alpha;
    }

    @Override
    public boolean isDrawCirclesEnabled() {
        return drawCircles;
    }

    public void setDrawCircles(boolean enabled) {
        drawCircles = enabled;
    }

    @Override
    public boolean isDrawCircleHoleEnabled() {
        return drawCircleHole;
    }

    public void setDrawCircleHole(boolean enabled) {
        drawCircleHole = enabled;
    }

    @Override
    public int getCircleColor() {
        return circleColor;
    }

    public void setCircleColor(int color) {
        circleColor = color;
    }
}
