/*
 * Copies legacy SharedPreferences data into the Room database under the profile "default", then
 * deletes each old preference key. migrate() runs four separate steps: locked apps, excluded apps,
 * per-package screen time and the PIN. Each step writes rows through a DAO upsert first and
 * removes the old key only afterwards. Once a key is gone, a later call finds nothing left to copy
 * for it.
 */
package `in`.miriren.tvusagelambass.migration

import android.content.SharedPreferences
import `in`.miriren.tvusagelambass.database.AppDatabase
import `in`.miriren.tvusagelambass.database.ExcludedApp
import `in`.miriren.tvusagelambass.database.LockedApp
import `in`.miriren.tvusagelambass.database.ProfileSetting
import `in`.miriren.tvusagelambass.database.ScreenTime

class SharedPreferencesToRoomMigration(
    private val sharedPreferences: SharedPreferences,
    private val appDatabase: AppDatabase
) {
    companion object {
        const val SCREEN_TIME_PREFIX = "screen_time_"
        const val EXCLUDED_PACKAGE_NAMES_LIST = "excluded_package_names_list"
        const val LOCKED_PACKAGE_NAMES_LIST = "locked_package_names_list"
        const val SCREEN_LIMIT_PIN = "screen_limit_pin"
        const val SCREEN_LIMIT_BLOCK_MODE = "screen_limit_block_mode"
    }

    /**
     * An absent key yields the empty default set, so nothing is written and nothing is removed.
     * Otherwise each package name becomes one row.
     */
    private fun migrateExcludedApps() {
        val oldExcludedPackageNames =
            sharedPreferences.getStringSet(EXCLUDED_PACKAGE_NAMES_LIST, mutableSetOf())
        if (oldExcludedPackageNames.isNotEmpty()) {
            oldExcludedPackageNames.forEach {
                appDatabase.excludedAppDao().upsert(ExcludedApp("default", it))
            }
            sharedPreferences.edit().remove(EXCLUDED_PACKAGE_NAMES_LIST).apply()
        }
    }

    private fun migrateLockedApps() {
        val oldLockedPackageNames =
            sharedPreferences.getStringSet(LOCKED_PACKAGE_NAMES_LIST, mutableSetOf())
        if (oldLockedPackageNames.isNotEmpty()) {
            oldLockedPackageNames.forEach {
                appDatabase.lockedAppDao().upsert(LockedApp("default", it))
            }
            sharedPreferences.edit().remove(LOCKED_PACKAGE_NAMES_LIST).apply()
        }
    }

    private fun migrateProfilePin() {
        val pin = sharedPreferences.getString(SCREEN_LIMIT_PIN, null)
        // Colons are stripped before saving, so a stored "1:2:3:4" becomes "1234".
        if (pin != null) {
            appDatabase.profileSettingDao().upsert(
                ProfileSetting(
                    "default",
                    "PIN",
                    pin.replace(":", "")
                )
            )
            sharedPreferences.edit().remove(SCREEN_LIMIT_PIN).apply()
        }
    }

    private fun migrateScreenTime() {
        val screenTimePrefixKeyList = mutableListOf<String>()
        // Any key containing the prefix anywhere counts, and its value is read as a Long. The
        // package name is the key with a leading prefix removed, so "screen_time_foo" gives "foo".
        sharedPreferences.all.forEach {
            if (it.key.contains(SCREEN_TIME_PREFIX)) {
                val packageName = it.key.removePrefix(SCREEN_TIME_PREFIX)
                val screenTime = it.value as Long
                appDatabase.screenTimeDao()
                    .upsert(ScreenTime("default", packageName, screenTime))
                screenTimePrefixKeyList.add(it.key)
            }
        }
        // Keys are removed only after the loop over the preferences map finishes, each through its
        // own editor.
        screenTimePrefixKeyList.forEach { screenTimeKey ->
            sharedPreferences.edit().remove(screenTimeKey).apply()
        }
    }

    fun migrate() {
        migrateLockedApps()
        migrateExcludedApps()
        migrateScreenTime()
        migrateProfilePin()
    }
}
