/*
 * Shows a slider fraction as a rounded percentage; for example, 0.256 becomes "26%".
 */
package com.zenrino.seal.VideoChart

import com.google.android.material.slider.LabelFormatter
import kotlin.math.roundToInt

internal object PercentLabelFormatter : LabelFormatter {
    override fun getFormattedValue(value: Float) = "${(value * 100).roundToInt()}%"
}
