/* Stand-in for the chart library (com.github.mikephil.charting), which is not served here: only what the app calls. */
package com.github.mikephil.charting.animation;

/** How far the data is drawn, 0 to 1 on each axis. Nothing animates here, so both phases stay 1. */
public class ChartAnimator {
    public float getPhaseX() {
        return 1f;
    }

    public float getPhaseY() {
        return 1f;
    }
}
