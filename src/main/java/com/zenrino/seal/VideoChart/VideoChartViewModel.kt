/*
 * Gets a swim's raw sensor file, downloading it from the "sealapp" S3 bucket when it is not on
 * disk, then parses it and publishes its datasets and video clips as LiveData. loadSealFile stores
 * the swim parameters, then either parses the existing file at once or lists the bucket on the IO
 * dispatcher, picks the newest .seal object and starts a transfer on the main thread. That
 * transfer's listener feeds downloadState and downloadProgress, and on completion it renames the
 * side file and parses it. reloadVideoClips reuses the parsed file, so it does nothing until a
 * load has finished.
 */
package com.zenrino.seal.VideoChart

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState
import com.zenrino.seal.LocalDatabase.SealRaw
import com.zenrino.seal.LocalDatabase.VideoClip
import com.zenrino.seal.aws.AWSMobileClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.io.File

class VideoChartViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Stays null until loadSealRaw has parsed a file, which is what makes reloadVideoClips a no-op
     * before then.
     */
    private var sealRaw: SealRaw? = null
    var isWorkoutModified = false
    var swimTime: Long? = null
    var copiedFrom: String? = null
    /**
     * Passed to lookupVideoClips. loadSealFile replaces it with the caller's own map rather than a
     * copy, so later edits by the caller take effect on the next reload.
     */
    var videoOffsetMap = HashMap<String, Float>()

    /**
     * Holds (bytesCurrent, bytesTotal). It is null until a download starts and reset to (0, 0)
     * when one does.
     */
    private val _downloadProgress by lazy {
        MutableLiveData<Pair<Long, Long>>().apply {
            value = null
        }
    }
    val downloadProgress: LiveData<Pair<Long, Long>> = _downloadProgress

    /**
     * Starts as UNKNOWN and becomes COMPLETED straight away when the file is already on disk.
     */
    private val _downloadState by lazy {
        MutableLiveData<TransferState>().apply {
            value = TransferState.UNKNOWN
        }
    }
    val downloadState: LiveData<TransferState> = _downloadState

    /**
     * Recomputes only the clips from the current copiedFrom and offsets, without reading the body
     * again.
     */
    fun reloadVideoClips() {
        sealRaw?.let {
            _videoClips.value = it.lookupVideoClips(getApplication(), this.copiedFrom, videoOffsetMap)
        }
    }

    /**
     * Reads the header before the full body, then sets both LiveData values with setValue.
     */
    private fun loadSealRaw(rawFile: File) {
        sealRaw = SealRaw(rawFile).also {
            it.loadHeader()

            _datasets.value = it.fullyLoadBody()
            _videoClips.value = it.lookupVideoClips(getApplication(), this.copiedFrom, videoOffsetMap)
        }
    }

    fun loadSealFile(userId: String, swimTime: Long, sealRawFile: File, copiedFrom: String?, videoOffsetMap: HashMap<String, Float>) {
        this.swimTime = swimTime
        this.copiedFrom = copiedFrom
        this.videoOffsetMap = videoOffsetMap
        if (sealRawFile.exists()) {
            // Set before parsing, so observers see completion even though no transfer ran.
            _downloadState.value = TransferState.COMPLETED
            loadSealRaw(sealRawFile)
        } else {
            _downloadProgress.value = Pair(0L, 0L)
            val s3bucket = "sealapp"
            // The bucket listing is a blocking network call, so it runs off the main thread.
            viewModelScope.launch(Dispatchers.IO) {
                val s3Client = AWSMobileClient.defaultMobileClient().amazonS3Client
                // Key prefix, e.g. userId "abc" and swimTime 42 give "abc/RAWDATA/42_", so only
                // keys for that exact time match.
                val path = userId + "/RAWDATA/" + swimTime + "_"
                // Offline or a failed request gives no list, reported below as a failed download.
                val list = try {
                    s3Client.listObjectsV2(s3bucket, path)
                } catch (e: Exception) {
                    Log.e(VideoChartActivity::class.simpleName, e.toString())
                    null
                }
                // Most recently modified .seal object for this swim
                val summary = list?.objectSummaries?.filter { s -> s.key.endsWith(".seal", true) }?.maxByOrNull { s -> s.lastModified }
                // Without a list or a .seal object, the download is reported as failed.
                if (summary != null) {
                    val key = summary.key
                    // The download goes to a side file, renamed once complete, so an interrupted
                    // one never stands as the local file (a later download resumes the side file).
                    val partFile = File(sealRawFile.path + ".part")

                    // Back on the main thread, so the listener's setValue calls and the transfer
                    // start happen there.
                    launch(Dispatchers.Main) {
                        AWSMobileClient.defaultMobileClient().getTransferUtility(getApplication())
                            .download(s3bucket, key, partFile).setTransferListener(object : TransferListener {
                                override fun onStateChanged(
                                    id: Int,
                                    newState: TransferState
                                ) {
                                    _downloadState.value = newState
                                    if (newState == TransferState.COMPLETED) {
                                        partFile.renameTo(sealRawFile)
                                        loadSealRaw(sealRawFile)
                                    }
                                }

                                override fun onProgressChanged(
                                    id: Int,
                                    bytesCurrent: Long,
                                    bytesTotal: Long
                                ) {
                                    // Forwards the raw byte counts; a consumer derives any
                                    // percentage itself.
                                    _downloadProgress.value = Pair(bytesCurrent, bytesTotal)
                                }

                                override fun onError(id: Int, ex: Exception?) {
                                    // Forces FAILED even if onStateChanged reports a different
                                    // state.
                                    _downloadState.value = TransferState.FAILED
                                    Log.e(VideoChartActivity::class.simpleName, ex.toString())
                                }

                            })
                    }
                } else {
                    // postValue, because this branch still runs on the IO dispatcher.
                    _downloadState.postValue(TransferState.FAILED)
                }
            }
        }
    }

    /**
     * Declared after the public properties, but those initializers force the lazy value during
     * construction, so it starts as an empty list.
     */
    private val _datasets by lazy {
        MutableLiveData<ArrayList<SealRaw.SensorDataset>>().apply {
            value = ArrayList()
        }
    }
    val datasets: LiveData<ArrayList<SealRaw.SensorDataset>> = _datasets

    /**
     * Likewise empty until loadSealRaw or reloadVideoClips replaces it.
     */
    private val _videoClips by lazy {
        MutableLiveData<ArrayList<VideoClip>>().apply {
            value = ArrayList()
        }
    }
    val videoClips: LiveData<ArrayList<VideoClip>> = _videoClips
}
