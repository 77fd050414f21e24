package com.zenrino.seal

import android.app.IntentService
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.Looper
import com.zenrino.seal.Seal.Seal
import com.zenrino.seal.Seal.SealSyncDataServiceListener
import com.zenrino.seal.Settings.DeviceSetting
import kotlin.jvm.JvmStatic

private const val ACTION_SYNC = "com.zenrino.seal.action.sync"

private const val CHANNEL_ID = "com.zenrino.seal.notification"

private const val ONGOING_NOTIFICATION_ID = 1

/**
 * Syncs every known Seal one at a time. The Handler runs on the main looper, where the Seals'
 * callbacks arrive too: the IntentService quits its worker looper once onHandleIntent returns.
 */
class SyncDataService : IntentService("SyncDataService") {
    private var sealList: MutableList<Seal> = mutableListOf()
    private var deviceSetting: DeviceSetting? = null
    private var handler: Handler? = null

    companion object {
        /**
         * The wait in milliseconds before the runnable runs again if a device has not finished.
         */
        private const val SYNC_TIMEOUT: Long = 5000

        @JvmStatic
        fun startActionSync(context: Context) {
            Intent(context, SyncDataService::class.java).apply {
                action = ACTION_SYNC
                // On API 26+, a service started this way must call startForeground soon after,
                // which onHandleIntent does.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    context.startForegroundService(this)
                } else {
                    context.startService(this)
                }
            }
        }
    }

    // receives sync callbacks from each seal and moves on to the next one when done
    private val sealSyncDataServiceListener = object: SealSyncDataServiceListener {
        override fun onDeviceFlashAddressUpdated(seal: Seal) {
            // device told me to update sync data address.
            val cachedAddress = deviceSetting?.getCacheSealSyncAddress(seal.macAddress) ?: 0
            seal.syncByAddress(cachedAddress)
        }

        override fun sealSyncDataTimeout(seal: Seal) {
            // This moves on at once instead of waiting for the delayed run.
            syncNextDeviceRunnable.run()
        }

        override fun sealSyncDataProgress(seal: Seal, count: Int, max: Int) {
            // Partial progress is ignored. Only a count that reaches max ends this device's sync.
            if (count < max) {
                return
            }

            // reset and do next device
            deviceSetting?.setCacheSealSyncAddress(seal.macAddress, seal.flashAddress)
            syncNextDeviceRunnable.run()
        }
    }

    private val syncNextDeviceRunnable = object: Runnable {
        override fun run() {
            // A direct run replaces the delayed one still queued.
            handler?.removeCallbacks(this)
            // remaining devices
            val seal = sealList.find { it.isPendingSync }
            // sync current device and schedule next run after timeout period
            // finished if there's nothing to sync

            if (seal != null) {
                // If the device never answers, this run repeats after SYNC_TIMEOUT.
                handler?.postDelayed(this, SYNC_TIMEOUT)

                // ask the device to report its flash address first
                seal.isShouldReportDeviceFlashAddressUpdate = true
                seal.requestDeviceInfo()
            } else {
                // start remained
                for (seal in sealList) {
                    if (seal.isRemoteStartWhenSyncDataEnd) {
                        // The flag is cleared first so each stopped device is restarted only once.
                        seal.isRemoteStartWhenSyncDataEnd = false
                        seal.remoteStart()
                    }
                }

                doneNotifiaction()
                stopSelf()
            }
        }
    }

    override fun onHandleIntent(intent: Intent?) {
        // Null intents and other actions are ignored.
        when (intent?.action) {
            ACTION_SYNC -> {
                val notificationIntent = Intent(this, MainActivity::class.java).apply {
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    action = Intent.ACTION_MAIN
                    addCategory(Intent.CATEGORY_LAUNCHER)
                }

                // run as a foreground service while syncing
                bringToForeground(notificationIntent)
                handleActionSync()
            }
        }
    }

    override fun onCreate() {
        super.onCreate()
        deviceSetting = DeviceSetting(applicationContext)
    }

    private fun handleActionSync() {
        // sync all seals
        sealList.clear()
        sealList.addAll(Seal.getInstances())

        // With no devices, the done notification is posted and the service stops at once.
        if (sealList.isEmpty()) {
            doneNotifiaction()
            stopSelf()
            return
        }

        handler = Handler(Looper.getMainLooper())
        for (seal in sealList) {
            // we need stop first if the device is swimming
            if (seal.isSwimming) {
                // restart it once sync data ends
                seal.isRemoteStartWhenSyncDataEnd = true
                seal.remoteStop()
            }

            // init sync related attributes
            seal.syncDataServiceListener = sealSyncDataServiceListener
            seal.isPendingSync = true

        }

        // sync it
        handler?.postDelayed(syncNextDeviceRunnable, SYNC_TIMEOUT)
        val seal = sealList[0]
        // ask the device to report its flash address first
        seal.isShouldReportDeviceFlashAddressUpdate = true
        seal.requestDeviceInfo()
    }

    private fun doneNotifiaction() {
        val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannel()
            Notification.Builder(this, CHANNEL_ID)
        } else {
            Notification.Builder(this)
        }

        val notificationIntent = Intent(this, SplashActivity::class.java).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            action = Intent.ACTION_MAIN
            addCategory(Intent.CATEGORY_LAUNCHER)
        }
        // This uses notification id 0, which differs from ONGOING_NOTIFICATION_ID, so it appears
        // separately from the foreground notification.
        val pendingIntent: PendingIntent = PendingIntent.getActivity(applicationContext, 0, notificationIntent, 0)

        val notification: Notification = builder.setContentTitle(getString(R.string.Seal))
            .setContentText(getString(R.string.sync_data_done))
            .setSmallIcon(R.drawable.ic_seal)
            .setContentIntent(pendingIntent)
            .build()

        val notificationManager: NotificationManager? =
            getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager

        notificationManager?.notify(0, notification)
    }

    private fun bringToForeground(notificationIntent: Intent) {
        val pendingIntent: PendingIntent =
            Intent(notificationIntent).let { notifIntent ->
                PendingIntent.getActivity(applicationContext, 0, notifIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT)
            }

        val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannel()
            Notification.Builder(this, CHANNEL_ID)
        } else {
            Notification.Builder(this)
        }
        val notification: Notification = builder.setContentTitle(getText(R.string.notification_title))
            .setOngoing(true)
            .setContentText(getText(R.string.notification_message))
            .setSmallIcon(R.drawable.ic_seal)
            .setContentIntent(pendingIntent)
            .build()

        startForeground(ONGOING_NOTIFICATION_ID, notification)

    }

    private fun createNotificationChannel() {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val name = getString(R.string.channel_name)
            val description = getString(R.string.channel_description)
            // This runs before every notification. Creating a channel that already exists does not
            // change its importance.
            val channel = NotificationChannel(CHANNEL_ID, name, NotificationManager.IMPORTANCE_HIGH).apply {
                this.description = description
            }

            // Register the channel with the system
            val notificationManager: NotificationManager? =
                getSystemService(NotificationManager::class.java)

            notificationManager?.createNotificationChannel(channel)
        }
    }
}
