/*
 * Copies a workout's user, swim time and video offsets into a table item stamped with the current
 * time, and saves it through the DynamoDB mapper. Failures are logged, not thrown.
 */
package com.zenrino.seal.VideoChart

import android.util.Log
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBMapperConfig
import com.zenrino.seal.LocalDatabase.Workout
import com.zenrino.seal.aws.AWSMobileClient
import com.zenrino.seal.aws.DynamoDB.SealWorkoutTable

fun saveWorkout(workout: Workout) {
    val workoutTable = SealWorkoutTable()

    workoutTable.userID = workout.userID
    workoutTable.swimTime = workout.swimTime
    // The edit time is in whole seconds since the epoch.
    workoutTable.lastEditTime = System.currentTimeMillis() / 1000
    workoutTable.videoOffsetMap = workout.videoOffsetMap

    try {
        val mobileClient = AWSMobileClient.defaultMobileClient()
        // APPEND_SET adds new values to stored set attributes instead of replacing them.
        mobileClient.dynamoDBMapper.save(
            workoutTable,
            DynamoDBMapperConfig(DynamoDBMapperConfig.SaveBehavior.APPEND_SET)
        )
    } catch (e: Exception) {
        Log.e(
            VideoChartFragment::class.simpleName,
            e.toString()
        )
    }

}
