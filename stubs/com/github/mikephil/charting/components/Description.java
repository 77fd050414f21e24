/* Stand-in for the chart library (com.github.mikephil.charting), which is not served here: only what the app calls. */
package com.github.mikephil.charting.components;

import android.graphics.Paint;

import com.github.mikephil.charting.utils.MPPointF;

/** A text drawn on the chart, by default at its bottom right. */
public class Description extends ComponentBase {
    private String text = "";
    private MPPointF position;
    private Paint.Align textAlign = Paint.Align.RIGHT;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    /** In pixels from the chart's top left corner. */
    public void setPosition(float x, float y) {
        position = new MPPointF(x, y);
    }

    public MPPointF getPosition() {
        return position;
    }

    public Paint.Align getTextAlign() {
        return textAlign;
    }

    public void setTextAlign(Paint.Align align) {
        textAlign = align;
    }
}
