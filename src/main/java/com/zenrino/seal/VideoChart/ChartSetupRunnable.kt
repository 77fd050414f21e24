/*
 * Sets up the video chart fragment's charts once their axes have data. It copies the force chart's
 * x range into the fragment and the slider, then fixes each chart to a five-unit window padded at
 * both ends. It also posts follow-up redraws and seeks through the handler, so each one runs after
 * the current message.
 */
package com.zenrino.seal.VideoChart

import android.os.Handler
import com.github.mikephil.charting.charts.LineChart
import com.google.android.material.slider.Slider
import com.zenrino.seal.R

internal class ChartSetupRunnable(
    private val handler: Handler,
    private val fragment: VideoChartFragment
) : Runnable {

    override fun run() {
        fragment.minPosition = fragment.view!!.findViewById<LineChart>(R.id.forceChart)
            .xAxis.axisMinimum
        fragment.maxPosition = fragment.view!!.findViewById<LineChart>(R.id.forceChart)
            .xAxis.axisMaximum

        // Playback starts at the left edge of the recorded range.
        fragment.currentPosition = fragment.minPosition

        fragment.view!!.findViewById<Slider>(R.id.slider)
            .valueFrom = fragment.minPosition
        fragment.view!!.findViewById<Slider>(R.id.slider)
            .valueTo = fragment.maxPosition
        fragment.charts.forEach { chart ->
            chart.isAutoScaleMinMaxEnabled = false
            chart.setVisibleXRange(5.0f, 5.0f)
            // Pad both ends by half the visible range
            chart.xAxis.axisMinimum -= 2.5f
            chart.xAxis.axisMaximum += 2.5f
            chart.invalidate()
            chart.onChartGestureListener = fragment.MyOnChartGestureListener(chart)
            // These posts are nested, so each step runs one message later: the range is applied
            // again after the padded axis is in place, and the seek comes last.
            handler.post {
                chart.setVisibleXRange(5.0f, 5.0f)
                chart.invalidate()
                handler.post {
                    chart.invalidate()
                    fragment.seekTo(fragment, fragment.minPosition)
                }
            }
            fragment.currentMidY[chart] = 0.0f
        }
        fragment.view!!.findViewById<LineChart>(
            R.id.forceChart
        )
            .axisLeft?.apply {
                axisMinimum = -200f
                axisMaximum = 200f
            }
        handler.post {
            fragment.seekTo(fragment, fragment.minPosition)
        }
    }
}
