/*
 * Checks that start-up carries data over from older storage formats. restartApp stops the global
 * Koin context and calls the application's onCreate again, so start-up runs a second time in the
 * same process. One test fills the "settings" shared preferences with a locked app, an excluded
 * app, a per-app limit and a colon-separated PIN, then reads them back from the repository. The
 * other replaces the Room database file with a hand-built version 1 schema, then checks that old
 * rows survive and that override hours, which have no table in that schema, can be stored.
 */
package `in`.miriren.tvusagelambass.migration

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import `in`.miriren.tvusagelambass.AppTest
import `in`.miriren.tvusagelambass.database.AppDatabase
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.koin.core.context.GlobalContext

class MigrationTest : AppTest() {

    private fun restartApp() {
        // The global Koin context is stopped so the application's onCreate can set it up again
        // without clashing with the running one.
        GlobalContext.stop()
        app.onCreate()
    }

    @Test
    fun oldPreferencesMoveIntoTheDatabaseAtStart() = runBlocking {
        // commit() writes synchronously, so the preferences are on disk before the restart reads
        // them.
        app.getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
            .putStringSet(SharedPreferencesToRoomMigration.LOCKED_PACKAGE_NAMES_LIST, setOf("a"))
            .putStringSet(SharedPreferencesToRoomMigration.EXCLUDED_PACKAGE_NAMES_LIST, setOf("b"))
            .putLong("screen_time_c", 60_000)
            .putString(SharedPreferencesToRoomMigration.SCREEN_LIMIT_PIN, "1:2:3:4")
            .commit()
        restartApp()
        // The carry-over finishes after onCreate returns; the PIN appearing in the repository
        // marks that it has run.
        waitUntil { runBlocking { settings.getProfileSetting("PIN") } != null }
        // The old "1:2:3:4" form is stored as "1234".
        assertEquals("1234", settings.getProfileSetting("PIN"))
        assertTrue(settings.isAppLocked("a"))
        assertTrue(settings.isAppExcluded("b"))
        assertEquals(60_000L, settings.getScreenTimeInMillis("c"))
        // After the move, the per-app limit key is gone from the old preferences.
        assertFalse(app.getSharedPreferences("settings", Context.MODE_PRIVATE).contains("screen_time_c"))
    }

    @Test
    fun aVersionOneDatabaseOpensAfterTheMigration() = runBlocking {
        // The open database is closed before its file is deleted.
        koin<AppDatabase>().close()
        app.deleteDatabase("tvusage_db")
        SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("tvusage_db"), null).apply {
            // These tables have no override-hours table. Two rows are inserted for the test to
            // look for after the upgrade.
            listOf(
                "CREATE TABLE `ExcludedApp` (`UserProfile` TEXT NOT NULL, `PackageName` TEXT NOT NULL, PRIMARY KEY(`UserProfile`, `PackageName`))",
                "CREATE TABLE `LockedApp` (`UserProfile` TEXT NOT NULL, `PackageName` TEXT NOT NULL, PRIMARY KEY(`UserProfile`, `PackageName`))",
                "CREATE TABLE `ProfileSetting` (`UserProfile` TEXT NOT NULL, `Name` TEXT NOT NULL, `Value` TEXT, PRIMARY KEY(`UserProfile`, `Name`))",
                "CREATE TABLE `ScreenTime` (`UserProfile` TEXT NOT NULL, `PackageName` TEXT NOT NULL, `TimeInMillis` INTEGER NOT NULL, PRIMARY KEY(`UserProfile`, `PackageName`))",
                "CREATE TABLE `UsageHours` (`UserProfile` TEXT NOT NULL, `PackageName` TEXT NOT NULL, `StartTimeInMillis` INTEGER NOT NULL, `EndTimeInMillis` INTEGER NOT NULL, PRIMARY KEY(`UserProfile`, `PackageName`, `StartTimeInMillis`, `EndTimeInMillis`))",
                "INSERT INTO LockedApp VALUES ('default', 'a')",
                "INSERT INTO ProfileSetting VALUES ('default', 'PIN', '1234')",
            ).forEach { execSQL(it) }
            // This sets SQLite's user_version, which Room reads to decide which migration to run
            // on the next open.
            version = 1
            close()
        }
        restartApp()
        assertTrue(settings.isAppLocked("a"))
        assertEquals("1234", settings.getProfileSetting("PIN"))
        // Storing and reading override hours works only if the migration created that table.
        settings.addOverrideHours("a", 1_000, 2_000)
        assertEquals(listOf(1_000L to 2_000L), settings.getOverrideHours("a"))
    }
}
