/*
 * Drives the app end to end under Robolectric, starting from the launcher's SplashActivity:
 * sign-up, confirmation and sign-in through the mobile helper's screens, the offline shortcut for
 * a user already signed in, the storage permission request, the navigation drawer and sign-out.
 * Robolectric does not run started activities by itself. next() pulls intents from the
 * application's queue and builds the wanted activity, and returnTo() hands a finished screen's
 * result to its caller. setUp grants the two permissions, starts Firebase and points the AWS
 * clients at the local servers before each test. After each step that posts work, the main looper
 * is advanced with TestHost.idle or waitUntil.
 */
package com.zenrino.seal

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.os.Environment
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import com.amazonaws.mobilehelper.R as HelperR
import com.amazonaws.mobilehelper.auth.signin.SignInActivity
import com.amazonaws.mobilehelper.auth.signin.userpools.SignUpActivity
import com.amazonaws.mobilehelper.auth.signin.userpools.SignUpConfirmActivity
import com.google.android.material.navigation.NavigationView
import com.karumi.dexter.DexterActivity
import com.zenrino.seal.Fragment.AboutPlatysnes.AboutZenrinoFragment
import com.zenrino.seal.Fragment.AboutPlatysnes.SupportFragment
import com.zenrino.seal.Fragment.Devices.DevicesConnectFragment
import com.zenrino.seal.Fragment.Home.MainFragment
import com.zenrino.seal.Fragment.MySettings.MySettingsFragment
import com.zenrino.seal.Fragment.Workouts.WorkoutListFragment
import com.zenrino.seal.Settings.UserSetting
import com.zenrino.seal.aws.AWSMobileClient
import com.zenrino.seal.aws.DynamoDB.MarlinUserTable
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import java.io.File

/** Sign-in, the main screen's drawer and sign-out, from the launcher activity on. */
@RunWith(RobolectricTestRunner::class)
class StartTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        // what the user allows when the app asks
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION)
        // Both run before each test's first launch(), so every activity the test builds uses
        // clients pointed at the local servers.
        TestHost.startFirebase(app)
        TestHost.useLocalAws(app)
    }

    /**
     * Builds the splash activity from the package's launcher intent, as a tap on the launcher icon
     * would, and setup() takes it through create, start and resume.
     */
    private fun launch(): Activity = Robolectric.buildActivity(SplashActivity::class.java,
        app.packageManager.getLaunchIntentForPackage(app.packageName)).setup().get()

    /** Starts the app's next activity as the system would (other apps' screens are passed over). */
    private inline fun <reified T : Activity> next(): T {
        // Each pass looks only at the head of the started-intent queue: firstOrNull takes the one
        // peeked intent, or null when the queue is empty, which gives false. An intent for another
        // class is popped and the pass returns false. For example, with a queue of another app's
        // intent followed by SignInActivity and T = SignInActivity, the first pass pops the other
        // intent and the second matches.
        TestHost.waitUntil("${T::class.simpleName} to start") {
            generateSequence { shadowOf(app).peekNextStartedActivity() }.firstOrNull()?.let { intent ->
                if (intent.component?.className == T::class.java.name) true
                else { shadowOf(app).nextStartedActivity; false }
            } ?: false
        }
        // Pops the matched intent, so a later next() only sees activities started after it.
        val intent = shadowOf(app).nextStartedActivity
        return Robolectric.buildActivity(T::class.java, intent).setup().get()
    }

    /** Hands a screen's result back to the one that asked for it. */
    private fun Activity.returnTo(caller: Activity, requestCode: Int) =
        shadowOf(caller).receiveResult(Intent(caller, javaClass), shadowOf(this).resultCode, shadowOf(this).resultIntent)

    private fun Activity.type(id: Int, text: String) = findViewById<TextView>(id).setText(text)

    private fun signIn(username: String, password: String): SignInActivity {
        launch()
        // Advances 2100 ms of looper time so the splash screen's delayed work runs and starts the
        // sign-in screen.
        TestHost.idle(2100)
        return next<SignInActivity>().apply {
            type(HelperR.id.signIn_editText_userName, username)
            type(HelperR.id.signIn_editText_password, password)
            findViewById<android.view.View>(HelperR.id.signIn_button_signIn).performClick()
        }
    }

    /**
     * Reads a text view in the drawer's header, which the tests expect to hold the signed-in
     * user's name and email.
     */
    private fun MainActivity.headerText(id: Int) =
        findViewById<NavigationView>(R.id.nav_view).getHeaderView(0).findViewById<TextView>(id).text.toString()

    @Test
    fun newUserSignsUpConfirmsSignsInAndReachesTheMainScreen() {
        launch()
        TestHost.idle(2100)
        val signIn = next<SignInActivity>()
        signIn.findViewById<android.view.View>(HelperR.id.signIn_button_createNewAccount).performClick()
        next<SignUpActivity>().apply {
            type(HelperR.id.signUp_editText_userName, "nemo")
            type(HelperR.id.signUp_editText_password, "Swim-fast-1")
            type(HelperR.id.signUp_editText_givenName, "Nemo")
            type(HelperR.id.signUp_editText_email, "nemo@example.com")
            findViewById<android.view.View>(HelperR.id.signUp_button_signUp).performClick()
            // The sign-up result is handed back to the sign-in screen, after which the
            // confirmation screen is expected to start.
            returnTo(signIn, 0)
        }
        val mapper = AWSMobileClient.defaultMobileClient().dynamoDBMapper
        // The user's item is written in the background, so the mapper is polled until an item
        // keyed by the email exists. Its cognitoID must be the username.
        TestHost.waitUntil("the user's item") { mapper.load(MarlinUserTable::class.java, "nemo@example.com") != null }
        assertEquals("nemo", mapper.load(MarlinUserTable::class.java, "nemo@example.com").cognitoID)

        next<SignUpConfirmActivity>().apply {
            findViewById<android.view.View>(HelperR.id.confirm_button_confirm).performClick()
            returnTo(signIn, 0)
        }
        signIn.type(HelperR.id.signIn_editText_password, "Swim-fast-1")
        signIn.findViewById<android.view.View>(HelperR.id.signIn_button_signIn).performClick()

        val main = next<MainActivity>()
        assertEquals("Nemo", main.headerText(R.id.user_name))
        assertEquals("nemo@example.com", main.headerText(R.id.user_email))
        // Read through a new UserSetting, so sign-in must have stored the logged-in flag.
        assertTrue(UserSetting(app).isLoggedIn)
    }

    @Test
    fun wrongPasswordGivesTheIncorrectCredentialsDialog() {
        TestHost.registerUser(app, "dory", "Keep-swimming-2", "dory@example.com", "Dory")

        signIn("dory", "wrong")
        // Runs only work already due; the failure dialog is expected to be shown by then.
        TestHost.idle()

        val dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog())
        assertEquals(app.getString(R.string.title_activity_sign_in), dialog.title.toString())
        // The message joins two strings with one space, so a change to either resource or to the
        // separator fails this check.
        assertEquals(app.getString(R.string.login_failed) + " " + app.getString(R.string.incorrect_username_pw), dialog.message.toString())
    }

    @Test
    fun signedInUserStartingOfflineGoesStraightToTheMainScreen() {
        signedInOffline()

        // Unlike signIn, there is no 2100 ms idle: offline with a stored signed-in user, the main
        // screen is expected to start without waiting.
        launch()

        assertEquals("Dory", next<MainActivity>().headerText(R.id.user_name))
    }

    @Test
    fun userWithoutARowInTheUserTableStillReachesTheMainScreen() {
        // The user is only in the local user pool; no item is saved through the mapper, unlike in
        // the drawer test.
        TestHost.registerUser(app, "marlin", "Find-nemo-3", "marlin@example.com", "Marlin")

        signIn("marlin", "Find-nemo-3")

        assertEquals("marlin@example.com", next<MainActivity>().headerText(R.id.user_email))
    }

    /** A signed-in user, offline, so the splash screen goes on to the storage check at once. */
    private fun signedInOffline() {
        // Stored settings alone mark the user as signed in, so no sign-in screen is passed
        // through.
        UserSetting(app).apply { setCacheUserName("Dory"); setCacheUserEmail("dory@example.com"); userLogin() }
        // A null active network is how the connectivity service reports being offline.
        shadowOf(app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).setActiveNetworkInfo(null)
    }

    @Test
    fun storagePermissionGrantedAfterTheExplanationGoesOnToTheMainScreen() {
        // Denied, with the rationale flag set, so the request goes through the permission
        // library's activity and an explanation dialog first.
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true)
        signedInOffline()
        launch()
        val request = next<DexterActivity>()
        TestHost.idle()

        // Accepting the explanation makes the library request the permission. The test then grants
        // it and feeds a granted result back with the same request code and permissions.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        TestHost.idle()
        val asked = shadowOf(request).lastRequestedPermission
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        request.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))

        assertNotNull(next<MainActivity>())
    }

    @Test
    fun filesAnEarlierMigrationCopiedAreKeptAndTheAppStarts() {
        // A file in the old shared-storage folder, and a file with the same name but different
        // content already in the app's own files folder.
        val legacy = File(Environment.getExternalStorageDirectory(), "Zenrino/Seal/Seal").apply { mkdirs() }
        File(legacy, "1_2.seal").writeText("legacy")
        val copied = File(app.getExternalFilesDir(null), "Seal/1_2.seal").apply { parentFile!!.mkdirs(); writeText("copied") }
        signedInOffline()

        launch()

        assertNotNull(next<MainActivity>())
        // The earlier copy keeps its content, so starting the app did not overwrite it with the
        // legacy file.
        assertEquals("copied", copied.readText())
    }

    @Test
    fun drawerItemsShowTheirScreensBackReturnsAndSignOutReturnsToSignIn() {
        TestHost.registerUser(app, "dory", "Keep-swimming-2", "dory@example.com", "Dory")
        // Saves an item keyed by the email in the user table, so this user has a stored row,
        // unlike the user in the earlier test.
        AWSMobileClient.defaultMobileClient().dynamoDBMapper.save(MarlinUserTable().apply { userID = "dory@example.com"; userName = "Dory" })
        signIn("dory", "Keep-swimming-2")
        val main = next<MainActivity>()
        val menu = main.findViewById<NavigationView>(R.id.nav_view).menu
        // The fragment now in the content frame; the !! fails the test if the frame is empty.
        fun shown() = main.supportFragmentManager.findFragmentById(R.id.content_frame)!!

        assertTrue(shown() is MainFragment)
        // Visits each drawer item in turn and ends on start_swim, which is expected to show the
        // home fragment again.
        for ((item, screen) in listOf(R.id.history to WorkoutListFragment::class.java,
                R.id.devices to DevicesConnectFragment::class.java, R.id.my_setting to MySettingsFragment::class.java,
                R.id.about_platysnes to AboutZenrinoFragment::class.java, R.id.start_swim to MainFragment::class.java)) {
            menu.performIdentifierAction(item, 0)
            TestHost.idle()
            assertEquals(screen, shown().javaClass)
        }

        menu.performIdentifierAction(R.id.about_platysnes, 0)
        TestHost.idle()
        // The support button replaces the about screen. Back returning to the about screen shows
        // the support fragment was added to the back stack.
        main.findViewById<android.view.View>(R.id.support_bn).performClick()
        TestHost.idle()
        assertTrue(shown() is SupportFragment)
        main.onBackPressed()
        TestHost.idle()
        assertTrue(shown() is AboutZenrinoFragment)

        menu.performIdentifierAction(R.id.logout, 0)
        (ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        TestHost.idle()
        // Confirming sign-out finishes the main screen and starts the splash screen, which after
        // its delay goes to sign-in again.
        assertTrue(main.isFinishing)
        next<SplashActivity>()
        TestHost.idle(2100)
        assertNotNull(next<SignInActivity>())
    }
}
