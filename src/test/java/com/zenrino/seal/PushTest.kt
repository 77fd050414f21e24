/*
 * Feeds RemoteMessages straight into ZenrinoFirebaseMessagingService.onMessageReceived, then
 * checks the local workout table and the posted notification. In the first test a pending row is
 * keyed by the time the phone recorded. The push's startTime matches that row, which moves to the
 * push's swimTime, takes the pushed fields and keeps its syncTime. The second test sends no
 * startTime and expects a row under swimTime anyway.
 */
package com.zenrino.seal

import android.app.NotificationManager
import android.content.Context
import com.google.firebase.messaging.RemoteMessage
import com.zenrino.seal.Firebase.ZenrinoFirebaseMessagingService
import com.zenrino.seal.LocalDatabase.LocalDatabaseHelper
import com.zenrino.seal.LocalDatabase.Workout
import com.zenrino.seal.Settings.UserSetting
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The push message the cloud sends when it has processed an uploaded workout. */
@RunWith(RobolectricTestRunner::class)
class PushTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun processedWorkoutUpdatesTheLocalRowAndPostsTheNotification() {
        val email = "nemo@example.com"
        UserSetting(app).setCacheUserEmail(email)
        TestHost.startFirebase(app)
        val table = LocalDatabaseHelper(app).workoutTable
        // the row the upload left, under the time the phone synced the Seal
        table.put(Workout().apply { userID = email; swimTime = 1_700_000_500; syncTime = 1_700_000_500_123L; status = "PENDING" })

        val message = RemoteMessage.Builder("server@fcm").setData(mapOf(
            "userID" to email, "swimTime" to "1700000100", "startTime" to "1700000500", "status" to "DONE",
            "laps" to "12", "avgLapTime" to "41.5", "avgStrokes" to "18.5", "title" to "Morning swim")).build()
        Robolectric.buildService(ZenrinoFirebaseMessagingService::class.java).create().get().onMessageReceived(message)

        // The old key is gone, because the row now sits under swimTime 1700000100.
        assertNull(table.get(Workout().apply { userID = email; swimTime = 1_700_000_500 }))
        val row = table.get(Workout().apply { userID = email; swimTime = 1_700_000_100 })!!
        assertEquals("DONE", row.status)
        assertEquals(12, row.laps)
        assertEquals(18.5, row.avgStrokes, 0.0)
        assertEquals("Morning swim", row.title)
        // syncTime is not in the push, so this value can only have come from the old row.
        assertEquals(1_700_000_500_123L, row.syncTime)
        // The notification id is the new swim time.
        val notification = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).getNotification(1_700_000_100)
        assertEquals(app.getString(R.string.swim_process_done_notification_title), shadowOf(notification).contentTitle)
    }

    @Test
    fun pushWithoutStartTimeStillWritesTheRow() {
        val email = "nemo@example.com"
        UserSetting(app).setCacheUserEmail(email)
        TestHost.startFirebase(app)

        val message = RemoteMessage.Builder("server@fcm").setData(mapOf(
            "userID" to email, "swimTime" to "1700000100", "status" to "PROCESSING")).build()
        // No row exists beforehand, and with no startTime there is no old key to match.
        Robolectric.buildService(ZenrinoFirebaseMessagingService::class.java).create().get().onMessageReceived(message)

        val row = LocalDatabaseHelper(app).workoutTable.get(Workout().apply { userID = email; swimTime = 1_700_000_100 })!!
        assertEquals("PROCESSING", row.status)
    }
}
