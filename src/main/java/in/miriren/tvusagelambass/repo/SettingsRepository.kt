/*
 * Declares the storage contract for the app's settings: named profile settings, per-package usage
 * and override time windows as start/end millisecond pairs, excluded and locked package sets, an
 * uninstall protection flag and per-package screen time in milliseconds. Most calls suspend, but
 * the boolean and string app-setting accessors are plain functions, so they can be called outside
 * a coroutine.
 */
package `in`.miriren.tvusagelambass.repo

interface SettingsRepository {
    companion object {
        /**
         * These are the keys passed to the boolean and string app-setting accessors; the welcome
         * key's string differs from its constant's name.
         */
        const val APP_SETTING_IGNORE_ENERGY_OPTIMISATION = "APP_SETTING_IGNORE_ENERGY_OPTIMISATION"
        const val APP_SETTING_PIN_KEYBOARD_INPUT = "APP_SETTING_PIN_KEYBOARD_INPUT"
        const val APP_SETTING_WELCOME_SCREEN_SHOWN = "welcome_screen_shown"
        const val APP_SETTING_PROFILE_NAME = "APP_SETTING_PROFILE_NAME"
    }

    suspend fun setProfileSetting(name: String, value: String)
    suspend fun getProfileSetting(name: String): String?
    suspend fun deleteProfileSetting(name: String)

    /**
     * Deleting a window takes the same start and end values that adding one does.
     */
    suspend fun addUsageHours(packageName: String, startTime: Long, endTime: Long)
    suspend fun deleteUsageHours(packageName: String, startTime: Long, endTime: Long)
    suspend fun getUsageHours(packageName: String): List<Pair<Long, Long>>

    suspend fun addOverrideHours(packageName: String, startTime: Long, endTime: Long)
    suspend fun getOverrideHours(packageName: String): List<Pair<Long, Long>>
    suspend fun deleteOverrideHours(packageName: String, startTime: Long, endTime: Long)

    suspend fun getAllExcludedPackageNames(): List<String>

    suspend fun addToExcludedApps(packageName: String)

    suspend fun deleteFromExcludedApps(packageName: String)

    suspend fun addToLockedApps(packageName: String)

    suspend fun deleteFromLockedApps(packageName: String)

    suspend fun deleteAllLockedApps()

    suspend fun enableUninstallProtection()

    suspend fun isUninstallProtectionEnabled(): Boolean

    suspend fun disableUninstallProtection()

    suspend fun isAppLocked(packageName: String): Boolean
    suspend fun isAppExcluded(packageName: String): Boolean
    /**
     * Returns null when a package has no stored screen time, so callers must handle that case.
     */
    suspend fun getScreenTimeInMillis(packageName: String): Long?
    /**
     * userProfile comes first with a default of "default", so callers relying on that default must
     * pass the other arguments by name.
     */
    suspend fun addScreenTime(userProfile: String = "default", packageName: String, screenTimeInMillis: Long)
    suspend fun deleteScreenTime(packageName: String)
    fun isBooleanAppSettingEnabled(key: String): Boolean
    fun setBooleanAppSetting(key: String, value: Boolean)
    fun setStringAppSetting(key: String, value: String)
    fun getStringAppSetting(key: String): String?
}
