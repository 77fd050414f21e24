/*
 * Downloads a set of S3 video keys into the workout's video directory while one progress dialog
 * reports their combined progress. Each key gets its own TransferUtility download and listener.
 * All the listeners share two arrays indexed by the key's position, one holding bytes received and
 * one marking the transfer finished. Progress is the sum of received bytes against the
 * caller-supplied totalSize, and the dialog is dismissed once every transfer has reached a final
 * state.
 */
package com.zenrino.seal.Fragment.Workouts

import android.content.Context
import android.util.Log
import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState
import com.google.android.material.snackbar.Snackbar
import com.zenrino.seal.CustomTypes.CustomProgressDialog
import com.zenrino.seal.Helper.StorageHelper
import com.zenrino.seal.R
import com.zenrino.seal.aws.AWSMobileClient
import java.io.File
import kotlin.math.roundToInt

suspend fun WorkoutSummaryFragment.downloadVideoFromCloud(context: Context, keys: List<String>, totalSize: Long) {
    val progressDialog = CustomProgressDialog.create(context, getString(R.string.Downloading_data_from_cloud, 0.0), false)
    progressDialog.max = 100
    progressDialog.min = 0
    // Stays indeterminate until the first progress callback arrives.
    progressDialog.isIndeterminate = true
    progressDialog.show()

    val transferUtility = AWSMobileClient.defaultMobileClient().getTransferUtility(context)
    // Both arrays have one slot per key, so index i in a listener always refers to that key's
    // entry.
    val downloadedSizes = keys.map{ 0L }.toLongArray()
    val done = keys.map { false }.toBooleanArray()

    keys.forEachIndexed { i, key ->
        // download video file
        val dir = StorageHelper.videoDir(context, mWorkout.copiedFromUserID)
        // The local file takes the last segment of the key, e.g. a/b/clip.mp4 becomes clip.mp4.
        val filename = key.split("/").last()
        val file = File(dir, filename)
        transferUtility.download("sealapp", key, file, object: TransferListener {
            override fun onError(id: Int, ex: Exception?) {
                Log.e(WorkoutSummaryFragment.TAG, ex.toString())
                if (!isDetached) {
                    view?.let { Snackbar.make(it, getString(R.string.video_download_error, file.name), Snackbar.LENGTH_LONG).show() }
                }
            }

            override fun onProgressChanged(id: Int, bytesCurrent: Long, bytesTotal: Long) {
                downloadedSizes[i] = bytesCurrent
                progressDialog.isIndeterminate = false
                val totalBytesCurrent = downloadedSizes.reduce { a, b -> a + b }
                // For example, files at 30 and 20 bytes with a totalSize of 100 give 50.0 percent.
                val totalProgressPercent = totalBytesCurrent * 100.0 / totalSize
                progressDialog.text = getString(R.string.Downloading_data_from_cloud, totalProgressPercent)
                progressDialog.progress = totalProgressPercent.roundToInt()
            }

            override fun onStateChanged(id: Int, state: TransferState?) {
                // Failed and canceled transfers count as finished, so the dialog still closes when
                // some downloads do not succeed.
                if (state == TransferState.COMPLETED || state == TransferState.FAILED || state == TransferState.CANCELED) {
                    done[i] = true
                }
                if (state == TransferState.COMPLETED && !isDetached) {
                    view?.let { Snackbar.make(it, getString(R.string.video_download_done, file.name), Snackbar.LENGTH_LONG).show() }
                }
                if (done.reduce { a, b -> a && b }) {
                    // all download done
                    progressDialog.dismiss()
                }
            }
        })
    }
}
