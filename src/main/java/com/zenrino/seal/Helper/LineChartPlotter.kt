/*
 * Helpers for the MPAndroidChart LineChart: one styles a chart, two fill it with data sets, and
 * one attaches a long-click listener that does not fire while the chart is being zoomed or
 * dragged. addLineChartDataSet appends to whatever LineData the chart already holds, while
 * setLineChartDataSet replaces it with a new LineData. The long-click helper wraps the chart's
 * existing touch listener. That wrapper records whether a gesture is active in a view tag under
 * R.id.tag_chart_is_zooming, and the long-click callback reads that tag.
 */
package com.zenrino.seal.Helper

import android.graphics.Color
import android.graphics.Paint
import android.view.MotionEvent
import android.view.View
import com.github.mikephil.charting.charts.LineChart
import com.github.mikephil.charting.components.Description
import com.github.mikephil.charting.components.Legend
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.components.YAxis
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.data.LineData
import com.github.mikephil.charting.data.LineDataSet
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet
import com.github.mikephil.charting.listener.ChartTouchListener
import com.zenrino.seal.R

class LineChartPlotter {
    companion object {
        @JvmStatic
        fun lineChartInit(lineChart: LineChart) {
            // Makes the y-axis range follow the entries currently in view as the user scrolls or
            // zooms, instead of staying fixed to the whole data range.
            lineChart.isAutoScaleMinMaxEnabled = true
            var description : Description = lineChart.description.apply{
                text = ""
            }
            description.textColor = Color.WHITE
            lineChart.isScaleXEnabled = true
            lineChart.isScaleYEnabled = true
            lineChart.setPinchZoom(false)
            lineChart.isDoubleTapToZoomEnabled = false
            lineChart.setDrawGridBackground(false)
            // Per-point value labels are drawn only while the number of visible entries stays
            // under this limit, so they disappear when zoomed far out.
            lineChart.setMaxVisibleValueCount(12)
            lineChart.setExtraBottomOffset(8f)
            lineChart.xAxis?.apply{
                position = XAxis.XAxisPosition.BOTTOM
                setDrawGridLines(true)
                textColor = Color.WHITE
                labelCount = 6
                textSize = 13f
                // With a minimum step of 1 between x labels, zooming in cannot produce repeated
                // labels for integer x positions.
                granularity = 1f
                axisLineWidth = 1.5f
                axisLineColor = Color.WHITE
            }

            lineChart.axisLeft?.apply{
                setLabelCount(6, false)
                position = YAxis.YAxisLabelPosition.OUTSIDE_CHART
                // Leaves 15 percent of the axis range as empty space above the highest value.
                spaceTop = 15f
                textColor = Color.WHITE
                textSize = 13f
                axisLineWidth = 1.5f
                axisLineColor = Color.WHITE
            }
            lineChart.axisRight?.apply {
                isEnabled = false
            }
            // The legend is disabled, so these style settings only matter if it is enabled
            // elsewhere.
            lineChart.legend?.apply{
                isEnabled = false
                textColor = Color.WHITE
                horizontalAlignment = Legend.LegendHorizontalAlignment.RIGHT
                verticalAlignment = Legend.LegendVerticalAlignment.TOP
                setDrawInside(true)
                direction = Legend.LegendDirection.LEFT_TO_RIGHT
            }
            lineChart.description?.apply{
                isEnabled = false
                textSize = 14f
                textColor = Color.WHITE
                textAlign = Paint.Align.LEFT
            }
        }

        @JvmStatic
        fun addLineChartDataSet(lineChart: LineChart, entries: ArrayList<Entry>, label : String, color: Int) {
            // On the first call the chart has no data, so a new LineData is created. Later calls
            // add the set to the existing LineData, and notifyDataSetChanged recomputes the axis
            // bounds.
            val set = LineDataSet(entries, label)
            set.isHighlightEnabled = false
            set.color = color
            set.setDrawValues(true)
            set.valueTextColor = Color.WHITE
            // Overwrites the label passed to the constructor with an empty string.
            set.label = ""
            set.setDrawCircles(false)
            set.setDrawCircleHole(false)
            // Circles are turned off, so this colour only shows if circle drawing is re-enabled.
            set.circleColor = color

            set.mode = LineDataSet.Mode.CUBIC_BEZIER
            // create a data object with the data sets
            if(lineChart.getData() == null) {
                val data = LineData(set)
                data.setValueTextSize(10f)
                data.isHighlightEnabled = false
                // set data
                lineChart.data = data
            }else{
                lineChart.getData().addDataSet(set)
                lineChart.notifyDataSetChanged()
            }
        }

        @JvmStatic
        fun setLineChartDataSet(lineChart: LineChart, entriesArr: ArrayList<ArrayList<Entry>>, labels: ArrayList<String>, colors: ArrayList<Int>, fill:Boolean = false, cubic: Boolean = false, highlightEnabled: Boolean = false ) {
            // The three lists are matched by index. For example, 2 entry lists with 2 labels but 3
            // colours makes the method return early and leaves the chart's data as it was.
            if(entriesArr.size != labels.size || labels.size != colors.size) {
                //return if number mismatch
                return
            }
            var set_arr = ArrayList<LineDataSet>()
            for(i in entriesArr.indices) {
                val set = LineDataSet(entriesArr.get(i), labels.get(i))
                set.isHighlightEnabled = highlightEnabled
                set.color = colors.get(i)
                set.setDrawValues(true)
                set.valueTextColor = Color.WHITE
                set.label = labels.get(i)
                set.setDrawCircles(false)
                set.setDrawCircleHole(false)
                set.circleColor = colors.get(i)
                if(fill) {
                    set.fillColor = colors.get(i)
                    // 128 out of 255 gives roughly half opacity.
                    set.fillAlpha = 128 //50%
                    set.isDrawFilled = true
                }
                if(cubic) {
                    set.mode = LineDataSet.Mode.CUBIC_BEZIER
                }
                set_arr.add(set)
            }
            // create a data object with the data sets
            val data = LineData(set_arr as List<ILineDataSet>?)
            data.setValueTextSize(10f)
            data.isHighlightEnabled = highlightEnabled
            // set data
            lineChart.data = data
        }

        @JvmStatic
        fun setLineChartOnLongClickListener(chart: LineChart, onLongClickListener: View.OnLongClickListener) {
            // The original listener is kept so that the wrapper can delegate to it; without it,
            // pan and zoom handling would stop.
            val onTouchListener = chart.onTouchListener
            chart.onTouchListener = object : ChartTouchListener<LineChart>(chart) {
                override fun onTouch(v: View, event: MotionEvent): Boolean {
                    val result = onTouchListener.onTouch(v, event)
                    // In ChartTouchListener a touchMode of 0 means no gesture, so any other value
                    // (drag or zoom) stores true in the tag.
                    chart.setTag(R.id.tag_chart_is_zooming, onTouchListener.touchMode != 0)
                    return result
                }
            }

            chart.setOnLongClickListener(object : View.OnLongClickListener {
                // Returning false while a gesture is active leaves the long click unconsumed, so
                // the caller's listener is not run during zooming or dragging.
                override fun onLongClick(v: View?): Boolean =
                    if (chart.getTag(R.id.tag_chart_is_zooming) as Boolean) false
                    else onLongClickListener.onLongClick(v)
            })
        }

    }
}
