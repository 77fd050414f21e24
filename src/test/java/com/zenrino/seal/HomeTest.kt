/*
 * Drives MainActivity under Robolectric against two SealDevice objects that answer the app's
 * Bluetooth commands, and checks start/stop, the post-swim sync, activity recreation and the
 * camera permission flow. setUp signs a user in locally and runs the splash screen until it starts
 * MainActivity. It then connects both sensors from the devices screen and opens the swim screen,
 * so every test begins with two connected Seals. Each check reads the command packets a SealDevice
 * recorded, a button's background, or what the app stored locally and in S3.
 */
package com.zenrino.seal

import android.Manifest
import android.content.DialogInterface
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.amazonaws.mobileconnectors.cognitoidentityprovider.LocalUserPool
import com.google.android.material.button.MaterialButton
import com.google.android.material.navigation.NavigationView
import com.karumi.dexter.DexterActivity
import com.zenrino.seal.Helper.StorageHelper
import com.zenrino.seal.LocalDatabase.LocalDatabaseHelper
import com.zenrino.seal.Seal.Seal
import com.zenrino.seal.Settings.UserSetting
import com.zenrino.seal.aws.AWSMobileClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The home screen's start/stop and post-swim sync over connected Seal stand-ins. */
@RunWith(RobolectricTestRunner::class)
class HomeTest {
    private val app = RuntimeEnvironment.getApplication()
    private val email = "nemo@example.com"
    /**
     * setUp clicks one device list row per entry, so the list size is the number of Seals
     * connected.
     */
    private val sensors = listOf(SealDevice("5E:A1:00:00:00:01", "Left").apply { sensorLocation = 0 },
        SealDevice("5E:A1:00:00:00:02", "Right").apply { sensorLocation = 1 })
    /**
     * Kept so a test can recreate the activity; main must then be pointed at the new instance.
     */
    private lateinit var mainController: ActivityController<MainActivity>
    private lateinit var main: MainActivity

    @Before
    fun setUp() {
        // Seal.getInstances() is shared at class level, so it would otherwise still hold Seals
        // from an earlier test.
        Seal.getInstances().clear()
        // Granting these before any activity starts lets their permission checks pass without a
        // prompt.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION)
        TestHost.startFirebase(app)
        TestHost.useLocalAws(app)
        // a user who signed in before
        TestHost.registerUser(app, "nemo", "Swim-fast-1", email, "Nemo")
        LocalUserPool.signIn(app, "nemo", "Swim-fast-1")
        UserSetting(app).apply { setCacheUserEmail(email); setCacheUserName("Nemo"); userLogin() }

        // Built with the launcher intent, as when the app is opened from the home screen.
        Robolectric.buildActivity(SplashActivity::class.java, app.packageManager.getLaunchIntentForPackage(app.packageName)).setup()
        // Advances the clock by 2100 ms, then polls until the splash screen has started
        // MainActivity.
        TestHost.idle(2100)
        TestHost.waitUntil("the main screen") { shadowOf(app).peekNextStartedActivity()?.component?.className == MainActivity::class.java.name }
        // MainActivity is built from the intent the splash screen started, so it gets the same
        // extras.
        mainController = Robolectric.buildActivity(MainActivity::class.java, shadowOf(app).nextStartedActivity).setup()
        main = mainController.get()

        // connect both Seals from the devices screen
        sensors.forEach { it.advertise() }
        // Advertising must come before the devices screen opens, because advertise only reaches LE
        // scans started after it.
        val menu = main.findViewById<NavigationView>(R.id.nav_view).menu
        menu.performIdentifierAction(R.id.devices, 0)
        TestHost.idle()
        val list = main.findViewById<RecyclerView>(R.id.device_list)
        // Each click connects one row. The 1000 ms idle lets the GATT callbacks that SealDevice
        // posts to the main looper run before the next click.
        for (i in sensors.indices) {
            list.findViewHolderForAdapterPosition(i)!!.itemView.performClick()
            TestHost.idle(1000)
        }
        // Opens the swim screen, which holds the start/stop, post-swim and camera buttons the
        // tests press.
        menu.performIdentifierAction(R.id.start_swim, 0)
        TestHost.idle(1000)
    }

    /**
     * Clicks, then idles the main looper so the click handler and any Bluetooth callbacks it posts
     * have run before the caller checks state.
     */
    private fun tap(id: Int) {
        main.findViewById<View>(id).performClick()
        TestHost.idle()
    }

    /**
     * Keeps packets whose first byte, read unsigned, equals op. The mask matters for opcodes above
     * 0x7F: 0x84 is -124 as a signed Byte and would never match without it.
     */
    private fun SealDevice.sent(op: Int) = commands.filter { it[0].toInt() and 0xFF == op }

    /** The background that shows on the button: no tint of the theme paints over it. */
    private fun shownBackground(id: Int) = main.findViewById<MaterialButton>(id).let {
        assertNull(it.backgroundTintList)
        // The resource id the background drawable was inflated from, compared with R.drawable ids.
        shadowOf(it.background).createdFromResId
    }

    /**
     * Confirms the post-swim sync and runs its service, destroyed as the system does once the
     * service has stopped itself.
     */
    private fun runPostSwimSync() {
        tap(R.id.btnPostSwim)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        TestHost.idle()
        // Skips any other services started earlier. first throws if SyncDataService was never
        // started, because the sequence ends at the first null.
        val intent = generateSequence { shadowOf(app).nextStartedService }
            .first { it.component!!.className == SyncDataService::class.java.name }
        // Robolectric doesn't run a started service by itself, so the test builds one from that
        // intent and delivers onStartCommand with start id 1.
        val service = Robolectric.buildService(SyncDataService::class.java, intent).create().startCommand(0, 1)
        TestHost.waitUntil("the service stopping itself") { shadowOf(service.get()).isStoppedBySelf }
        service.destroy()
    }

    @Test
    fun startAndStopReachEverySealAfterTheClockSync() {
        assertEquals(R.drawable.button_green, shownBackground(R.id.btnStartStop))
        tap(R.id.btnStartStop)
        // Each poll idles 200 ms so the start commands and the Seals' answers reach the app.
        TestHost.waitUntil("every Seal swimming") { TestHost.idle(200); sensors.all { it.swimming } }
        // Polled on its own because the background can change after the Seals already report
        // swimming.
        TestHost.waitUntil("the stop button") { shownBackground(R.id.btnStartStop) == R.drawable.button_red }
        // While swimming, the post-swim button shows the light grey background.
        assertEquals(R.drawable.bu_light_grey_bg, shownBackground(R.id.btnPostSwim))
        for (sensor in sensors) {
            // These are the index of the last clock sample request (0x11) and of the first 0x84
            // with argument 1. Either being -1 fails the range check; for example, start = -1
            // makes 0 until -1 empty.
            val syncs = sensor.commands.indexOfLast { it[0].toInt() == 0x11 }
            val start = sensor.commands.indexOfFirst { it[0].toInt() and 0xFF == 0x84 && it[1].toInt() == 1 }
            assertTrue("clock sync before start", syncs in 0 until start)
        }

        tap(R.id.btnStartStop)
        TestHost.waitUntil("every Seal stopped") { TestHost.idle(200); sensors.none { it.swimming } }
        // The last 0x84 each Seal received carries 0, which SealDevice treats as stop.
        sensors.forEach { assertEquals(0, it.sent(0x84).last()[1].toInt()) }
    }

    @Test
    fun stopBeforeTheStartIsAcknowledgedEndsTheStartsResends() {
        // No idle runs between remoteStart and the long click. The Seals' start answers are
        // therefore still queued on the main looper when the stop arrives.
        Seal.getInstances().forEach { it.remoteStart() }
        main.findViewById<View>(R.id.btnStartStop).performLongClick()
        // 14 rounds of 500 ms of looper time plus 50 ms of real sleep, about 7.7 s in all. This
        // leaves room for any pending resend of the start to go out; the sleep lets work off the
        // looper's clock advance too.
        repeat(14) { TestHost.idle(500); Thread.sleep(50) }

        // Exactly one start (1), then one stop (0) per Seal; any resent start would add another 1.
        sensors.forEach { assertEquals(listOf(1, 0), it.sent(0x84).map { c -> c[1].toInt() }) }
    }

    @Test
    fun postSwimSyncRunsTheServiceOverEverySealAndUploadsTheirData() {
        // Lengths 5000 and 5001 and a different byte pattern per sensor, so each upload can only
        // match one Seal's flash.
        sensors.forEachIndexed { i, sensor -> sensor.flash = ByteArray(5000 + i) { (it * (i + 3)).toByte() } }
        runPostSwimSync()

        // each dump lands in S3 under the user's RAWDATA; the local rows end up uploaded
        val s3 = AWSMobileClient.defaultMobileClient().amazonS3Client
        val table = LocalDatabaseHelper(app).workoutTable
        // Only .dat objects under the user's RAWDATA prefix in the sealapp bucket count.
        fun dumps() = s3.listObjects("sealapp", "$email/RAWDATA/").objectSummaries.filter { it.key.endsWith(".dat") }
        // Up to 60 s for two dumps in S3, at least one local row, and no row left not uploaded.
        TestHost.waitUntil("both uploads", 60_000) {
            TestHost.idle(200)
            dumps().size == 2 && table.listAll().isNotEmpty() && table.listNotUploadedToCloud().isEmpty()
        }
        val uploaded = dumps().map { s3.getObject("sealapp", it.key).objectContent.use { c -> c.readBytes().toList() } }
        // Compared as sets, since the upload order isn't fixed.
        assertEquals(sensors.map { it.flash.toList() }.toSet(), uploaded.toSet())
        for (row in table.listAll()) {
            // Each local row's dump on disk, found by its swim and sync times, must equal one of
            // the uploaded dumps.
            val dump = StorageHelper.datFile(app, row.swimTime, row.syncTime)
            assertTrue(dump.readBytes().toList() in uploaded)
        }
    }

    @Test
    fun postSwimSyncAsksASilentSealAgainOnceEachTimeout() {
        // the Seal the service syncs last answers no device info request
        val silent = sensors.single { it.address == Seal.getInstances().last().macAddress }
        // SealDevice drops every device info request (opcode 11) while infoMisses is above zero.
        silent.infoMisses = Int.MAX_VALUE
        // Requests already sent while setUp connected the Seal are the baseline.
        val asked = silent.sent(11).size
        runPostSwimSync()
        TestHost.waitUntil("the first request to the silent Seal") { silent.sent(11).size > asked }

        TestHost.idle(11_000)
        // asked + 3 is the first request plus two more within these 11 s.
        assertEquals(asked + 3, silent.sent(11).size)
    }

    @Test
    fun homeIsBuiltAgainWhenTheSystemRecreatesIt() {
        // recreate destroys and rebuilds the activity; main now points at the new instance.
        main = mainController.recreate().get()
        TestHost.idle(1000)

        assertEquals(R.drawable.button_green, shownBackground(R.id.btnStartStop))
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.btnCamera).visibility)
    }

    @Test
    fun cameraAsksAgainForPermissionsDeniedOnceAndOpens() {
        val permissions = listOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        // A rationale flag of true makes both permissions look denied once before.
        permissions.forEach { shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(it, true) }
        tap(R.id.btnCamera)
        // Dexter asks through its own activity, which is built here from the intent MainActivity
        // started.
        val dexter = Robolectric.buildActivity(DexterActivity::class.java,
            generateSequence { shadowOf(main).nextStartedActivity }.first { it.component!!.className == DexterActivity::class.java.name }).setup().get()
        TestHost.idle()

        val request = shadowOf(dexter).lastRequestedPermission
        assertEquals(permissions, request.requestedPermissions.toList())
        shadowOf(app).grantPermissions(*permissions.toTypedArray())
        // IntArray(2) is two zeros, which is PERMISSION_GRANTED, one for each permission.
        dexter.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(2))
        TestHost.idle()
        // Once Dexter reports both permissions granted, the home screen must have started
        // CameraActivity.
        assertTrue(generateSequence { shadowOf(main).nextStartedActivity }.any { it.component!!.className == CameraActivity::class.java.name })
    }
}
