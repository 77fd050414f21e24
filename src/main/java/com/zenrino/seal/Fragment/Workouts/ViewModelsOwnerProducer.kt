/*
 * A function object that returns the same fragment it was constructed with on every call.
 */
package com.zenrino.seal.Fragment.Workouts

import androidx.fragment.app.Fragment

internal class ViewModelsOwnerProducer(private val fragment: Fragment) : () -> Fragment {
    override fun invoke(): Fragment {
        return fragment
    }
}
