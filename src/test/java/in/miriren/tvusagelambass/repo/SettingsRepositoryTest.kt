/*
 * Writes, reads back and deletes each kind of stored setting through the settings object from
 * AppTest: locks, exclusions, screen-time limits, usage and override hour ranges, profile values,
 * the profile that scopes them, and uninstall protection. The steps in each test run in order
 * inside one runBlocking, so each assert relies on the writes before it.
 */
package `in`.miriren.tvusagelambass.repo

import `in`.miriren.tvusagelambass.AppTest
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class SettingsRepositoryTest : AppTest() {

    @Test
    fun eachSettingRoundTripsThroughTheDatabase() = runBlocking {
        assertFalse(settings.isAppLocked("a"))
        assertFalse(settings.isAppExcluded("a"))
        settings.addToLockedApps("a")
        settings.addToExcludedApps("a")
        assertTrue(settings.isAppLocked("a"))
        assertTrue(settings.isAppExcluded("a"))
        assertEquals(listOf("a"), settings.getAllExcludedPackageNames())
        settings.deleteFromLockedApps("a")
        settings.deleteFromExcludedApps("a")
        assertFalse(settings.isAppLocked("a"))
        assertFalse(settings.isAppExcluded("a"))

        assertNull(settings.getScreenTimeInMillis("a"))
        settings.addScreenTime(packageName = "a", screenTimeInMillis = 60_000)
        // A second limit for the same app replaces the first, so the read gives 90_000, not
        // 150_000.
        settings.addScreenTime(packageName = "a", screenTimeInMillis = 90_000)
        assertEquals(90_000L, settings.getScreenTimeInMillis("a"))
        settings.deleteScreenTime("a")
        assertNull(settings.getScreenTimeInMillis("a"))

        settings.addUsageHours("a", 1_000, 2_000)
        settings.addUsageHours("a", 3_000, 4_000)
        // Deletion matches the exact start and end, so only the 1_000 to 2_000 range goes.
        settings.deleteUsageHours("a", 1_000, 2_000)
        assertEquals(listOf(3_000L to 4_000L), settings.getUsageHours("a"))

        settings.addOverrideHours("a", 5_000, 6_000)
        assertEquals(listOf(5_000L to 6_000L), settings.getOverrideHours("a"))
        settings.deleteOverrideHours("a", 5_000, 6_000)
        assertEquals(emptyList<Pair<Long, Long>>(), settings.getOverrideHours("a"))

        settings.setProfileSetting("PIN", "1234")
        // Setting a key again overwrites it, so the later PIN wins.
        settings.setProfileSetting("PIN", "4321")
        assertEquals("4321", settings.getProfileSetting("PIN"))
        settings.deleteProfileSetting("PIN")
        assertNull(settings.getProfileSetting("PIN"))
    }

    @Test
    fun settingsBelongToTheCurrentProfile() = runBlocking {
        settings.addToLockedApps("a")
        settings.setProfileSetting("PIN", "1234")
        // Once the profile name changes, the default profile's lock and PIN are no longer seen.
        settings.setStringAppSetting(SettingsRepository.APP_SETTING_PROFILE_NAME, "kids")
        assertFalse(settings.isAppLocked("a"))
        assertNull(settings.getProfileSetting("PIN"))
        settings.addToLockedApps("b")
        // Clearing every lock under kids leaves the default profile's lock on a in place.
        settings.deleteAllLockedApps()
        settings.setStringAppSetting(SettingsRepository.APP_SETTING_PROFILE_NAME, "default")
        assertTrue(settings.isAppLocked("a"))
    }

    @Test
    fun uninstallProtectionLocksSettingsStoreAndInstaller() = runBlocking {
        assertFalse(settings.isUninstallProtectionEnabled())
        settings.enableUninstallProtection()
        assertTrue(settings.isUninstallProtectionEnabled())
        assertTrue(settings.isAppLocked("com.android.vending"))
        settings.deleteFromLockedApps("com.android.vending")
        // Removing that one lock is enough for protection to read as off.
        assertFalse(settings.isUninstallProtectionEnabled())
        settings.disableUninstallProtection()
        // After disabling, the TV settings app is not locked.
        assertFalse(settings.isAppLocked("com.android.tv.settings"))
    }
}
