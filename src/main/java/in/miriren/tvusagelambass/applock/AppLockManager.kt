/*
 * Decides, each time the foreground app changes, whether to put a PIN screen over a locked app. It
 * tracks which app is being unlocked and which was just unlocked, and both marks live in static
 * fields of AppCheckerService, so every instance shares them. onForegroundAppChanged first drops
 * marks for apps that are no longer in front, then asks the repository whether the app is locked.
 * unlockApp and lockRecentlyUnlockedApp set or wipe those marks from outside.
 */
package `in`.miriren.tvusagelambass.applock

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import `in`.miriren.tvusagelambass.appcheck.AppCheckerService
import `in`.miriren.tvusagelambass.appcheck.ForegroundAppListener
import `in`.miriren.tvusagelambass.pin.PinActivity
import `in`.miriren.tvusagelambass.repo.SettingsRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.runBlocking

class AppLockManager(
    private val applicationContext: Context,
    private val settingsRepository: SettingsRepository
) : ForegroundAppListener, CoroutineScope by GlobalScope {
    /**
     * Set to a package when its PIN screen is scheduled, so repeated reports of the same app do
     * not open the screen again.
     */
    var appUnlockCurrentlyInProgress: String?
        get() = AppCheckerService.APP_UNLOCK_CURRENTLY_IN_PROGRESS
        set(value) {
            AppCheckerService.APP_UNLOCK_CURRENTLY_IN_PROGRESS = value
        }
    private var appRecentlyUnlocked: String?
        get() = AppCheckerService.APP_RECENTLY_UNLOCKED
        set(value) {
            AppCheckerService.APP_RECENTLY_UNLOCKED = value
        }

    /**
     * Posts to the main looper and waits 300 ms. NEW_TASK is needed to start an activity from the
     * application context, and CLEAR_TASK clears that task before the activity starts.
     */
    private fun openPinActivity() {
        // Show the PIN screen after a short delay
        Handler(Looper.getMainLooper()).postDelayed({
            applicationContext.startActivity(Intent(applicationContext, PinActivity::class.java).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                putExtra("pin_mode_key", "pin_mode_value_unlock_app")
            })
        }, 300)
    }


    override fun clear() {
        this.coroutineContext.cancelChildren()
    }

    fun lockRecentlyUnlockedApp() {
        appRecentlyUnlocked = null
        appUnlockCurrentlyInProgress = null

    }

    override fun onForegroundAppChanged(packageName: String): Boolean {
        // Our own package, which includes the PIN screen, never triggers a lock and leaves both
        // marks untouched.
        if (packageName == applicationContext.packageName) {
            return false
        }
        // cleared recently unlocked
        if (packageName != appRecentlyUnlocked) {
            appRecentlyUnlocked = null
        }

        //clear app unlock in progress when new app is detected
        if (packageName != appUnlockCurrentlyInProgress) {
            appUnlockCurrentlyInProgress = null
        }
        // Blocks the calling thread while the repository is read. For example, locked app "a"
        // comes to the front: the in-progress mark becomes "a" and the PIN screen opens (true).
        // After unlockApp(), "a" returns false.
        return runBlocking {
            if (settingsRepository.isAppLocked(packageName) &&
                packageName != appRecentlyUnlocked && packageName != appUnlockCurrentlyInProgress
            ) {
                appUnlockCurrentlyInProgress = packageName
                openPinActivity()
                true
            } else {
                false
            }
        }
    }

    fun unlockApp(appPackage: String? = null) {
        // Without an argument, marks the app whose PIN screen is in progress.
        appRecentlyUnlocked = appPackage ?: appUnlockCurrentlyInProgress
    }
}
