/*
 * Drives the personal settings screen against a local AWS setup and checks where each edit lands:
 * weight in both UserSetting and the user's MARLIN_USERTABLE item, height and the hand and foot
 * areas in UserSetting. Each test saves a fresh user item, caches its e-mail, opens the screen
 * from My settings and waits for its load to finish. Edits go through the real dialogs and popup
 * menus, answered by filling their first EditText and pressing the positive button, with the main
 * looper idled after each step.
 */
package com.zenrino.seal.Fragment.MySettings

import android.content.DialogInterface
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBMapper
import com.google.android.material.textfield.TextInputLayout
import com.zenrino.seal.Fragment.FragmentHost
import com.zenrino.seal.Fragment.MySettings.PersonalSettingsFragment.PersonalSettingsItem
import com.zenrino.seal.Fragment.first
import com.zenrino.seal.R
import com.zenrino.seal.Settings.UserSetting
import com.zenrino.seal.TestHost
import com.zenrino.seal.aws.AWSMobileClient
import com.zenrino.seal.aws.DynamoDB.MarlinUserTable
import kotlinx.coroutines.Job
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPopupMenu

@RunWith(RobolectricTestRunner::class)
class PersonalSettingsTest {
    private val context = RuntimeEnvironment.getApplication()
    private lateinit var mapper: DynamoDBMapper
    private lateinit var email: String

    @Before
    fun setUp() {
        TestHost.useLocalAws(context)
        mapper = AWSMobileClient.defaultMobileClient().dynamoDBMapper
        // the user's item as sign-up leaves it (one per test: the local table lives for the JVM)
        email = "swimmer${System.nanoTime()}@example.com"
        // Weight 70 and gender F are what the tests start from: the "70 kg" row and the women's
        // shoe size conversion.
        mapper.save(MarlinUserTable().apply { userID = email; userWeight = 70; userGender = "F" })
        // The cached e-mail is the key the item was saved under.
        UserSetting(context).setCacheUserEmail(email)
    }

    /** My settings, then its personal settings entry; waits for its load of the user's item. */
    private fun openPersonalSettings(weight: String = "70 kg"): RecyclerView {
        val host = FragmentHost.show(MySettingsFragment.newInstance())
        // The row click starts a fragment transaction; idling the looper commits it, so shown is
        // the personal settings fragment.
        host.findViewById<View>(R.id.personalSettingsRow).performClick()
        FragmentHost.idle()
        val screen = host.shown as PersonalSettingsFragment
        val list = screen.requireView().findViewById<RecyclerView>(R.id.recyclerView)
        // Loaded means the fragment's lifecycleScope has no running child jobs and the weight row
        // shows the expected text; "-" is what it shows when the item could not be loaded.
        TestHost.waitUntil("the user's item") {
            screen.lifecycleScope.coroutineContext[Job]!!.children.none() && list.value(PersonalSettingsItem.WEIGHT) == weight
        }
        return list
    }

    /**
     * Rows are found by the enum's ordinal, so the adapter must list them in PersonalSettingsItem
     * order.
     */
    private fun RecyclerView.row(item: PersonalSettingsItem) = findViewHolderForAdapterPosition(item.ordinal)!!.itemView
    private fun RecyclerView.value(item: PersonalSettingsItem) = row(item).findViewById<TextView>(R.id.txtValue).text.toString()
    private fun RecyclerView.tap(item: PersonalSettingsItem) = row(item).performClick().also { FragmentHost.idle() }

    private fun latestDialog() = ShadowDialog.getLatestDialog() as AlertDialog

    private fun answer(text: String) {
        val dialog = latestDialog()
        // Whichever dialog the tap opened, its first EditText in the decor view takes the answer.
        dialog.window!!.decorView.first<EditText>()!!.setText(text)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        FragmentHost.idle()
    }

    @Test
    fun weightGoesToTheUsersItemAndHeightStaysLocal() {
        val list = openPersonalSettings()

        list.tap(PersonalSettingsItem.WEIGHT)
        answer("72")
        // The cloud write runs in the background, so the item is polled until it holds 72 before
        // the local value is checked.
        TestHost.waitUntil("the weight in MARLIN_USERTABLE") { mapper.load(MarlinUserTable::class.java, email).userWeight == 72 }
        assertEquals(72, UserSetting(context).userWeightInt)
        assertEquals("72 kg", list.value(PersonalSettingsItem.WEIGHT))

        list.tap(PersonalSettingsItem.HEIGHT)
        answer("180")
        assertEquals(180, UserSetting(context).height)
        assertEquals("180 cm", list.value(PersonalSettingsItem.HEIGHT))
    }

    @Test
    fun weightSavedWhenTheUsersItemCouldNotBeLoadedReachesIt() {
        // the item is missing while the screen loads it, and back when the weight is saved
        mapper.delete(MarlinUserTable().apply { userID = email })
        // The item is absent while the screen loads, so the weight row shows "-".
        val list = openPersonalSettings("-")
        // Saving the item again after the load lets the later weight save find it.
        mapper.save(MarlinUserTable().apply { userID = email; userWeight = 70; userGender = "F" })

        list.tap(PersonalSettingsItem.WEIGHT)
        answer("72")
        TestHost.waitUntil("the weight in MARLIN_USERTABLE") { mapper.load(MarlinUserTable::class.java, email).userWeight == 72 }
        // The row updates after the save completes, so it is polled too.
        TestHost.waitUntil("the weight shown") { list.value(PersonalSettingsItem.WEIGHT) == "72 kg" }
        assertEquals(72, UserSetting(context).userWeightInt)
    }

    @Test
    fun weightThatIsNoWholeNumberIsRefused() {
        val list = openPersonalSettings()
        list.tap(PersonalSettingsItem.WEIGHT)
        // A decimal weight is refused, and both the local and the cloud weight stay at 70.
        answer("72.5")

        // The refusal is the newest dialog, read from its standard message view.
        assertEquals(context.getString(R.string.alert_integer), latestDialog().findViewById<TextView>(android.R.id.message)!!.text.toString())
        assertEquals(70, UserSetting(context).userWeightInt)
        assertEquals(70, mapper.load(MarlinUserTable::class.java, email).userWeight)
    }

    @Test
    fun areaFromAHandLengthAndFromAUsShoeSize() {
        val list = openPersonalSettings()

        list.tap(PersonalSettingsItem.LEFT_HAND_AREA)
        val handMenu = ShadowPopupMenu.getLatestPopupMenu()
        // The hand menu offers area, length, and length with width, but hides shoe size.
        assertEquals(listOf(true, true, true, false),
            listOf(R.id.input_area, R.id.input_length, R.id.input_length_and_width, R.id.input_shoe_size).map { handMenu.menu.findItem(it).isVisible })
        // Robolectric's shadow exposes the popup's listener, which is called directly with the
        // chosen item.
        shadowOf(handMenu).onMenuItemClickListener.onMenuItemClick(handMenu.menu.findItem(R.id.input_length))
        FragmentHost.idle()
        answer("18")
        // A hand length of 18 cm gives 146 cm².
        assertEquals(146, UserSetting(context).leftHandArea)
        assertEquals("146 cm²", list.value(PersonalSettingsItem.LEFT_HAND_AREA))

        list.tap(PersonalSettingsItem.RIGHT_FOOT_AREA)
        val footMenu = ShadowPopupMenu.getLatestPopupMenu()
        shadowOf(footMenu).onMenuItemClickListener.onMenuItemClick(footMenu.menu.findItem(R.id.input_shoe_size))
        FragmentHost.idle()
        // Item 0 of the sizing system list is the US system.
        latestDialog().listView.performItemClick(null, 0, 0) // US
        FragmentHost.idle()
        // the user's item says "F": a woman's US 9 is 25.4 cm long
        val sizeDialog = latestDialog()
        // The shoe size dialog has its own text field, reached through its TextInputLayout.
        sizeDialog.findViewById<TextInputLayout>(R.id.shoeSizeTextField)!!.editText!!.setText("9")
        sizeDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        FragmentHost.idle()
        assertEquals(172, UserSetting(context).rightFootArea)
    }
}
