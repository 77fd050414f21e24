/*
 * Builds a dismissible checklist with one checkbox per chart, each followed by an indented column
 * of sensor-type checkboxes, all filled from the fragment arguments. newInstance packs the labels
 * and selection flags into a Bundle, onCreate unpacks them into the four fields, and onViewCreated
 * builds the views from those fields. Toggling a sensor-type box writes the new value into
 * sensorTypeSelected and reports that chart's whole row to listener. Toggling a chart box reports
 * only the index and flag, then enables or disables that chart's sensor boxes.
 */
package com.zenrino.seal

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.core.view.children
import androidx.fragment.app.Fragment
import com.google.android.material.checkbox.MaterialCheckBox
import kotlin.jvm.JvmStatic

class ChartSelectViewFragment: Fragment() {
    // list of managed charts
    var chartLabels = arrayOf<String>()
    /**
     * Entry i holds the sensor-type labels for chart i; onViewCreated indexes this, chartSelected
     * and sensorTypeSelected by the same chart index, so all three must line up with chartLabels.
     */
    var sensorTypeLabels = arrayOf<Array<String>>()
    /**
     * Read only to set each chart box's starting state; toggling a chart box does not write back
     * here.
     */
    var chartSelected = booleanArrayOf()
    var sensorTypeSelected = arrayOf<BooleanArray>()

    interface ChartViewSelectedListener {
        fun onChartSelected(chartIndex: Int, selected: Boolean)
        fun onSensorTypeForChartSelected(chartIndex: Int, sensorTypeSelected: BooleanArray)
    }

    /**
     * Null by default, so toggles made before a caller sets it are not reported.
     */
    var listener: ChartViewSelectedListener? = null

    companion object {
        private const val ARG_CHART_LABELS = "ARG_CHART_LABELS"
        private const val ARG_SENSOR_TYPE_LABELS = "ARG_SENSOR_TYPE_LABELS"
        private const val ARG_CHART_SELECTED = "ARG_CHART_SELECTED"
        private const val ARG_SENSOR_TYPE_SELECTED = "ARG__SENSOR_TYPE_SELECTED"

        @JvmStatic
        fun newInstance(chartLabels: Array<String>,
                        sensorTypeLabels: Array<Array<String>>,
                        chartSelected: BooleanArray,
                        sensorTypeSelected: Array<BooleanArray>
        ): ChartSelectViewFragment {
            val fragment = ChartSelectViewFragment()

            fragment.arguments = Bundle().also {
                it.putStringArray(ARG_CHART_LABELS, chartLabels)
                // Arrays of arrays have no typed Bundle put, so they go in as Serializable and
                // onCreate casts them back.
                it.putSerializable(ARG_SENSOR_TYPE_LABELS, sensorTypeLabels)
                it.putBooleanArray(ARG_CHART_SELECTED, chartSelected)
                it.putSerializable(ARG_SENSOR_TYPE_SELECTED, sensorTypeSelected)
            }

            return fragment
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            chartLabels = arguments?.getStringArray(ARG_CHART_LABELS)!!
            sensorTypeLabels = arguments?.getSerializable(ARG_SENSOR_TYPE_LABELS) as Array<Array<String>>
            // If the flag array is absent, this falls back to an empty array.
            chartSelected = arguments?.getBooleanArray(ARG_CHART_SELECTED) ?: booleanArrayOf()
            sensorTypeSelected = arguments?.getSerializable(ARG_SENSOR_TYPE_SELECTED) as Array<BooleanArray>
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_video_chart_select_view, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Tapping the root outside the checkboxes dismisses the panel by popping the back stack at
        // once.
        view.setOnClickListener {
            parentFragmentManager.popBackStackImmediate()
        }

        context?.let { ctx ->
            val sensorTypeViews = arrayListOf<LinearLayout>()

            // For charts [A, B], the container receives A's box, A's sensor column, B's box and
            // B's column, in that order.
            for (index in chartLabels.indices) {
                // for each chart
                val chartLabel = chartLabels[index]

                val chartCheckBox = MaterialCheckBox(ctx).apply {
                    layoutParams = LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                    )

                    text = chartLabel
                    isChecked = chartSelected[index]
                }

                requireView().findViewById<LinearLayout>(R.id.linearLayout).addView(chartCheckBox)

                // add layout for listing sensor type
                val sensorTypesLayout = LinearLayout(ctx).apply {
                    layoutParams = LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                    )

                    orientation = LinearLayout.VERTICAL
                    // Multiplies the one_dp dimension by 16 to get the start indent in pixels, so
                    // with one_dp at 2px the sensor column is inset by 32px.
                    val val16dp = (16 * resources.getDimension(R.dimen.one_dp)).toInt()
                    setPaddingRelative(val16dp, 0, 0, 0)
                }

                val chSensorTypes = sensorTypeLabels[index]
                for (sensorTypeIndex in chSensorTypes.indices) {
                    val sensorType = chSensorTypes[sensorTypeIndex]

                    val sensorTypeCB = MaterialCheckBox(ctx).apply {
                        layoutParams = LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.WRAP_CONTENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT
                        )

                        text = sensorType
                        isChecked = sensorTypeSelected[index][sensorTypeIndex]
                    }

                    sensorTypesLayout.addView(sensorTypeCB)
                    // Attached after isChecked is set above, so setting the starting state fires
                    // no callback; each toggle updates the shared row in place before passing it
                    // on.
                    sensorTypeCB.setOnCheckedChangeListener { _, isChecked ->
                        sensorTypeSelected[index][sensorTypeIndex] = isChecked
                        listener?.onSensorTypeForChartSelected(index, sensorTypeSelected[index])
                    }
                }

                requireView().findViewById<LinearLayout>(R.id.linearLayout).addView(sensorTypesLayout)

                // Also attached after the starting state is set, so it fires only on user changes.
                chartCheckBox.setOnCheckedChangeListener { _, isChecked ->
                    listener?.onChartSelected(index, isChecked)

                    for (view in sensorTypesLayout.children) {
                        (view as MaterialCheckBox).isEnabled = isChecked
                    }
                }

                // Applies the starting enabled state of the sensor boxes, which the listener above
                // does not do because it has not fired yet.
                for (view in sensorTypesLayout.children) {
                    (view as MaterialCheckBox).isEnabled = chartCheckBox.isChecked
                }

                sensorTypeViews.add(sensorTypesLayout)
            }
        }
    }


}
