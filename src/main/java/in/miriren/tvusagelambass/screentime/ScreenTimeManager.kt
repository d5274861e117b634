/*
 * Checks, whenever the foreground app changes, whether that app has gone past its configured daily
 * screen-time limit, and if so shows an alert through ScreenAlert. onForegroundAppChanged bridges
 * the plain listener callback into the suspend checks with runBlocking. isScreenTimeOver compares
 * the per-package limit from SettingsRepository with today's usage from AppUsageRepository.
 * getScreentimeMessage builds the alert text from those same two values plus the app name from
 * AppInfoRepository. The class keeps no mutable state of its own; all data comes from the
 * repositories passed to the constructor.
 */
package `in`.miriren.tvusagelambass.screentime

import android.content.Context
import `in`.miriren.tvusagelambass.R
import `in`.miriren.tvusagelambass.getFormattedUsageTime
import `in`.miriren.tvusagelambass.appcheck.ForegroundAppListener
import `in`.miriren.tvusagelambass.repo.AppInfoRepository
import `in`.miriren.tvusagelambass.repo.AppUsageRepository
import `in`.miriren.tvusagelambass.repo.SettingsRepository
import `in`.miriren.tvusagelambass.screenalert.ScreenAlert
import `in`.miriren.tvusagelambass.screenalert.ScreenAlertActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.runBlocking

class ScreenTimeManager(private val appContext: Context,
                        private val settingsRepository: SettingsRepository,
                        private val appUsageRepository: AppUsageRepository,
                        private val appInfoRepository: AppInfoRepository,
                        private val screenAlert: ScreenAlert) : ForegroundAppListener, CoroutineScope by GlobalScope {

    override fun clear() {
        coroutineContext.cancelChildren()
    }

    /**
     * Reads the limit and daily usage again instead of reusing the values isScreenTimeOver
     * fetched, so the text reflects the repositories at the moment it is formatted.
     */
    internal suspend fun getScreentimeMessage(packageName : String) : String {
        val screenTimeLimit = settingsRepository.getScreenTimeInMillis(packageName)
        val usageTime = appUsageRepository.getUsageTime(AppUsageRepository.UsageStatsDuration.DAILY, packageName)
        return appContext.getString(R.string.screen_time_limit_alert, screenTimeLimit.getFormattedUsageTime(), appInfoRepository.getAppName(packageName), usageTime.getFormattedUsageTime())
    }

    // No configured limit means the screen time is never over.
    suspend fun isScreenTimeOver(packageName: String) : Boolean {
        val screenTimeLimit = settingsRepository.getScreenTimeInMillis(packageName)
        val usageTime = appUsageRepository.getUsageTime(AppUsageRepository.UsageStatsDuration.DAILY, packageName)
        // Strictly greater: with a limit of 3,600,000 ms, exactly 3,600,000 ms used is not over,
        // while 3,600,001 ms is.
        return screenTimeLimit != null && usageTime > screenTimeLimit
    }

    override fun onForegroundAppChanged(packageName: String): Boolean {
        // runBlocking holds the calling thread until the repository lookups and the alert call
        // finish, because the listener must return a plain Boolean.
        return runBlocking {
            if (isScreenTimeOver(packageName)) {
                val screentimeMsg = getScreentimeMessage(packageName)
                screenAlert.showAlert(ScreenAlertActivity.ScreenAlertMode.AppScreentime,
                    packageName,
                    screentimeMsg,
                    appContext.getString(R.string.open_tvusage_app_to_modify_your_screen_time_settings))
                // true tells the caller an alert was shown for this package; false means the app
                // is within its limit and nothing was done.
                return@runBlocking true
            }
            return@runBlocking false
        }
    }
}
