package com.zenrino.seal.Fragment.Workouts

import android.content.Context
import androidx.transition.Transition

/**
 * Transition listener that starts observing the progress state once the transition has ended,
 * then leaves the transition.
 */
class WorkoutSummaryTransitionListener(val fragment: WorkoutSummaryFragment, val context: Context) : Transition.TransitionListener {

    override fun onTransitionStart(transition: Transition) {}

    override fun onTransitionEnd(transition: Transition) {
        transition.removeListener(this)
        if (fragment.view == null) {
            // the view is already gone, nothing to observe
            return
        }

        fragment.apply {
            // viewLifecycleOwner throws without a view, hence the check above; observing through
            // it drops the observer once the view is destroyed.
            viewModel.progressState.observe(viewLifecycleOwner, ProgressStateObserver(this, this@WorkoutSummaryTransitionListener.context))
        }
    }

    override fun onTransitionCancel(transition: Transition) {}

    override fun onTransitionPause(transition: Transition) {}

    override fun onTransitionResume(transition: Transition) {}
}
