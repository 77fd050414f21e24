/*
 * Robolectric tests of WorkoutChartActivity, which charts one stored workout at three levels: the
 * whole swim, one length and one or two strokes. Each test first writes the workout's data file
 * with store(), which also requires summarizeWorkout to succeed. It then hands the workout over
 * with SystemHelper.holdWorkout and builds the activity. Tests drive the screen by clicking tab,
 * side and navigation buttons and by dispatching hand-built MotionEvents to charts, the window and
 * the 3D views. The fragment on top is found by its class-name tag, and fake time on the main
 * looper is advanced in fixed steps so posted layout, playback and rendering work runs.
 */
package com.zenrino.seal.Charts

import android.app.ActivityManager
import android.content.Context
import android.content.pm.ConfigurationInfo
import android.graphics.Matrix
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.github.mikephil.charting.charts.BarChart
import com.github.mikephil.charting.charts.BarLineChartBase
import com.github.mikephil.charting.charts.LineChart
import com.github.mikephil.charting.components.YAxis
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.highlight.Highlight
import com.github.mikephil.charting.listener.OnChartValueSelectedListener
import com.zenrino.seal.Helper.StorageHelper
import com.zenrino.seal.Helper.SystemHelper
import com.zenrino.seal.LocalDatabase.Workout
import com.zenrino.seal.R
import com.zenrino.seal.TestHost
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class WorkoutChartActivityTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * Both times together choose the data file in store(), so every test writes and reads the same
     * file.
     */
    private val workout = Workout().apply { swimTime = 1_700_000_000L; syncTime = 1_700_000_900_000L }

    /** Sample i of a sensor: force, three angles, three displacements, power. */
    private fun sample(sensor: Int, i: Int) = JSONArray(listOf(10 * (sensor + 1) + i, i, 2 * i, -i, i, 3 * i % 7, 5 * i % 11, 100 + i))

    /** A lap of 12 samples per sensor, three strokes of 4 samples each (as many summaries per sensor as [strokes] says). */
    private fun lap(forces: List<Int>, strokes: List<Int> = listOf(3, 3)) = JSONObject()
        .put("lengthSummary", JSONObject().put("lengthDuration", 1500).put("strokeCnt", 3).put("style", 0)
            .put("sensorData", JSONArray(forces.map { JSONObject().put("avgForce", it).put("avgPower", 2 * it) })))
        .put("strokeSummaries", JSONArray(strokes.map { n -> JSONArray(List(n) { JSONObject().put("strokeDetailOffset", 4 * it).put("strokeDetailLength", 4) }) }))
        .put("strokeDetails", JSONArray(List(12) { i -> JSONArray(List(2) { sample(it, i) }) }))

    /** A lap in the older format: two strokes of sensor 0, samples 100 to 111, with no power and no summaries. */
    private fun legacyLap() = JSONObject()
        .put("lengthSummary", JSONObject().put("lengthDuration", 1500).put("strokeCnt", 2).put("style", 0)
            .put("sensorData", JSONArray(listOf(JSONObject().put("avgForce", 110)))))
        .put("strokes", JSONArray(List(2) { s -> JSONObject().put("strokeSummary", JSONObject().put("sensorData", JSONArray(listOf(0))))
            .put("strokeDetails", JSONArray(List(6) { sample(0, 100 + 6 * s + it).apply { remove(7) } })) }))

    /** The workout's data file, of sensors (id to type) and laps, as the workout list reads it. */
    private fun store(sensors: List<Pair<Int, Int>>, vararg laps: JSONObject) {
        // The file holds timeRes 50, the sensors as id and type objects, and one entry per lap
        // under lengths. The playback check below takes timeRes 50 as 50 samples a second.
        StorageHelper.jsonFile(context, workout.swimTime, workout.syncTime).writeText(JSONObject()
            .put("timeRes", 50)
            .put("sensors", JSONArray(sensors.map { JSONObject().put("id", it.first).put("type", it.second) }))
            .put("lengths", JSONArray(laps.toList()))
            .toString())
        // Requires the summary to succeed, so a file it cannot read fails here and not in a later
        // chart assertion.
        assertTrue(workout.summarizeWorkout(context))
    }

    @Before
    fun setUp() {
        // The default data is sensor 0 of type 1, sensor 1 of type 0, and two laps with average
        // forces 40/30 and 50/35. Tests that need other data call store() again, which overwrites
        // this file before open().
        store(listOf(0 to 1, 1 to 0), lap(listOf(40, 30)), lap(listOf(50, 35)))
        // a phone with OpenGL ES 3, so the 3D views get their renderers
        shadowOf(context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager)
            .setDeviceConfigurationInfo(ConfigurationInfo().apply { reqGlEsVersion = 0x30000 })
    }

    /** As the workout summary opens it: the workout held, no extras. */
    private fun open(): WorkoutChartActivity {
        // Held before setup(), which runs the activity from creation through resume in one call.
        SystemHelper.holdWorkout(workout)
        return Robolectric.buildActivity(WorkoutChartActivity::class.java).setup().get().also { frames() }
    }

    /**
     * One step of 300 ms of fake time on the main looper.
     */
    private fun frames() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))

    /**
     * Needs each chart fragment to be added under its class name as tag. The cast throws when no
     * fragment has that tag.
     */
    private inline fun <reified T> WorkoutChartActivity.top(): T =
        supportFragmentManager.findFragmentByTag(T::class.java.name) as T

    /**
     * Gestures of several events pass the same down time so they read as one gesture; otherwise
     * down is the current time.
     */
    private fun touch(chart: View, action: Int, vararg points: Pair<Float, Float>, down: Long = SystemClock.uptimeMillis()) {
        // Pointer ids follow the order of the points, from 0 upward, all as fingers.
        val props = Array(points.size) { MotionEvent.PointerProperties().apply { id = it; toolType = MotionEvent.TOOL_TYPE_FINGER } }
        val coords = Array(points.size) { MotionEvent.PointerCoords().apply { x = points[it].first; y = points[it].second } }
        chart.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, points.size, props, coords, 0, 0, 1f, 1f, 0, 0, 0, 0))
    }

    /** A tap on the chart where x has its value. */
    private fun tap(chart: BarLineChartBase<*>, x: Float) {
        // Maps the chart value (x, 0) to pixels with the left-axis transformer, so the tap lands
        // on the entry at x whatever the zoom. For example, tap(force, 1f) hits the second lap's
        // bars.
        val px = floatArrayOf(x, 0f).also { chart.getTransformer(YAxis.AxisDependency.LEFT).pointValuesToPixel(it) }[0]
        // Only x selects the entry, so the vertical middle of the chart serves for y.
        val y = chart.height / 2f
        touch(chart, MotionEvent.ACTION_DOWN, px to y)
        touch(chart, MotionEvent.ACTION_UP, px to y)
        frames()
    }

    /**
     * Reads the horizontal scale of the chart's touch matrix; 1 means not zoomed.
     */
    private fun scaleX(chart: BarLineChartBase<*>) = FloatArray(9).also { chart.viewPortHandler.matrixTouch.getValues(it) }[Matrix.MSCALE_X]

    @Test
    fun lapsOpenTheirLengthChartsAndStrokesTheirStrokeCharts() {
        val activity = open()
        val swim = activity.top<SwimChartFragment>().requireView()
        val force = swim.findViewById<BarChart>(R.id.forceChart)
        assertEquals(View.VISIBLE, force.visibility)
        val pace = swim.findViewById<View>(R.id.paceChart)
        // Both the force and pace charts are visible at the swim level.
        assertEquals(View.VISIBLE, pace.visibility)
        // the side buttons start as the charts show: pace shown, so its first tap hides it
        activity.findViewById<View>(R.id.sideBtn3).performClick()
        assertEquals(View.GONE, pace.visibility)
        // a line per sensor, a level per lap
        assertEquals(listOf(listOf(40f, 50f), listOf(30f, 35f)),
            force.data.dataSets.map { set -> (0 until set.entryCount).map { set.getEntryForIndex(it).y } })

        // x 1 opens the second lap. lengthIndex is counted from 0 and the label from 1, hence 1
        // and "Length 2".
        tap(force, 1f)
        val length = activity.top<LengthChartFragment>()
        assertEquals(1, length.lengthIndex)
        assertEquals("Length 2", length.requireView().findViewById<TextView>(R.id.length_index).text.toString())

        // Shows the stroke amplitude chart at the length level.
        activity.findViewById<View>(R.id.sideBtn2).performClick()
        frames()
        val amplitudes = length.requireView().findViewById<BarChart>(R.id.strokeLengthChart)
        assertEquals(View.VISIBLE, amplitudes.visibility)
        // Taps the x of the second entry of the first amplitude set, which opens a window over
        // strokes 2 and 3.
        tap(amplitudes, amplitudes.data.getDataSetByIndex(0).getEntryForIndex(1).x)
        val stroke = activity.top<StrokeChartFragment>().requireView()
        assertEquals("Stroke 2 & 3", stroke.findViewById<TextView>(R.id.stroke_index).text.toString())
        // the window runs from stroke 2 to the end of stroke 3: samples 4 to 11 of the lap
        val strokeForce = stroke.findViewById<LineChart>(R.id.force_chart)
        // strokeDetailOffset is 4 × i with length 4, so stroke 2 starts at sample 4 and stroke 3
        // ends at sample 11. sample() gives sensor 0 a force of 10 + i, so the expected forces are
        // 14 through 21.
        assertEquals((4..11).map { 10f + it }, strokeForce.data.getDataSetByIndex(0).let { set -> (0 until set.entryCount).map { set.getEntryForIndex(it).y } })

        // the path-vs-time view gets its 3D view once the renderer is built
        TestHost.waitUntil("the 3D renderers") { stroke.findViewById<View>(R.id.progress_bar_pt).visibility == View.GONE }
        activity.findViewById<View>(R.id.sideBtn2).performClick()
        frames()
        // Once the progress bar is gone, the holder's second child must be the GL surface view.
        assertTrue(stroke.findViewById<ViewGroup>(R.id.pathVsTimeView).getChildAt(1) is HandGLSurfaceView)
    }

    /**
     * On a 411 dp phone held upright the tabs and the view buttons are together wider than the
     * window. Text measured here without the phone's fonts comes out narrower, so the window is
     * narrowed to match.
     */
    @Test
    @Config(qualifiers = "w240dp-h520dp-port")
    fun onAnUprightPhoneEachTabTappedAtItsCentreChangesTheLevel() {
        val activity = open()
        val tabs = listOf(R.id.btnZoomSwim, R.id.btnZoomLength, R.id.btnZoomStroke).map { activity.findViewById<TextView>(it) }
        // Touches go to the decor view so they pass through the window's whole hit testing; a view
        // lying over a tab would take the touch instead.
        val window = activity.window.decorView
        // every move between two levels: swim, length, stroke, swim, stroke, length, swim
        for (level in listOf(1, 2, 0, 2, 1, 0)) {
            val at = IntArray(2).also { tabs[level].getLocationInWindow(it) }
            // The tab's centre in window coordinates, from its location in the window plus half
            // its size.
            val centre = at[0] + tabs[level].width / 2f to at[1] + tabs[level].height / 2f
            touch(window, MotionEvent.ACTION_DOWN, centre)
            touch(window, MotionEvent.ACTION_UP, centre)
            frames()
            // Exactly one tab, the one just tapped, may carry the selected colour.
            assertEquals(listOf(level), tabs.indices.filter { tabs[it].currentTextColor == context.getColor(R.color.chart_button_selected) })
        }
    }

    @Test
    fun withoutOpenGlEs3PrevAndNextStillStepThroughLapsAndStrokes() {
        // Reports only OpenGL ES 2 and overrides the value set in setUp, before the activity is
        // built.
        shadowOf(context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager)
            .setDeviceConfigurationInfo(ConfigurationInfo().apply { reqGlEsVersion = 0x20000 })
        val activity = open()
        activity.findViewById<View>(R.id.btnZoomLength).performClick()
        // With no chart tapped, the length tab starts at the first lap, so Next moves to "Length
        // 2".
        activity.findViewById<View>(R.id.btnNext).performClick()
        frames()
        assertEquals("Length 2", activity.top<LengthChartFragment>().requireView().findViewById<TextView>(R.id.length_index).text.toString())
        activity.findViewById<View>(R.id.btnZoomStroke).performClick()
        activity.findViewById<View>(R.id.btnNext).performClick()
        frames()
        val stroke = activity.top<StrokeChartFragment>().requireView()
        assertEquals("Stroke 2 & 3", stroke.findViewById<TextView>(R.id.stroke_index).text.toString())
        // The stroke window opened by Next starts at sample 4, whose sensor 0 force is 10 + 4 =
        // 14.
        assertEquals(14f, stroke.findViewById<LineChart>(R.id.force_chart).data.getDataSetByIndex(0).getEntryForIndex(0).y)
    }

    @Test
    fun zoomingOneChartZoomsTheChartsCoupledToIt() {
        val swim = open().top<SwimChartFragment>().requireView()
        val force = swim.findViewById<BarChart>(R.id.forceChart)
        val pace = swim.findViewById<BarChart>(R.id.paceChart)
        val y = force.height / 2f
        val down = SystemClock.uptimeMillis()
        touch(force, MotionEvent.ACTION_DOWN, 100f to y, down = down)
        // The index of the second pointer, 1, is shifted into the action bits to mark which
        // pointer went down.
        touch(force, MotionEvent.ACTION_POINTER_DOWN or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100f to y, 140f to y, down = down)
        // The fingers start 40 px apart and spread to 80 px, so the horizontal scale should come
        // out near 2.
        touch(force, MotionEvent.ACTION_MOVE, 80f to y, 160f to y, down = down)
        frames()
        assertEquals(2f, scaleX(force), 0.01f)
        assertEquals(scaleX(force), scaleX(pace), 0.001f)
        // The coupled pace chart must take over the force chart's whole touch matrix, not just its
        // scale.
        assertEquals(force.viewPortHandler.matrixTouch, pace.viewPortHandler.matrixTouch)
    }

    @Test
    fun olderFormatLapsAndStrokesShowAndPlayTheirOwnSamples() {
        // Puts the older-format lap first, followed by a lap in the newer format.
        store(listOf(0 to 1, 1 to 0), legacyLap(), lap(listOf(50, 35)))
        val activity = open()
        val swimTab = activity.findViewById<TextView>(R.id.btnZoomSwim)
        // the first lap has no stroke summaries, so the stroke tab opens nothing and the swim tab stays on
        activity.findViewById<View>(R.id.btnZoomStroke).performClick()
        frames()
        // The swim tab keeps the selected colour, so the stroke tab changed nothing.
        assertEquals(context.getColor(R.color.chart_button_selected), swimTab.currentTextColor)

        // x 0 opens the first lap, the older-format one.
        tap(activity.top<SwimChartFragment>().requireView().findViewById(R.id.forceChart), 0f)
        val length = activity.top<LengthChartFragment>().requireView()
        TestHost.waitUntil("the length chart's 3D view") { length.findViewById<View>(R.id.progress_bar_pp).visibility == View.GONE }
        fun forces(chart: LineChart) = chart.data.getDataSetByIndex(0).let { set -> (0 until set.entryCount).map { set.getEntryForIndex(it).y } }
        val lengthForce = length.findViewById<LineChart>(R.id.forceChart)
        // The older lap's two strokes of 6 samples are samples 100 to 111, and sensor 0's force is
        // 10 + i, so the chart shows 110 to 121.
        assertEquals((110..121).map { it.toFloat() }, forces(lengthForce))
        // back from the next lap, the older lap shows its own samples again
        activity.findViewById<View>(R.id.btnNext).performClick()
        activity.findViewById<View>(R.id.btnPrev).performClick()
        frames()
        assertEquals((110..121).map { it.toFloat() }, forces(lengthForce))

        activity.findViewById<View>(R.id.sideBtn2).performClick()
        frames()
        // x 1 is the older lap's second stroke, which opens alone with no following stroke.
        tap(length.findViewById(R.id.strokeLengthChart), 1f)
        val stroke = activity.top<StrokeChartFragment>().requireView()
        assertEquals("Stroke 2", stroke.findViewById<TextView>(R.id.stroke_index).text.toString())
        val strokeForce = stroke.findViewById<LineChart>(R.id.force_chart)
        // The second stroke holds samples 106 to 111, so its forces are 116 to 121.
        assertEquals((116..121).map { it.toFloat() }, forces(strokeForce))
        TestHost.waitUntil("the 3D renderers") { stroke.findViewById<View>(R.id.progress_bar_pt).visibility == View.GONE }

        // playing steps through every sample at half speed: 40 ms a sample at 50 samples a second
        var shownAt = -1f
        // Records the x of each highlighted entry that playback reports through this listener.
        strokeForce.setOnChartValueSelectedListener(object : OnChartValueSelectedListener {
            override fun onValueSelected(e: Entry, h: Highlight) { shownAt = e.x }
            override fun onNothingSelected() {}
        })
        activity.findViewById<View>(R.id.btnPlay).performClick()
        // At 40 ms a sample, 130 ms runs three steps. The highlight then sits on sample 3, at x 3
        // × 0.02 s, where 0.02 s is one sample at 50 a second.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(130))
        assertEquals(3 * 0.02f, shownAt, 0.0001f)
    }

    @Test
    fun strokeAmplitudeBarsAreTheirOwnSensorsAndOpenTheirOwnStrokes() {
        // a knee has no stroke amplitude, and its summaries end after one stroke
        store(listOf(0 to 8, 1 to 0), lap(listOf(40, 30), strokes = listOf(1, 3)), lap(listOf(50, 35)))
        val activity = open()
        activity.findViewById<View>(R.id.btnZoomLength).performClick()
        activity.findViewById<View>(R.id.sideBtn2).performClick()
        // Shows the stroke amplitude chart of the first lap.
        frames()
        val amplitudes = activity.top<LengthChartFragment>().requireView().findViewById<BarChart>(R.id.strokeLengthChart)
        // The knee, sensor 0 of type 8, gets no set; only sensor 1 of type 0 remains, labelled by
        // its type's name.
        assertEquals(listOf(Workout.sensorTypeToString(context, 0)), amplitudes.data.dataSets.map { it.label })
        // Sensor 0 has one stroke summary and sensor 1 has three, so x 2 can only come from sensor
        // 1's summaries. It opens stroke 3.
        tap(amplitudes, 2f)
        assertEquals("Stroke 3", activity.top<StrokeChartFragment>().requireView().findViewById<TextView>(R.id.stroke_index).text.toString())
    }

    @Test
    fun aCancelledTouchLeavesOneFingerDragsTurningTheModel() {
        val activity = open()
        activity.findViewById<View>(R.id.btnZoomLength).performClick()
        frames()
        val holder = activity.top<LengthChartFragment>().requireView().findViewById<ViewGroup>(R.id.pathVsPositionView)
        TestHost.waitUntil("the 3D renderer") { holder.findViewById<View>(R.id.progress_bar_pp).visibility == View.GONE }
        // Exactly one child of the holder must be a HandGLSurfaceView.
        val model = (0 until holder.childCount).map { holder.getChildAt(it) }.filterIsInstance<HandGLSurfaceView>().single()
        val down = SystemClock.uptimeMillis()
        touch(model, MotionEvent.ACTION_DOWN, 100f to 100f, down = down)
        // The cancelled gesture must not leave a stale pointer behind.
        touch(model, MotionEvent.ACTION_CANCEL, 100f to 100f, down = down)
        touch(model, MotionEvent.ACTION_DOWN, 100f to 100f)
        // A new one-finger drag of 60 px downward must still turn the model, which shows as a
        // rotateX above 0.
        touch(model, MotionEvent.ACTION_MOVE, 100f to 160f)
        assertTrue((model.renderer as HandRenderer).rotateX > 0f)
    }

    @Test
    fun leavingAChartWhileItPlaysEndsItsPlaybackAndRefresh() {
        val activity = open()
        val looper = shadowOf(Looper.getMainLooper())
        // Leaves the stroke level and then the length level while each plays. 3 s of fake time
        // then lets any leftover task run.
        for (level in listOf(R.id.btnZoomStroke, R.id.btnZoomLength)) {
            activity.findViewById<View>(level).performClick()
            TestHost.waitUntil("the 3D view") { activity.findViewById<View>(R.id.progress_bar_pp).visibility == View.GONE }
            activity.findViewById<View>(R.id.btnPlay).performClick()
            activity.findViewById<View>(R.id.btnBack_aa).performClick()
            looper.idleFor(Duration.ofSeconds(3))
        }
        // After both exits, the last back stack entry is the swim chart.
        assertEquals(SwimChartFragment::class.java.name, activity.supportFragmentManager.let { it.getBackStackEntryAt(it.backStackEntryCount - 1).name })
        // nothing of the charts left behind is still scheduled
        assertEquals(Duration.ZERO, looper.nextScheduledTaskTime)
    }

    @Test
    fun aRecreatedScreenKeepsOneSwimChartAndReturnsToIt() {
        // holdWorkout runs inside also, before setup() builds the activity.
        val controller = Robolectric.buildActivity(WorkoutChartActivity::class.java).also { SystemHelper.holdWorkout(workout) }.setup()
        frames()
        for (level in listOf(R.id.btnZoomSwim, R.id.btnZoomStroke)) {
            controller.get().findViewById<View>(level).performClick()
            frames()
            // Rebuilds the activity from saved state. After each rebuild, exactly one swim
            // fragment must exist and the back stack must hold only the swim entry.
            controller.recreate()
            frames()
            val fm = controller.get().supportFragmentManager
            assertEquals(1, fm.fragments.count { it is SwimChartFragment })
            assertEquals(listOf(SwimChartFragment::class.java.name), (0 until fm.backStackEntryCount).map { fm.getBackStackEntryAt(it).name })
        }
        controller.get().findViewById<View>(R.id.btnZoomLength).performClick()
        frames()
        // After the rebuilds, the length tab opens at the first lap again.
        assertEquals("Length 1", controller.get().top<LengthChartFragment>().requireView().findViewById<TextView>(R.id.length_index).text.toString())
    }
}
