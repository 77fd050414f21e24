/* Stand-in for the chart library (com.github.mikephil.charting), which is not served here: only what the app calls. */
package com.github.mikephil.charting.data;

import android.graphics.Color;

import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

import java.util.List;

public class BarDataSet extends DataSet<BarEntry> implements IBarDataSet {
    private float barBorderWidth = 0f;
    private final int barShadowColor = Color.rgb(215, 215, 215);

    public BarDataSet(List<BarEntry> entries, String label) {
        super(entries, label);
    }

    @Override
    public float getBarBorderWidth() {
        return barBorderWidth;
    }

    /** In dp. */
    public void setBarBorderWidth(float width) {
        barBorderWidth = width;
    }

    @Override
    public int getBarShadowColor() {
        return barShadowColor;
    }
}
