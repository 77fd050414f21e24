/*
 * Writes a summary JSON where a workout's swim and sync times place it, summarizes the workout
 * from it and checks the laps page: lap count, total time and each lap's time. Durations are
 * counted in samples and divided by timeRes to give seconds.
 */
package com.zenrino.seal.Fragment.Workouts

import android.widget.ListView
import android.widget.TextView
import com.zenrino.seal.Fragment.FragmentHost
import com.zenrino.seal.Helper.StorageHelper
import com.zenrino.seal.LocalDatabase.Workout
import com.zenrino.seal.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class WorkoutLapsTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun lapsOfAWorkoutFromItsJson() {
        // The JSON file's path comes from these two times, so writing it and summarizing the
        // workout reach the same file.
        val workout = Workout().apply { swimTime = 1_700_000_000L; syncTime = 1_700_000_900_000L }
        // three lengths at 50 samples a second: 30 s, 75.5 s, 28 s
        StorageHelper.jsonFile(context, workout.swimTime, workout.syncTime).writeText(
            """{"timeRes":50,"lengths":[
                {"lengthSummary":{"lengthDuration":1500,"strokeCnt":20}},
                {"lengthSummary":{"lengthDuration":3775,"strokeCnt":22}},
                {"lengthSummary":{"lengthDuration":1400,"strokeCnt":19}}]}""")
        assertTrue(workout.summarizeWorkout(context))

        val view = FragmentHost.show(WorkoutLapsFragment.newInstance(workout)).shown!!.requireView()

        assertEquals("3 laps", view.findViewById<TextView>(R.id.textLaps).text.toString())
        // 30 + 75.5 + 28 = 133.5 s, shown as 0:02:14.
        assertEquals("0:02:14", view.findViewById<TextView>(R.id.textTotalTime).text.toString())
        val list = view.findViewById<ListView>(R.id.listViewLaps)
        assertEquals(3, list.count)
        val rows = (0 until 3).map { list.adapter.getView(it, null, list) }
        assertEquals(listOf("Lap 1", "Lap 2", "Lap 3"), rows.map { it.findViewById<TextView>(R.id.textLap).text.toString() })
        // Laps under a minute show seconds with two decimals; 75.5 s switches to minutes and
        // seconds, 1:16.
        assertEquals(listOf("30.00s", "1:16", "28.00s"), rows.map { it.findViewById<TextView>(R.id.textTime).text.toString() })
    }

    @Test
    fun totalTimeUnderAMinutePadsItsSeconds() {
        val workout = Workout().apply { swimTime = 1_700_000_000L; syncTime = 1_700_000_900_000L }
        // one length of 5 s
        StorageHelper.jsonFile(context, workout.swimTime, workout.syncTime).writeText(
            """{"timeRes":50,"lengths":[{"lengthSummary":{"lengthDuration":250,"strokeCnt":4}}]}""")
        assertTrue(workout.summarizeWorkout(context))

        val view = FragmentHost.show(WorkoutLapsFragment.newInstance(workout)).shown!!.requireView()

        // 250 samples at 50 a second is 5 s, padded to 0:00:05.
        assertEquals("0:00:05", view.findViewById<TextView>(R.id.textTotalTime).text.toString())
    }
}
