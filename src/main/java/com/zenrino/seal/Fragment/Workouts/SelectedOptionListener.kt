/*
 * Acts on a choice from a workout options dialog: index 0 exports the workout's raw seal file as a
 * CSV and shares it, and index 1 asks for an email address and shares the workout to that user.
 * When the seal file is not on the device, the S3 keys under the user's RAWDATA prefix are listed
 * on the IO dispatcher. The newest matching .seal object is then downloaded on the main thread
 * into the seal file's path, and the same export runs once the transfer completes. The progress
 * dialog is closed on completion, on a transfer error, on a failed listing, or when nothing
 * matches.
 */
package com.zenrino.seal.Fragment.Workouts

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.text.InputType
import android.util.Log

import androidx.core.content.FileProvider
import androidx.lifecycle.lifecycleScope

import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState
import com.zenrino.seal.CustomTypes.CustomProgressDialog
import com.zenrino.seal.Helper.alert
import com.zenrino.seal.Helper.prompt
import com.zenrino.seal.Helper.StorageHelper
import com.zenrino.seal.LocalDatabase.SealRaw
import com.zenrino.seal.R
import com.zenrino.seal.VideoChart.VideoChartActivity
import com.zenrino.seal.aws.AWSMobileClient

import java.text.DateFormat
import java.util.Date
import java.util.Locale

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * The order of options must match the indices handled below; any index other than 0 or 1 does
 * nothing.
 */
class SelectedOptionListener(private val options: Array<String>, private val context: Context, private val fragment: WorkoutSummaryFragment) : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface?, which: Int) {
        // Used only as the title of the email prompt in option 1.
        val selectedOption = options[which]

        when (which) {
            0 -> {
                val sealFile = fragment.mWorkout.getSealFile(context)
                // Defined once so that a file already on disk and a freshly downloaded file go
                // through the same export. If toCSV returns null, no chooser is shown.
                val processAndShare = {
                    sealFile.let { file ->
                        SealRaw(file).run {
                            loadHeader()
                            val csvFile = StorageHelper.csvFile(context, fragment.mWorkout.swimTime, fragment.mWorkout.syncTime)
                            toCSV(context, csvFile)?.let { csv ->
                                val contentUri = FileProvider.getUriForFile(context, "com.zenrino.seal.provider", csvFile)
                                val sendIntent = Intent(Intent.ACTION_SEND)
                                sendIntent.type = "text/csv"
                                val df = DateFormat.getDateInstance(DateFormat.LONG, Locale.getDefault())
                                // swimTime is in seconds, so it is multiplied by 1000 to give the
                                // milliseconds Date expects.
                                val title = fragment.getString(R.string.export_csv_subject, df.format(Date(fragment.mWorkout.swimTime * 1000)))
                                sendIntent.putExtra(Intent.EXTRA_SUBJECT, title)
                                sendIntent.putExtra(Intent.EXTRA_STREAM, contentUri)
                                fragment.startActivity(Intent.createChooser(sendIntent, options[which]))
                                csv
                            }
                        }
                    }
                }

                if (sealFile.exists()) {
                    processAndShare()
                } else {
                    // The text starts at 0.0 percent, and max of 100 lets progress take the
                    // percentage directly.
                    val downloadProgressDialog = CustomProgressDialog.show(context, fragment.getString(R.string.Downloading_data_from_cloud, 0.0), false)
                    downloadProgressDialog.max = 100

                    // Runs on IO because listObjectsV2 is a blocking network call on the calling
                    // thread.
                    fragment.lifecycleScope.launch(Dispatchers.IO) {
                        // get object list
                        val s3Client = AWSMobileClient.defaultMobileClient().amazonS3Client
                        // The trailing underscore keeps a swimTime of 12 from matching keys that
                        // begin with 123_.
                        // A listing that fails (offline, say) closes the dialog and is told, as a
                        // failed download is.
                        val listing = try {
                            s3Client.listObjectsV2("sealapp", "${fragment.mWorkout.userID}/RAWDATA/${fragment.mWorkout.swimTime}_")
                        } catch (e: Exception) {
                            downloadProgressDialog.dismiss()
                            fragment.alert(fragment.getString(R.string.Error), e.message ?: fragment.getString(R.string.err_Error_occurs), fragment.getString(R.string.OK))
                            return@launch
                        }

                        // get the newest file
                        val sealFiles = listing.objectSummaries.filter { summary -> summary.key.endsWith(".seal", true) }
                        // maxByOrNull gives null when no key ends in .seal, which falls through to
                        // the error branch below.
                        val newestOne = sealFiles.maxByOrNull { file -> file.lastModified }
                        newestOne?.let { obj ->
                            // then start download action
                            launch(Dispatchers.Main) {
                                // Stays indeterminate until the first progress callback gives real
                                // numbers.
                                downloadProgressDialog.isIndeterminate = true
                                AWSMobileClient.defaultMobileClient().getTransferUtility(context)
                                        .download("sealapp", obj.key, sealFile)
                                        .setTransferListener(object : TransferListener {
                                            override fun onStateChanged(id: Int, state: TransferState?) {
                                                // process file
                                                if (state?.equals(TransferState.COMPLETED) == true) {
                                                    downloadProgressDialog.dismiss()
                                                    processAndShare()
                                                }
                                            }

                                            override fun onProgressChanged(id: Int, bytesCurrent: Long, bytesTotal: Long) {
                                                // Works in double arithmetic, so 512 of 2048 bytes
                                                // gives 25.0, which is shown as text and truncated
                                                // to 25 for the bar.
                                                val percentage = (bytesCurrent * 100.0).div(bytesTotal)
                                                downloadProgressDialog.text = fragment.getString(R.string.Downloading_data_from_cloud, percentage)
                                                downloadProgressDialog.isIndeterminate = false
                                                downloadProgressDialog.progress = percentage.toInt()
                                            }

                                            override fun onError(id: Int, ex: Exception?) {
                                                downloadProgressDialog.dismiss()
                                                fragment.alert(fragment.getString(R.string.Error), ex?.message ?: fragment.getString(R.string.err_Error_occurs), fragment.getString(R.string.OK))
                                                Log.e(VideoChartActivity::class.simpleName, ex.toString())
                                            }
                                        })
                            }
                        } ?: run {
                            // Reached when the listing holds no .seal object, so the user gets the
                            // generic error message.
                            downloadProgressDialog.dismiss()
                            fragment.alert(fragment.getString(R.string.Error), fragment.getString(R.string.err_Error_occurs), fragment.getString(R.string.OK))
                        }
                    }
                }
            }
            1 -> {
                val msg = fragment.getString(R.string.share_workout_to_user_message)
                val ok = fragment.getString(R.string.OK)
                val cancel = fragment.getString(R.string.Cancel)
                // The email input type brings up an address keyboard; the entry is trimmed before
                // being passed to shareTo.
                fragment.prompt(selectedOption, msg, ok, cancel, InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS) { email ->
                    fragment.shareTo(email.trim().toString())
                }
            }
        }
    }
}
