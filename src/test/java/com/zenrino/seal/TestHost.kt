package com.zenrino.seal

import android.content.Context
import android.os.Looper
import com.zenrino.seal.Settings.AppCache
import com.zenrino.seal.aws.AWSMobileClient
import com.amazonaws.mobileconnectors.cognitoidentityprovider.LocalUserPool
import com.google.firebase.FirebaseApp
import com.google.firebase.provider.FirebaseInitProvider
import org.json.JSONObject
import org.robolectric.Robolectric
import org.junit.Assert.assertEquals
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.time.Duration
import java.util.Collections

/**
 * What the device and the network give the app under Robolectric: the local AWS servers of
 * stubs/aws-local, the FCM token that Play services would have registered, and time for the
 * app's threads.
 */
object TestHost {
    /** Endpoint of the servers, started once for this JVM and stopped with it. */
    val awsEndpoint: String by lazy {
        val server = File("stubs/aws-local/server.js").absoluteFile
        check(File(server.parentFile, "node_modules").isDirectory) { "Run: npm ci --prefix stubs/aws-local" }
        val process = ProcessBuilder("node", server.path, "0").redirectError(ProcessBuilder.Redirect.INHERIT).start()
        Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
        val line = process.inputStream.bufferedReader().readLine() ?: error("stubs/aws-local did not start")
        line.removePrefix("READY ")
    }

    /** Points the app's AWS clients at the local servers and builds them anew. */
    fun useLocalAws(context: Context) = useAwsEndpoint(context, awsEndpoint)

    /** Points the app's AWS clients at the endpoint and builds them anew. */
    fun useAwsEndpoint(context: Context, endpoint: String) {
        AppCache.setAwsEndpoint(context, endpoint)
        AWSMobileClient.setDefaultMobileClient(null)
        AWSMobileClient.initializeMobileClientIfNecessary(context)
    }

    /** Endpoint of a server that refuses every request, as a broken or unreachable service. */
    private val refusingEndpoint: String by lazy {
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { it.sendResponseHeaders(400, -1); it.close() }
        server.start()
        "http://127.0.0.1:${server.address.port}"
    }

    /** Points the app's AWS clients at a server that refuses every request and builds them anew. */
    fun useRefusingCloud(context: Context) = useAwsEndpoint(context, refusingEndpoint)

    /**
     * Runs the steps and fails on what the app's threads, the main one included, threw uncaught,
     * which ends the app on a phone.
     */
    fun withoutCrashes(steps: () -> Unit) {
        val crashes = Collections.synchronizedList(ArrayList<Throwable>())
        val main = Thread.currentThread()
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        val previousMain = main.uncaughtExceptionHandler
        Thread.setDefaultUncaughtExceptionHandler { _, e -> crashes += e }
        main.setUncaughtExceptionHandler { _, e -> crashes += e }
        try {
            steps()
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(previous)
            main.uncaughtExceptionHandler = previousMain
        }
        assertEquals(emptyList<Throwable>(), crashes.toList())
    }

    /**
     * Starts Firebase through its declared provider, as the device does at process start, with
     * the token Play services would have registered for this app version earlier.
     */
    fun startFirebase(context: Context, token: String = "test-fcm-token") {
        FirebaseApp.clearInstancesForTest()
        Robolectric.setupContentProvider(FirebaseInitProvider::class.java, "com.zenrino.seal.firebaseinitprovider")
        val versionCode = context.packageManager.getPackageInfo(context.packageName, 0).versionCode
        val senderId = context.getString(R.string.gcm_defaultSenderId)
        context.getSharedPreferences("com.google.android.gms.appid", Context.MODE_PRIVATE).edit()
            .putString("|T|$senderId|*", JSONObject()
                .put("token", token).put("appVersion", versionCode.toString())
                .put("timestamp", System.currentTimeMillis()).toString())
            .commit()
    }

    /** Lets the main looper run what is due within the next milliseconds. */
    fun idle(millis: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    /** A user who signed up and confirmed earlier, in the sign-in stand-in's user store. */
    fun registerUser(context: Context, username: String, password: String, email: String, givenName: String) {
        LocalUserPool.signUp(context, username, password, email, givenName)
        LocalUserPool.confirm(context, username, LocalUserPool.sentConfirmationCode(context, username))
    }

    /** Runs the main looper until the condition holds. */
    fun waitUntil(what: String, timeoutMillis: Long = 20_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMillis
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(50)
        }
        fail("Timed out waiting for $what")
    }
}
