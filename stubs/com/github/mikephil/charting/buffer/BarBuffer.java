/* Stand-in for the chart library (com.github.mikephil.charting), which is not served here: only what the app calls. */
package com.github.mikephil.charting.buffer;

import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

/** The rectangles of a data set's bars in values: left, top, right, bottom for each bar. */
public class BarBuffer {
    public final float[] buffer;
    protected int index = 0;
    protected float phaseX = 1f;
    protected float phaseY = 1f;
    protected int dataSetIndex = 0;
    protected boolean inverted = false;
    protected float barWidth = 1f;

    /** size: four floats per bar. */
    public BarBuffer(int size) {
        buffer = new float[size];
    }

    public void setPhases(float phaseX, float phaseY) {
        this.phaseX = phaseX;
        this.phaseY = phaseY;
    }

    public void setDataSet(int index) {
        dataSetIndex = index;
    }

    /** For an inverted axis, top and bottom change places. */
    public void setInverted(boolean inverted) {
        this.inverted = inverted;
    }

    public void setBarWidth(float width) {
        barWidth = width;
    }

    /** Fills the buffer with the bars of the first phaseX part of the entries, heights times phaseY. */
    public void feed(IBarDataSet set) {
        index = 0;
        int count = (int) Math.ceil(set.getEntryCount() * phaseX);
        for (int i = 0; i < count && index + 4 <= buffer.length; i++) {
            BarEntry e = set.getEntryForIndex(i);
            float y = e.getY();
            float top = Math.max(y, 0f) * phaseY;
            float bottom = Math.min(y, 0f) * phaseY;
            buffer[index++] = e.getX() - barWidth / 2f;
            buffer[index++] = inverted ? bottom : top;
            buffer[index++] = e.getX() + barWidth / 2f;
            buffer[index++] = inverted ? top : bottom;
        }
    }

    /** The number of floats filled. */
    public int size() {
        return index;
    }
}
