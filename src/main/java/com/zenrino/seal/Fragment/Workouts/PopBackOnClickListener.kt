/*
 * A dialog listener that, whichever button is pressed, immediately pops the summary fragment's
 * parent back stack.
 */
package com.zenrino.seal.Fragment.Workouts

import android.content.DialogInterface

internal class PopBackOnClickListener(
    private val fragment: WorkoutSummaryFragment
) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        fragment.parentFragmentManager.popBackStackImmediate()
    }
}
