/* Stand-in for the chart library (com.github.mikephil.charting), which is not served here: only what the app calls. */
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

public class BarData extends ChartData<IBarDataSet> {
    private float barWidth = 0.85f;

    public BarData() {
        super();
    }

    /** In x units. */
    public float getBarWidth() {
        return barWidth;
    }

    public void setBarWidth(float width) {
        barWidth = width;
    }

    /**
     * Puts the i-th bars of all data sets side by side in group i: the groups follow each other from
     * fromX, each holding one bar per data set with barSpace around every bar and groupSpace around
     * the group.
     */
    public void groupBars(float fromX, float groupSpace, float barSpace) {
        int maxCount = 0;
        for (IBarDataSet set : dataSets) {
            maxCount = Math.max(maxCount, set.getEntryCount());
        }
        float groupWidth = dataSets.size() * (barWidth + barSpace) + groupSpace;
        for (int i = 0; i < maxCount; i++) {
            float x = fromX + i * groupWidth + groupSpace / 2f;
            for (IBarDataSet set : dataSets) {
                x += barSpace / 2f;
                if (i < set.getEntryCount()) {
                    set.getEntryForIndex(i).setX(x + barWidth / 2f);
                }
                x += barWidth + barSpace / 2f;
            }
        }
    }
}
