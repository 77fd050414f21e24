/*
 * Checks LocalDatabaseHelper's workout table: index paging, filtering to the cached user's email,
 * and the not-uploaded list. setUp puts twelve rows for the cached user at swim times 1000 to 1011
 * and one for another user. Every time divisible by 4 (1000, 1004, 1008) is left not uploaded.
 */
package com.zenrino.seal.LocalDatabase

import org.robolectric.RuntimeEnvironment
import com.zenrino.seal.Settings.UserSetting
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WorkoutTableTest {
    private val context = RuntimeEnvironment.getApplication()
    private lateinit var table: LocalDatabaseHelper.WorkoutTable

    private fun workout(user: String, swimTime: Long, uploaded: Boolean) = Workout().apply {
        userID = user
        this.swimTime = swimTime
        status = "DONE"
        syncTime = swimTime * 1000
        isUploadedToCloud = uploaded
    }

    @Before
    fun setUp() {
        UserSetting(context).setCacheUserEmail("swimmer@example.com")
        table = LocalDatabaseHelper(context).workoutTable
        for (t in 1000L..1011L) {
            table.put(workout("swimmer@example.com", t, uploaded = t % 4 != 0L))
        }
        // This other user's row must never appear in the lists below.
        table.put(workout("other@example.com", 2000L, uploaded = false))
    }

    @Test
    fun listPagesAreNewestFirstAndOnlyTheCachedUsers() {
        // Both bounds are inclusive and rows come newest first: listPart(0, 9) gives 10 rows, 1011
        // down to 1002.
        assertEquals((1011L downTo 1002L).toList(), table.listPart(0, 9).map { it.swimTime })
        assertEquals(listOf(1001L, 1000L), table.listPart(10, 19).map { it.swimTime })
        // A start past the last index gives an empty page.
        assertEquals(emptyList<Long>(), table.listPart(12, 21).map { it.swimTime })
        assertEquals(12, table.listAll().size)
    }

    @Test
    fun notUploadedWorkoutsAreListedUntilPutAsUploaded() {
        assertEquals(listOf(1008L, 1004L, 1000L), table.listNotUploadedToCloud().map { it.swimTime })

        // Same user and swim time, so put updates that row; listAll staying at 12 shows no row was
        // added.
        table.put(workout("swimmer@example.com", 1004L, uploaded = true))

        assertEquals(listOf(1008L, 1000L), table.listNotUploadedToCloud().map { it.swimTime })
        assertEquals(12, table.listAll().size)
    }
}
