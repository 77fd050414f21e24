/* Stand-in for the chart library (com.github.mikephil.charting), which is not served here: only what the app calls. */
package com.github.mikephil.charting.interfaces.datasets;

import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;

import java.util.List;

/** A labelled, coloured series of entries, ordered by x. */
public interface IDataSet<T extends Entry> {
    String getLabel();

    int getEntryCount();

    T getEntryForIndex(int index);

    /** The index of the entry whose x is nearest to x, or -1 when there is none. */
    int getEntryIndex(float x);

    int getColor();

    /** The colour of entry index; the colours repeat when there are fewer. */
    int getColor(int index);

    List<Integer> getColors();

    boolean isVisible();

    void setVisible(boolean visible);

    boolean isHighlightEnabled();

    void setHighlightEnabled(boolean enabled);

    boolean isDrawValuesEnabled();

    int getValueTextColor();

    YAxis.AxisDependency getAxisDependency();

    float getXMin();

    float getXMax();

    /** The y range of the entries with x from fromX to toX, as {min, max}; null when none. */
    float[] getYRange(float fromX, float toX);
}
