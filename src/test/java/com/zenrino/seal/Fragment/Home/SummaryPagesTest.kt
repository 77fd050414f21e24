/*
 * Checks the home summary pages against state prepared beforehand: Seal instances fed a device
 * info packet for the device state grid, and values cached in AppCache for the achievements page.
 * Each page is shown through FragmentHost, which commits the fragment and idles the main looper,
 * so views are laid out before the assertions read them. Seals stay in a registry that outlives a
 * test, so each test's Seals are destroyed after it.
 */
package com.zenrino.seal.Fragment.Home

import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.zenrino.seal.Fragment.FragmentHost
import com.zenrino.seal.R
import com.zenrino.seal.Seal.Seal
import com.zenrino.seal.Settings.AppCache
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SummaryPagesTest {
    private val context = RuntimeEnvironment.getApplication()

    /**
     * Destroys every Seal the test made, so the next test's grid starts empty; toList makes the
     * loop run over a copy of the registry rather than the collection itself.
     */
    @After
    fun forgetSeals() = Seal.getInstances().toList().forEach { it.destroy() }

    /** A Seal that has answered a device info request (page 1: location, swim flag, name). */
    private fun seal(status: Byte, location: Int, name: String, swimming: Boolean) = Seal.newInstance().apply {
        setStatus(status)
        // Byte 0 holds the opcode, byte 1 the page, byte 2 the location and byte 3 the swim flag;
        // the name fills from byte 4, so it has 16 bytes and a longer one makes copyInto throw.
        val packet = ByteArray(20)
        packet[0] = Seal.SealOpCode.DEVICE_INFO
        packet[1] = 1
        packet[2] = location.toByte()
        packet[3] = if (swimming) 0x10 else 0
        name.toByteArray().copyInto(packet, 4)
        // Feeds the packet through the same handler that received data uses, with null and 0 for
        // the other two arguments.
        OnDataReceived(null, packet, 0)
    }

    /**
     * A holder exists only for cards the grid has bound; the !! fails the test if the position has
     * no card.
     */
    private fun RecyclerView.card(position: Int) = findViewHolderForAdapterPosition(position)!!.itemView
    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()
    /**
     * Compares images by the resource ID Robolectric records for the drawable, not by the drawable
     * object.
     */
    private fun View.image() = shadowOf(findViewById<ImageView>(R.id.seal_image).drawable).createdFromResId

    @Test
    fun deviceStateShowsEachSeal() {
        seal(Seal.Status.CONNECTED, Seal.SensorLocation.LEFT_HAND_PALM, "LEFTY", swimming = true)
        // The pending sync flag is what gives this card the spinner and the waiting footer checked
        // below.
        seal(Seal.Status.CONNECTED, Seal.SensorLocation.RIGHT_HAND_PLAM, "RIGHTY", swimming = false).setPendingSync(true)
        seal(Seal.Status.DISCONNECTED, Seal.SensorLocation.LEFT_FOOT_BACK, "GONE", swimming = false)

        val host = FragmentHost.show(SummaryDeviceStateFragment.newInstance())
        val grid = host.shown!!.requireView().findViewById<RecyclerView>(R.id.recycler_view)

        // left, right / left, right
        val swimming = grid.card(0)
        // The header joins the name, " at " and the location's label.
        assertEquals("LEFTY at Left hand", swimming.text(R.id.text_header))
        assertEquals(R.drawable.seal_product_swimming, swimming.image())
        // A synced Seal keeps the spinner hidden.
        assertEquals(View.GONE, swimming.findViewById<ProgressBar>(R.id.progress_bar).visibility)

        val waiting = grid.card(1)
        assertEquals("RIGHTY at Right hand", waiting.text(R.id.text_header))
        assertEquals(R.drawable.seal_product, waiting.image())
        assertTrue(waiting.findViewById<ProgressBar>(R.id.progress_bar).let { it.visibility == View.VISIBLE && it.isIndeterminate })
        assertEquals(context.getString(R.string.waiting_to_sync), waiting.text(R.id.text_footer))

        val disconnected = grid.card(2)
        assertEquals("GONE at Left foot", disconnected.text(R.id.text_header))
        // A disconnected Seal gets the gray image.
        assertEquals(R.drawable.seal_product_gray, disconnected.image())
    }

    @Test
    fun deviceStateWithoutSeals() {
        val host = FragmentHost.show(SummaryDeviceStateFragment.newInstance())
        val grid = host.shown!!.requireView().findViewById<RecyclerView>(R.id.recycler_view)
        // With no Seal the adapter still has one card, a placeholder saying none is connected.
        assertEquals(1, grid.adapter!!.itemCount)
        assertEquals(context.getString(R.string.no_seal_connected), grid.card(0).text(R.id.text_header))
    }

    @Test
    fun achievementsShowTheCachedTotals() {
        // what MainActivity's summary task caches
        AppCache.setCacheSwimAchievement(context, "42")
        AppCache.setCacheSwimTimes(context, "laps in 3 swims")
        AppCache.setCacheLastSwimDate(context, "Last swim: 14 Nov 2023")
        // the task may end before the page has a view
        SummaryAchievementFragment.newInstance().workoutInfoUpdate()

        // A fresh page; its view is filled from the cache when shown.
        val page = SummaryAchievementFragment.newInstance()
        val view = FragmentHost.show(page).shown!!.requireView()
        assertEquals("42", view.text(R.id.txtTotalLaps))
        assertEquals("laps in 3 swims", view.text(R.id.txtSwimTimes))
        assertEquals("Last swim: 14 Nov 2023", view.text(R.id.txtLastSwimDate))
        assertEquals(View.GONE, view.findViewById<View>(R.id.txtLastSwimInfo).visibility)

        // no workouts left: the task clears them
        AppCache.setCacheSwimAchievement(context, null)
        AppCache.setCacheSwimTimes(context, null)
        page.workoutInfoUpdate()
        // A null total shows as three dashes, and null swim times hide their line instead of
        // showing empty text.
        assertEquals("---", view.text(R.id.txtTotalLaps))
        assertEquals(View.GONE, view.findViewById<View>(R.id.txtSwimTimes).visibility)
    }
}
