/*
 * Sets a workout's pool-length index first in DynamoDB and then in the local database, and
 * refreshes the fragment's UI on the main thread whether or not the update succeeded.
 */
package com.zenrino.seal.Fragment.Workouts

import android.util.Log
import com.zenrino.seal.LocalDatabase.LocalDatabaseHelper
import com.zenrino.seal.aws.AWSMobileClient
import com.zenrino.seal.aws.DynamoDB.SealWorkoutTable
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun WorkoutSummaryFragment.updatePoolLength(selectedId: Int) {
    val awsMobileClient = AWSMobileClient.defaultMobileClient()
    val mapper = awsMobileClient.dynamoDBMapper
    try {
        //remote
        val workout = mapper.load(SealWorkoutTable::class.java, mWorkout.userID, mWorkout.swimTime)

        workout.poolLengthIndex = selectedId
        mapper.save(workout)

        //local
        mWorkout.poolLengthIndex = selectedId
        // With no context, the local table is not updated even though the in-memory workout
        // already is.
        context?.let { LocalDatabaseHelper(it).workoutTable.put(mWorkout) }
    } catch (error: Exception) {
        Log.e(WorkoutSummaryFragment.TAG, error.toString())
    }
    // This also runs after a failure, so the UI shows whatever index mWorkout holds.
    withContext(Dispatchers.Main) {
        setUiElements()
    }
}
