/*
 * Loads a workout for the summary screen and reports progress through LiveData. loadWorkout first
 * tries summarizeWorkout on the device; if that fails, downloadJson lists the workout's raw-data
 * prefix in S3, downloads the newest JSON and summarizes again. Alongside this, the name of the
 * user the workout was copied from is resolved, from the workout or from DynamoDB, into
 * copiedFromName. Work runs on IO coroutines, and every LiveData write goes through
 * Dispatchers.Main except the first state change in loadWorkout.
 */
package com.zenrino.seal.Fragment.Workouts

import android.app.Application
import android.net.Uri
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState
import com.amazonaws.services.s3.model.S3ObjectSummary
import com.zenrino.seal.LocalDatabase.Workout
import com.zenrino.seal.aws.AWSMobileClient
import com.zenrino.seal.aws.DynamoDB.MarlinUserTable
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class WorkoutSummaryViewModel(application: Application) : AndroidViewModel(application) {

    companion object {
        private val TAG = WorkoutSummaryViewModel::class.simpleName
    }

    /**
     * LOCAL while the device summary is tried, CLOUD while the JSON is fetched, CLOUD_ERROR when
     * listing or transfer fails, DONE once the workout is posted.
     */
    enum class ProgressState {
        LOCAL, CLOUD, CLOUD_ERROR, DONE
    }

    /**
     * Sets LiveData values directly before launching, so it must be called on the main thread.
     */
    fun loadWorkout(workout: Workout) {
        val context = getApplication<Application>()

        swimTime = workout.swimTime
        _progressState.value = ProgressState.LOCAL

        viewModelScope.launch(Dispatchers.IO) {

            // If the workout is copied from another user, try to get user's name.
            if (workout.copiedFromName.isNullOrEmpty()) {

                // An empty id counts as none, so "" leads to no DynamoDB lookup and copiedFromName
                // stays null.
                val userId = workout.copiedFromUserID?.let { if (it.isNotEmpty()) it else null}
                userId?.let {
                    // A child coroutine, so the name lookup runs alongside the summary below
                    // instead of delaying it.
                    launch(Dispatchers.IO) {
                        val mobileClient = AWSMobileClient.defaultMobileClient()

                        // Use DynamoDB mapper to load user item; without network there is none
                        val marlinUser = try {
                            mobileClient.dynamoDBMapper.load(MarlinUserTable::class.java, userId)
                        } catch (e: Exception) {
                            null
                        }

                        // LiveData.value may only be set on the main thread, so the result is
                        // posted there. A user whose record is gone has no name.
                        launch(Dispatchers.Main) {
                            copiedFromName.value = marlinUser?.userName
                        }
                    }
                }
            } else {
                launch(Dispatchers.Main) {
                    copiedFromName.value = workout.copiedFromName
                }
            }

            // A true result posts the workout at once; a false one falls back to the cloud
            // download.
            if (workout.summarizeWorkout(context)) {
                launch(Dispatchers.Main) {
                    _progressState.value = ProgressState.DONE
                    _workout.value = workout
                }
            } else {
                downloadJson(workout)
            }
        }
    }

    private var swimTime: Long? = null
    /**
     * Lazy, but the public alias below reads it during construction, so it exists as soon as the
     * view model does.
     */
    private val _workout: MutableLiveData<Workout?> by lazy {
        MutableLiveData<Workout?>().apply {
            value = null
        }
    }
    val workout: LiveData<Workout?> = _workout

    private val _progressState : MutableLiveData<ProgressState?> by lazy {
        MutableLiveData<ProgressState?>().apply {
            value = null
        }
    }
    val progressState: LiveData<ProgressState?> = _progressState

    private val _progress : MutableLiveData<Double> by lazy {
        MutableLiveData<Double>().apply {
            value = 0.0
        }
    }
    val progress: MutableLiveData<Double> = _progress

    /** Set while the user has cancelled the running video download. */
    var cancel = false

    /** The videos last downloaded for the workout, with the workout's video offsets. */
    val videoKeys = MutableLiveData<Pair<List<Uri>, Map<String, Float>>?>()

    /**
     * Uses value, not postValue, so callers must be on the main thread.
     */
    fun setVideoKeys(keys: Pair<List<Uri>, Map<String, Float>>) {
        videoKeys.value = keys
    }

    private fun downloadJson(workout: Workout) {
        val context = getApplication<Application>()

        // Posted through Main because the caller runs on an IO coroutine, where setting value
        // directly would throw.
        viewModelScope.launch(Dispatchers.Main) {
            _progressState.value = ProgressState.CLOUD
        }

        viewModelScope.launch(Dispatchers.IO) {

            // Only workouts whose status is exactly "DONE" are searched in the cloud.
            if (workout.status == "DONE") {
                // For userID "u1" and swimTime 1600 the prefix is "u1/RAWDATA/1600_", so only that
                // swim's files are listed.
                var keyWord: String = workout.userID + "/RAWDATA/" + workout.swimTime + "_"
                val mobileClient = AWSMobileClient.defaultMobileClient()
                val s3 = mobileClient.amazonS3Client

                // Get file list of the workout with matching prefix; a listing that fails (no
                // network, a service error) ends the load in CLOUD_ERROR.
                val listResult = try {
                    s3.listObjects("sealapp", keyWord)
                } catch (e: Exception) {
                    launch(Dispatchers.Main) {
                        _progressState.value = ProgressState.CLOUD_ERROR
                    }
                    return@launch
                }
                val objectSummaries = listResult.objectSummaries
                var workoutData: S3ObjectSummary? = null
                // Keeps the most recently modified .json key; with files changed at t1 and then
                // t2, the t2 file wins, and non-JSON keys are ignored.
                for (summary in objectSummaries) {
                    val key = summary.key
                    if (key.matches(Regex(".*\\.json$"))) {
                        if (workoutData == null || summary.lastModified.after(workoutData.lastModified)) {
                            workoutData = summary
                        }
                    }
                }

                // With no JSON under the prefix there is nothing to download, and the coroutine
                // ends here.
                workoutData ?: return@launch

                // The file is written to the workout's own data path, the same workout and context
                // that summarizeWorkout receives on completion.
                val f = File(workout.getDataPath(context))
                val transferObserver =
                    AWSMobileClient.defaultMobileClient().getTransferUtility(context)
                        .download("sealapp", workoutData.key, f)

                Log.d(TAG, "Start download file: " + workoutData.key)
                val key = workoutData.key
                // Each callback changes LiveData only through a Main launch on viewModelScope.
                transferObserver.setTransferListener(object : TransferListener {
                    override fun onStateChanged(id: Int, state: TransferState) {
                        if (state == TransferState.COMPLETED) {
                            Log.d(TAG, "Completed download file: " + key)
                            // The return value is not checked here; the workout is posted as DONE
                            // after any completed download.
                            workout.summarizeWorkout(context)
                            viewModelScope.launch(Dispatchers.Main) {
                                _workout.value = workout
                                _progressState.value = ProgressState.DONE
                            }

                        } else if (state == TransferState.FAILED) {
                            Log.e(TAG, "Failed download file: " + key)
                            viewModelScope.launch(Dispatchers.Main) {
                                _progressState.value = ProgressState.CLOUD_ERROR
                            }
                        }
                    }

                    override fun onProgressChanged(
                        id: Int,
                        bytesCurrent: Long,
                        bytesTotal: Long
                    ) {
                        // For 512 of 2048 bytes this gives 25.0; an unknown total of 0 gives 0.0
                        // instead of NaN or Infinity.
                        val percentage = if (bytesTotal > 0L) bytesCurrent * 100.0 / bytesTotal else 0.0
                        Log.e(
                            TAG,
                            "Download JSON file progress $bytesCurrent/$bytesTotal"
                        )
                        viewModelScope.launch(Dispatchers.Main) {
                            _progress.value = percentage
                        }
                    }

                    // Only logs; the switch to CLOUD_ERROR comes from the FAILED state in
                    // onStateChanged.
                    override fun onError(id: Int, ex: Exception) {
                        Log.e(TAG, "S3Error:" + ex.message)
                    }
                })
            }
        }
    }

    /**
     * Null until the lookup finishes, and stays null when the user record is missing or the
     * DynamoDB load throws.
     */
    val copiedFromName: MutableLiveData<String?> by lazy {
        MutableLiveData<String?>().apply {
            value = null
        }
    }
}
