/*
 * Maps chart x-axis values to short date labels without years by treating each value as an index
 * into the given date array.
 */
package com.zenrino.seal.Fragment.Workouts

import com.github.mikephil.charting.formatter.ValueFormatter
import com.zenrino.seal.Helper.SystemHelper
import java.text.DateFormat
import java.util.Date
import java.util.Locale

class DateAxisFormatter(private val dates: Array<Date>) : ValueFormatter() {
    /**
     * The formatter is built for the default locale when this object is created, and reassigning
     * it changes every later label.
     */
    var df: DateFormat = SystemHelper.getShortDateInstanceWithoutYears(Locale.getDefault())

    override fun getFormattedValue(value: Float): String {
        // written this way so that NaN also yields an empty label
        if(!(value >= 0 && value < dates.size)) return ""

        // Fractional values are truncated, so 2.7 selects dates[2]; the range check above rejects
        // negative, NaN and too-large values.
        return dates.getOrNull(value.toInt())?.let { df.format(it) } ?: ""
    }
}
