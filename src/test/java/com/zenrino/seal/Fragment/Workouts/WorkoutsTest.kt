/*
 * Exercises the workout screens against local AWS servers: the month-grouped history list, the
 * summary it opens, pool length edits, CSV export and sharing to another user. Workouts are put
 * both in the phone's workout table and as SealWorkoutTable items, and their data either as a
 * local JSON file or as S3 objects under the user's RAWDATA key. Some tests switch to a refusing
 * cloud to reach failure paths. Lists are shown through FragmentHost, or through a kept
 * ActivityController when a test must destroy the activity later.
 */
package com.zenrino.seal.Fragment.Workouts

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBMapper
import com.amazonaws.services.s3.AmazonS3Client
import com.zenrino.seal.Fragment.FragmentHost
import com.zenrino.seal.Fragment.first
import com.zenrino.seal.Helper.MessageEvent
import com.zenrino.seal.Helper.StorageHelper
import com.zenrino.seal.Helper.SystemHelper
import com.zenrino.seal.LocalDatabase.LocalDatabaseHelper
import com.zenrino.seal.LocalDatabase.Workout
import com.zenrino.seal.R
import com.zenrino.seal.Settings.UserSetting
import com.zenrino.seal.TestHost
import com.zenrino.seal.aws.AWSMobileClient
import com.zenrino.seal.aws.DynamoDB.SealWorkoutTable
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import kotlinx.coroutines.Job
import org.greenrobot.eventbus.EventBus
import java.io.ByteArrayOutputStream

@RunWith(RobolectricTestRunner::class)
class WorkoutsTest {
    private val context = RuntimeEnvironment.getApplication()
    private val email = "swimmer@example.com"
    /**
     * A getter, so each use opens a new LocalDatabaseHelper instead of holding one across tests.
     */
    private val table get() = LocalDatabaseHelper(context).workoutTable
    private lateinit var mapper: DynamoDBMapper
    private lateinit var s3: AmazonS3Client
    private lateinit var host: FragmentHost
    private lateinit var hostController: ActivityController<FragmentHost>

    /** Three lengths at 50 samples a second: 30 s, 75.5 s and 28 s. */
    private val summaryJson = """{"timeRes":50,"lengths":[
        {"lengthSummary":{"lengthDuration":1500,"strokeCnt":20}},
        {"lengthSummary":{"lengthDuration":3775,"strokeCnt":22}},
        {"lengthSummary":{"lengthDuration":1400,"strokeCnt":19}}]}"""

    @Before
    fun setUp() {
        UserSetting(context).setCacheUserEmail(email)
        UserSetting(context).setCacheUserName("Swimmer")
        TestHost.useLocalAws(context)
        mapper = AWSMobileClient.defaultMobileClient().dynamoDBMapper
        s3 = AWSMobileClient.defaultMobileClient().amazonS3Client
    }

    /** The AWS clients are shared by the tests that follow: back to the local servers after cloudFails. */
    @After
    fun tearDown() = TestHost.useLocalAws(context)

    /** A finished workout of three laps, stored on the phone and in the cloud. */
    private fun stored(swimTime: Long) = Workout().apply {
        // syncTime is swimTime times 1000 plus 500; that pair names both the JSON file and the S3
        // keys.
        userID = email; this.swimTime = swimTime; syncTime = swimTime * 1000 + 500; status = "DONE"; laps = 3
    }.also {
        table.put(it)
        // The cloud item carries the same status and sync time, so the server agrees with the
        // phone.
        mapper.save(SealWorkoutTable().apply { userID = email; this.swimTime = swimTime; status = "DONE"; syncTime = it.syncTime; laps = 3 })
    }

    private fun withLocalJson(workout: Workout) = workout.also {
        StorageHelper.jsonFile(context, it.swimTime, it.syncTime).writeText(summaryJson)
    }

    /**
     * For swimTime 1_700_100_000 the sync time is 1_700_100_000_500, giving the user's e-mail,
     * then RAWDATA, then 1700100000_1700100000500 with the extension.
     */
    private fun rawKey(workout: Workout, extension: String) = "$email/RAWDATA/${workout.swimTime}_${workout.syncTime}.$extension"

    private val list get() = host.findViewById<ListView>(R.id.history_list)

    private fun text(id: Int) = host.findViewById<TextView>(id).text.toString()

    private fun showList() {
        host = FragmentHost.show(WorkoutListFragment.newInstance())
    }

    /** Shows the list and waits for the refresh that follows its server checks. */
    private fun showCheckedList() {
        // The controller is kept in hostController so a test can pause, stop and destroy the
        // activity; commitNow adds the fragment at once, so the list exists before its second row
        // is read.
        hostController = Robolectric.buildActivity(FragmentHost::class.java).setup()
        host = hostController.get()
        host.supportFragmentManager.beginTransaction().replace(R.id.content_frame, WorkoutListFragment.newInstance()).commitNow()
        // Position 1 is the first workout under its month header. The wait compares by identity:
        // it ends when the refresh has put a new object there, or when the list has fewer than two
        // rows.
        val first = list.getItemAtPosition(1)
        TestHost.waitUntil("the checked list") { list.count < 2 || list.getItemAtPosition(1) !== first }
    }

    /** A workout of this user on the phone only, with the status. */
    private fun local(swimTime: Long, status: String) = Workout().apply {
        // Marked as uploaded although no cloud item is saved for it.
        userID = email; this.swimTime = swimTime; syncTime = swimTime * 1000; this.status = status; laps = 3; isUploadedToCloud = true
    }.also { table.put(it) }

    /** Taps the workout's row in the list (not its month's) and waits for its summary. */
    private fun openSummary(workout: Workout) {
        // Skips month header rows by looking for a Workout of this user with the same swimTime.
        val position = (0 until list.count).first { list.getItemAtPosition(it).let { row -> row is Workout && row.userID == email && row.swimTime == workout.swimTime } }
        // getChildAt takes an index among visible rows, hence the offset by firstVisiblePosition.
        list.performItemClick(list.getChildAt(position - list.firstVisiblePosition), position, position.toLong())
        // "-" is the time text before the summary has loaded.
        TestHost.waitUntil("the summary") { host.shown is WorkoutSummaryFragment && text(R.id.textTime) != "-" }
    }

    private fun showSummary(workout: Workout) {
        showList()
        openSummary(workout)
    }

    /** Taps an item of the share menu. */
    private fun share(option: Int) {
        shadowOf(host).clickMenuItem(R.id.action_share)
        // Options are clicked by index: 0 is CSV export and 1 is sharing to another user, as the
        // tests below use them.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(option)
    }

    /**
     * The appcompat AlertDialog, unlike the framework one the share menu and alerts use.
     */
    private fun latestDialog() = ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog

    @Test
    fun listShowsWorkoutsUnderTheirMonthsAndOpensASummaryFromTheLocalJson() {
        stored(1_696_000_000)
        stored(1_699_000_000)
        val workout = withLocalJson(stored(1_700_000_000))

        showList()

        val rows = (0 until list.count).map { list.adapter.getView(it, null, list) }
        // Rows run newest first, each month's header above its workouts; headers have the
        // separator text, workout rows the laps text.
        assertEquals(listOf("November 2023", "3 laps", "3 laps", "September 2023", "3 laps"), rows.map {
            (it.findViewById<TextView>(R.id.workout_month_separator_text) ?: it.findViewById(R.id.workout_laps)).text.toString()
        })
        openSummary(workout)
        assertEquals("0:02:14", text(R.id.textTime))
        // Three lengths at 25 m each give 75 m.
        assertEquals("75 m", text(R.id.textDistance))
    }

    @Test
    fun listTakesTheServerStatusOfEachPendingAndProcessingWorkout() {
        // the phone's status to the server's, all checked at once
        val statuses = listOf("PENDING" to "ERROR", "PENDING" to "PENDING", "PENDING" to "ERROR", "PROCESSING" to "DONE",
            "PROCESSING" to "ERROR", "PROCESSING" to "PROCESSING", "PROCESSING" to "DONE")
        // Each workout's key adds its index to swimTime, so key(i) finds row i again.
        val key = { i: Int -> Workout().apply { userID = email; swimTime = 1_700_400_000L + i } }
        statuses.forEachIndexed { i, (phone, server) ->
            table.put(key(i).apply { syncTime = swimTime * 1000; status = phone; isUploadedToCloud = true })
            mapper.save(SealWorkoutTable().apply { userID = email; swimTime = 1_700_400_000L + i; status = server; syncTime = swimTime * 1000
                laps = 4; avgLapTime = 40.0; avgStrokes = 18.5; lastEditTime = swimTime; sensorLocation = 1 })
        }

        showList()

        // Two server statuses are DONE, at indices 3 and 6; the wait ends once both rows show it.
        TestHost.waitUntil("the refreshed list") { (0 until list.count).count { (list.getItemAtPosition(it) as? Workout)?.status == "DONE" } == 2 }
        assertEquals(statuses.map { it.second }, statuses.indices.map { table.get(key(it))?.status })
        // Index 3 went from PROCESSING to DONE and took the server's average strokes, 18.5.
        assertEquals(18.5, table.get(key(3))!!.avgStrokes, 0.0)
    }

    @Test
    fun listKeepsPendingAndProcessingWorkoutsWhenTheServerCannotBeAsked() {
        val workouts = listOf(local(1_700_600_000, "PENDING"), local(1_700_600_060, "PROCESSING"))
        // Cloud calls fail from here on, after the workouts are stored.
        TestHost.useRefusingCloud(context)

        showCheckedList()

        assertEquals(listOf("PENDING", "PROCESSING"), workouts.map { table.get(it)?.status })
        // One month header and the two workouts.
        assertEquals(3, list.count)
    }

    @Test
    fun notificationRefreshKeepsTheScrolledInWorkoutsUntilTheListIsLeft() {
        // Fourteen DONE workouts one minute apart, listed under a single month header.
        for (i in 0 until 14) local(1_700_700_000L + i * 60, "DONE")
        showCheckedList()
        assertEquals(12, list.count) // the first page of 11 under its month

        // Reports the last row as visible, which loads the next page.
        shadowOf(list).onScrollListener.onScroll(list, 0, list.count, list.count)
        // The 14 workouts plus their header.
        TestHost.waitUntil("the next page") { list.count == 15 }
        EventBus.getDefault().post(MessageEvent.RECEIVED_POST_PROCESSING_NOTIFICATION)
        FragmentHost.idle()
        // The notification refresh keeps all 15 rows instead of falling back to the first page.
        assertEquals(15, list.count)

        val left = host.shown!!
        hostController.pause().stop().destroy()
        // Destroying the host unregisters the fragment from EventBus.
        assertFalse(EventBus.getDefault().isRegistered(left))
    }

    @Test
    fun renameThatFailsAfterTheUserLeftEndsQuietly() {
        local(1_700_800_000, "DONE") // not in the cloud, so the rename fails
        showCheckedList()
        // Row 1 is the workout; item 0 of its context menu opens the rename dialog.
        list.showContextMenuForChild(list.getChildAt(1))
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0)
        latestDialog().window!!.decorView.first<EditText>()!!.setText("Morning")
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Holds the view itself, since the list getter looks it up through host.
        val listView = list
        hostController.pause().stop().destroy()

        // The list is dimmed during the rename; full alpha again means the failing rename has
        // finished with the screen gone.
        TestHost.waitUntil("the rename's end") { listView.alpha == 1f }
    }

    @Test
    fun summaryWithNoWorkoutHeldLeavesAgain() {
        showList()
        // Clears the workout the summary reads, so it has none to show.
        SystemHelper.holdWorkout(null)
        host.supportFragmentManager.beginTransaction()
            .replace(R.id.content_frame, WorkoutSummaryFragment.newInstance("summary", 0)).addToBackStack(null).commit()
        FragmentHost.idle()

        // The summary pops itself off the back stack, leaving the list shown.
        assertTrue(host.shown is WorkoutListFragment)
    }

    @Test
    fun workoutCopiedFromAUserWhoseRecordIsGoneOpens() = TestHost.withoutCrashes {
        // The workout names a sharer who has no user record.
        val workout = withLocalJson(stored(1_700_900_000).apply { copiedFrom = "gone@example.com"; table.put(this) })
        showSummary(workout)

        val model = ViewModelProvider(host.shown!!)[WorkoutSummaryViewModel::class.java]
        // Waits until every coroutine of the view model has finished, so the name lookup is done.
        TestHost.waitUntil("the sharer's name") { model.viewModelScope.coroutineContext[Job]!!.children.none() }
        // A missing sharer leaves the name null.
        assertEquals(null, model.copiedFromName.value)
    }

    @Test
    fun copiedWorkoutWithoutLocalDataToldWhenTheCloudFails() = TestHost.withoutCrashes {
        stored(1_701_000_000).apply { copiedFrom = "friend@example.com"; table.put(this) }
        // The cloud fails after the workout is stored, and there is no local JSON, so opening it
        // needs a download that fails.
        TestHost.useRefusingCloud(context)
        showList()

        list.performItemClick(list.getChildAt(1), 1, 1)

        TestHost.waitUntil("the failure") { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        assertEquals("The swim data could not be downloaded.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString())
    }

    @Test
    fun summaryDownloadsTheWorkoutsJsonFromTheCloud() {
        val workout = stored(1_700_100_000)
        s3.putObject("sealapp", rawKey(workout, "json"), summaryJson)

        showSummary(workout)

        assertEquals("0:02:14", text(R.id.textTime))
        assertEquals("75 m", text(R.id.textDistance))
        assertEquals(summaryJson, StorageHelper.jsonFile(context, workout.swimTime, workout.syncTime).readText())
    }

    @Test
    fun failedCloudDownloadIsToldAndLeavesTheSummary() {
        val workout = stored(1_700_200_000)
        s3.putObject("sealapp", rawKey(workout, "json"), summaryJson)
        // the download cannot write where the JSON belongs
        StorageHelper.jsonFile(context, workout.swimTime, workout.syncTime).parentFile!!.apply { deleteRecursively(); writeText("") }
        showList()

        list.performItemClick(list.getChildAt(1), 1, 1)

        TestHost.waitUntil("the failure") { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        val alert = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("The swim data could not be downloaded.", shadowOf(alert).message.toString())
        // The neutral button closes the alert and the summary, returning to the list.
        alert.getButton(DialogInterface.BUTTON_NEUTRAL).performClick()
        FragmentHost.idle()
        assertTrue(host.shown is WorkoutListFragment)
    }

    @Test
    fun poolLengthChangeIsSavedOnThePhoneAndInTheCloud() {
        val workout = withLocalJson(stored(1_700_300_000))
        showSummary(workout)

        host.findViewById<TextView>(R.id.textDistance).performClick()
        // Item 1 of the pool length list is 50 m, so three lengths become 150 m.
        latestDialog().listView.performItemClick(null, 1, 1) // 50 m
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()

        TestHost.waitUntil("the new distance") { text(R.id.textDistance) == "150 m" }
        assertEquals(1, table.get(workout)!!.poolLengthIndex)
        // The cloud item, keyed by e-mail and swimTime, takes the same index.
        assertEquals(1, mapper.load(SealWorkoutTable::class.java, email, workout.swimTime).poolLengthIndex)
    }

    @Test
    fun csvExportWritesTheRawDataAndOffersToShareIt() {
        val workout = withLocalJson(stored(1_700_400_000))
        // a version 1 raw file: sensor 3 on the left hand, two (force, power) records
        val raw = ByteArrayOutputStream().apply {
            write("SEALRAW".toByteArray()); write(byteArrayOf(1, 17, 0, 0, 0, 0, 0, 50, 3, 0))
            write(byteArrayOf(3, 0, 0, 0, 0, 0, 0, 0, 2, 0, 100, 0, 5, 1, 44, 0, 6))
        }.toByteArray()
        // Only the S3 object exists, so the export has to download the raw file.
        s3.putObject("sealapp", rawKey(workout, "seal"), raw.inputStream(), null)
        showSummary(workout)

        share(0)

        // The export runs in the background; the test polls until the chooser intent has been
        // started.
        TestHost.waitUntil("the share") { shadowOf(host).peekNextStartedActivity() != null }
        val chooser = shadowOf(host).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertEquals("Export raw data as CSV", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE))
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("text/csv", send.type)
        val csv = StorageHelper.csvFile(context, workout.swimTime, workout.syncTime)
        // The CSV is shared through the app's content provider, under its csv path and the file's
        // name.
        assertEquals(Uri.parse("content://com.zenrino.seal.provider/csv/${csv.name}"), send.getParcelableExtra(Intent.EXTRA_STREAM))
        // Two records give two rows after the header, the second 0.02 s after the first.
        assertEquals(listOf("Time (s),Sensor ID,Sensor type,Force,Power", "0.0,3,Left hand,100,5", "0.02,3,Left hand,300,6"), csv.readLines())
    }

    @Test
    fun csvExportWithoutLocalRawDataToldWhenTheCloudFails() {
        val workout = withLocalJson(stored(1_701_100_000))
        showSummary(workout)
        // The cloud fails only after the summary loaded from the local JSON; no raw file is on the
        // phone.
        TestHost.useRefusingCloud(context)

        share(0)
        // The newest dialog is now the export's progress dialog.
        val progress = ShadowDialog.getLatestDialog()

        // Waits for another dialog to replace it; that one must be showing and the progress dialog
        // dismissed.
        TestHost.waitUntil("the failure") { ShadowDialog.getLatestDialog() !== progress }
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        assertFalse(progress.isShowing)
    }

    @Test
    fun sharingToAnotherUserCopiesTheWorkoutAndItsFiles() {
        val workout = withLocalJson(stored(1_700_500_000))
        s3.putObject("sealapp", rawKey(workout, "json"), summaryJson)
        s3.putObject("sealapp", rawKey(workout, "seal"), "raw")
        showSummary(workout)

        share(1)
        // The spaces are trimmed: the copy is found under the address without them.
        latestDialog().window!!.decorView.first<EditText>()!!.setText(" friend@example.com ")
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()

        // The share result appears as a framework AlertDialog.
        TestHost.waitUntil("the result") { (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true }
        assertEquals("Share Success", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title.toString())
        val copy = mapper.load(SealWorkoutTable::class.java, "friend@example.com", workout.swimTime)
        // copiedFrom holds the sharer's e-mail and cached user name, joined by a semicolon.
        assertEquals("$email;Swimmer", copy.copiedFrom)
        assertEquals(3, copy.laps)
        for (extension in listOf("json", "seal")) {
            // The friend's keys are the sharer's with the e-mail prefix swapped, and both objects
            // must hold the same bytes.
            val key = rawKey(workout, extension).replace(email, "friend@example.com")
            assertArrayEquals(s3.getObject("sealapp", rawKey(workout, extension)).objectContent.readBytes(),
                s3.getObject("sealapp", key).objectContent.readBytes())
        }
    }
}
