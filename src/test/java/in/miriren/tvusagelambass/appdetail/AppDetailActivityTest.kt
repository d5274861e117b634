/*
 * Drives AppDetailActivity for the installed app "a" and checks what it shows and what it stores,
 * reading the repository that AppTest exposes as settings. open() builds the screen and waits
 * until the leanback screen-time picker has its two columns, since they appear after setup. Most
 * checks poll with waitUntil, because stored values and view updates land after the click returns.
 * Gated controls need buyPremium first. With a PIN stored, an action stores nothing until givePin
 * is called on the activity with the number that action uses. Usage hours are edited in a
 * SetUsageHoursActivity built from the intent the detail screen starts.
 */
package `in`.miriren.tvusagelambass.appdetail

import android.app.usage.UsageStatsManager
import android.content.DialogInterface
import android.content.Intent
import android.provider.Settings
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.leanback.widget.picker.Picker
import androidx.leanback.widget.picker.TimePicker
import com.android.billingclient.api.BillingActivity
import `in`.miriren.tvusagelambass.AppTest
import `in`.miriren.tvusagelambass.R
import `in`.miriren.tvusagelambass.pin.PinActivity
import `in`.miriren.tvusagelambass.usagehours.SetUsageHoursActivity
import kotlinx.coroutines.runBlocking
import org.joda.time.DateTime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowUsageStatsManager.UsageStatsBuilder

class AppDetailActivityTest : AppTest() {
    /**
     * open() sets this field, and the usage-hours test replaces it. click and pickLimit act on
     * whichever activity it currently holds; calling them before open throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var activity: AppDetailActivity

    @Before
    fun installApp() {
        // This calls AppTest's two-argument installApp, an overload, not this method itself.
        installApp("a", "Alpha")
    }

    private fun open(): AppDetailActivity {
        activity = Robolectric.buildActivity(AppDetailActivity::class.java, Intent(app, AppDetailActivity::class.java).putExtra("extra_package_name", "a"))
            .setup().get()
        // Two columns, hours then minutes, show that the picker has been filled.
        waitUntil { activity.findViewById<Picker>(R.id.screen_time_picker).columnsCount == 2 }
        return activity
    }

    private fun click(id: Int) = activity.findViewById<View>(id).performClick()

    /**
     * Null means no limit is stored for "a", which is what reset leaves behind.
     */
    private fun limit() = runBlocking { settings.getScreenTimeInMillis("a") }

    private fun pickLimit(hours: Int, minutes: Int) = activity.findViewById<Picker>(R.id.screen_time_picker).apply {
        // The third argument turns off the picker's scroll animation, so the value is set at once.
        setColumnValue(0, hours, false)
        setColumnValue(1, minutes, false)
    }

    @Test
    fun theScreenShowsTheAppAndItsUsage() {
        val start = DateTime.now().withTimeAtStartOfDay().millis
        // A 30-minute session today gives the "Today: 30m" text.
        addUsage("a", start + 1_000, start + 1_000 + 30 * 60_000)
        val usageStats = shadowOf(app.getSystemService(UsageStatsManager::class.java))
        // Each pair is a usage-stats interval and its hours of foreground time, converted at
        // 3,600,000 ms per hour. Both records span the day before today.
        listOf(UsageStatsManager.INTERVAL_WEEKLY to 2L, UsageStatsManager.INTERVAL_MONTHLY to 5L).forEach { (interval, hours) ->
            usageStats.addUsageStats(interval, UsageStatsBuilder.newBuilder().setPackageName("a").setFirstTimeStamp(start - 86_400_000)
                .setLastTimeStamp(start).setTotalTimeInForeground(hours * 3_600_000).build())
        }
        open()
        // The monthly text is polled because the usage texts are filled after setup.
        waitUntil { activity.findViewById<TextView>(R.id.monthly_app_usage_time).text.isNotEmpty() }
        assertEquals("Alpha", activity.findViewById<TextView>(R.id.app_name).text)
        assertEquals("a", activity.findViewById<TextView>(R.id.package_name).text)
        assertEquals("Today: 30m", activity.findViewById<TextView>(R.id.daily_app_usage_time).text)
        assertEquals("This week: 2h 0m", activity.findViewById<TextView>(R.id.weekly_app_usage_time).text)
        assertEquals("This month: 5h 0m", activity.findViewById<TextView>(R.id.monthly_app_usage_time).text)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.open_app).visibility)
    }

    @Test
    fun theUsageAccessButtonOpensTheTvsScreenOrSaysItHasNone() {
        open()
        click(R.id.usage_access_button)
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, nextStartedActivity()!!.action)
        // From here on, Robolectric makes startActivity throw when no activity matches the intent,
        // so the second click reaches the toast shown for a missing settings screen.
        shadowOf(app).checkActivities(true)
        click(R.id.usage_access_button)
        assertEquals("Unable to open usage access settings.", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun aLimitIsSetAndResetWithoutAPin() {
        // Premium keeps the limit buttons from opening the purchase screen.
        buyPremium()
        open()
        // 1 h 30 min is stored as 5,400,000 ms.
        pickLimit(1, 30)
        click(R.id.set_screen_time)
        waitUntil { limit() == 5_400_000L }
        click(R.id.reset_screen_time)
        waitUntil { limit() == null }
    }

    @Test
    fun aLimitIsSetAndResetBehindThePin() {
        buyPremium()
        runBlocking { settings.setProfileSetting("PIN", "1234") }
        open()
        pickLimit(0, 45)
        click(R.id.set_screen_time)
        // With a PIN stored, the click alone stores nothing.
        assertNull(limit())
        givePin(activity, 1000)
        // 45 minutes is 2,700,000 ms.
        waitUntil { limit() == 2_700_000L }
        click(R.id.reset_screen_time)
        givePin(activity, 1001)
        waitUntil { limit() == null }
    }

    /**
     * Checks that the intent targets SetUsageHoursActivity and builds it. It sets both pickers to
     * whole hours, presses save or delete, and waits until the activity finishes.
     */
    private fun saveUsageHours(intent: Intent, startHour: Int, endHour: Int, delete: Boolean = false) {
        assertEquals(SetUsageHoursActivity::class.java.name, intent.component!!.className)
        Robolectric.buildActivity(SetUsageHoursActivity::class.java, intent).setup().get().apply {
            findViewById<TimePicker>(R.id.start_time_picker).apply { hour = startHour; minute = 0 }
            findViewById<TimePicker>(R.id.end_time_picker).apply { hour = endHour; minute = 0 }
            findViewById<View>(if (delete) R.id.delete_button else R.id.save_button).performClick()
            waitUntil { isFinishing }
        }
    }

    /**
     * Turns each stored pair of start and end millis into hours of the day in the default time
     * zone.
     */
    private fun usageHours() = runBlocking { settings.getUsageHours("a") }.map { DateTime(it.first).hourOfDay to DateTime(it.second).hourOfDay }

    @Test
    fun usageHoursAreAddedChangedAndDeletedBehindThePin() {
        buyPremium()
        runBlocking { settings.setProfileSetting("PIN", "1234") }
        open()
        click(R.id.add_usage_hours_button)
        givePin(activity, 1005)
        saveUsageHours(startedActivity(SetUsageHoursActivity::class.java), 9, 12)
        assertEquals(listOf(9 to 12), usageHours())

        // The detail screen is rebuilt from its own intent, so it loads the hours just saved. The
        // field now points to the new screen.
        Robolectric.buildActivity(AppDetailActivity::class.java, activity.intent).setup().get().also { activity = it }
        waitUntil { activity.findViewById<View>(R.id.usage_hours_1_button).visibility == View.VISIBLE }
        // Stored hours show as HH:mm "to" HH:mm on the first usage-hours button.
        assertEquals("09:00 to 12:00", activity.findViewById<TextView>(R.id.usage_hours_1_button).text)
        click(R.id.usage_hours_1_button)
        givePin(activity, 1006)
        val update = startedActivity(SetUsageHoursActivity::class.java)
        saveUsageHours(update, 10, 14)
        // Saving through the update intent replaces 09–12 with 10–14 rather than adding a second
        // window.
        assertEquals(listOf(10 to 14), usageHours())
        val stored = runBlocking { settings.getUsageHours("a") }.single()
        // The stored start and end are put into the update extras, so delete targets that exact
        // row. The picker values do not matter here.
        saveUsageHours(update.putExtra("SET_USAGE_HOURS_MODE_UPDATE_START", stored.first).putExtra("SET_USAGE_HOURS_MODE_UPDATE_END", stored.second), 0, 0, delete = true)
        assertEquals(emptyList<Pair<Int, Int>>(), usageHours())
    }

    @Test
    fun extraTimeThatHasNotEndedShowsAndIsRemoved() {
        val now = DateTime.now().millis
        runBlocking {
            // One window ended an hour ago, from 2 h to 1 h before now. The other started a minute
            // ago and runs until 900,000 ms, 15 minutes, from now.
            settings.addOverrideHours("a", now - 7_200_000, now - 3_600_000)
            settings.addOverrideHours("a", now - 60_000, now + 900_000)
        }
        open()
        val widget = activity.findViewById<LinearLayout>(R.id.override_hours_container)
        waitUntil { widget.childCount == 2 }
        // Clicking the child at index 1 removes the running window, which leaves only the one that
        // has already ended.
        widget.getChildAt(1).performClick()
        waitUntil { runBlocking { settings.getOverrideHours("a") }.size == 1 }
        assertEquals(now - 7_200_000, runBlocking { settings.getOverrideHours("a") }.single().first)
    }

    @Test
    fun theExcludeSwitchIsStored() {
        open()
        // The switch gets its click listener only once the screen has loaded, so the test waits
        // for it before clicking.
        waitUntil { activity.findViewById<View>(R.id.exclude_app_switch_container).hasOnClickListeners() }
        click(R.id.exclude_app_switch_container)
        waitUntil { runBlocking { settings.isAppExcluded("a") } }
        click(R.id.exclude_app_switch_container)
        // A second click reverses the first, so the switch toggles exclusion both ways.
        waitUntil { !runBlocking { settings.isAppExcluded("a") } }
    }

    @Test
    fun lockingNeedsAPinThenStoresTheLock() {
        buyPremium()
        open()
        waitUntil { activity.findViewById<View>(R.id.lock_app_switch_container).hasOnClickListeners() }
        click(R.id.lock_app_switch_container)
        // With no PIN stored, locking first shows a dialog. Its positive button starts PinActivity
        // in set mode, and the app stays unlocked.
        waitUntil { ShadowDialog.getLatestDialog() != null }
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertEquals("pin_mode_value_set", startedActivity(PinActivity::class.java).getStringExtra("pin_mode_key"))
        assertFalse(runBlocking { settings.isAppLocked("a") })

        runBlocking { settings.setProfileSetting("PIN", "1234") }
        click(R.id.lock_app_switch_container)
        // Once a PIN exists, the same click goes behind the PIN, and the lock is stored only after
        // givePin.
        givePin(activity, 1004)
        waitUntil { runBlocking { settings.isAppLocked("a") } }
    }

    @Test
    fun withoutPremiumTheGatedControlsOpenThePurchaseScreen() {
        open()
        waitUntil { activity.findViewById<View>(R.id.lock_app_switch_container).hasOnClickListeners() }
        // Without premium, each of these four controls starts the purchase screen instead of
        // acting.
        listOf(R.id.lock_app_switch_container, R.id.set_screen_time, R.id.reset_screen_time, R.id.add_usage_hours_button).forEach {
            click(it)
            assertEquals(BillingActivity::class.java.name, nextStartedActivity()!!.component!!.className)
        }
        // The purchase screen is built to run its setup. Even so, nothing is locked or limited.
        Robolectric.buildActivity(BillingActivity::class.java, Intent(app, BillingActivity::class.java)).setup()
        assertFalse(runBlocking { settings.isAppLocked("a") })
        assertNull(limit())
    }
}
