/*
 * Callbacks the chart fragments use on their host, WorkoutChartActivity: open a deeper zoom level,
 * click a side button, toggle the control overlay and set the play icon.
 */
package com.zenrino.seal.Charts;

import android.graphics.drawable.Drawable;

import org.json.JSONArray;

/**
 * Interface for interaction of activity
 * <p>
 * - {@link: WorkoutChartActivity}
 * </p>
 */

public interface WorkoutChartActivityInteractionListener {

    void zoomToLength(int lapNumber);

    void zoomToStroke(int lengthIndex, int strokeIndex);

    void zoomToStroke(int lengthIndex, int sensorId, JSONArray strokeJsonArray, int index, int strokeDetailOffset, int strokeDetailLength);

    void performClickSideBtn(int value);

    void toggleControl();

    void setBtnPlayIcon(Drawable drawable);
}
