/* Stand-in for the chart library (com.github.mikephil.charting), which is not served here: only what the app calls. */
package com.github.mikephil.charting.formatter;

import java.text.DecimalFormat;

/** Makes the text of an axis label; subclasses override getFormattedValue. */
public abstract class ValueFormatter {
    private final DecimalFormat plain = new DecimalFormat("0.##");

    public String getFormattedValue(float value) {
        return plain.format(value);
    }
}
