/*
 * Tests the checks that run when an app comes to the front, using managers taken from Koin: the
 * per-app daily limit, per-app usage hours, the app lock, and the whole-TV manager. AppTest
 * helpers install the fake app, record usage sessions and read activities started on the shadow
 * application. These tests pair a true result from a manager's onForegroundAppChanged with a
 * screen started once the main looper has run. Time-sensitive tests fix Joda's clock at noon of
 * the current day, so the hour windows give the same answer whenever they run. One test runs the
 * real AppCheckerService from HomeActivity and then stops its worker thread.
 */
package `in`.miriren.tvusagelambass.appcheck

import android.content.Intent
import `in`.miriren.tvusagelambass.AppTest
import `in`.miriren.tvusagelambass.applock.AppLockManager
import `in`.miriren.tvusagelambass.home.HomeActivity
import `in`.miriren.tvusagelambass.pin.PinActivity
import `in`.miriren.tvusagelambass.repo.SettingsRepository
import `in`.miriren.tvusagelambass.screenalert.ScreenAlertActivity
import `in`.miriren.tvusagelambass.screenalert.ScreenAlertActivity.ScreenAlertMode
import `in`.miriren.tvusagelambass.screentime.ScreenTimeManager
import `in`.miriren.tvusagelambass.usagehours.UsageHoursManager
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.joda.time.DateTime
import org.joda.time.DateTimeUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

class MonitorTest : AppTest() {
    /**
     * Midnight of the current day, computed when the test instance is created, before any test
     * fixes the clock. The tests that fix the clock use noon of this same day.
     */
    private val today = DateTime.now().withTimeAtStartOfDay()

    @Before
    fun setUp() {
        // Every test gets app "a" labelled "Alpha"; the label is what appears in the alert
        // messages.
        installApp("a", "Alpha")
    }

    /**
     * Advances the main looper 300 ms of fake time, so delayed launches run. Returns null when
     * nothing was started; otherwise it asserts that the started screen is ScreenAlertActivity.
     */
    private fun shownAlert(): Intent? {
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS)
        return nextStartedActivity()?.also { assertEquals(ScreenAlertActivity::class.java.name, it.component!!.className) }
    }

    /**
     * Records one session that starts one second after midnight and lasts the given minutes. For 5
     * it runs from 1,000 ms to 301,000 ms after midnight.
     */
    private fun useToday(packageName: String, minutes: Int) =
        addUsage(packageName, today.millis + 1_000, today.millis + 1_000 + minutes * 60_000L)

    @Test
    fun anAppOverItsLimitShowsTheAlert() {
        // A limit of 10 minutes for "a".
        runBlocking { settings.addScreenTime(packageName = "a", screenTimeInMillis = 10 * 60_000) }
        val screenTimeManager = koin<ScreenTimeManager>()
        // Five minutes used is under the limit, so the manager reports false and no alert follows.
        useToday("a", 5)
        assertFalse(screenTimeManager.onForegroundAppChanged("a"))
        assertNull(shownAlert())
        // A session from 600,000 ms to 1,500,000 ms after midnight adds 15 minutes. With the first
        // 5 this makes 20 minutes against the limit of 10, which is the "Used today: 20m" in the
        // message.
        addUsage("a", today.millis + 600_000, today.millis + 1_500_000)
        assertTrue(screenTimeManager.onForegroundAppChanged("a"))
        shownAlert()!!.apply {
            assertEquals(ScreenAlertMode.AppScreentime, getSerializableExtra(ScreenAlertActivity.EXTRA_MODE))
            assertEquals("a", getStringExtra(ScreenAlertActivity.EXTRA_PACKAGE_NAME))
            assertEquals("The daily limit of 10m for Alpha is over. Used today: 20m.", getStringExtra(ScreenAlertActivity.EXTRA_MESSAGE))
        }
    }

    @Test
    fun theRunningServiceLocksAnAppKeptInFrontOverAnHour() {
        runBlocking {
            // Marking the welcome screen as shown keeps HomeActivity from starting onboarding
            // instead.
            settings.setBooleanAppSetting(SettingsRepository.APP_SETTING_WELCOME_SCREEN_SHOWN, true)
            settings.addToLockedApps("a")
        }
        grantPermissions()
        // A session with no end that began 61 minutes ago keeps "a" in front for over an hour.
        addUsage("a", System.currentTimeMillis() - 61 * 60_000, null)
        Robolectric.buildActivity(HomeActivity::class.java).setup()
        // HomeActivity starts AppCheckerService, possibly from posted work, so the test polls
        // until the start is recorded.
        waitUntil { shadowOf(app).peekNextStartedService() != null }
        // Robolectric only records started services, so the service is built from the captured
        // intent and given one start command with flags 0 and start id 1.
        Robolectric.buildService(AppCheckerService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
        try {
            assertEquals("pin_mode_value_unlock_app", startedActivity(PinActivity::class.java).getStringExtra("pin_mode_key"))
        } finally {
            // The service's work runs on a thread named after the IntentService. It is found by
            // that name, its uncaught exception on interrupt is swallowed, it is interrupted and
            // joined for up to 5 s, so it does not go on running into later tests.
            Thread.getAllStackTraces().keys.filter { it.name == "IntentService[app-checker-service]" }.forEach {
                it.setUncaughtExceptionHandler { _, _ -> }
                it.interrupt()
                it.join(5_000)
            }
        }
    }

    @Test
    fun anAppOutsideItsUsageHoursShowsTheAlert() {
        // Noon lies inside the 11:00–13:00 window and outside the 14:00–15:00 window set later.
        DateTimeUtils.setCurrentMillisFixed(today.withHourOfDay(12).millis)
        val usageHoursManager = koin<UsageHoursManager>()
        runBlocking { settings.addUsageHours("a", today.withHourOfDay(11).millis, today.withHourOfDay(13).millis) }
        assertFalse(usageHoursManager.onForegroundAppChanged("a"))
        runBlocking {
            // The delete names the same start and end as the window added before, then a window
            // that excludes noon is added.
            settings.deleteUsageHours("a", today.withHourOfDay(11).millis, today.withHourOfDay(13).millis)
            settings.addUsageHours("a", today.withHourOfDay(14).millis, today.withHourOfDay(15).millis)
        }
        assertTrue(usageHoursManager.onForegroundAppChanged("a"))
        shownAlert()!!.apply {
            assertEquals(ScreenAlertMode.AppUsageHours, getSerializableExtra(ScreenAlertActivity.EXTRA_MODE))
            // The message shows the window as HH:mm.
            assertEquals("Alpha can be used only during its usage hours (14:00 to 15:00).", getStringExtra(ScreenAlertActivity.EXTRA_MESSAGE))
        }
    }

    @Test
    fun aLockedAppOpensThePinScreenOnce() {
        val appLockManager = koin<AppLockManager>()
        // Before "a" is locked, the lock manager does not act.
        assertFalse(appLockManager.onForegroundAppChanged("a"))
        runBlocking { settings.addToLockedApps("a") }
        assertTrue(appLockManager.onForegroundAppChanged("a"))
        // A second call for the same app returns false, so the PIN screen is started only once.
        assertFalse(appLockManager.onForegroundAppChanged("a"))
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS)
        nextStartedActivity()!!.apply {
            assertEquals(PinActivity::class.java.name, component!!.className)
            assertEquals("pin_mode_value_unlock_app", getStringExtra("pin_mode_key"))
        }
        // After unlockApp, bringing "a" to the front again no longer asks for the PIN.
        appLockManager.unlockApp()
        assertFalse(appLockManager.onForegroundAppChanged("a"))
    }

    @Test
    fun theWholeTvsLimitAndHoursWaitForItsExtraTime() = runBlocking {
        val androidTvManager = koin<AndroidTvManager>()
        DateTimeUtils.setCurrentMillisFixed(today.withHourOfDay(12).millis)
        // "a" gets 20 minutes and "b" gets 1,800,000 to 3,000,000 ms after midnight, another 20.
        // That makes the 40m in the message, against a whole-TV limit of 30m.
        useToday("a", 20)
        addUsage("b", today.millis + 1_800_000, today.millis + 3_000_000)
        settings.addScreenTime(packageName = "android_tv", screenTimeInMillis = 30 * 60_000)
        // The whole-TV limit and hours are stored under the package name "android_tv". A
        // 14:00–15:00 window leaves the fixed noon outside it.
        settings.addUsageHours("android_tv", today.withHourOfDay(14).millis, today.withHourOfDay(15).millis)
        assertTrue(androidTvManager.isScreentimeOver())
        assertTrue(androidTvManager.isOutsideUsageHours())
        assertEquals("The daily limit of 30m for Android TV is over. Used today: 40m.", androidTvManager.getScreentimeOverMessage())
        // An extra-time window from 11:00 to 13:00 covers noon, and then neither the limit nor the
        // hours count as broken.
        settings.addOverrideHours("android_tv", today.withHourOfDay(11).millis, today.withHourOfDay(13).millis)
        assertFalse(androidTvManager.isScreentimeOver())
        assertFalse(androidTvManager.isOutsideUsageHours())
    }
}
