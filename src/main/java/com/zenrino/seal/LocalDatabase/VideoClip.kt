/*
 * Holds one video segment's file, start, length and frame size, plus a thumbnail filled on demand
 * and an optional upload progress. Both are declared in the class body, so they are left out of
 * the data class's equals, hashCode and copy.
 */
package com.zenrino.seal.LocalDatabase

import android.graphics.Bitmap
import android.media.ThumbnailUtils
import android.os.Build
import android.provider.MediaStore
import android.util.Size

import java.io.File

data class VideoClip(
    var file: File,
    var startTime: Float,
    var duration: Float,
    var width: Int,
    var height: Int
) {
    var thumbnail: Bitmap? = null

    var uploadProgress: Double? = null

    val endTime: Float
        get() = startTime + duration

    fun loadThumbnail() {
        // From Q onward this asks for a 320x180 thumbnail by File. Older versions use the
        // deprecated path-based call with MINI_KIND.
        thumbnail = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ThumbnailUtils.createVideoThumbnail(file, Size(320, 180), null)
        } else {
            @Suppress("DEPRECATION")
            ThumbnailUtils.createVideoThumbnail(
                file.absolutePath, MediaStore.Images.Thumbnails.MINI_KIND
            )
        }
    }
}
