/*
 * Records video from the back camera with CameraX, showing a live preview and an elapsed-time
 * label. onCreate makes the window edge-to-edge and binds the preview and video capture use cases
 * once the process camera provider is ready. A second provider listener then starts recording
 * automatically. The record button toggles isRecording and calls startRecording or stopRecording.
 * stopRecording sets stopTime, which the save callback reads and then clears so it can name the
 * final file after both the start and stop times.
 */
package com.zenrino.seal

import android.annotation.SuppressLint
import android.os.Bundle
import android.text.format.DateUtils
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.camera.core.AspectRatio
import androidx.camera.core.CameraSelector
import androidx.camera.core.Preview
import androidx.camera.core.VideoCapture
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.zenrino.seal.Helper.StorageHelper
import com.zenrino.seal.Helper.alert
import com.zenrino.seal.Helper.confirm
import java.io.File
import java.util.Date
import java.util.Timer
import java.util.TimerTask

class CameraActivity : AppCompatActivity() {
    private lateinit var txtTimer: TextView
    /**
     * Assigned only inside startCamera's provider listener, so any code that runs earlier must
     * check isInitialized, as the record button does.
     */
    private lateinit var videoCapture: VideoCapture

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_camera)
        txtTimer = findViewById(R.id.txtTimer)
        txtTimer.visibility = TextView.GONE

        window.apply {
            // status bar, translucent
            addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            // navigation bar, translucent
            addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION)
            // With these layout flags, content draws behind the translucent status and navigation
            // bars.
            decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
        }

        startCamera()

        findViewById<FloatingActionButton>(R.id.btnRecord).setOnClickListener {
            // Until the camera provider is ready there is no capture to record with; the
            // auto-start below records once it is.
            if (!::videoCapture.isInitialized) return@setOnClickListener
            // The state flips before the branch, and isActivated mirrors it so the button shows
            // its recording appearance.
            isRecording = !isRecording
            it.isActivated = isRecording
            if (isRecording) {
                startRecording()
            } else {
                stopRecording()
            }
        }

        // A running recording is stopped before finish so its capture can still complete and
        // trigger the save callback.
        findViewById<ImageButton>(R.id.btnBack).setOnClickListener {
            confirm("Exit video recording?", null, "Exit", "Cancel") { yes: Boolean ->
                if (yes) {
                    if (isRecording) {
                        stopRecording()
                    }
                    finish()
                }
            }
        }

        // Auto-starts recording once the camera provider is ready; this listener runs after the
        // one startCamera added, which sets videoCapture. performClick goes through the button
        // listener so isRecording and the button state stay in step, and the check avoids toggling
        // off a recording the user already started.
        ProcessCameraProvider.getInstance(this).addListener({
            if (!isRecording) {
                findViewById<FloatingActionButton>(R.id.btnRecord).performClick()
            }
        }, ContextCompat.getMainExecutor(this))
    }

    /**
     * Shared by the button listener, the auto-start listener and onError, which all run on the
     * main thread.
     */
    var isRecording: Boolean = false
    /**
     * Set by stopRecording, then read and reset to null in onVideoSaved. If it is null there, the
     * save callback uses the current time instead.
     */
    var stopTime: Long? = null

    override fun onDestroy() {
        super.onDestroy()
    }

    val TAG = CameraActivity::class.simpleName

    @SuppressLint("RestrictedApi")
    private fun startRecording() {
        // This is a var because it is reset after recording begins. The timer task and the save
        // callback capture the variable itself, so they see the updated value.
        var startTime = System.currentTimeMillis()
        // The first file is named with a stop time of 0. After saving, it is renamed to include
        // the real stop time.
        val outputFile = StorageHelper.videoFile(this, startTime, 0, null)
        Log.d(TAG, "Start recording $startTime ${outputFile.absolutePath}")

        // update timer label
        Timer(false).let { timer ->
            timer.scheduleAtFixedRate(object : TimerTask() {
                // Runs on the timer's own thread immediately and then every 1000 ms, so label
                // changes are posted to the UI thread.
                override fun run() {
                    val elapsedTime = Date().time - startTime
                    runOnUiThread {
                        txtTimer.visibility = TextView.VISIBLE
                        // For example, 65,400 ms becomes 65 s, which formatElapsedTime shows as
                        // "01:05".
                        txtTimer.text = DateUtils.formatElapsedTime(elapsedTime / 1000)
                    }
                }
            }, 0, 1000)

            val outputOptions = VideoCapture.OutputFileOptions.Builder(outputFile).build()
            // The save and error callbacks are delivered on the main executor, the same thread
            // that stopRecording runs on.
            videoCapture.startRecording(outputOptions,
                    ContextCompat.getMainExecutor(this),
                    object : VideoCapture.OnVideoSavedCallback {
                        override fun onVideoSaved(outputFileResults: VideoCapture.OutputFileResults) {
                            // Stops the per-second label updates. purge then drops the cancelled
                            // task from the timer's queue.
                            timer.cancel()
                            timer.purge()
                            // This local value shadows the field. The field is cleared so a later
                            // recording cannot pick up this stop time.
                            val stopTime = stopTime ?: System.currentTimeMillis()
                            this@CameraActivity.stopTime = null
                            Log.d(TAG, "Stop recording $stopTime")

                            // The final name uses both the start time and the stop time of this
                            // recording.
                            val finalFile = StorageHelper.videoFile(this@CameraActivity, startTime, stopTime, null)
                            // The file is renamed and the label cleared only when the saved URI
                            // has a path.
                            outputFileResults.savedUri?.path?.let { path ->
                                val videoFile = File(path)
                                videoFile.renameTo(finalFile)
                                runOnUiThread {
                                    txtTimer.text = ""
                                    txtTimer.visibility = TextView.GONE
                                }

                                Log.i(CameraActivity::class.simpleName, "${videoFile.absolutePath} saved, renamed to ${finalFile.absolutePath}")
                            }
                        }

                        override fun onError(
                                videoCaptureError: Int,
                                message: String,
                                cause: Throwable?
                        ) {
                            timer.cancel()
                            timer.purge()

                            runOnUiThread {
                                txtTimer.text = ""
                                txtTimer.visibility = TextView.GONE
                                // Resets the recording state and button appearance before calling
                                // stopRecording, which also records a stopTime.
                                isRecording = false
                                findViewById<FloatingActionButton>(R.id.btnRecord).isActivated = isRecording
                                stopRecording()
                                alert(getString(R.string.Error), message, getString(R.string.OK))
                            }

                            Log.e(CameraActivity::class.simpleName, message)
                        }

                    }
            )
            // the timer and the saved file use the time recording actually started
            startTime = System.currentTimeMillis()
            Log.d(TAG, "StartTime updated $startTime")
        }
    }

    fun stopRecording() {
        // stopTime is set after this call. Because the save callback is posted to the main
        // executor, the field is already set when onVideoSaved reads it.
        videoCapture.stopRecording()
        stopTime = System.currentTimeMillis()
    }


    private fun startCamera() {
        val cameraProviderFuture = ProcessCameraProvider.getInstance(this)

        // By the time this listener runs the future has completed, so get returns without
        // blocking.
        cameraProviderFuture.addListener({
            // Used to bind the lifecycle of cameras to the lifecycle owner
            val cameraProvider = cameraProviderFuture.get()

            // Preview
            val preview = Preview.Builder().setTargetAspectRatio(AspectRatio.RATIO_16_9).build()

            // video capture
            videoCapture = VideoCapture.Builder().setTargetAspectRatio(AspectRatio.RATIO_16_9).build()

            // Select camera
            val cameraSelector = CameraSelector.DEFAULT_BACK_CAMERA

            // unbindAll clears use cases from any earlier bind, so repeated starts do not stack
            // bindings.
            try {
                // Unbind use cases before rebind
                cameraProvider.unbindAll()

                // Bind use cases to camera
                cameraProvider.bindToLifecycle(
                        this, cameraSelector, preview, videoCapture
                )
                val viewFinder = findViewById<PreviewView>(R.id.viewFinder)
                // PERFORMANCE mode lets PreviewView prefer a SurfaceView for rendering the
                // preview.
                viewFinder.implementationMode = PreviewView.ImplementationMode.PERFORMANCE
                preview.setSurfaceProvider(viewFinder.surfaceProvider)
            } catch (exc: Exception) {
                Log.e(TAG, "Use case binding failed", exc)
            }

        }, ContextCompat.getMainExecutor(this))
    }
}
