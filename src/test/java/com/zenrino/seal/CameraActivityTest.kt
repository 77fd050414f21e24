/*
 * Robolectric tests of CameraActivity that check the recording it starts on launch, by reading the
 * one file it leaves in StorageHelper's video directory. Each test clears that directory, builds
 * the activity and advances the main looper. Then it reads the two numbers in the file name as the
 * start and stop times. The tests take a stop time of 0 as a recording still running. The record
 * button's activated state is checked alongside the file.
 */
package com.zenrino.seal

import android.content.DialogInterface
import android.os.Looper
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.camera.lifecycle.ProcessCameraProvider
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.zenrino.seal.Helper.StorageHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class CameraActivityTest {
    private val context = RuntimeEnvironment.getApplication()
    private val movies get() = StorageHelper.videoDir(context, null)

    /**
     * Advances the paused main looper by 200 ms of fake time and runs whatever was posted in that
     * span, so callbacks from a launch or a tap take effect before the asserts.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))

    /** The one recording in Movies/Seal, as its start and stop times. */
    private fun recording(): Pair<Long, Long> {
        // single() fails unless the directory holds exactly one file. A name not of the form
        // digits_digits.mp4 makes matchEntire return null, and the !! then throws.
        val name = movies.listFiles()!!.single().name
        val (start, stop) = Regex("""(\d+)_(\d+)\.mp4""").matchEntire(name)!!.destructured
        return start.toLong() to stop.toLong()
    }

    @Before
    fun setUp() {
        // Removes files left by earlier tests, so recording() sees only this test's file.
        movies.deleteRecursively()
    }

    @Test
    fun recordsFromLaunchUntilStoppedIntoAFileNamedByItsTimes() {
        // Taken before launch to bound the start time from below.
        val before = System.currentTimeMillis()
        val activity = Robolectric.buildActivity(CameraActivity::class.java).setup().get()
        idle()
        val record = activity.findViewById<FloatingActionButton>(R.id.btnRecord)
        assertTrue(record.isActivated)
        assertEquals(0L, recording().second)

        record.performClick()
        idle()

        assertFalse(record.isActivated)
        val (start, stop) = recording()
        // For example, with before 1000 and stop 1500, any start from 1000 to 1500 passes.
        assertTrue(start in before..stop)
        assertTrue(stop <= System.currentTimeMillis())
    }

    @Test
    fun leavingStopsTheRecording() {
        val activity = Robolectric.buildActivity(CameraActivity::class.java).setup().get()
        idle()

        // Back asks first; the positive button of the latest dialog confirms leaving.
        activity.findViewById<View>(R.id.btnBack).performClick()
        idle()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()

        assertTrue(activity.isFinishing)
        // A stop time above 0 shows the file was closed when the activity finished.
        assertTrue(recording().second > 0)
    }

    @Test
    fun recordsOnceASlowCameraIsReady() {
        // A static setting, so the finally block puts it back to 0 and later tests in the same
        // process start with a ready camera.
        ProcessCameraProvider.readyAfterMillis = 500
        try {
            val activity = Robolectric.buildActivity(CameraActivity::class.java).setup().get()
            val record = activity.findViewById<FloatingActionButton>(R.id.btnRecord)
            idle()
            // a tap while the camera is not ready yet
            record.performClick()
            assertFalse(record.isActivated)

            // Another 500 ms makes the camera ready, and recording starts even though the earlier
            // tap was refused.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
            assertTrue(record.isActivated)
            assertEquals(0L, recording().second)
        } finally {
            ProcessCameraProvider.readyAfterMillis = 0
        }
    }
}
