/*
 * Robolectric tests that run the app's cloud sync against the AWS services TestHost sets up
 * locally. They cover a synced workout reaching the local workout table, DynamoDB and S3, and a
 * row not yet uploaded being uploaded again. They also cover the init service storing finished
 * cloud workouts with their summary files, the init service still finishing when its cloud query
 * is refused, and the S3 file check. setUp caches the user email and switches TestHost to local
 * AWS before it takes the DynamoDB mapper and S3 client, so every test writes under that user's
 * keys unless it caches another. Results arrive asynchronously, so each test polls with
 * TestHost.waitUntil before it asserts.
 */
package com.zenrino.seal.aws

import android.content.Intent
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBMapper
import com.amazonaws.services.s3.AmazonS3Client
import com.zenrino.seal.Helper.MessageEvent
import com.zenrino.seal.Helper.S3Helper
import com.zenrino.seal.Helper.SealWorkoutUploader
import com.zenrino.seal.Helper.StorageHelper
import com.zenrino.seal.LocalDatabase.LocalDatabaseHelper
import com.zenrino.seal.LocalDatabase.Workout
import com.zenrino.seal.Seal.Seal
import com.zenrino.seal.Settings.AppCache
import com.zenrino.seal.Settings.DeviceSetting
import com.zenrino.seal.Settings.UserSetting
import com.zenrino.seal.TestHost
import com.zenrino.seal.UserDataInitService
import com.zenrino.seal.aws.DynamoDB.SealLogTable
import com.zenrino.seal.aws.DynamoDB.SealWorkoutTable
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class CloudSyncTest {
    private val context = RuntimeEnvironment.getApplication()
    private val email = "swimmer@example.com"
    private lateinit var mapper: DynamoDBMapper
    private lateinit var s3: AmazonS3Client
    /**
     * A getter, not a stored value: each read builds a new LocalDatabaseHelper and takes its
     * workout table.
     */
    private val table get() = LocalDatabaseHelper(context).workoutTable

    @Before
    fun setUp() {
        UserSetting(context).setCacheUserEmail(email)
        TestHost.useLocalAws(context)
        TestHost.startFirebase(context)
        mapper = AWSMobileClient.defaultMobileClient().dynamoDBMapper
        s3 = AWSMobileClient.defaultMobileClient().amazonS3Client
    }

    /**
     * Looks a row up by the test user and the swim time alone; the waits rely on it giving null
     * until the row exists.
     */
    private fun localRow(swimTime: Long) = table.get(Workout().apply { userID = email; this.swimTime = swimTime })

    /**
     * Reads the whole object from the sealapp bucket into memory; use closes the stream even when
     * the read fails.
     */
    private fun rawObject(key: String) = s3.getObject("sealapp", key).objectContent.use { it.readBytes() }

    @Test
    fun syncedWorkoutIsStoredLoggedAndUploaded() {
        val swimTime = 1_700_000_100
        val syncTime = 1_700_000_200_000L
        // 3000 bytes whose values repeat every 251, so a truncated or shifted upload fails the
        // byte-by-byte comparison.
        val dump = ByteArray(3000) { (it % 251).toByte() }
        // File.writeBytes does not create missing folders, so the dat file's parent is made first.
        val dat = StorageHelper.datFile(context, swimTime.toLong(), syncTime).apply { parentFile!!.mkdirs(); writeBytes(dump) }
        // a Seal that reported its device info: flash address 0x1234, firmware 2.0.7
        val seal = Seal.getInstance()
        seal.OnDataReceived(null, byteArrayOf(9, 1, 0, 1, 83, 69, 65, 76, 0, 0, 0, 0, 0x34, 0x12, 0, 0, 2, 0, 7, 0), 0)
        // it synced from 0x1000, and on completion the app cached its flash address for the next sync
        seal.registerBleManager(context)
        seal.syncByAddress(0x1000)
        DeviceSetting(context).setCacheSealSyncAddress(seal.macAddress, seal.flashAddress)

        // The last argument is the sensor location, which must come back as 6 on the cloud item.
        SealWorkoutUploader(context).onWorkoutUpdate(seal, dat, swimTime, syncTime, 6)

        TestHost.waitUntil("the local row") { localRow(swimTime.toLong()) != null }
        // The local row first has status PENDING; the wait that follows then holds until its
        // upload flag turns true.
        assertEquals("PENDING", localRow(swimTime.toLong())!!.status)
        TestHost.waitUntil("the upload") { localRow(swimTime.toLong())!!.isUploadedToCloud }
        val item = mapper.load(SealWorkoutTable::class.java, email, swimTime.toLong())
        assertEquals("PENDING", item.status)
        assertEquals(syncTime, item.syncTime)
        assertEquals("test-fcm-token", item.fcmToken)
        assertEquals(6, item.sensorLocation)
        // The raw dump goes to the user's RAWDATA folder under the same name as the local dat
        // file.
        assertArrayEquals(dump, rawObject("$email/RAWDATA/${dat.name}"))
        // The sync log arrives separately from the workout item, so it is awaited on its own,
        // keyed by user and sync time.
        TestHost.waitUntil("the sync log") { mapper.load(SealLogTable::class.java, email, syncTime) != null }
        val log = mapper.load(SealLogTable::class.java, email, syncTime)
        // The current address comes from the device info (0x1234), and the last sync address from
        // syncByAddress (0x1000).
        assertEquals(0x1234, log.deviceCurrentAddress)
        assertEquals(0x1000, log.lastSyncAddress)
        assertEquals("2.0.7", log.firmwareVersion)
    }

    @Test
    fun workoutNotYetUploadedIsUploadedAgain() {
        val workout = Workout().apply {
            userID = email; swimTime = 1_700_000_300; syncTime = 1_700_000_400_000L
            status = "PENDING"; isUploadedToCloud = false; sensorLocation = 2
        }
        // Stored with isUploadedToCloud false, so listNotUploadedToCloud returns it; single fails
        // the test if any other such row exists.
        table.put(workout)
        val dat = StorageHelper.datFile(context, workout.swimTime, workout.syncTime).apply { parentFile!!.mkdirs(); writeBytes(byteArrayOf(1, 2, 3)) }

        SealWorkoutUploader(context).reuploadWorkout(table.listNotUploadedToCloud().single())

        // An empty list means the uploader has flagged the row as uploaded.
        TestHost.waitUntil("the upload") { table.listNotUploadedToCloud().isEmpty() }
        assertTrue(localRow(workout.swimTime)!!.isUploadedToCloud)
        val item = mapper.load(SealWorkoutTable::class.java, email, workout.swimTime)
        assertEquals("PENDING", item.status)
        assertEquals(2, item.sensorLocation)
        assertArrayEquals(byteArrayOf(1, 2, 3), rawObject("$email/RAWDATA/${dat.name}"))
    }

    @Test
    fun finishedCloudWorkoutIsStoredWithItsSummaryDownloaded() {
        val user = "cloud@example.com"
        mapper.save(SealWorkoutTable().apply {
            userID = user; swimTime = 1_600_000_000; status = "DONE"; laps = 8; syncTime = 1L; sensorLocation = 3
        })
        // A second workout that is still PROCESSING; the single row expected below shows it must
        // not be stored locally.
        mapper.save(SealWorkoutTable().apply { userID = user; swimTime = 1_600_000_500; status = "PROCESSING" })
        val summary = """{"timeRes":50,"lengths":[]}"""
        // The summary's name carries sync time 1600000999000, and the assertions expect the local
        // row to take that value rather than the item's syncTime of 1.
        s3.putObject("sealapp", "$user/RAWDATA/1600000000_1600000999000.json", summary)
        UserSetting(context).setCacheUserEmail(user)

        // get() keeps the service instance so the test can destroy it at the end.
        val service = Robolectric.buildService(UserDataInitService::class.java,
            Intent().putExtra(UserDataInitService.INTENT_USERID, user)).create().startCommand(0, 1).get()

        val json = StorageHelper.jsonFile(context, 1_600_000_000, 1_600_000_999_000L)
        // The summary is ASCII, so its 27 characters are also 27 bytes, and a full download makes
        // the file length match.
        TestHost.waitUntil("the summary file") { json.isFile && json.length() == summary.length.toLong() }
        val row = table.listAll().single()
        assertEquals(1_600_000_000L, row.swimTime)
        assertEquals(1_600_000_999_000L, row.syncTime)
        assertEquals(8, row.laps)
        assertTrue(row.isUploadedToCloud)
        assertEquals(summary, json.readText())
        service.onDestroy()
    }

    @Test
    fun refusedCloudQueryStillEndsTheSync() {
        // The refusing cloud stays in place until finally restores local AWS.
        TestHost.useRefusingCloud(context)
        val done = InitDone()
        // The subscriber is registered before the service starts so the done event cannot be
        // missed.
        EventBus.getDefault().register(done)

        Robolectric.buildService(UserDataInitService::class.java,
            Intent().putExtra(UserDataInitService.INTENT_USERID, email)).create().startCommand(0, 1)

        try {
            // await gives false after 20 seconds without the event, which fails the test.
            assertTrue(done.latch.await(20, TimeUnit.SECONDS))
            // A refused query must leave the last cloud sync time at 0.
            assertEquals(0L, AppCache.getCacheLastSyncCloud(context))
        } finally {
            EventBus.getDefault().unregister(done)
            TestHost.useLocalAws(context)
        }
    }

    @Test
    fun missingObjectGivesTheErrorResultTheSummaryChecks() {
        val key = "$email/VIDEOS/1_2.mp4"
        // Only the first key gets an object; the second key stays missing.
        s3.putObject("sealapp", key, "video")

        val task = S3Helper.checkFilesValidation(mapOf(key to "old", "$email/VIDEOS/3_4.mp4" to "old"))
        // checkFilesValidation answers through a task, so the result is read only after it
        // completes.
        TestHost.waitUntil("the check") { task.isComplete }
        val result = task.result!!

        assertTrue(result.getValue("$email/VIDEOS/3_4.mp4").contains("value=Error"))
        assertFalse(result.getValue(key).contains("value=Error"))
        // The value for a found object is a URL that urlToKey maps back to the original key.
        assertEquals(key, S3Helper.urlToKey(result.getValue(key)))
    }
}

/** Waits for the init service's done event. */
class InitDone {
    /**
     * Count 1: the first DATA_INIT_DONE releases the waiter, and later events change nothing.
     */
    val latch = CountDownLatch(1)

    @Subscribe
    fun onEvent(event: MessageEvent) {
        // Any other MessageEvent is ignored.
        if (event == MessageEvent.DATA_INIT_DONE) latch.countDown()
    }
}
