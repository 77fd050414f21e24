/*
 * Checks that the settings stores keep values across fresh instances over the same Robolectric
 * application context. Each test writes through UserSetting, DeviceSetting or the static AppCache
 * calls, then reads back with new instances, so a pass shows the values reached storage rather
 * than staying in an object. The first test also covers the order of inserts and removes on the
 * address set, and shows that logout and resetSetUp undo login and setup. The second shows the
 * password reads back but is not kept as-is in the "seal_settings" file. The third relies on
 * Robolectric giving each test a fresh application, so it sees only defaults.
 */
package com.zenrino.seal.Settings

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun valuesReadBackFromNewInstances() {
        UserSetting(context).apply {
            setCacheUserEmail("swimmer@example.com")
            // The weight is stored once as a number and read back both as the Int 81 and, through
            // cacheUserWeight, as the string "81".
            setUserWeightInt(81)
            setCacheUserTrainingPeaksSyncWorkouts(true)
            userLogin()
        }
        DeviceSetting(context).apply {
            insertCacheSealAddress("AA:BB:CC:DD:EE:01")
            insertCacheSealAddress("AA:BB:CC:DD:EE:02")
            // Removing the first address leaves only the second in the set checked below, and the
            // sync value 4096 is keyed by that remaining address.
            removeCacheSealAddress("AA:BB:CC:DD:EE:01")
            setCacheSealSyncAddress("AA:BB:CC:DD:EE:02", 4096)
        }
        AppCache.setCacheLastSyncCloud(context, 1_700_000_000L)
        AppCache.finishSetUp(context)

        val user = UserSetting(context)
        assertEquals("swimmer@example.com", user.cacheUserEmail)
        assertEquals(81, user.userWeightInt)
        assertEquals("81", user.cacheUserWeight)
        assertTrue(user.cacheUserTrainingPeaksSyncWorkouts)
        assertTrue(user.isLoggedIn)
        val device = DeviceSetting(context)
        assertEquals(setOf("AA:BB:CC:DD:EE:02"), device.cacheSealAddresses)
        assertEquals(4096, device.getCacheSealSyncAddress("AA:BB:CC:DD:EE:02"))
        assertEquals(1_700_000_000L, AppCache.getCacheLastSyncCloud(context))
        assertFalse(AppCache.firstTimeStartApp(context))

        user.userLogout()
        // resetSetUp also clears the last cloud sync time back to its default of 0, as the last
        // assertion shows.
        AppCache.resetSetUp(context)
        assertFalse(UserSetting(context).isLoggedIn)
        assertTrue(AppCache.firstTimeStartApp(context))
        assertEquals(0L, AppCache.getCacheLastSyncCloud(context))
    }

    @Test
    fun passwordIsKeptOutOfThePreferencesFile() {
        UserSetting(context).setCacheUserPassword("Keep-swimming-2")

        assertEquals("Keep-swimming-2", UserSetting(context).cacheUserPassword)
        val file = context.getSharedPreferences("seal_settings", android.content.Context.MODE_PRIVATE)
        // Compares whole values only, so this shows that no stored value equals the password, not
        // how it is kept instead.
        assertFalse(file.all.values.contains("Keep-swimming-2"))
    }

    @Test
    fun unsetValuesGiveTheirDefaults() {
        val user = UserSetting(context)
        assertNull(user.cacheUserEmail)
        assertEquals(70, user.userWeightInt)
        assertEquals(1980, user.userYOBInt)
        assertFalse(user.cacheUserTrainingPeaksSyncWorkouts)
        assertFalse(user.isLoggedIn)
        assertEquals(emptySet<String>(), DeviceSetting(context).cacheSealAddresses)
        assertEquals(0, DeviceSetting(context).getCacheSealSyncAddress("AA:BB:CC:DD:EE:02"))
        assertEquals(0L, AppCache.getCacheLastSyncCloud(context))
        assertTrue(AppCache.firstTimeStartApp(context))
    }
}
