/*
 * Compares a workout's cloud video keys with the MP4 files already in its local video directory,
 * asks S3 for the size of each missing object, and, if any has content, asks the user on the main
 * thread whether to download them. Matching uses file names only: the last path segment of each
 * key against the local file names.
 */
package com.zenrino.seal.Fragment.Workouts

import android.text.format.Formatter
import android.util.Log
import com.amazonaws.services.s3.model.ObjectMetadata
import com.zenrino.seal.Helper.StorageHelper
import com.zenrino.seal.Helper.confirm
import com.zenrino.seal.R
import com.zenrino.seal.aws.AWSMobileClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal suspend fun WorkoutSummaryFragment.checkCloudVideo(scope: CoroutineScope) {
    if (mWorkout.videoS3Keys.isNullOrEmpty()) return
    val keys = mWorkout.videoS3Keys

    // A key such as "a/b/clip.mp4" becomes "clip.mp4", and duplicate names collapse into one set
    // entry.
    val keyNames = keys?.map { it.split("/").last() }?.toHashSet()
    val context = this.context ?: return
    val videoDir = StorageHelper.videoDir(
        context,
        mWorkout.copiedFromUserID
    )
    // listFiles returns null for a missing or unreadable directory, which is treated here as
    // having no local files.
    val localFileNames = (videoDir.listFiles(MP4FilenameFilter))?.map {
        it.name
    }?.toHashSet() ?: emptySet()

    val keysNotInLocal = keyNames?.subtract(localFileNames)
    // The full keys are kept, not just their names, so the download receives the complete S3 path.
    val keysToDownload = keys?.filter {
        keysNotInLocal?.contains(it.split("/").last()) == true
    }

    if (keysToDownload.isNullOrEmpty()) return

    Log.d(WorkoutSummaryFragment.TAG, "keysToDownload " + keysToDownload.joinToString(", "))

    val awsMobileClient = AWSMobileClient.defaultMobileClient()
    val s3 = awsMobileClient.amazonS3Client

    // The sizes of all keys whose metadata loads are summed, including zero-length ones, but only
    // keys above zero bytes are offered. A failed lookup is logged and skipped.
    var sumContentLength = 0L
    val availableKeys = ArrayList<String>()
    for (key in keysToDownload) {
        try {
            val metadata: ObjectMetadata = s3.getObjectMetadata("sealapp", key)
            sumContentLength += metadata.contentLength
            if (metadata.contentLength > 0) availableKeys.add(key)
        } catch (e: java.lang.Exception) {
            Log.e(WorkoutSummaryFragment.TAG, e.toString())
        }
    }

    if (availableKeys.count() > 0) {
        // The dialog is posted to the main dispatcher because the metadata lookups above block
        // whatever thread runs this function.
        scope.launch(Dispatchers.Main) {
            val readableBytes = Formatter.formatShortFileSize(context, sumContentLength)
            confirm(
                this@checkCloudVideo,
                getString(R.string.confirm_video_download_title),
                getString(R.string.confirm_video_download_message, readableBytes),
                getString(R.string.Yes),
                getString(R.string.No),
                { ok: Boolean ->
                    if (ok) {
                        downloadVideoFromCloud(availableKeys, sumContentLength)
                    }
                }
            )
        }
    }
}
