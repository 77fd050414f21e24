/*
 * Takes the index picked in the pool-length dialog and runs the fragment's updatePoolLength with
 * it in a coroutine.
 */
package com.zenrino.seal.Fragment.Workouts

import androidx.lifecycle.lifecycleScope
import com.zenrino.seal.Helper.SystemHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class PoolLengthPickerHandler(private val listener: PoolLengthClickListener): SystemHelper.PickerHandler {
    override fun selected(selectedId: Int) {
        // lifecycleScope ties the update to the fragment's lifecycle, and the IO dispatcher keeps
        // the remote load and save off the main thread.
        listener.fragment.lifecycleScope.launch(Dispatchers.IO) {
            listener.fragment.updatePoolLength(selectedId)
        }
    }
}
