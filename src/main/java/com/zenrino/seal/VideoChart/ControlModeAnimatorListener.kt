/*
 * Sets the view to GONE only when the animation ends, so the outgoing animation finishes before
 * the view stops taking layout space.
 */
package com.zenrino.seal.VideoChart

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.view.View

internal class ControlModeAnimatorListener(private val view: View) :
    AnimatorListenerAdapter() {

    override fun onAnimationEnd(animation: Animator?) {
        super.onAnimationEnd(animation)
        view.visibility = View.GONE
    }
}
