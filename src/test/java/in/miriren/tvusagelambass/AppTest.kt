/*
 * Base class for Robolectric tests that run the whole app on a landscape TV-sized screen.
 * Subclasses reach app objects through Koin, fake installed apps, usage events, permissions and
 * premium through Robolectric shadows, and poll with waitUntil for work done off the test thread.
 * stopApp undoes the global state each test may change, so tests do not leak into one another.
 */
package `in`.miriren.tvusagelambass

import android.app.Activity
import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.PowerManager
import androidx.test.core.app.ApplicationProvider
import com.android.billingclient.api.BillingClient
import `in`.miriren.tvusagelambass.appcheck.AppCheckerService
import `in`.miriren.tvusagelambass.database.AppDatabase
import `in`.miriren.tvusagelambass.pin.PinActivity
import `in`.miriren.tvusagelambass.pin.PinInputServer
import `in`.miriren.tvusagelambass.purchase.PurchaseManager
import `in`.miriren.tvusagelambass.repo.SettingsRepository
import java.util.concurrent.TimeUnit
import org.joda.time.DateTimeUtils
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowActivity.IntentForResult
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowUsageStatsManager.EventBuilder

/** The app as the manifest starts it under Robolectric, with helpers to give it apps and usage. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-xhdpi")
abstract class AppTest {
    val app: TVUsageApp get() = ApplicationProvider.getApplicationContext()
    /**
     * Resolved from Koin on each access, so it follows the Koin context of the current test.
     */
    val settings: SettingsRepository get() = koin()

    inline fun <reified T : Any> koin(): T = GlobalContext.get().koin.get()

    /**
     * The server and database are closed while Koin still holds them, and GlobalContext.stop comes
     * last so the next test's app can start Koin afresh.
     */
    @After
    fun stopApp() {
        koin<PinInputServer>().stop()
        koin<AppDatabase>().close()
        BillingClient.setPurchased(PurchaseManager.PREMIUM_PRODUCT_ID, false)
        DateTimeUtils.setCurrentMillisSystem()
        // Static fields survive between tests in one process, so they are cleared by hand.
        AppCheckerService.APP_RECENTLY_UNLOCKED = null
        AppCheckerService.APP_UNLOCK_CURRENTLY_IN_PROGRESS = null
        GlobalContext.stop()
    }

    fun grantPermissions() {
        // Covers the overlay and battery exemptions only; usage access is not granted here.
        ShadowSettings.setCanDrawOverlays(true)
        shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, true)
    }

    fun installApp(packageName: String, label: String = packageName) {
        val component = ComponentName(packageName, "$packageName.Main")
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            this.packageName = packageName
            applicationInfo = ApplicationInfo().apply {
                this.packageName = packageName
                nonLocalizedLabel = label
            }
        })
        shadowOf(app.packageManager).addActivityIfNotPresent(component)
        // A leanback MAIN filter makes the app show up when AppInfoRepositoryImpl queries launcher
        // activities.
        shadowOf(app.packageManager).addIntentFilterForActivity(
            component, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER) }
        )
    }

    /** One session of the app's activity, resumed at [start] and paused at [end]. */
    fun addUsage(packageName: String, start: Long, end: Long?) {
        val usageStats = shadowOf(app.getSystemService(UsageStatsManager::class.java))
        // A null end adds only the resumed event, leaving the app in use from start onward.
        listOfNotNull(start to UsageEvents.Event.ACTIVITY_RESUMED, end?.let { it to UsageEvents.Event.ACTIVITY_PAUSED }).forEach {
            usageStats.addEvent(
                EventBuilder.buildEvent().setPackage(packageName).setClass("$packageName.Main")
                    .setTimeStamp(it.first).setEventType(it.second).build()
            )
        }
    }

    fun waitUntil(condition: () -> Boolean) {
        // Up to 500 rounds of 10 ms main-looper idling and a 10 ms sleep, so a failing condition
        // sleeps about five seconds in all before the assertion.
        repeat(500) {
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS)
            if (condition()) return
            Thread.sleep(10)
        }
        throw AssertionError("condition not met in time")
    }

    fun buyPremium() = BillingClient.setPurchased(PurchaseManager.PREMIUM_PRODUCT_ID, true)

    /**
     * Each call takes the next recorded start off Robolectric's queue, so it is consumed.
     */
    fun nextStartedActivity(): Intent? = shadowOf(app).nextStartedActivity

    /** Answers the PIN screen that [activity] opened for [requestCode] with the right PIN. */
    fun givePin(activity: Activity, requestCode: Int) {
        var request: IntentForResult? = null
        waitUntil {
            // Starts with requestCode -1 come from plain startActivity and are skipped, like any
            // non-PIN request, and are consumed while searching.
            request = shadowOf(activity).nextStartedActivityForResult?.takeIf { it.requestCode >= 0 && it.intent.component?.className == PinActivity::class.java.name }
            request != null
        }
        assertEquals(requestCode, request!!.requestCode)
        assertEquals("pin_mode_value_unlock", request!!.intent.getStringExtra("pin_mode_key"))
        // Delivers result 1002, which the gated activities treat as a correct PIN.
        shadowOf(activity).receiveResult(request!!.intent, PinActivity.PIN_RESULT_UNLOCKED, null)
    }

    /** The next activity of [activityClass] that the app starts, passing over others. */
    fun startedActivity(activityClass: Class<*>): Intent {
        var intent: Intent? = null
        waitUntil {
            intent = nextStartedActivity()?.takeIf { it.component?.className == activityClass.name }
            intent != null
        }
        return intent!!
    }
}
