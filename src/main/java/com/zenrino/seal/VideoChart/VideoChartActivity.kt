/*
 * Opens a workout described by Intent extras and hands it to VideoChartViewModel to load, then
 * mirrors the model's LiveData. Download progress drives a progress dialog, and the transfer state
 * either dismisses it or shows an error and closes the screen. Each emitted list of video clips
 * gets its thumbnails loaded. The back button pops a fragment if one is stacked; otherwise it
 * returns RESULT_OK with whether the workout was modified. The screen stays immersive because the
 * system bars are hidden again whenever the window regains focus.
 */
package com.zenrino.seal.VideoChart

import android.content.Intent
import android.os.Bundle
import android.text.format.Formatter
import android.view.View
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState
import com.google.android.material.button.MaterialButton
import com.zenrino.seal.CustomTypes.CustomProgressDialog
import com.zenrino.seal.Helper.alert
import com.zenrino.seal.R

import java.io.File

class VideoChartActivity: AppCompatActivity() {

    /**
     * Intent extra keys shared with callers; ARG_FILE's key string is "ARG_FILE_PATH", so callers
     * must use the constant, not its name.
     */
    companion object {
        const val ARG_USER_ID = "ARG_USER_ID"
        const val ARG_SWIM_TIME = "ARG_SWIM_TIME"
        const val ARG_FILE = "ARG_FILE_PATH"
        const val ARG_COPIED_FROM = "ARG_COPIED_FROM"
        const val ARG_VIDEO_OFFSET_MAP = "ARG_VIDEO_OFFSET_MAP"

        const val ARG_IS_WORKOUT_MODIFIED = "ARG_IS_WORKOUT_MODIFIED"

        const val REQUEST_CODE = 0
    }

    /**
     * Scoped to this activity by viewModels(), so it survives configuration changes along with its
     * download state.
     */
    private val viewModel: VideoChartViewModel by viewModels()

    /**
     * Stays null until the first non-null progress value, then is reused for later updates.
     */
    private var progressDialog: CustomProgressDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_video_chart)

        findViewById<MaterialButton>(R.id.btnBack).setOnClickListener {
            // Stacked fragments are popped first; only an empty back stack finishes the activity
            // with a result.
            if (supportFragmentManager.backStackEntryCount > 0) {
                supportFragmentManager.popBackStackImmediate()
            } else {
                val intent = Intent()
                intent.putExtra(ARG_IS_WORKOUT_MODIFIED, viewModel.isWorkoutModified)
                setResult(RESULT_OK, intent)
                finish()
            }
        }

        val userId = intent.getStringExtra(ARG_USER_ID)
        // The -1 default marks a missing time, which the check below rejects.
        val swimTime = intent.getLongExtra(ARG_SWIM_TIME, -1)
        val file = intent.getSerializableExtra(ARG_FILE) as? File
        val copiedFrom = intent.getStringExtra(ARG_COPIED_FROM)

        // A missing or mistyped map falls back to an empty one, so loading proceeds without
        // offsets.
        val videoOffsetMap = intent.getSerializableExtra(ARG_VIDEO_OFFSET_MAP) as? HashMap<String, Float> ?: HashMap()

        // User id, time and file are required; copiedFrom may stay null.
        if (userId == null || swimTime < 0 || file == null) {
            alert(
                getString(R.string.Error),
                "Cannot open workout",
                getString(R.string.OK)
            )
            finish()
            // Returning here keeps loading and the observers below from starting on a finishing
            // activity.
            return
        }

        viewModel.loadSealFile(userId, swimTime, file, copiedFrom, videoOffsetMap)

        viewModel.downloadProgress.observe(this) { progress ->
            if (progress != null) {
                if (progressDialog == null) {
                    progressDialog =
                        CustomProgressDialog.show(
                            this,
                            "Downloading data...",
                            false
                        ).apply {
                            // The dialog stays indeterminate until a usable total arrives.
                            isIndeterminate = true
                            max = 100
                        }
                }
                progressDialog?.run {
                    // The dialog updates only for partial progress with a known total. For
                    // example, 5,000,000 of 20,000,000 bytes gives 25.0% and progress 25. A
                    // finished or zero-total value leaves the dialog unchanged.
                    if (progress.first < progress.second && progress.second > 0) {
                        if (isIndeterminate) {
                            isIndeterminate = false
                        }
                        val percentage = progress.first * 100.0 / progress.second
                        this.progress = percentage.toInt()
                        text = (
                            String.format(
                                "Downloading data (%.1f%%)\n%s/%s",
                                percentage,
                                Formatter.formatShortFileSize(
                                    this@VideoChartActivity,
                                    progress.first
                                ),
                                Formatter.formatShortFileSize(
                                    this@VideoChartActivity,
                                    progress.second
                                )
                            )
                        )
                    }
                }
            }
        }

        viewModel.downloadState.observe(this) { state ->
            if (state != null) {
                when (state) {
                    TransferState.COMPLETED -> {
                        progressDialog?.dismiss()
                    }
                    // The activity closes only after the error alert is acknowledged; other states
                    // are ignored.
                    TransferState.FAILED -> {
                        progressDialog?.dismiss()
                        alert(
                            getString(R.string.Error),
                            "Fail to download data",
                            getString(R.string.OK)
                        ) {
                            finish()
                        }
                    }
                    else -> {}
                }
            }
        }

        // Thumbnails load synchronously here for every clip each time the list is emitted.
        viewModel.videoClips.observe(this) {
            it.forEach { clip ->
                clip.loadThumbnail()
            }
        }
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Regaining focus, for example after a dialog closes, can bring the bars back, so they are
        // hidden again.
        if (hasFocus) {
            hideSystemUI()
        }
    }

    private fun hideSystemUI() {
        // Hides the status and navigation bars and lays content out as if they were absent, so it
        // doesn't shift. A swipe reveals the bars only temporarily.
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_FULLSCREEN
    }
}
