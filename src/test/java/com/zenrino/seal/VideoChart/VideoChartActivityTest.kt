/*
 * Exercises the screen that plays a swim's video clips beside force and power charts read from the
 * workout's .seal file. setUp stores the user's email and a workout row, empties the shared clip
 * folder, and writes a synthetic .seal file. It also tells Robolectric's media shadows what the
 * decoder and player report, so launch() can open the screen with the extras the workout summary
 * passes. The click, touch and longPress helpers dispatch input and then advance the main looper
 * through frames(). Assertions read state back from the views, the activity's VideoChartViewModel,
 * the local database and, when the clients point at the local servers, the cloud table. The upload
 * test wraps its steps in withoutCrashes because its work keeps running on other threads after the
 * screen is destroyed.
 */
package com.zenrino.seal.VideoChart

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState
import com.amazonaws.mobileconnectors.s3.transferutility.TransferType
import com.github.mikephil.charting.charts.LineChart
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.material.button.MaterialButton
import com.google.android.material.checkbox.MaterialCheckBox
import com.zenrino.seal.Helper.StorageHelper
import com.zenrino.seal.LocalDatabase.LocalDatabaseHelper
import com.zenrino.seal.LocalDatabase.Workout
import com.zenrino.seal.R
import com.zenrino.seal.Settings.UserSetting
import com.zenrino.seal.TestHost
import com.zenrino.seal.aws.AWSMobileClient
import com.zenrino.seal.aws.DynamoDB.SealWorkoutTable
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.io.ByteArrayOutputStream
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class VideoChartActivityTest {
    private val context = RuntimeEnvironment.getApplication()
    private val email = "swimmer@example.com"
    private val swimTime = 1_700_000_000L
    // the file's header starts the session 25/50 s after swimTime
    private val sessionStart = swimTime * 1000 + 500
    /**
     * Length in ms of every decodable clip: it gives a 2 s clip duration and a thumbnail frame at
     * the 1 s midpoint.
     */
    private val clipMillis = 2000L

    /**
     * The screen is opened for this workout. Its userID and swimTime key both the local row and
     * the cloud item, and its empty offset map means no clip has been moved yet.
     */
    private val workout = Workout().apply {
        userID = email
        swimTime = this@VideoChartActivityTest.swimTime
        syncTime = 1_700_000_900_000L
        status = "DONE"
        videoOffsetMap = HashMap()
    }

    /**
     * Known sample values for each sensor and index, so chart entries can be checked: force(4, 7)
     * = 47 and power(3, 12) = -3 - 5 = -8.
     */
    private fun force(sensor: Int, i: Int) = sensor * 10 + i % 50
    private fun power(sensor: Int, i: Int) = -sensor - i % 7

    /**
     * u32le writes the lowest byte first and is used only for the header's swimTime. u32be writes
     * the highest byte first. i16be writes the low 16 bits of a sample, high byte first, so
     * negative power values are written in two's complement.
     */
    private fun ByteArrayOutputStream.u32le(v: Long) = (0..3).forEach { write((v shr (8 * it)).toInt() and 0xFF) }
    private fun ByteArrayOutputStream.u32be(v: Long) = (3 downTo 0).forEach { write((v shr (8 * it)).toInt() and 0xFF) }
    private fun ByteArrayOutputStream.i16be(v: Int) { write((v shr 8) and 0xFF); write(v and 0xFF) }

    /** The workout's .seal file (version 1): sensor 3 (type 0) from sample 0, sensor 4 (type 1) from sample 100, or no sensor. */
    private fun writeSealFile(withSensors: Boolean = true) {
        // Pairs of sensor id and sensor type, as listed in the header.
        val sensors = if (withSensors) listOf(3 to 0, 4 to 1) else listOf()
        val out = ByteArrayOutputStream()
        out.write("SEALRAW".toByteArray())
        out.write(1)
        // With both sensors this byte is 9 + 6 + 4 = 19; with no sensor it is 15.
        out.write(9 + 6 + 2 * sensors.size)
        out.u32le(swimTime)
        out.write(25)
        out.write(50)
        sensors.forEach { (id, type) -> out.write(id); out.write(type) }
        // Sensor blocks follow in header order, and take(sensors.size) writes none when the header
        // lists no sensor. Each block is the sensor id, a big-endian start offset and count, then
        // count pairs of force and power.
        for ((sensor, offset, count) in listOf(Triple(3, 0, 500), Triple(4, 100, 400)).take(sensors.size)) {
            out.write(sensor); out.u32be(offset.toLong()); out.u32be(count.toLong())
            for (i in 0 until count) { out.i16be(force(sensor, i)); out.i16be(power(sensor, i)) }
        }
        // Written to the path the workout itself gives, which is also the path passed as
        // ARG_FILE_PATH.
        workout.getSealFile(context).writeBytes(out.toByteArray())
    }

    /** What the video decoder reads from a file: a 160×90 video of clipMillis, with a frame for its thumbnail. */
    private fun decodable(path: String) {
        for ((key, value) in listOf(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH to "160",
                MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT to "90",
                MediaMetadataRetriever.METADATA_KEY_DURATION to "$clipMillis")) {
            // Keyed by path, so only files registered this way report a size and duration to the
            // screen.
            ShadowMediaMetadataRetriever.addMetadata(path, key, value)
        }
        // The frame time is in microseconds: 2000 × 1000 / 2 = 1 000 000 µs, the clip's midpoint.
        ShadowMediaMetadataRetriever.addFrame(path, clipMillis * 1000 / 2, Bitmap.createBitmap(160, 90, Bitmap.Config.ARGB_8888))
    }

    /** A clip in Movies/Seal that starts secondsIn after the session start. */
    private fun clip(secondsIn: Float): File {
        // Times are absolute ms. For secondsIn 1, the clip ends at sessionStart + 1000 + 2000 and
        // starts 1000 ms into the session, the start time the screen is expected to show.
        val end = sessionStart + (secondsIn * 1000).toLong() + clipMillis
        return StorageHelper.videoFile(context, end - clipMillis, end, null).apply {
            // 64 zero bytes are enough, because the decoder's answers come from the shadow and not
            // from the content.
            writeBytes(ByteArray(64))
            decodable(absolutePath)
        }
    }

    @Before
    fun setUp() {
        UserSetting(context).setCacheUserEmail(email)
        LocalDatabaseHelper(context).workoutTable.put(workout)
        // the shared Movies folder outlives a test here
        StorageHelper.videoDir(context, null).deleteRecursively()
        writeSealFile()
        // the files opened by descriptor are all clips of clipMillis
        DataSource.setFileDescriptorTransform { _, _ -> "video-fd" }
        decodable("video-fd")
        // Gives the bundled slow-motion audio a 250 ms length and no preparation delay, so the
        // media player shadow can prepare it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://${context.packageName}/${R.raw.slowmo_audio}"),
            ShadowMediaPlayer.MediaInfo(250, 0))
    }

    /** Opens the screen with the extras the workout summary gives it. */
    private fun launch() = Robolectric.buildActivity(VideoChartActivity::class.java,
        Intent(context, VideoChartActivity::class.java)
            .putExtra("ARG_USER_ID", workout.userID)
            .putExtra("ARG_SWIM_TIME", workout.swimTime)
            .putExtra("ARG_FILE_PATH", workout.getSealFile(context))
            .putExtra("ARG_COPIED_FROM", workout.copiedFromUserID)
            .putExtra("ARG_VIDEO_OFFSET_MAP", HashMap(workout.videoOffsetMap))).setup().also { frames() }

    private fun open(): VideoChartActivity = launch().get()

    /**
     * Advances 300 ms of looper time, so work posted or delayed up to that far ahead runs before
     * the next step.
     */
    private fun frames() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))

    private fun click(activity: Activity, id: Int) {
        activity.findViewById<View>(id).performClick()
        frames()
    }

    /**
     * The first point is the down, the last the up, and any between are moves, 10 ms apart. All
     * events share the down time, as one gesture requires. Repeating the last point makes the
     * final move and the up land on the same spot.
     */
    private fun touch(view: View, vararg points: Pair<Float, Float>) {
        val down = SystemClock.uptimeMillis()
        points.forEachIndexed { i, (x, y) ->
            val action = when (i) { 0 -> MotionEvent.ACTION_DOWN; points.size - 1 -> MotionEvent.ACTION_UP; else -> MotionEvent.ACTION_MOVE }
            view.dispatchTouchEvent(MotionEvent.obtain(down, down + 10L * i, action, x, y, 0))
        }
        frames()
    }

    /**
     * Reads the clips held by the view model; the !! fails the test if they were never loaded.
     */
    private fun clips(activity: VideoChartActivity) = ViewModelProvider(activity).get(VideoChartViewModel::class.java).videoClips.value!!

    /**
     * Opens the library panel each time, then returns the row's view; the !! fails if that row is
     * not laid out.
     */
    private fun libraryRow(activity: Activity, position: Int): View {
        click(activity, R.id.btnVideoLibrary)
        return activity.findViewById<RecyclerView>(R.id.recyclerView).findViewHolderForAdapterPosition(position)!!.itemView
    }

    private fun latestDialog() = ShadowDialog.getLatestDialog() as AlertDialog

    /**
     * True while any showing dialog contains a progress bar; the waits below poll until it is
     * gone.
     */
    private fun progressShown() = ShadowDialog.getShownDialogs().any { it.isShowing && it.findViewById<View>(R.id.progressBar) != null }

    /** Picks a file in the library's Add picker. */
    private fun pick(activity: VideoChartActivity, file: File) {
        click(activity, R.id.btnVideoLibrary)
        click(activity, R.id.btnAdd)
        // The picker is started for a result, so the test answers that request as the system
        // picker would, with a file URI.
        val request = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
    }

    /** Points the app's AWS clients at a port where nothing answers, as when the phone is offline. */
    private fun offline() = TestHost.useAwsEndpoint(context, "http://127.0.0.1:9")

    /**
     * Holds a finger still at (x, y) past the long press. As on a device, the touch-down is
     * recycled once dispatched, and the next event obtained (here one at 0,0) reuses it.
     */
    private fun longPress(view: View, x: Float, y: Float) {
        val down = SystemClock.uptimeMillis()
        MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0).apply { view.dispatchTouchEvent(this) }.recycle()
        // The result is unused; only taking the recycled event from the pool matters.
        MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 0f, 0f, 0)
        // The up is stamped 1300 ms after the down, matching the wait, so the press counts as
        // long.
        Thread.sleep(1300)
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 1300, MotionEvent.ACTION_UP, x, y, 0))
        frames()
    }

    @Test
    fun showsTheFilesSamplesAndTheClipsInOrder() {
        // Created later clip first, so the ordering check below shows the screen sorts clips by
        // start time rather than by creation.
        val later = clip(4f)
        val first = clip(1f)

        val activity = open()

        val force = activity.findViewById<LineChart>(R.id.forceChart)
        // One data set per sensor, with as many entries as samples written: 500 and 400.
        assertEquals(listOf(500, 400), force.data.dataSets.map { it.entryCount })
        val sensor4 = force.data.getDataSetByIndex(1)
        // Sensor 4 starts at sample 100, expected at x = 100 / 50 = 2.
        assertEquals(100 / 50f, sensor4.getEntryForIndex(0).x)
        assertEquals(force(4, 7).toFloat(), sensor4.getEntryForIndex(7).y)
        // the power chart is shown from the chart panel
        val power = activity.findViewById<LineChart>(R.id.powerChart)
        assertEquals(View.GONE, power.visibility)
        click(activity, R.id.btnView)
        val panel = activity.findViewById<View>(R.id.video_chart_content_frame).findViewById<LinearLayout>(R.id.linearLayout)
        (0 until panel.childCount).map { panel.getChildAt(it) }.filterIsInstance<MaterialCheckBox>().single { it.text == "Power" }.performClick()
        assertEquals(View.VISIBLE, power.visibility)
        // power(3, 12) is -8, the 13th sample of sensor 3.
        assertEquals(power(3, 12).toFloat(), power.data.getDataSetByIndex(0).getEntryForIndex(12).y)

        assertEquals(listOf(first, later), clips(activity).map { it.file })
        assertEquals(listOf(1f, 4f), clips(activity).map { it.startTime })
        val player = activity.findViewById<PlayerView>(R.id.playerView).player!!
        // The player's queue holds the same clips, in the same order, as file URIs.
        assertEquals(listOf(first, later).map { Uri.fromFile(it) }, (0 until player.mediaItemCount).map { player.getMediaItemAt(it).playbackProperties!!.uri })
    }

    @Test
    fun movedClipOffsetIsSavedLocallyAndInTheCloud() {
        // Firebase and the local servers are needed here because the moved offset is also saved to
        // the cloud table.
        TestHost.startFirebase(context)
        TestHost.useLocalAws(context)
        val name = clip(1f).nameWithoutExtension
        val activity = open()

        libraryRow(activity, 0).findViewById<View>(R.id.btnEditTimestamp).performClick()
        frames()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.editTimestampToolView).visibility)
        // Locks the clip to the chart, so dragging the chart moves the clip with it.
        click(activity, R.id.btnLockVideoTime)
        // scrubbing the chart to a later time carries the locked clip along
        val force = activity.findViewById<LineChart>(R.id.forceChart)
        val y = force.height / 2f
        // A drag from x 200 to 100 across the middle of the force chart. Only a move past 1.5 s is
        // checked, not an exact amount.
        touch(force, 200f to y, 180f to y, 100f to y, 100f to y)
        val moved = clips(activity)[0].startTime
        assertTrue(moved > 1.5f)
        click(activity, R.id.btnExitEditTimestamp)

        val local = LocalDatabaseHelper(context).workoutTable.get(workout)
        // The saved offset is the shift from the clip's original start, moved - 1, since the clip
        // began 1 s in. It is keyed by the file name without extension.
        assertEquals(moved - 1f, local.videoOffsetMap[name]!!, 1e-4f)
        val mapper = AWSMobileClient.defaultMobileClient().dynamoDBMapper
        // The cloud save runs in the background, so the item is polled until it has an offset map.
        TestHost.waitUntil("the cloud item") { mapper.load(SealWorkoutTable::class.java, email, swimTime)?.videoOffsetMap != null }
        assertEquals(moved - 1f, mapper.load(SealWorkoutTable::class.java, email, swimTime).videoOffsetMap[name]!!, 1e-4f)
        // clips read again (after an add or a delete) keep the new start
        ViewModelProvider(activity).get(VideoChartViewModel::class.java).reloadVideoClips()
        // Reloading from disk applies the saved offset again: the original 1 s plus the offset
        // gives the moved start, and the duration stays 2 s.
        assertEquals(moved, clips(activity)[0].startTime, 1e-4f)
        assertEquals(clipMillis / 1000f, clips(activity)[0].duration, 1e-4f)
        // leaving tells the summary to reload the workout
        click(activity, R.id.btnBack)
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        // The extra tells the caller that the workout changed.
        assertTrue(shadowOf(activity).resultIntent.getBooleanExtra("ARG_IS_WORKOUT_MODIFIED", false))
    }

    @Test
    fun libraryAddsListsAndDeletesAPickedVideo() {
        val picked = File(context.cacheDir, "picked.mp4").apply { writeBytes(ByteArray(100) { it.toByte() }) }
        val uri = Uri.fromFile(picked)
        // Only the picked file's duration is registered; its size and frame come from the copy
        // registered below.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(context, uri), MediaMetadataRetriever.METADATA_KEY_DURATION, "$clipMillis")
        // added at the playhead (the start of the data) with the picked video's length
        val added = StorageHelper.videoFile(context, swimTime * 1000, swimTime * 1000 + clipMillis, null)
        // Registered before the copy exists, since the shadow's data is keyed by path alone.
        decodable(added.absolutePath)
        val activity = open()

        click(activity, R.id.btnVideoLibrary)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.txtNoVideos).visibility)
        click(activity, R.id.btnAdd)
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.intent.action)
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(uri))
        // The copy runs off the main thread, so the test waits for the view model's clip list to
        // grow.
        TestHost.waitUntil("the video added") { clips(activity).size == 1 }
        frames()

        // A byte-for-byte copy of the picked file's 100 bytes.
        assertEquals(picked.readBytes().toList(), added.readBytes().toList())
        assertEquals("Video added", latestDialog().findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text)
        // The neutral button on the added dialog opens the timestamp editor for the new clip.
        latestDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.editTimestampToolView).visibility)
        click(activity, R.id.btnExitEditTimestamp)

        val row = libraryRow(activity, 0)
        assertEquals(1, activity.findViewById<RecyclerView>(R.id.recyclerView).adapter!!.itemCount)
        // The clip starts at the playhead, 0 s into the data, which is shown as 00:00.
        assertEquals("00:00", row.findViewById<TextView>(R.id.startTime).text)
        row.findViewById<View>(R.id.btnDelete).performClick()
        frames()
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        frames()
        // Confirming the delete removes the file from disk and the clip from both the view model
        // and the adapter.
        assertFalse(added.exists())
        assertEquals(0, clips(activity).size)
        assertEquals(0, activity.findViewById<RecyclerView>(R.id.recyclerView).adapter!!.itemCount)
    }

    /** Draws, with the line tool, two lines that meet at (100, 300). */
    private fun drawTwoLines(activity: VideoChartActivity): DrawingSurface {
        // The first line runs from (100, 300) to (250, 300). The second starts 2 px off that end
        // and goes up to (100, 150), so meeting at (100, 300) relies on the surface joining a
        // start that close to an existing end.
        val surface = activity.findViewById<DrawingSurface>(R.id.drawingSurface)
        click(activity, R.id.btnDraw)
        click(activity, R.id.btnDrawLine)
        touch(surface, 100f to 300f, 180f to 300f, 250f to 300f, 250f to 300f)
        touch(surface, 102f to 302f, 100f to 220f, 100f to 150f, 100f to 150f)
        return surface
    }

    @Test
    fun drawingToolsDrawMeasureAndRecolour() {
        val activity = open()
        val surface = drawTwoLines(activity)
        assertEquals(2, surface.lines.size)
        // Lines drawn before any colour is picked are yellow.
        assertEquals(android.graphics.Color.YELLOW, surface.lines[0].color)

        // a tap on the shared end measures the angle between the lines, a second tap the other side
        click(activity, R.id.btnMeasAngle)
        // A tap at one spot, down then up, on the shared end.
        touch(surface, 100f to 300f, 100f to 300f)
        // The first tap gives 270°. A second tap gives the other side, 90°, and still only one
        // angle is kept. Both are checked within 0.5°.
        assertEquals(270f, Math.toDegrees(surface.measAngles.single().sweepAngleRad.toDouble()).toFloat(), 0.5f)
        touch(surface, 100f to 300f, 100f to 300f)
        assertEquals(90f, Math.toDegrees(surface.measAngles.single().sweepAngleRad.toDouble()).toFloat(), 0.5f)

        click(activity, R.id.btnColor)
        val dialog = latestDialog()
        // toInt turns the opaque ARGB value into the signed Int that the colour APIs use.
        val red = 0xFFF44336.toInt()
        val swatches = ArrayList<View>()
        // Swatches are found by content description, expected to be the colour written as the same
        // hex text.
        dialog.window!!.decorView.findViewsWithText(swatches, "#FFF44336", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION)
        swatches.single().performClick()
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        frames()
        assertEquals(red, surface.color)
        // The picked colour also tints the colour button's icon.
        assertEquals(red, activity.findViewById<MaterialButton>(R.id.btnColor).iconTint!!.defaultColor)
        click(activity, R.id.btnDrawLine)
        touch(surface, 200f to 100f, 250f to 100f, 300f to 100f, 300f to 100f)
        // Earlier lines keep their colour; only lines drawn afterwards use the new one.
        assertNotEquals(surface.lines[0].color, surface.lines.last().color)
        assertEquals(red, surface.lines.last().color)
    }

    @Test
    fun longPressDeletesTheLineOrTheAngleUnderTheFinger() {
        val activity = open()
        val surface = drawTwoLines(activity)
        // A third, separate horizontal line from (400, 100) to (500, 100), drawn with the line
        // tool still selected.
        touch(surface, 400f to 100f, 450f to 100f, 500f to 100f, 500f to 100f)
        click(activity, R.id.btnMeasAngle)
        touch(surface, 100f to 300f, 100f to 300f)
        assertEquals(1, surface.measAngles.size)

        // With the angle tool selected, a long press on the angle's vertex removes the angle.
        longPress(surface, 100f, 300f)
        assertEquals(0, surface.measAngles.size)
        click(activity, R.id.btnDrawLine)
        // With the line tool selected, a long press on the third line's start removes only that
        // line. The two remaining lines end at y 300 and 150.
        longPress(surface, 400f, 100f)
        assertEquals(listOf(300f, 150f), surface.lines.map { it.end.y })
    }

    @Test
    fun chartPanelOpensForASwimWithoutSensorData() {
        // The header lists no sensor and no sample blocks follow.
        writeSealFile(withSensors = false)
        val activity = open()

        click(activity, R.id.btnView)

        val panel = activity.findViewById<View>(R.id.video_chart_content_frame).findViewById<LinearLayout>(R.id.linearLayout)
        val boxes = (0 until panel.childCount).map { panel.getChildAt(it) }.filterIsInstance<MaterialCheckBox>()
        // Even with no sensor data, the panel offers both series.
        assertEquals(listOf("Force", "Power"), boxes.map { it.text.toString() })
    }

    @Test
    fun addingAFileThatGivesNoClipHereClosesTheProgress() {
        val text = File(context.cacheDir, "notes.txt").apply { writeText("not a video") }
        // The retriever throws for this file, as the platform does for data it cannot read.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(context, Uri.fromFile(text)), IllegalArgumentException("setDataSource failed"))
        val activity = open()

        pick(activity, text)
        // Waits up to 5 s for the progress dialog to close, then expects an error dialog.
        TestHost.waitUntil("the file refused", 5000) { !progressShown() }
        assertEquals("Error", latestDialog().findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text)
        latestDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick()

        // a video whose length the decoder does not give ends where it starts, before the playhead
        pick(activity, File(context.cacheDir, "no-length.mp4").apply { writeBytes(ByteArray(100)) })
        TestHost.waitUntil("the video added", 5000) { !progressShown() }
        // Nothing is registered for this file, so it has no duration and the copy's start and end
        // are both swimTime in ms.
        assertTrue(StorageHelper.videoFile(context, swimTime * 1000, swimTime * 1000, null).exists())
    }

    @Test
    fun playerIsBuiltAgainWhenTheScreenComesBack() {
        clip(1f)
        // The controller is kept so the test can drive the activity's lifecycle directly.
        val controller = launch()
        val playerView = controller.get().findViewById<PlayerView>(R.id.playerView)
        val released = playerView.player!!

        // Pause and stop, then start and resume, as when the user leaves the screen and comes
        // back.
        controller.pause().stop()
        controller.start().resume()
        frames()

        // the player released at stop is not the one shown and played again
        assertNotSame(released, playerView.player)
        // The new player is loaded with the one clip again.
        assertEquals(1, playerView.player!!.mediaItemCount)
    }

    @Test
    fun reportsARawFileThatCannotBeDownloaded() {
        TestHost.startFirebase(context)
        // With no local raw file, opening the screen has to download it.
        workout.getSealFile(context).delete()
        // offline, then online with no raw file stored for the swim
        for (connect in listOf({ offline() }, { TestHost.useLocalAws(context) })) {
            // Each pass opens a new screen: first with the endpoint on a closed local port, then
            // with the local servers, where no raw file is stored for this swim.
            connect()
            val activity = open()
            TestHost.waitUntil("the failure shown", 10_000) { !progressShown() }
            assertEquals("Fail to download data", latestDialog().findViewById<TextView>(android.R.id.message)!!.text)
            latestDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick()
            frames()
            // The neutral button on the failure dialog closes the screen.
            assertTrue(activity.isFinishing)
        }
    }

    @Test
    fun uploadEndingAfterTheScreenWasLeftShowsNothing() {
        TestHost.startFirebase(context)
        // two megabytes, as a short video has, so the upload outlasts leaving the screen
        val key = "$email/VIDEOS/${clip(1f).apply { writeBytes(ByteArray(2 shl 20)) }.name}"
        // Done when the workout row lists the key among its video keys.
        val linked = { LocalDatabaseHelper(context).workoutTable.get(workout).videoS3Keys?.contains(key) == true }
        // Done when any upload transfer has reached FAILED.
        val failed = { AWSMobileClient.defaultMobileClient().getTransferUtility(context).getTransfersWithType(TransferType.UPLOAD).any { it.state == TransferState.FAILED } }
        // uploaded, then failed while offline
        TestHost.withoutCrashes {
            // The first pass is online and ends when the key is linked. The second is offline and
            // ends in a failed transfer. Each pass starts and confirms the upload, runs the posted
            // work, then destroys the screen before the upload ends.
            for ((connect, ended) in listOf({ TestHost.useLocalAws(context) } to linked, { offline() } to failed)) {
                connect()
                val controller = launch()
                click(controller.get(), R.id.btnVideoLibrary)
                click(controller.get(), R.id.btnUpload)
                latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
                // Runs what the confirmation posted, so the upload has started before the screen
                // goes away.
                shadowOf(Looper.getMainLooper()).idle()
                controller.pause().stop().destroy()
                // The upload ends after destroy(); anything thrown uncaught then is collected by
                // withoutCrashes and fails the test.
                TestHost.waitUntil("the upload ended") { ended() }
                frames()
            }
        }
    }
}
