/*
 * Returns the host activity's default ViewModel factory on each call; throws if the fragment is
 * unattached.
 */
package com.zenrino.seal.VideoChart

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider

class ActivityViewModelFactoryProvider(private val fragment: Fragment) :
    () -> ViewModelProvider.Factory {
    override fun invoke() = fragment.requireActivity().defaultViewModelProviderFactory
}
