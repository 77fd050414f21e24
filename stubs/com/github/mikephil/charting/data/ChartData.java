/* Stand-in for the chart library (com.github.mikephil.charting), which is not served here: only what the app calls. */
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The data sets a chart shows, and their joint ranges. */
public abstract class ChartData<T extends IDataSet<? extends Entry>> {
    protected final List<T> dataSets;
    private float valueTextSize = 10f;

    public ChartData() {
        dataSets = new ArrayList<>();
    }

    @SafeVarargs
    public ChartData(T... sets) {
        dataSets = new ArrayList<>(Arrays.asList(sets));
    }

    public ChartData(List<T> sets) {
        dataSets = sets != null ? new ArrayList<>(sets) : new ArrayList<>();
    }

    public void addDataSet(T set) {
        dataSets.add(set);
    }

    public List<T> getDataSets() {
        return dataSets;
    }

    public int getDataSetCount() {
        return dataSets.size();
    }

    public T getDataSetByIndex(int index) {
        return index >= 0 && index < dataSets.size() ? dataSets.get(index) : null;
    }

    public String[] getDataSetLabels() {
        String[] labels = new String[dataSets.size()];
        for (int i = 0; i < labels.length; i++) {
            labels[i] = dataSets.get(i).getLabel();
        }
        return labels;
    }

    /** Size of the value texts, in dp. */
    public void setValueTextSize(float size) {
        valueTextSize = size;
    }

    public float getValueTextSize() {
        return valueTextSize;
    }

    /** True when every data set can be highlighted. */
    public boolean isHighlightEnabled() {
        for (T set : dataSets) {
            if (!set.isHighlightEnabled()) return false;
        }
        return true;
    }

    public void setHighlightEnabled(boolean enabled) {
        for (T set : dataSets) {
            set.setHighlightEnabled(enabled);
        }
    }

    /** {min, max} of x over all entries; null without entries. */
    public float[] getXRange() {
        float min = Float.MAX_VALUE;
        float max = -Float.MAX_VALUE;
        for (T set : dataSets) {
            if (set.getEntryCount() == 0) continue;
            min = Math.min(min, set.getXMin());
            max = Math.max(max, set.getXMax());
        }
        return min > max ? null : new float[]{min, max};
    }

    /** {min, max} of y over the entries of the axis' data sets with x from fromX to toX; null when none. */
    public float[] getYRange(YAxis.AxisDependency axis, float fromX, float toX) {
        float min = Float.MAX_VALUE;
        float max = -Float.MAX_VALUE;
        for (T set : dataSets) {
            if (set.getAxisDependency() != axis) continue;
            float[] range = set.getYRange(fromX, toX);
            if (range == null) continue;
            min = Math.min(min, range[0]);
            max = Math.max(max, range[1]);
        }
        return min > max ? null : new float[]{min, max};
    }
}
