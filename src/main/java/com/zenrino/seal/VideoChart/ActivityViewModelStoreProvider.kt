/*
 * Returns the host activity's ViewModelStore on each call; requireActivity throws if no activity
 * is attached.
 */
package com.zenrino.seal.VideoChart

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelStore

class ActivityViewModelStoreProvider(private val fragment: Fragment) :
    () -> ViewModelStore {
    override fun invoke() = fragment.requireActivity().viewModelStore
}
