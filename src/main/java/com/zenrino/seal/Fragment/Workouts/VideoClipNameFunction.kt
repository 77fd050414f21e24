/*
 * Maps a VideoClip to its file's name, as a java.util.function.Function.
 */
package com.zenrino.seal.Fragment.Workouts

import com.zenrino.seal.LocalDatabase.VideoClip

import java.util.function.Function

object VideoClipNameFunction : Function<VideoClip, String> {
    override fun apply(t: VideoClip): String {
        return t.file.name
    }
}
