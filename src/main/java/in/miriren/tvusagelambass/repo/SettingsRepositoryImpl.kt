/*
 * Keeps app-wide flags and strings in SharedPreferences and keeps per-profile data in the app
 * database: locked apps, excluded apps, usage and override hour ranges, screen time and named
 * settings. Almost every database method first reads the active profile name from the preference
 * "APP_SETTING_PROFILE_NAME" and then switches to Dispatchers.IO for the DAO call. Each row is
 * therefore scoped to whichever profile is current when the call starts, and changing that
 * preference changes what all later calls see. Uninstall protection is built on the locked-app
 * methods by locking or unlocking three system packages together.
 */
package `in`.miriren.tvusagelambass.repo

import android.content.SharedPreferences
import `in`.miriren.tvusagelambass.database.AppDatabase
import `in`.miriren.tvusagelambass.database.ExcludedApp
import `in`.miriren.tvusagelambass.database.LockedApp
import `in`.miriren.tvusagelambass.database.OverrideHours
import `in`.miriren.tvusagelambass.database.ProfileSetting
import `in`.miriren.tvusagelambass.database.ScreenTime
import `in`.miriren.tvusagelambass.database.UsageHours
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Both dependencies are shared by every method. The profile preference read through preferences is
 * the only link between the two stores.
 */
class SettingsRepositoryImpl(private val preferences: SharedPreferences, private val appDatabase: AppDatabase) : SettingsRepository {

    /**
     * An absent key yields the literal "default". So before any profile name is saved, every
     * per-profile row is filed under the profile "default".
     */
    override fun getStringAppSetting(key: String): String {
        return preferences.getString(key, "default")!!
    }

    override fun setStringAppSetting(key: String, value: String) {
        // commit() writes synchronously on the calling thread and returns a success flag, which is
        // ignored here.
        preferences.edit().putString(key, value).commit()
    }

    override fun isBooleanAppSettingEnabled(key: String): Boolean {
        // A key that was never set reads as false.
        return preferences.getBoolean(key, false)
    }

    override fun setBooleanAppSetting(key: String, value: Boolean) {
        preferences.edit().putBoolean(key, value).commit()
    }

    override suspend fun addToLockedApps(packageName: String) {
        // The profile is read on the caller's dispatcher before the switch to IO. Only the DAO
        // work runs on the IO pool.
        val userProfile = getStringAppSetting("APP_SETTING_PROFILE_NAME")
        withContext(Dispatchers.IO) {
            appDatabase.lockedAppDao().upsert(LockedApp(userProfile, packageName))
        }
    }

    override suspend fun deleteFromLockedApps(packageName: String) {
        val userProfile = getStringAppSetting("APP_SETTING_PROFILE_NAME")
        withContext(Dispatchers.IO) {
            // The row to remove is described by the same profile and package pair that
            // addToLockedApps stores.
            appDatabase.lockedAppDao().delete(LockedApp(userProfile, packageName))
        }
    }

    override suspend fun deleteAllLockedApps() {
        val userProfile = getStringAppSetting("APP_SETTING_PROFILE_NAME")
        withContext(Dispatchers.IO) {
            // findAll is given the current profile, so only that profile's locks are removed one
            // row at a time, and locks of other profiles stay.
            appDatabase.lockedAppDao().findAll(userProfile).forEach {
                appDatabase.lockedAppDao().delete(it)
            }
        }
    }

    override suspend fun isAppLocked(packageName: String): Boolean {
        val userProfile = getStringAppSetting("APP_SETTING_PROFILE_NAME")
        return withContext(Dispatchers.IO) {
            // Reports locked only when the DAO returns a row for this profile and package.
            appDatabase.lockedAppDao().find(userProfile, packageName) != null
        }
    }

    override suspend fun addToExcludedApps(packageName: String) {
        val userProfile = getStringAppSetting("APP_SETTING_PROFILE_NAME")
        withContext(Dispatchers.IO) {
            appDatabase.excludedAppDao().upsert(ExcludedApp(userProfile, packageName))
        }
    }

    override suspend fun deleteFromExcludedApps(packageName: String) {
        val userProfile = getStringAppSetting("APP_SETTING_PROFILE_NAME")
        withContext(Dispatchers.IO) {
            appDatabase.excludedAppDao().delete(ExcludedApp(userProfile, packageName))
        }
    }

    override suspend fun getAllExcludedPackageNames(): List<String> {
        val userProfile = getStringAppSetting("APP_SETTING_PROFILE_NAME")
        return withContext(Dispatchers.IO) {
            // Only the package names are returned. A profile with no exclusions gives an empty
            // list.
            appDatabase.excludedAppDao().findAll(userProfile).map { it.packageName }
        }
    }

    override suspend fun isAppExcluded(packageName: String): Boolean {
        val userProfile = getStringAppSetting("APP_SETTING_PROFILE_NAME")
        return withContext(Dispatchers.IO) {
            appDatabase.excludedAppDao().find(userProfile, packageName) != null
        }
    }

    override suspend fun addUsageHours(packageName: String, startTime: Long, endTime: Long) {
        val userProfile = getStringAppSetting("APP_SETTING_PROFILE_NAME")
        withContext(Dispatchers.IO) {
            appDatabase.usageHoursDao().upsert(UsageHours(userProfile, packageName, startTime, endTime))
        }
    }

    override suspend fun deleteUsageHours(packageName: String, startTime: Long, endTime: Long) {
        val userProfile = getStringAppSetting("APP_SETTING_PROFILE_NAME")
        withContext(Dispatchers.IO) {
            // All four values are passed to the DAO, so callers should pass the same start and end
            // they used in addUsageHours.
            appDatabase.usageHoursDao().delete(userProfile, packageName, startTime, endTime)
        }
    }

    override suspend fun getUsageHours(packageName: String): List<Pair<Long, Long>> {
        val userProfile = getStringAppSetting("APP_SETTING_PROFILE_NAME")
        return withContext(Dispatchers.IO) {
            // Each row becomes a (start, end) pair in milliseconds. For example, a stored range of
            // 3600000 to 7200000 is returned as Pair(3600000, 7200000), in the order the DAO
            // gives.
            appDatabase.usageHoursDao().findAll(userProfile, packageName).map { Pair(it.startTimeInMillis, it.endTimeInMillis) }
        }
    }

    override suspend fun addOverrideHours(packageName: String, startTime: Long, endTime: Long) {
        val userProfile = getStringAppSetting("APP_SETTING_PROFILE_NAME")
        withContext(Dispatchers.IO) {
            appDatabase.overrideHoursDao().upsert(OverrideHours(userProfile, packageName, startTime, endTime))
        }
    }

    override suspend fun deleteOverrideHours(packageName: String, startTime: Long, endTime: Long) {
        val userProfile = getStringAppSetting("APP_SETTING_PROFILE_NAME")
        withContext(Dispatchers.IO) {
            // As with usage hours, the exact start and end used when adding are passed back here.
            appDatabase.overrideHoursDao().delete(userProfile, packageName, startTime, endTime)
        }
    }

    override suspend fun getOverrideHours(packageName: String): List<Pair<Long, Long>> {
        val userProfile = getStringAppSetting("APP_SETTING_PROFILE_NAME")
        return withContext(Dispatchers.IO) {
            appDatabase.overrideHoursDao().findAll(userProfile, packageName).map { Pair(it.startTimeInMillis, it.endTimeInMillis) }
        }
    }

    /**
     * Unlike the other methods, the profile is a parameter and is not read from preferences. This
     * lets a caller record time for a profile other than the current one.
     */
    override suspend fun addScreenTime(userProfile: String, packageName: String, screenTimeInMillis: Long) {
        withContext(Dispatchers.IO) {
            appDatabase.screenTimeDao().upsert(
                ScreenTime(userProfile, packageName, screenTimeInMillis)
            )
        }
    }

    override suspend fun getScreenTimeInMillis(packageName: String): Long? {
        val userProfile = getStringAppSetting("APP_SETTING_PROFILE_NAME")
        return withContext(Dispatchers.IO) {
            // Null means no screen time is stored for this package under the current profile.
            appDatabase.screenTimeDao().find(userProfile, packageName)?.timeInMillis
        }
    }

    override suspend fun deleteScreenTime(packageName: String) {
        val userProfile = getStringAppSetting("APP_SETTING_PROFILE_NAME")
        withContext(Dispatchers.IO) {
            appDatabase.screenTimeDao().delete(userProfile, packageName)
        }
    }

    override suspend fun setProfileSetting(name: String, value: String) {
        val userProfile = getStringAppSetting("APP_SETTING_PROFILE_NAME")
        withContext(Dispatchers.IO) {
            appDatabase.profileSettingDao().upsert(ProfileSetting(userProfile, name, value))
        }
    }

    override suspend fun getProfileSetting(name: String): String? {
        val userProfile = getStringAppSetting("APP_SETTING_PROFILE_NAME")
        return withContext(Dispatchers.IO) {
            // Null when the setting was never set for the current profile or was deleted with
            // deleteProfileSetting.
            appDatabase.profileSettingDao().find(userProfile, name)?.value
        }
    }

    override suspend fun deleteProfileSetting(name: String) {
        val userProfile = getStringAppSetting("APP_SETTING_PROFILE_NAME")
        withContext(Dispatchers.IO) {
            appDatabase.profileSettingDao().delete(userProfile, name)
        }
    }

    // Uninstall protection means the TV settings, the Play Store and the package installer are all locked
    override suspend fun isUninstallProtectionEnabled() =
        isAppLocked("com.android.tv.settings") && isAppLocked("com.android.vending") && isAppLocked(
            "com.google.android.packageinstaller"
        )

    /**
     * Each call re-reads the profile, so all three locks land under the profile that is current at
     * each step. Once all three finish, isUninstallProtectionEnabled reports true.
     */
    override suspend fun enableUninstallProtection() {
        addToLockedApps("com.android.tv.settings")
        addToLockedApps("com.android.vending")
        addToLockedApps("com.google.android.packageinstaller")
    }

    /**
     * The check above needs all three packages to be locked, so removing any one would turn it
     * off. Removing all three also clears them from the profile's locked list.
     */
    override suspend fun disableUninstallProtection() {
        deleteFromLockedApps("com.android.tv.settings")
        deleteFromLockedApps("com.android.vending")
        deleteFromLockedApps("com.google.android.packageinstaller")
    }
}
