package com.zenrino.seal

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.os.SystemClock
import android.view.View
import com.zenrino.seal.Settings.AppCache
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.Duration

/**
 * Starts the app as a phone would, from the launcher entry of its manifest, lets it run and writes
 * a picture of each screen shown to target/screens/. It plays the host's part and nothing more:
 * it starts Firebase's provider, starts the activities the app asks for, lets time pass, and
 * points the app at the local AWS servers of stubs/aws-local when their packages are installed.
 *
 *     mvn -B test -Dtest=AppRunner [-Dapp.seconds=30]
 *
 * (Left out of the test run by the pom; `-Dtest=AppRunner` selects it.)
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xhdpi")
class AppRunner {
    private val screens = File("target/screens").apply { deleteRecursively(); mkdirs() }
    private var shots = 0

    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        TestHost.startFirebase(app)
        if (File("stubs/aws-local/node_modules").isDirectory) {
            AppCache.setAwsEndpoint(app, TestHost.awsEndpoint)
        }

        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val started = ArrayList<ActivityController<out Activity>>()
        started += start(launch)
        // a screen is written once it has stayed the same for a second (animations settle), or
        // as it last looked when another screen replaces it first
        var written = 0
        var seen = 0
        var seenSince = 0L
        var last: Pair<Activity, Bitmap>? = null
        val end = System.currentTimeMillis() + 1000L * (System.getProperty("app.seconds") ?: "30").toLong()
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
            // the app's own screens start; another app's (such as Bluetooth's enable dialog) do not
            shadowOf(app).nextStartedActivity?.takeIf { it.component?.packageName == app.packageName }?.let { started += start(it) }
            val top = started.lastOrNull { !it.get().isFinishing && !it.get().isDestroyed }?.get() ?: break
            val picture = picture(top.window.decorView)
            val hash = picture.hash() * 31 + top.javaClass.hashCode()
            val now = SystemClock.uptimeMillis()
            last?.let { (activity, shown) -> if (activity !== top && seen != written) write(activity, shown) }
            if (hash != seen) {
                seen = hash
                seenSince = now
            } else if (hash != written && now - seenSince >= 1000) {
                write(top, picture)
                written = hash
            }
            last = top to picture
            Thread.sleep(50)
        }
    }

    @Suppress("UNCHECKED_CAST")
    private fun start(intent: android.content.Intent): ActivityController<out Activity> {
        val type = Class.forName(intent.component!!.className) as Class<out Activity>
        return Robolectric.buildActivity(type, intent).setup()
    }

    private fun picture(view: View): Bitmap {
        val width = view.width.takeIf { it > 0 } ?: 822
        val height = view.height.takeIf { it > 0 } ?: 1462
        return Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }
    }

    private fun Bitmap.hash(): Int {
        val pixels = IntArray(width * height)
        getPixels(pixels, 0, width, 0, 0, width, height)
        return pixels.contentHashCode()
    }

    private fun write(activity: Activity, picture: Bitmap) {
        val name = "%02d_%s.png".format(++shots, activity.javaClass.simpleName)
        File(screens, name).outputStream().use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screen: target/screens/$name")
    }
}
