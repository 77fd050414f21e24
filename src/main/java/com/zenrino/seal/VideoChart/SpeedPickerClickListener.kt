/*
 * Opens a picker of five playback speeds with the current one selected. Choosing a speed stores it
 * on the fragment and relabels the speed button. If video is playing, playback is restarted so the
 * new speed applies.
 */
package com.zenrino.seal.VideoChart

import android.view.View
import com.google.android.material.button.MaterialButton
import com.zenrino.seal.Helper.picker
import com.zenrino.seal.R

internal class SpeedPickerClickListener(private val fragment: VideoChartFragment) :
    View.OnClickListener {

    override fun onClick(view: View) {
        val speeds = arrayOf(0.1f, .25f, .5f, .75f, 1f)
        // A current speed that is not in the list, such as 2.0, gives index −1 and falls back to
        // index 4, the 1× entry.
        fragment.picker(
            title = fragment.getString(R.string.playback_speed),
            okText = fragment.getString(R.string.OK),
            cancelText = fragment.getString(R.string.Cancel),
            values = speeds.map<Float, CharSequence> { "${it}×" }.toTypedArray(),
            initialValue = speeds.indexOf(fragment.playbackSpeed).takeIf { it >= 0 } ?: 4,
            okCallback = { which ->
                val speed = speeds[which]
                fragment.playbackSpeed = speed
                fragment.view!!
                    .findViewById<MaterialButton>(R.id.btnPlaybackSpeed)
                    .text = "${speed}×"
                if (fragment.isPlaying) {
                    // Pausing and then playing again makes playback resume at the new speed.
                    fragment.pause()
                    fragment.play()
                }
            }
        )
    }
}
