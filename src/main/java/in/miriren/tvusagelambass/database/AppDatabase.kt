/*
 * Room database over six entities at schema version 2, with no schema export. Three DAOs come from
 * Room's abstract methods; the other three are created lazily here and handed out through plain
 * getters.
 */
package `in`.miriren.tvusagelambass.database

import androidx.room.Database
import androidx.room.RoomDatabase

/**
 * ProfileSettingDao, ScreenTimeDao and UsageHoursDao are implemented by hand; Room generates the
 * other three.
 */
@Database(
    entities = [ExcludedApp::class, LockedApp::class, OverrideHours::class, ProfileSetting::class, ScreenTime::class, UsageHours::class],
    version = 2,
    exportSchema = false
)
abstract class AppDatabase : RoomDatabase() {
    /**
     * Each hand-written DAO is built once, on first request, and bound to this database; later
     * calls return the same instance.
     */
    private val profileSettingDao by lazy { ProfileSettingDao_Impl(this) }
    private val screenTimeDao by lazy { ScreenTimeDao_Impl(this) }
    private val usageHoursDao by lazy { UsageHoursDao_Impl(this) }

    abstract fun excludedAppDao(): ExcludedAppDao
    abstract fun lockedAppDao(): LockedAppDao
    abstract fun overrideHoursDao(): OverrideHoursDao
    fun profileSettingDao(): ProfileSettingDao = profileSettingDao
    fun screenTimeDao(): ScreenTimeDao = screenTimeDao
    fun usageHoursDao(): UsageHoursDao = usageHoursDao
}
