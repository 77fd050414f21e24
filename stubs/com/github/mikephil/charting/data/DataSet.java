/* Stand-in for the chart library (com.github.mikephil.charting), which is not served here: only what the app calls. */
package com.github.mikephil.charting.data;

import android.graphics.Color;

import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The entries of one series (taken in x order, as the callers build them), its label and style. */
public abstract class DataSet<T extends Entry> implements IDataSet<T> {
    protected final List<T> entries;
    private String label;
    private List<Integer> colors = Collections.singletonList(Color.rgb(140, 234, 255));
    private boolean visible = true;
    private boolean highlightEnabled = true;
    private boolean drawValues = true;
    private int valueTextColor = Color.BLACK;

    public DataSet(List<T> entries, String label) {
        this.entries = entries != null ? entries : new ArrayList<>();
        this.label = label;
    }

    @Override
    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    @Override
    public int getEntryCount() {
        return entries.size();
    }

    @Override
    public T getEntryForIndex(int index) {
        return entries.get(index);
    }

    @Override
    public int getEntryIndex(float x) {
        int low = 0;
        int high = entries.size() - 1;
        if (high < 0) return -1;
        while (low < high) {
            int mid = (low + high) >>> 1;
            if (entries.get(mid).getX() < x) low = mid + 1;
            else high = mid;
        }
        if (low > 0 && Math.abs(entries.get(low - 1).getX() - x) <= Math.abs(entries.get(low).getX() - x)) {
            return low - 1;
        }
        return low;
    }

    @Override
    public int getColor() {
        return colors.get(0);
    }

    @Override
    public int getColor(int index) {
        return colors.get(index % colors.size());
    }

    @Override
    public List<Integer> getColors() {
        return colors;
    }

    public void setColor(int color) {
        colors = Collections.singletonList(color);
    }

    @Override
    public boolean isVisible() {
        return visible;
    }

    @Override
    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    @Override
    public boolean isHighlightEnabled() {
        return highlightEnabled;
    }

    @Override
    public void setHighlightEnabled(boolean enabled) {
        highlightEnabled = enabled;
    }

    @Override
    public boolean isDrawValuesEnabled() {
        return drawValues;
    }

    public void setDrawValues(boolean enabled) {
        drawValues = enabled;
    }

    @Override
    public int getValueTextColor() {
        return valueTextColor;
    }

    public void setValueTextColor(int color) {
        valueTextColor = color;
    }

    @Override
    public YAxis.AxisDependency getAxisDependency() {
        // Every set belongs to the left axis in this stub, which has no setter for it;
        // MPAndroidChart's data sets keep a settable axis dependency that is LEFT by default.
        return YAxis.AxisDependency.LEFT;
    }

    @Override
    public float getXMin() {
        // The first entry's x, relying on x order, and NaN for an empty set; MPAndroidChart
        // computes the minimum over all entries and gives Float.MAX_VALUE when there are none.
        return entries.isEmpty() ? Float.NaN : entries.get(0).getX();
    }

    @Override
    public float getXMax() {
        return entries.isEmpty() ? Float.NaN : entries.get(entries.size() - 1).getX();
    }

    @Override
    public float[] getYRange(float fromX, float toX) {
        float min = Float.MAX_VALUE;
        float max = -Float.MAX_VALUE;
        int start = Math.max(0, getEntryIndex(fromX) - 1);
        for (int i = start; i < entries.size() && entries.get(i).getX() <= toX; i++) {
            T e = entries.get(i);
            if (e.getX() < fromX) continue;
            min = Math.min(min, e.getY());
            max = Math.max(max, e.getY());
        }
        return min > max ? null : new float[]{min, max};
    }
}
