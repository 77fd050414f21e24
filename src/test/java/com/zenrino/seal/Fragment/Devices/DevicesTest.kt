/*
 * Robolectric tests of the devices screen and the device info it opens for a Seal, using a
 * SealDevice that advertises, reports values such as its flash and position, and records each
 * command it receives. Each test empties Seal's instance set, grants fine location and opens
 * DevicesConnectFragment in a FragmentHost, then lets fake time pass with TestHost.idle. A first
 * click on a row connects, and a second opens the info list. Dialogs and menu items are then
 * driven through Robolectric shadows. Results are read from the commands received, picked out by
 * their first byte, and from DeviceSetting's remembered addresses, the local workout table and the
 * dump file.
 */
package com.zenrino.seal.Fragment.Devices

import android.Manifest
import android.app.AlertDialog
import android.content.pm.PackageManager
import android.os.Handler
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.karumi.dexter.DexterActivity
import com.zenrino.seal.Fragment.FragmentHost
import com.zenrino.seal.Helper.StorageHelper
import com.zenrino.seal.LocalDatabase.LocalDatabaseHelper
import com.zenrino.seal.R
import com.zenrino.seal.Seal.Seal
import com.zenrino.seal.SealDevice
import com.zenrino.seal.Settings.DeviceSetting
import com.zenrino.seal.Settings.UserSetting
import com.zenrino.seal.TestHost
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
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

@RunWith(RobolectricTestRunner::class)
class DevicesTest {
    private val context = RuntimeEnvironment.getApplication()
    private lateinit var host: ActivityController<FragmentHost>
    private lateinit var activity: FragmentHost
    private lateinit var sensor: SealDevice

    @Before
    fun setUp() {
        // getInstances() is shared across the process, so emptying it keeps a Seal connected in an
        // earlier test out of this one.
        Seal.getInstances().clear()
        // With location already granted, the screen scans as soon as it opens.
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        sensor = SealDevice(name = "Nemo")
    }

    /** The devices screen as the drawer shows it; location is allowed, so it scans at once. */
    private fun openDevicesScreen(advertising: Boolean = true) {
        // Only an advertising Seal can be found by the scan; the remembered-Seal test turns this
        // off.
        if (advertising) sensor.advertise()
        host = Robolectric.buildActivity(FragmentHost::class.java).setup()
        activity = host.get()
        activity.supportFragmentManager.beginTransaction()
            .replace(R.id.content_frame, DevicesConnectFragment.newInstance()).commitNow()
        TestHost.idle()
    }

    /**
     * The !! fails the test when the row at that position is not laid out.
     */
    private fun row(position: Int): View =
        activity.findViewById<RecyclerView>(R.id.device_list)!!.findViewHolderForAdapterPosition(position)!!.itemView

    private fun View.text(id: Int) = findViewById<TextView>(id)!!.text.toString()

    /** Connects the stand-in from the devices screen and opens its device info. */
    private fun openDeviceInfo(): ListView {
        openDevicesScreen()
        // The first click connects and the second opens device info; each waits 1000 ms of fake
        // time.
        row(0).performClick()
        TestHost.idle(1000)
        row(0).performClick()
        TestHost.idle(1000)
        return activity.findViewById(R.id.info_list)!!
    }

    /**
     * Builds the row's view straight from the adapter, so rows off screen can be read too.
     */
    private fun ListView.detail(row: Int) = adapter.getView(row, null, this).text(R.id.textDetail)

    private fun latestAlert() = ShadowAlertDialog.getLatestAlertDialog()

    /**
     * Searches the view tree depth-first for the first EditText, which reaches a dialog's text
     * field without knowing its id.
     */
    private fun View.editText(): EditText? =
        this as? EditText ?: (this as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { group.getChildAt(it).editText() } }

    @Test
    fun scanFindsTheSealAndConnectsIt() {
        openDevicesScreen()
        assertEquals("Nemo", row(0).text(R.id.textName))
        assertEquals(sensor.address, row(0).text(R.id.textAddress))
        assertEquals(context.getString(R.string.device_state_not_connected), row(0).text(R.id.textState))

        row(0).performClick()
        TestHost.idle(1000)

        assertEquals(context.getString(R.string.device_state_connected), row(0).text(R.id.textState))
        // Connecting must also remember the Seal's address.
        assertEquals(setOf(sensor.address), DeviceSetting(context).cacheSealAddresses)
    }

    @Test
    fun locationGrantedAfterTheExplanationStartsTheScan() {
        shadowOf(context).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // Denied with a rationale, so an explanation dialog comes first. Dexter starts its own
        // activity, which is built here from the next started intent.
        shadowOf(context.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, true)
        openDevicesScreen()
        val request = Robolectric.buildActivity(DexterActivity::class.java, shadowOf(context).nextStartedActivity).setup().get()
        TestHost.idle()

        (ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        TestHost.idle()
        // Replays the request that activity made as granted, after the grant is also set on the
        // shadow.
        val asked = shadowOf(request).lastRequestedPermission
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        request.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        TestHost.idle()

        assertEquals("Nemo", row(0).text(R.id.textName))
    }

    @Test
    fun rememberedSealIsListedAndConnectsWithoutBeingFound() {
        // Remembered but not advertising: the row comes from the remembered address and gets its
        // name only after connecting.
        DeviceSetting(context).insertCacheSealAddress(sensor.address)
        openDevicesScreen(advertising = false)
        assertEquals(sensor.address, row(0).text(R.id.textAddress))

        row(0).performClick()
        TestHost.idle(1000)

        assertEquals("Nemo", row(0).text(R.id.textName))
        assertEquals(context.getString(R.string.device_state_connected), row(0).text(R.id.textState))
    }

    @Test
    fun disconnectingFromDeviceInfoForgetsTheSeal() {
        openDeviceInfo()
        activity.findViewById<View>(R.id.btnBottom)!!.performClick()
        TestHost.idle(1000)

        assertEquals(emptySet<String>(), DeviceSetting(context).cacheSealAddresses)
        // Disconnecting empties both the remembered addresses and the Seal instances.
        assertEquals(emptySet<Seal>(), Seal.getInstances())
        assertEquals(context.getString(R.string.device_state_not_connected), row(0).text(R.id.textState))
    }

    @Test
    fun deviceInfoShowsWhatTheSealReportsAndSendsItsSettings() {
        sensor.flash = ByteArray(838_042)
        val info = openDeviceInfo()
        assertEquals("Nemo", info.detail(0))
        assertEquals("2.0.7", info.detail(1))
        assertEquals("10.0%", info.detail(5))
        assertEquals("75%", info.detail(6))

        // Item 0 opens the name dialog; the new name is typed into its text field and confirmed.
        info.performItemClick(null, 0, 0)
        latestAlert().window!!.decorView.editText()!!.setText("Dory")
        latestAlert().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        TestHost.idle(1000)
        // The command whose first byte is 7 must hold the new name's letters, then zero bytes up
        // to ten bytes in all.
        assertArrayEquals(byteArrayOf(7, 'D'.code.toByte(), 'o'.code.toByte(), 'r'.code.toByte(), 'y'.code.toByte(), 0, 0, 0, 0, 0),
            sensor.commands.first { it[0].toInt() == 7 })
        assertEquals("Dory", info.detail(0))

        info.performItemClick(null, 4, 4)
        // Item 4 opens a choice list, and choice 2 is taken before confirming. The whole command
        // with first byte 2 is then compared, and the row lists three sensors.
        shadowOf(latestAlert()).clickOnItem(2)
        latestAlert().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        TestHost.idle(1000)
        assertArrayEquals(byteArrayOf(2, 1, 0b0111, 0, 6, 0, 0, 0, 0, 0), sensor.commands.first { it[0].toInt() == 2 })
        assertEquals("Accelerometer, Gyroscope, Pressure", info.detail(4))
    }

    @Test
    fun positionPickerStartsOnTheSealsPositionAndOkSendsIt() {
        sensor.sensorLocation = 12
        val info = openDeviceInfo()
        info.performItemClick(null, 3, 3)
        TestHost.idle()
        val picker = activity.supportFragmentManager.findFragmentByTag(SensorPositionFragment::class.java.name)!!
        assertEquals(true, picker.isVisible)

        shadowOf(activity).clickMenuItem(R.id.action_ok)
        TestHost.idle(1000)

        // OK with the picker untouched sends the position the Seal reported, 12, in the fifth
        // byte.
        assertArrayEquals(byteArrayOf(2, 4, 0b0011, 0, 12, 0, 0, 0, 0, 0), sensor.commands.first { it[0].toInt() == 2 })
        // OK also removes the picker.
        assertEquals(false, picker.isAdded)
    }

    @Test
    fun positionPickerRecreatedBySystemTakesAKneeByTouch() {
        val info = openDeviceInfo()
        info.performItemClick(null, 3, 3)
        TestHost.idle()
        // The old activity is destroyed, so the rebuilt one, with the picker restored from saved
        // state, replaces it in the field.
        activity = host.recreate().get()
        TestHost.idle()

        // the middle of the left knee's place in the colour map, as shown on the screen
        val map = activity.findViewById<ImageView>(R.id.sensor_position_color)!!
        // Maps the point (46, 145) from image to view coordinates with the image matrix, so the
        // touch hits the same spot of the map at any scaling.
        val point = floatArrayOf(46f, 145f).also { map.imageMatrix.mapPoints(it) }
        map.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, point[0], point[1], 0))
        shadowOf(activity).clickMenuItem(R.id.action_ok)
        TestHost.idle(1000)

        assertArrayEquals(byteArrayOf(2, 4, 0b0011, 0, 8, 0, 0, 0, 0, 0), sensor.commands.first { it[0].toInt() == 2 })
    }

    @Test
    fun clearFlashRunsOnAfterTheUserLeftTheDeviceInfo() {
        val info = openDeviceInfo()
        // Item 5, choice 1 and then confirm start the clear. Leaving right after must not stop it:
        // after 68 s of fake time its progress dialog is closed.
        info.performItemClick(null, 5, 5)
        shadowOf(latestAlert()).clickOnItem(1)
        (ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        TestHost.idle()
        val progress = ShadowDialog.getLatestDialog()
        activity.supportFragmentManager.popBackStackImmediate()

        TestHost.idle(68_000)
        assertEquals(false, progress.isShowing)
    }

    @Test
    fun syncWritesTheDumpAndHandsItToTheUploader() {
        val email = "swimmer@example.com"
        UserSetting(context).setCacheUserEmail(email)
        // TestHost sets up local AWS and Firebase, so the upload step runs inside the test.
        TestHost.useLocalAws(context)
        TestHost.startFirebase(context)
        // Bytes follow the pattern i × 7, so a lost or reordered byte shows up in the file
        // comparison.
        sensor.flash = ByteArray(30000) { (it * 7).toByte() }
        val info = openDeviceInfo()

        info.performItemClick(null, 5, 5)
        // Choice 0 starts the sync.
        shadowOf(latestAlert()).clickOnItem(0)
        TestHost.idle()

        val table = LocalDatabaseHelper(context).workoutTable
        // waitUntil polls until the sync's row appears in the table.
        TestHost.waitUntil("the local row") { table.listAll().isNotEmpty() }
        val workout = table.listAll().single()
        assertEquals(email, workout.userID)
        // The dump file named by the workout's two times must equal the flash byte for byte.
        assertArrayEquals(sensor.flash, StorageHelper.datFile(context, workout.swimTime, workout.syncTime).readBytes())
    }

    @Test
    fun clearFlashNeverAcknowledgedTellsTheListenerItFailed() {
        // a remembered Seal out of reach
        val seal = Seal.newInstance().apply { registerBleManager(context); setHandler(Handler(Looper.getMainLooper())) }
        var acknowledged: Boolean? = null
        // A Seal with only its BLE manager and a main-looper handler, never connected. After 20 s
        // the callback must have received false.
        seal.clearFlash { acknowledged = it }
        TestHost.idle(20_000)
        assertEquals(false, acknowledged)
    }

    @Test
    fun unansweredSyncEndsInTheTimeoutAlert() {
        sensor.flash = ByteArray(3000)
        // The Seal does not answer the sync, so after 3.5 s the timeout alert names the device.
        sensor.sendsData = false
        val info = openDeviceInfo()

        info.performItemClick(null, 5, 5)
        shadowOf(latestAlert()).clickOnItem(0)
        TestHost.idle(3500)

        val alert = ShadowDialog.getLatestDialog()
        assertEquals(context.getString(R.string.seal_sync_data_timeout, "Nemo"),
            alert.findViewById<TextView>(android.R.id.message)!!.text.toString())
    }
}
