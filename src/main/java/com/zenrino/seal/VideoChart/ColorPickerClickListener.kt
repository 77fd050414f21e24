/*
 * Opens a colour picker dialog with the drawing surface's current colour selected. On confirm, it
 * puts the chosen colour on the surface and refreshes the fragment's drawing mode.
 */
package com.zenrino.seal.VideoChart

import android.view.View
import com.zenrino.seal.R
import com.thebluealliance.spectrum.SpectrumDialog

internal class ColorPickerClickListener(private val fragment: VideoChartFragment) :
    View.OnClickListener {

    override fun onClick(view: View) {
        // A new dialog is built on each click and shown through the parent fragment manager,
        // tagged with its class name.
        SpectrumDialog.Builder(fragment.context)
            .setTitle(R.string.color_picker_title)
            .setNegativeButtonText(R.string.Cancel)
            .setColors(R.array.video_chart_paint_colors)
            .setSelectedColor(
                fragment.view!!.findViewById<DrawingSurface>(R.id.drawingSurface)
                    .color
            )
            .setOnColorSelectedListener { positiveResult, color ->
                if (positiveResult) {
                    // Cancelling gives positiveResult false, so the surface keeps its colour.
                    fragment.view!!.findViewById<DrawingSurface>(R.id.drawingSurface)
                        .color = color
                    fragment.refreshDrawingMode()
                }
            }
            .build()
            .show(
                fragment.parentFragmentManager.beginTransaction(),
                SpectrumDialog::class.java.simpleName
            )
    }
}
