/* Stand-in for the chart library (com.github.mikephil.charting), which is not served here: only what the app calls. */
package com.github.mikephil.charting.interfaces.datasets;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineDataSet;

public interface ILineDataSet extends IDataSet<Entry> {
    LineDataSet.Mode getMode();

    /** In pixels. */
    float getLineWidth();

    boolean isDrawFilled();

    int getFillColor();

    int getFillAlpha();

    boolean isDrawCirclesEnabled();

    boolean isDrawCircleHoleEnabled();

    int getCircleColor();
}
