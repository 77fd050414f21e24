/*
 * When its view is clicked, opens a single-choice pool-length picker with the given index
 * preselected and passes the choice to a PoolLengthPickerHandler, which updates the workout
 * through the owning fragment.
 */
package com.zenrino.seal.Fragment.Workouts

import android.view.View
import com.zenrino.seal.Helper.SystemHelper
import com.zenrino.seal.R

class PoolLengthClickListener(val fragment: WorkoutSummaryFragment,
                              val options: Array<String>, val selected: Int): View.OnClickListener {
    override fun onClick(view: View?) {
        // The strings are read through the fragment, so the fragment must be attached when the
        // click arrives.
        SystemHelper.picker(  fragment.context, fragment.getString(R.string.select_pool_length),
                                fragment.getString(R.string.OK),
                                fragment.getString(R.string.Cancel),
                                options,
                                selected, PoolLengthPickerHandler(this)
        )
    }
}
