/*
 * Hands a finished workout sync to local storage and AWS. Once the Firebase Messaging token
 * arrives, separate background threads store a pending Workout row locally, save a matching
 * pending record and a debug log row through the DynamoDB mapper, and upload the raw data file to
 * the "sealapp" S3 bucket. The Workout is re-put with its uploaded flag set only when the S3
 * transfer reports COMPLETED. A stored Workout can be sent again later by rebuilding the cloud
 * record from it and finding its file by swim and sync time. In each upload path the DynamoDB save
 * comes before the S3 upload, so a failed save skips the upload.
 */
package com.zenrino.seal.Helper

import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.util.Log
import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState
import com.google.firebase.messaging.FirebaseMessaging
import com.zenrino.seal.LocalDatabase.LocalDatabaseHelper
import com.zenrino.seal.LocalDatabase.Workout
import com.zenrino.seal.Seal.Seal
import com.zenrino.seal.Settings.UserSetting
import com.zenrino.seal.aws.AWSMobileClient
import com.zenrino.seal.aws.DynamoDB.SealLogTable
import com.zenrino.seal.aws.DynamoDB.SealWorkoutTable
import java.io.File

class SealWorkoutUploader(private val context: Context) : IWorkoutUploader {

    companion object {
        private val TAG = SealWorkoutUploader::class.java.simpleName
    }

    /**
     * Nothing is uploaded or logged unless the token request succeeds, because only a success
     * listener is attached. The listener only starts threads, so it returns quickly.
     */
    override fun onWorkoutUpdate(seal: Seal, file: File, swimTime: Int, syncTime: Long, sensorType: Int) {
        val fcm = FirebaseMessaging.getInstance()
        fcm.token.addOnSuccessListener { fcmToken ->
            uploadWorkout(seal, file, swimTime, syncTime, sensorType, fcmToken)
            uploadDebugLog(seal, syncTime, sensorType)
        }
    }

    //Create a debug log
    private fun uploadDebugLog(seal: Seal, syncTime: Long, sensorType: Int) {
        // The Seal values are read here on the calling thread before the save thread starts, so
        // the log holds the values from the moment the token arrived.
        val currentAddress = seal.flashAddress
        // By now the cached sync address holds where this sync ended, so the start comes from the
        // Seal.
        val syncStartAddress = seal.syncLastDataAddress

        val uploadSize = seal.numberOfBytesToBeReceived
        val receivedSize = seal.numberOfBytesReceived
        val batteryLevel = seal.batteryLevel

        val sealLogTable = SealLogTable()
        sealLogTable.userID = UserSetting(context).cacheUserEmail
        sealLogTable.syncTime = syncTime
        sealLogTable.deviceCurrentAddress = currentAddress
        sealLogTable.lastSyncAddress = syncStartAddress
        sealLogTable.uploadSize = uploadSize
        sealLogTable.receivedDataSize = receivedSize
        sealLogTable.batteryLevel = batteryLevel
        sealLogTable.sensorType = sensorType

        // If the package lookup fails, appVersion stays unset. Unlike the workout records, no
        // "AND-" prefix is added here.
        var packageInfo: PackageInfo? = null
        try {
            packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
            sealLogTable.appVersion = packageInfo.versionName
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }
        sealLogTable.firmwareVersion = seal.firmwareVersionString

        // The mapper save is a blocking network call, so it runs off the calling thread. A failure
        // is only logged and is never retried.
        Thread(Runnable {
            Log.d(TAG, "UploadDebugLog $syncTime")
            val awsMobileClient = AWSMobileClient.defaultMobileClient()
            val dynamoDBMapper = awsMobileClient.dynamoDBMapper
            try {
                dynamoDBMapper.save(sealLogTable)
            } catch (ex: java.lang.Exception) {
                Log.e(TAG, ex.message ?: "null")
            }
        }).start()
    }

    /**
     * Rebuilds the cloud record from a stored Workout rather than from a Seal, so the firmware
     * version and user ID come from the saved row. Body part areas and the S3 key prefix still
     * come from the current UserSetting.
     */
    fun reuploadWorkout(workout: Workout) {
        Log.i(TAG, "Re-upload ${workout.swimTime}")
        val fcm = FirebaseMessaging.getInstance()
        fcm.token.addOnSuccessListener { fcmToken ->
            Thread(Runnable {
                var packageInfo: PackageInfo? = null
                try {
                    packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
                } catch (e: PackageManager.NameNotFoundException) {
                    e.printStackTrace()
                }
                val userSetting = UserSetting(context)
                val databaseHelper = LocalDatabaseHelper(context)
                // The path is derived from the same swimTime and syncTime pair used to name the
                // file. For example, 1200 and 5000 give Logs/1200_5000.dat. Whether the file
                // exists is not checked here.
                val file: File = StorageHelper.datFile(context, workout.swimTime, workout.syncTime)
                val awsMobileClient = AWSMobileClient.defaultMobileClient()
                val dynamoDBMapper = awsMobileClient.dynamoDBMapper
                val workoutCloud = SealWorkoutTable()
                workoutCloud.userID = workout.userID
                workoutCloud.swimTime = workout.swimTime
                workoutCloud.fwVersion = workout.fwVersion
                // If the package lookup failed, this concatenation yields "AND-null".
                workoutCloud.appVersion = "AND-" + packageInfo?.versionName
                workoutCloud.status = "PENDING"
                workoutCloud.fcmToken = fcmToken
                workoutCloud.syncTime = workout.syncTime
                // The Workout keeps the sensor location as a Byte, and toInt sign-extends it, so
                // only values 0 to 127 come back unchanged.
                workoutCloud.sensorLocation = workout.sensorLocation.toInt()
                // The list is positional, so this order must match the one used in uploadWorkout.
                workoutCloud.setBodyPartsArea(listOf(
                    userSetting.leftHandArea,
                    userSetting.rightHandArea,
                    userSetting.leftFootArea,
                    userSetting.rightFootArea,
                    userSetting.leftForearmArea,
                    userSetting.rightForearmArea,
                ))

                // If the mapper save throws, the catch also skips the S3 upload and the local
                // uploaded flag stays false.
                try {
                    dynamoDBMapper.save(workoutCloud)
                    val transferUtility =
                        AWSMobileClient.defaultMobileClient().getTransferUtility(context)
                    // The key is the cached user email, then "/RAWDATA/", then the file name, for
                    // example "<email>/RAWDATA/1200_5000.dat".
                    val observer = transferUtility.upload(
                        "sealapp",
                        userSetting.cacheUserEmail + "/RAWDATA/" + file.name,
                        file
                    )
                    // The callbacks arrive after this thread has ended. An error or a cancelled
                    // state is only logged, so the Workout stays marked as not uploaded and can be
                    // sent again.
                    observer.setTransferListener(object : TransferListener {
                        override fun onStateChanged(id: Int, state: TransferState?) {
                            when (state) {
                                TransferState.COMPLETED -> {
                                    // The captured Workout object is changed and put again, so the
                                    // stored row is written with the flag set.
                                    workout.isUploadedToCloud = true
                                    databaseHelper.workoutTable.put(workout)
                                    // Returning here skips the state log for COMPLETED. Every
                                    // other state falls through to the log line.
                                    return
                                }
                            }
                            Log.i(TAG, "s3 upload state ${state?.name}")
                        }

                        override fun onProgressChanged(
                            id: Int,
                            bytesCurrent: Long,
                            bytesTotal: Long
                        ) {
                        }

                        override fun onError(id: Int, ex: Exception?) {
                            Log.i(TAG, "s3 upload error ${ex?.message}")
                        }
                    })
                } catch (ex: java.lang.Exception) {
                    Log.e(TAG, ex.message ?: "null")
                }
            }).start()
        }
    }

    /**
     * The local row is written with isUploadedToCloud false before any network call. That way a
     * workout is still recorded if the cloud save or the upload fails, and it can later go through
     * reuploadWorkout.
     */
    private fun uploadWorkout(
        seal: Seal,
        file: File,
        swimTime: Int,
        syncTime: Long,
        sensorType: Int,
        fcmToken: String
    ) {
        Thread(Runnable {
            Log.d(TAG, "Update workout $swimTime")
            val workout = Workout()
            val userSetting = UserSetting(context)
            Log.d(TAG, "userID: ${userSetting.cacheUserEmail}")
            var packageInfo: PackageInfo? = null
            try {
                packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
            } catch (e: PackageManager.NameNotFoundException) {
                e.printStackTrace()
            }
            workout.userID = userSetting.cacheUserEmail
            // The swim time is widened to Long to match the Workout field and the datFile
            // signature.
            workout.swimTime = swimTime.toLong()
            workout.fwVersion = seal.firmwareVersionString
            workout.appVersion = "AND-" + packageInfo?.versionName
            workout.status = "PENDING"
            workout.syncTime = syncTime
            workout.isUploadedToCloud = false
            // The local row stores the sensor type as a Byte, while the cloud record at the
            // sensorLocation line below gets the Int unchanged.
            workout.sensorLocation = sensorType.toByte()

            val databaseHelper = LocalDatabaseHelper(context)
            val workoutTable = databaseHelper.workoutTable
            workoutTable.put(workout)

            val awsMobileClient = AWSMobileClient.defaultMobileClient()
            val dynamoDBMapper = awsMobileClient.dynamoDBMapper
            val workoutCloud = SealWorkoutTable()
            workoutCloud.userID = userSetting.cacheUserEmail
            workoutCloud.swimTime = swimTime.toLong()
            workoutCloud.fwVersion = seal.firmwareVersionString
            workoutCloud.appVersion = "AND-" + packageInfo?.versionName
            workoutCloud.status = "PENDING"
            workoutCloud.fcmToken = fcmToken
            workoutCloud.syncTime = syncTime
            workoutCloud.sensorLocation = sensorType
            workoutCloud.setBodyPartsArea(listOf(
                userSetting.leftHandArea,
                userSetting.rightHandArea,
                userSetting.leftFootArea,
                userSetting.rightFootArea,
                userSetting.leftForearmArea,
                userSetting.rightForearmArea,
            ))

            // This follows the same order as the re-upload path: the DynamoDB record first, then
            // the S3 file.
            try {
                dynamoDBMapper.save(workoutCloud)
                val transferUtility =
                    AWSMobileClient.defaultMobileClient().getTransferUtility(context)
                val observer = transferUtility.upload(
                    "sealapp",
                    userSetting.cacheUserEmail + "/RAWDATA/" + file.name,
                    file
                )
                // Only COMPLETED updates the local row. Errors and other states are just logged.
                observer.setTransferListener(object : TransferListener {
                    override fun onStateChanged(id: Int, state: TransferState?) {
                        when (state) {
                            TransferState.COMPLETED -> {
                                workout.isUploadedToCloud = true
                                databaseHelper.workoutTable.put(workout)
                                return
                            }
                        }
                        Log.i(TAG, "s3 upload state ${state?.name}")
                    }

                    override fun onProgressChanged(id: Int, bytesCurrent: Long, bytesTotal: Long) {
                    }

                    override fun onError(id: Int, ex: Exception?) {
                        Log.i(TAG, "s3 upload error ${ex?.message}")
                    }
                })
            } catch (ex: java.lang.Exception) {
                Log.e(TAG, ex.message ?: "null")
            }
        }).start()
    }
}
