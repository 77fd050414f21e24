/*
 * Builds a ViewModelStore on each call by invoking the owner producer and casting its result to
 * ViewModelStoreOwner. A result that is not an owner throws ClassCastException.
 */
package com.zenrino.seal.Fragment.Workouts

import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner

internal class ViewModelStoreProducer(val ownerProducer: () -> Any) :
    () -> ViewModelStore {
    override fun invoke(): ViewModelStore {
        return (ownerProducer() as ViewModelStoreOwner).viewModelStore
    }
}
