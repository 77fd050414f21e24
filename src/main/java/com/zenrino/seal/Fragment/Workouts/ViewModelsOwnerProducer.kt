package com.zenrino.seal.Fragment.Workouts

import androidx.fragment.app.Fragment

/**
 * Always hands back the fragment passed at construction, never another.
 */
internal class ViewModelsOwnerProducer(private val thisViewModels: Fragment) : () -> Fragment {
    override fun invoke(): Fragment {
        return thisViewModels
    }
}
