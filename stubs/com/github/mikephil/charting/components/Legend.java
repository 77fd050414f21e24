/* Stand-in for the chart library (com.github.mikephil.charting), which is not served here: only what the app calls. */
package com.github.mikephil.charting.components;

/** The colour and label of each data set, in a row. */
public class Legend extends ComponentBase {
    public enum LegendHorizontalAlignment { LEFT, CENTER, RIGHT }

    public enum LegendVerticalAlignment { TOP, CENTER, BOTTOM }

    public enum LegendDirection { LEFT_TO_RIGHT, RIGHT_TO_LEFT }

    private LegendHorizontalAlignment horizontalAlignment = LegendHorizontalAlignment.LEFT;
    private LegendVerticalAlignment verticalAlignment = LegendVerticalAlignment.BOTTOM;
    private LegendDirection direction = LegendDirection.LEFT_TO_RIGHT;
    private boolean drawInside = false;

    public LegendHorizontalAlignment getHorizontalAlignment() {
        return horizontalAlignment;
    }

    public void setHorizontalAlignment(LegendHorizontalAlignment value) {
        horizontalAlignment = value;
    }

    public LegendVerticalAlignment getVerticalAlignment() {
        return verticalAlignment;
    }

    public void setVerticalAlignment(LegendVerticalAlignment value) {
        verticalAlignment = value;
    }

    public LegendDirection getDirection() {
        return direction;
    }

    public void setDirection(LegendDirection value) {
        direction = value;
    }

    /** Inside the data area rather than in the margin around it. */
    public boolean isDrawInsideEnabled() {
        return drawInside;
    }

    public void setDrawInside(boolean value) {
        drawInside = value;
    }
}
