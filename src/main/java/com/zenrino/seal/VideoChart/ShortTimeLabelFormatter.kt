/*
 * Formats slider values as short time strings through a helper, using the stored context and
 * widening each float to a double.
 */
package com.zenrino.seal.VideoChart

import android.content.Context
import com.google.android.material.slider.LabelFormatter
import com.zenrino.seal.Helper.SystemHelper

internal class ShortTimeLabelFormatter(private val context: Context) :
    LabelFormatter {
    override fun getFormattedValue(value: Float) =
        SystemHelper.short_time_str(context, value.toDouble())
}
