/*
 * Copies a workout to another user. It loads the sender's DynamoDB record and saves it under the
 * recipient's ID with a new edit time and a copiedFrom marker. It then copies the newest raw .json
 * and .seal files in S3 into the recipient's path and shows a confirmation snackbar on the main
 * thread. Each remote step is skipped without notice when the client has no mapper or no S3
 * client.
 */
package com.zenrino.seal.Fragment.Workouts

import android.view.View
import com.google.android.material.snackbar.Snackbar
import com.zenrino.seal.R
import com.zenrino.seal.Settings.UserSetting
import com.zenrino.seal.aws.AWSMobileClient
import com.zenrino.seal.aws.DynamoDB.SealWorkoutTable
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * The blocking calls run on the caller's dispatcher, and the receiver scope is used only to post
 * the snackbar on Main.
 */
suspend fun CoroutineScope.shareWorkout(
    userSetting: UserSetting,
    fragment: WorkoutSummaryFragment,
    toUserId: String
) {
    val awsMobileClient = AWSMobileClient.defaultMobileClient()
    awsMobileClient.dynamoDBMapper?.let { mapper ->
        // Get the value from the DB first
        val workout = mapper.load(SealWorkoutTable::class.java, fragment.mWorkout.userID, fragment.mWorkout.swimTime)

        // Saving with a changed hash key writes a new item for the recipient and leaves the
        // sender's item in place.
        workout.userID = toUserId
        // The edit time is stored in whole seconds.
        workout.lastEditTime = System.currentTimeMillis()/1000
        // Records the source user ID and the cached user name, joined by a semicolon.
        workout.copiedFrom = fragment.mWorkout.userID + ";" + userSetting.cacheUserName

        // Save the item
        mapper.save(workout)
    }

    // Use S3 copy to copy the latest raw data
    AWSMobileClient.defaultMobileClient().amazonS3Client?.let { s3client ->
        val listRootDirectory = s3client.listObjectsV2(
            "sealapp",
            fragment.mWorkout.userID + "/RAWDATA/" + fragment.mWorkout.swimTime + "_"
        )
        // Each suffix is ranked separately, so at most one object per suffix is copied.
        for (suffix in arrayOf("json", "seal")) {
            listRootDirectory.objectSummaries.filter {
                it.key.endsWith(suffix, ignoreCase = true)
            }.maxByOrNull {
                // Ranks keys by the digits between an underscore and the extension: for
                // ..._12.json and ..._30.json, the 30 key is chosen; a key with no such number
                // ranks as 0.
                Regex("(?<=_)[0-9]+(?=\\.$suffix)").find(it.key)?.value?.toLongOrNull() ?: 0L
            }?.let {
                s3client.copyObject(
                    "sealapp",
                    it.key,
                    "sealapp",
                    it.key.replace(fragment.mWorkout.userID, toUserId)
                )
            }
        }
    }

    launch(Dispatchers.Main) {
        // The snackbar appears only if the fragment still has a view, is not detached, and that
        // view is attached to a window.
        fragment.view?.let {
            if(fragment.isDetached.not()) {
                if(it.isAttachedToWindow) {
                    Snackbar.make(it, R.string.share_workout_done, Snackbar.LENGTH_SHORT).show()
                }
            }
        }
    }
}
