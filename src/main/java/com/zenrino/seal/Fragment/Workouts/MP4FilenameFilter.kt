/*
 * Accepts directory entries whose names end in .mp4 in any case, so "Clip.MP4" passes.
 */
package com.zenrino.seal.Fragment.Workouts

import java.io.File
import java.io.FilenameFilter
import java.util.Locale

internal object MP4FilenameFilter : FilenameFilter {
    override fun accept(dir: File?, name: String?): Boolean {
        return name!!.toLowerCase(Locale.ROOT).endsWith(".mp4")
    }
}
