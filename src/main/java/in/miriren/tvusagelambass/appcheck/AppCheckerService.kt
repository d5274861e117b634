/*
 * Runs a foreground service that polls the foreground app every 100 ms, indefinitely, and decides
 * what to do for each package that is not excluded. Device-wide screentime is checked first, then
 * device usage hours, then per-app override windows. Outside an override window, the per-app
 * usage-hours, screen-time and lock managers are consulted in turn; inside one, only the app lock
 * is. Every action waits one second first, except for packages in the immediate-lock list.
 * Collaborators are fetched lazily from Koin when the loop first touches them.
 */
package `in`.miriren.tvusagelambass.appcheck

import android.app.IntentService
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build

import androidx.core.app.NotificationCompat

import com.rvalerio.fgchecker.AppChecker

import `in`.miriren.tvusagelambass.R
import `in`.miriren.tvusagelambass.applock.AppLockManager
import `in`.miriren.tvusagelambass.home.HomeActivity
import `in`.miriren.tvusagelambass.repo.SettingsRepository
import `in`.miriren.tvusagelambass.screenalert.ScreenAlert
import `in`.miriren.tvusagelambass.screenalert.ScreenAlertActivity
import `in`.miriren.tvusagelambass.screentime.ScreenTimeManager
import `in`.miriren.tvusagelambass.usagehours.UsageHoursManager

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking

import org.joda.time.DateTime
import org.koin.android.ext.android.getKoin

class AppCheckerService : IntentService("app-checker-service") {

    private val settingsRepository: SettingsRepository by lazy { getKoin().get<SettingsRepository>() }
    private val appChecker: AppChecker by lazy { getKoin().get<AppChecker>() }
    private val screenLimitManager: ScreenTimeManager by lazy { getKoin().get<ScreenTimeManager>() }
    private val appLockManager: AppLockManager by lazy { getKoin().get<AppLockManager>() }
    private val usageHoursManager: UsageHoursManager by lazy { getKoin().get<UsageHoursManager>() }
    private val screenAlert: ScreenAlert by lazy { getKoin().get<ScreenAlert>() }
    private val androidTVManager: AndroidTvManager by lazy { getKoin().get<AndroidTvManager>() }


    /**
     * Builds the notification that startForeground needs. On Android O and later it also registers
     * the "TVUsage" channel that the notification names, so the notification can be shown there.
     */
    private fun createNotification(): Notification {
        val intentMainLanding = Intent(this, HomeActivity::class.java)
        val pendingIntent = PendingIntent.getActivity(this, 0, intentMainLanding, 0)

        val notification = NotificationCompat.Builder(this, "TVUsage")
            .setContentTitle("TVUsage")
            .setContentText("Screen limit service")
            .setContentIntent(pendingIntent)
            .build()

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val name = "TVUsage"
            val importance: Int = NotificationManager.IMPORTANCE_DEFAULT
            val mChannel = NotificationChannel("TVUsage", name, importance)
            val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.createNotificationChannel(mChannel)
        }

        return notification
    }

    /**
     * Returns false as soon as the current time falls strictly between the start and end of any
     * override window, and true otherwise. An empty list gives true. Example: with a 10:00–12:00
     * window, 11:00 gives false, but exactly 10:00 gives true because isAfter is strict.
     */
    private suspend fun isOutsideOverrideHours(packageName: String): Boolean {
        var outsideOverrideHours = true

        settingsRepository.getOverrideHours(packageName).forEach {
            val now = DateTime()
            if (now.isAfter(it.first) && now.isBefore(it.second)) {
                outsideOverrideHours = false
            }
        }

        return outsideOverrideHours
    }


    /**
     * Runs on the IntentService worker thread, and the loop below never exits. That thread stays
     * here for the service's lifetime, and later intents queue behind it.
     */
    override fun onHandleIntent(intent: Intent?) {
        // Notification id 1 promotes the service to the foreground before polling begins.
        startForeground(1, createNotification())

        runBlocking(Dispatchers.IO) {
            while (true) {
                val packageName = appChecker.getForegroundApp(applicationContext)

                // A null result, the app's own packages and the listed system package are skipped.
                // The loop still sleeps 100 ms before the next poll.
                if (packageName != null && !EXCLUDED_PACKAGES.contains(packageName)) {
                    // Device screentime outranks every other rule: once it is over, the alert is
                    // shown whatever app is in front.
                    if(androidTVManager.isScreentimeOver()) {
                        if(!APPS_REQUIRE_IMMEDIATE_LOCK.contains(packageName)) {
                            // Packages outside the immediate-lock list get a one-second pause
                            // before the alert; listed ones are handled at once.
                            delay(1000)
                        }

                        screenAlert.showAlert(
                            ScreenAlertActivity.ScreenAlertMode.DeviceScreentime,
                            "android_tv",
                            androidTVManager.getScreentimeOverMessage(),
                            applicationContext.getString(R.string.android_tv_alert_help_message)
                        )
                    } else if (androidTVManager.isOutsideUsageHours()) {
                        if(!APPS_REQUIRE_IMMEDIATE_LOCK.contains(packageName)) {
                            delay(1000)
                        }

                        screenAlert.showAlert(
                            ScreenAlertActivity.ScreenAlertMode.DeviceUsageHours,
                            "android_tv",
                            androidTVManager.getOutsideUsageHoursMessage(),
                            applicationContext.getString(R.string.android_tv_alert_help_message)
                        )

                    } else if (isOutsideOverrideHours(packageName)) {
                        // Delay the execution before checking whether TV limit is over or currently
                        // in allowable hours to use this app
                        if(!APPS_REQUIRE_IMMEDIATE_LOCK.contains(packageName)) {
                            delay(1000)
                        }

                        // The checks short-circuit. The screen-time manager runs only if the
                        // usage-hours manager returns false, and the app lock runs only if both
                        // return false.
                        if (!usageHoursManager.onForegroundAppChanged(packageName) && !screenLimitManager.onForegroundAppChanged(packageName)) {
                            appLockManager.onForegroundAppChanged(packageName)
                        }

                    } else {
                        // Delay the execution before checking whether TV limit is over or currently
                        // in allowable hours to use this app
                        if(!APPS_REQUIRE_IMMEDIATE_LOCK.contains(packageName)) {
                            delay(1000)
                        }

                        // Inside an override window, the usage-hours and screen-time managers are
                        // bypassed and only the app lock is consulted.
                        appLockManager.onForegroundAppChanged(packageName)
                    }
                }

                // A 100 ms pause between polls, applied on every pass, including skipped packages.
                delay(100)
            }
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Forwards to onStart so the intent still reaches onHandleIntent. Returning START_STICKY
        // instead of IntentService's default asks the system to recreate the service after it is
        // killed.
        onStart(intent, startId)

        return START_STICKY
    }

    companion object {
        /**
         * Foreground packages in this list never trigger alerts or lock checks.
         */
        val EXCLUDED_PACKAGES = listOf("in.miriren.tvusagelambass", "in.miriren.tvusagelambass.debug", "com.google.android.katniss")

        /**
         * For these packages, the one-second delay before alerts and lock checks is skipped.
         */
        val APPS_REQUIRE_IMMEDIATE_LOCK = listOf("com.android.tv.settings", "com.google.android.packageinstaller", "com.google.android.tvlauncher", "com.android.vending")

        var APP_RECENTLY_UNLOCKED: String? = null

        var APP_UNLOCK_CURRENTLY_IN_PROGRESS: String? = null
    }
}
