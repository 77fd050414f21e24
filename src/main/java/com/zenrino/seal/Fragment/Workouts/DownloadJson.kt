/*
 * Fetches a finished workout's newest raw-data JSON from the "sealapp" S3 bucket and feeds it into
 * the fragment's summary flow. The suspend extension lists objects under the workout's user and
 * swim-time prefix, picks the latest .json key and starts a TransferUtility download into the
 * workout's data path. The listener then updates the shared progress dialog. On completion it
 * summarizes the workout and calls onDownloadComplete, and on failure it shows a blocking error
 * dialog. UI work from the callbacks is posted to lifecycleScope on the main dispatcher.
 */
package com.zenrino.seal.Fragment.Workouts

import android.app.AlertDialog
import android.content.Context
import android.util.Log
import androidx.lifecycle.lifecycleScope
import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState
import com.amazonaws.services.s3.model.S3ObjectSummary
import com.zenrino.seal.CustomTypes.CustomProgressDialog
import com.zenrino.seal.R
import com.zenrino.seal.aws.AWSMobileClient
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal suspend fun WorkoutSummaryFragment.downloadJson(context: Context, progressDialog: CustomProgressDialog) {

    // Workouts in any other status are left alone: no listing, no download, and the progress
    // dialog is not touched.
    if (mWorkout.status == "DONE") {
        // download json file from cloud
        val prefix = "${mWorkout.userID}/RAWDATA/${mWorkout.swimTime}_"
        val s3Client = AWSMobileClient.defaultMobileClient().amazonS3Client
        val result = s3Client.listObjects("sealapp", prefix)
        val keys = result.objectSummaries
        // Only names ending in .json count, and the one with the newest lastModified wins; with no
        // match latestJsonFile is null and nothing further happens.
        val latestJsonFile: S3ObjectSummary? = keys.filter { it.key.matches(".*\\.json$".toRegex()) }.maxByOrNull { it.lastModified }
        if (latestJsonFile != null) {
            val file = File(mWorkout.getDataPath(context))
            val transferUtility = AWSMobileClient.defaultMobileClient().getTransferUtility(context)
            val observer = transferUtility.download("sealapp", latestJsonFile.key, file)
            Log.d(WorkoutSummaryFragment.TAG, "Start download file: ${latestJsonFile.key}")
            // Kept for the log lines in the callbacks.
            val key = latestJsonFile.key

            observer.setTransferListener(object : TransferListener {
                override fun onStateChanged(id: Int, state: TransferState) {
                    if (state == TransferState.COMPLETED) {
                        Log.d(WorkoutSummaryFragment.TAG, "Completed download file: $key")
                        mWorkout.summarizeWorkout(context)
                        // Captured because inside the launch block this would no longer refer to
                        // the listener.
                        val listener = this
                        lifecycleScope.launch(Dispatchers.Main) {
                            onDownloadComplete(listener)
                        }
                    } else if (state == TransferState.FAILED) {
                        Log.e(WorkoutSummaryFragment.TAG, "Failed download file: $key")
                        val dialog = AlertDialog.Builder(context)
                            .setMessage(getString(R.string.Fail_downloading_swim_data))
                            .setNeutralButton(getString(R.string.OK), failedDialogOkListener(this))
                            .create()
                        // The dialog can only be closed through its OK button, whose listener
                        // receives this transfer listener.
                        dialog.setCanceledOnTouchOutside(false)
                        dialog.setCancelable(false)

                        lifecycleScope.launch(Dispatchers.Main) {
                            dialog.show()
                        }
                    }
                }

                override fun onProgressChanged(id: Int, bytesCurrent: Long, bytesTotal: Long) {
                    Log.e(WorkoutSummaryFragment.TAG, "Download JSON file progress $bytesCurrent/$bytesTotal")
                    // For example 512 of 2048 bytes gives 25.0; a bytesTotal of 0 gives NaN, which
                    // toInt turns into 0.
                    val progressPercent = bytesCurrent * 100.0 / bytesTotal
                    lifecycleScope.launch(Dispatchers.Main) {
                        progressDialog.isIndeterminate = false
                        progressDialog.text = getString(R.string.Downloading_data_from_cloud, progressPercent)
                        progressDialog.progress = progressPercent.toInt()
                    }
                }

                // Errors are only logged here; the user-facing dialog comes from the FAILED state.
                override fun onError(id: Int, ex: Exception) {
                    Log.e(WorkoutSummaryFragment.TAG, "S3Error:${ex.message}")
                }
            })
        }

    }
}
