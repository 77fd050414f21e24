/*
 * Robolectric tests of the about screen shown in a FragmentHost. Each of its buttons opens a page
 * fragment whose WebView's last loaded URL is checked, and back returns to the about fragment.
 * With no active network, the user guide and support buttons show only the not-connected alert.
 * tap() clicks inside the fragment shown now and then idles the host.
 */
package com.zenrino.seal.Fragment.AboutPlatysnes

import android.content.Context
import android.net.ConnectivityManager
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.zenrino.seal.Fragment.FragmentHost
import com.zenrino.seal.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class AboutTest {
    private val context = RuntimeEnvironment.getApplication()

    private fun FragmentHost.tap(id: Int) {
        shown!!.requireView().findViewById<View>(id).performClick()
        FragmentHost.idle()
    }

    /**
     * Reads the last URL passed to the page's WebView through its shadow; nothing is rendered.
     */
    private fun FragmentHost.openedUrl() = shadowOf(shown!!.requireView().findViewById<WebView>(R.id.webview)).lastLoadedUrl

    @Test
    fun aboutOpensUserGuideSupportAndPrivacyPages() {
        val host = FragmentHost.show(AboutZenrinoFragment())

        for ((button, page, url) in listOf(
                Triple(R.id.user_guide_bn, UserGuideFragment::class.java, "https://vendor.example/user-guide"),
                Triple(R.id.support_bn, SupportFragment::class.java, "https://helpdesk.example/helpdesk"),
                Triple(R.id.privacy_bn, PrivacyFragment::class.java, "https://vendor.example/privacy/"))) {
            host.tap(button)
            assertTrue(page.isInstance(host.shown))
            assertEquals(url, host.openedUrl())

            // Back must pop the page, so each round of the loop starts from the about fragment
            // again.
            host.onBackPressed()
            FragmentHost.idle()
            assertTrue(host.shown is AboutZenrinoFragment)
        }
    }

    @Test
    fun offlineTheyStayClosed() {
        val connectivity = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // A null active network reports no connection to the code under test.
        shadowOf(connectivity).setActiveNetworkInfo(null)
        val host = FragmentHost.show(AboutZenrinoFragment())

        for (button in listOf(R.id.user_guide_bn, R.id.support_bn)) {
            host.tap(button)
            assertTrue(host.shown is AboutZenrinoFragment)
            val alert = ShadowDialog.getLatestDialog() as AlertDialog
            // The alert's title must carry the not-connected message. It is dismissed so the next
            // button's alert is the latest one.
            assertEquals(context.getString(R.string.message_not_connect_to_internet), alert.findViewById<TextView>(R.id.alertTitle)!!.text.toString())
            alert.dismiss()
        }
    }
}
