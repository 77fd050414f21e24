/* Stand-in for the chart library (com.github.mikephil.charting), which is not served here: only what the app calls. */
package com.github.mikephil.charting.components;

import android.graphics.Color;

import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.utils.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * An axis: its range (from the data, or fixed by the caller), where its labels go and how they
 * read, its line, grid lines and limit lines.
 */
public abstract class AxisBase extends ComponentBase {
    private static final ValueFormatter PLAIN = new ValueFormatter() {
    };

    private ValueFormatter valueFormatter;
    private int labelCount = 6;
    private boolean forceLabels = false;
    private float granularity = 1f;
    private boolean granularityEnabled = false;
    private boolean centerAxisLabels = false;
    private boolean drawGridLines = true;
    private float axisLineWidth = Utils.convertDpToPixel(1f);
    private int axisLineColor = Color.GRAY;
    private final List<LimitLine> limitLines = new ArrayList<>();

    private boolean customMinimum = false;
    private boolean customMaximum = false;
    private float axisMinimum = 0f;
    private float axisMaximum = 0f;

    /** Room added below and above the data, in percent of its range. */
    protected float spaceBottom = 0f;
    protected float spaceTop = 0f;

    public ValueFormatter getValueFormatter() {
        return valueFormatter != null ? valueFormatter : PLAIN;
    }

    public void setValueFormatter(ValueFormatter formatter) {
        valueFormatter = formatter;
    }

    public int getLabelCount() {
        return labelCount;
    }

    public void setLabelCount(int count) {
        setLabelCount(count, false);
    }

    /** With force, exactly count labels evenly spread over the range; else at most about count round values. */
    public void setLabelCount(int count, boolean force) {
        labelCount = Math.max(2, Math.min(25, count));
        forceLabels = force;
    }

    /** The smallest step between labels. */
    public void setGranularity(float granularity) {
        this.granularity = granularity;
        granularityEnabled = true;
    }

    public float getGranularity() {
        return granularity;
    }

    /** Labels between the steps instead of on them (under groups of bars). */
    public void setCenterAxisLabels(boolean enabled) {
        centerAxisLabels = enabled;
    }

    public void setDrawGridLines(boolean enabled) {
        drawGridLines = enabled;
    }

    public boolean isDrawGridLinesEnabled() {
        return drawGridLines;
    }

    public float getAxisLineWidth() {
        return axisLineWidth;
    }

    /** In dp. */
    public void setAxisLineWidth(float width) {
        axisLineWidth = Utils.convertDpToPixel(width);
    }

    public int getAxisLineColor() {
        return axisLineColor;
    }

    public void setAxisLineColor(int color) {
        axisLineColor = color;
    }

    public void addLimitLine(LimitLine line) {
        limitLines.add(line);
    }

    public void removeAllLimitLines() {
        limitLines.clear();
    }

    public List<LimitLine> getLimitLines() {
        return limitLines;
    }

    public float getAxisMinimum() {
        return axisMinimum;
    }

    /** Fixes the low end of the axis, whatever the data. */
    public void setAxisMinimum(float min) {
        customMinimum = true;
        axisMinimum = min;
    }

    public float getAxisMaximum() {
        return axisMaximum;
    }

    public void setAxisMaximum(float max) {
        customMaximum = true;
        axisMaximum = max;
    }

    /** The low end follows the data again. */
    public void resetAxisMinimum() {
        customMinimum = false;
    }

    public void resetAxisMaximum() {
        customMaximum = false;
    }

    public float getAxisRange() {
        return Math.abs(axisMaximum - axisMinimum);
    }

    /** Sets the range from the data's, where the caller has not fixed it. */
    public void calculate(float dataMin, float dataMax) {
        float min = customMinimum ? axisMinimum : dataMin;
        float max = customMaximum ? axisMaximum : dataMax;
        float range = Math.abs(max - min);
        if (range == 0f) {
            // a flat data set still gets a range to be drawn in
            max += 1f;
            min -= 1f;
            range = 2f;
        }
        axisMinimum = customMinimum ? min : min - range * spaceBottom / 100f;
        axisMaximum = customMaximum ? max : max + range * spaceTop / 100f;
    }

    /** The values to label between from and to (the part of the axis that shows). */
    public float[] labelValues(float from, float to) {
        float min = Math.min(from, to);
        float max = Math.max(from, to);
        double range = max - min;
        if (range <= 0 || Double.isInfinite(range) || Double.isNaN(range)) {
            return new float[0];
        }
        if (forceLabels) {
            float[] values = new float[labelCount];
            for (int i = 0; i < labelCount; i++) {
                values[i] = (float) (min + range * i / (labelCount - 1));
            }
            return values;
        }
        double step = niceStep(range / labelCount);
        if (granularityEnabled && step < granularity) {
            step = granularity;
        }
        double first = Math.ceil(min / step) * step;
        double offset = 0;
        if (centerAxisLabels) {
            first -= step;
            offset = step / 2;
        }
        List<Float> values = new ArrayList<>();
        for (double v = first; v <= max + step * 1e-6 && values.size() < 1000; v += step) {
            double labelled = v + offset;
            if (labelled >= min - step * 1e-6 && labelled <= max + step * 1e-6) {
                values.add((float) labelled);
            }
        }
        float[] result = new float[values.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = values.get(i);
        }
        return result;
    }

    /** 1, 2 or 5 times a power of ten, at least raw. */
    private static double niceStep(double raw) {
        double magnitude = Math.pow(10, Math.floor(Math.log10(raw)));
        double residual = raw / magnitude;
        double nice = residual > 5 ? 10 : residual > 2 ? 5 : residual > 1 ? 2 : 1;
        return nice * magnitude;
    }
}
