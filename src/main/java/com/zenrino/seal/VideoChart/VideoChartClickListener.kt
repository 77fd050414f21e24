/*
 * Handles taps from the video library list on behalf of a VideoChartFragment, reading and changing
 * that fragment's playback position, clip list, control mode and lock flag. Play and
 * edit-timestamp actions move playback to a clip's start. Edit-timestamp then switches the
 * fragment into timestamp editing. A picked file is imported on the IO dispatcher: it is copied
 * into storage under times derived from the current position, then, back on Main, the clips are
 * reloaded and the new clip is opened for editing. Each action pauses playback first.
 */
package com.zenrino.seal.VideoChart

import android.media.MediaMetadataRetriever
import android.net.Uri
import android.util.Log
import androidx.lifecycle.lifecycleScope
import com.zenrino.seal.CustomTypes.CustomProgressDialog
import com.zenrino.seal.Helper.StorageHelper
import com.zenrino.seal.Helper.alert
import com.zenrino.seal.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.FileOutputStream
import kotlin.math.roundToLong

class VideoChartClickListener(private val fragment: VideoChartFragment): VideoLibraryFragment.VideoClickListener {
    override fun onPlayClicked(position: Int) {
        fragment.pause()
        fragment.seekTo(this, fragment.videoClips[position].startTime)
        fragment.play()
    }

    override fun onDeleteClicked(position: Int) {

    }

    override fun onEditTimestampClicked(position: Int) {
        fragment.pause()

        // Seeks only when another clip is current, so the playback position is kept when the user
        // edits the clip already showing.
        if (fragment.currentVideoIndex != position) {
            fragment.seekTo(this, fragment.videoClips[position].startTime)
        }
        val videoClip = fragment.currentVideoClip
        if (videoClip != null) {
            // Saves the clip's start time before timestamp editing begins.
            fragment.currentVideoOriginalStartTime = videoClip.startTime
            fragment.isLockingVideo = false
            fragment.controlMode = VideoChartFragment.ControlMode.EDIT_TIMESTAMP
        }
    }

    override fun onVideoFilePicked(uri: Uri) {
        fragment.pause()
        val swimTime = fragment.viewModel.swimTime ?: return
        // Both parts are scaled by 1000 and summed; for example, swimTime 5 and currentPosition
        // 2.5 give 5000 + 2500 = 7500.
        val startTime = swimTime * 1000 + (fragment.currentPosition * 1000).roundToLong()
        val context = fragment.context ?: return
        val dialog = CustomProgressDialog.show(context, fragment.getString(R.string.adding_video), false)
        fragment.lifecycleScope.launch(Dispatchers.IO) {
            val inputStream = context.contentResolver.openInputStream(uri)
            if (inputStream == null) {
                withContext(Dispatchers.Main) {
                    dialog.dismiss()
                    fragment.alert(fragment.getString(R.string.Error), fragment.getString(R.string.cannot_open_file), fragment.getString(
                        R.string.OK))
                }
                return@launch
            }

            try {
                // A file that is not readable media throws here, and is reported below.
                val metaDataRetriever = MediaMetadataRetriever()
                metaDataRetriever.setDataSource(context, uri)
                // A missing duration counts as 0, so endTime then equals startTime.
                val duration = metaDataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLong() ?: 0L
                val endTime = startTime + duration
                // The target file is chosen from the clip's start and end times.
                val videoFile = StorageHelper.videoFile(context, startTime, endTime, null)
                FileOutputStream(videoFile).use { outputStream ->
                    inputStream.copyTo(outputStream)
                }
                withContext(Dispatchers.Main) {
                    fragment.viewModel.reloadVideoClips()
                    // Seeking after the reload makes currentVideoClip refer to the clip list that
                    // now includes the imported file.
                    fragment.seekTo(this, fragment.currentPosition)

                    val videoClip = fragment.currentVideoClip
                    dialog.dismiss()
                    // Edit mode is entered only if a clip exists at the current position;
                    // otherwise the dialog is simply dismissed.
                    if (videoClip != null) {
                        fragment.currentVideoOriginalStartTime = videoClip.startTime
                        fragment.isLockingVideo = false
                        fragment.controlMode = VideoChartFragment.ControlMode.EDIT_TIMESTAMP
                        fragment.alert(fragment.getString(R.string.video_added_title), fragment.getString(R.string.video_added_message), fragment.getString(R.string.OK))
                    }
                }
            } catch (e: Exception) {
                // Catches failures from reading the media metadata, creating the file or copying
                // it, and shows their message on Main.
                Log.e(VideoChartFragment::class.simpleName, e.toString())
                withContext(Dispatchers.Main) {
                    dialog.dismiss()
                    fragment.alert(fragment.getString(R.string.Error), e.localizedMessage, fragment.getString(R.string.OK))
                }
            }
        }
    }
}
