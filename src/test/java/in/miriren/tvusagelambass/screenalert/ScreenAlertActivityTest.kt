/*
 * Drives the screen-time alert activity under Robolectric, started with a mode, a package and two
 * message extras. The tests check that the messages show, that an add button stores extra time as
 * an override range, that a set PIN holds it back, that the alert finishes once the limit is
 * removed, and that Back starts the home screen. overTheLimit records twenty minutes of use by a
 * today and sets a one-minute limit for the given package.
 */
package `in`.miriren.tvusagelambass.screenalert

import android.content.Intent
import android.view.View
import android.widget.TextView
import `in`.miriren.tvusagelambass.AppTest
import `in`.miriren.tvusagelambass.R
import `in`.miriren.tvusagelambass.screenalert.ScreenAlertActivity.ScreenAlertMode
import kotlinx.coroutines.runBlocking
import org.joda.time.DateTime
import org.joda.time.DateTimeUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class ScreenAlertActivityTest : AppTest() {

    /** Extra time runs from the Joda clock's now, read twice: hold it still. */
    private fun holdTheClock() = DateTimeUtils.setCurrentMillisFixed(DateTime.now().millis)

    private fun alert(mode: ScreenAlertMode, packageName: String) = Robolectric.buildActivity(
        ScreenAlertActivity::class.java,
        Intent(app, ScreenAlertActivity::class.java).putExtra(ScreenAlertActivity.EXTRA_MODE, mode)
            .putExtra(ScreenAlertActivity.EXTRA_PACKAGE_NAME, packageName)
            .putExtra(ScreenAlertActivity.EXTRA_MESSAGE, "Over the limit")
            .putExtra(ScreenAlertActivity.EXTRA_HELP_MESSAGE, "Ask for more")
    ).setup().get()

    private fun overTheLimit(packageName: String) = runBlocking {
        val start = DateTime.now().withTimeAtStartOfDay().millis
        // Starting one second after midnight keeps the session in today, and it lasts 20 * 60_000
        // = 1_200_000 ms against the 60_000 limit set next.
        addUsage("a", start + 1_000, start + 1_000 + 20 * 60_000)
        settings.addScreenTime(packageName = packageName, screenTimeInMillis = 60_000)
    }

    /**
     * Each override range becomes its length, so an added quarter hour reads as 900_000.
     */
    private fun extraTime(packageName: String) = runBlocking { settings.getOverrideHours(packageName) }.map { it.second - it.first }

    @Test
    fun anAddTimeButtonStoresExtraTimeForTheApp() {
        holdTheClock()
        overTheLimit("a")
        val activity = alert(ScreenAlertMode.AppScreentime, "a")
        assertEquals("Over the limit", activity.findViewById<TextView>(R.id.time_used).text)
        assertEquals("Ask for more", activity.findViewById<TextView>(R.id.help_message).text)
        activity.findViewById<View>(R.id.add_15_mins_button).performClick()
        // Waiting for the activity to finish before reading the store gives the grant time to be
        // written.
        waitUntil { activity.isFinishing }
        assertEquals(listOf(15 * 60_000L), extraTime("a"))
    }

    @Test
    fun withAPinTheExtraTimeWaitsForIt() {
        holdTheClock()
        overTheLimit("android_tv")
        runBlocking { settings.setProfileSetting("PIN", "1234") }
        val activity = alert(ScreenAlertMode.DeviceScreentime, "android_tv")
        activity.findViewById<View>(R.id.add_1_hour_button).performClick()
        // The pause gives any write started by the click time to land, so the empty list shows the
        // grant is held until the PIN is given.
        Thread.sleep(100)
        assertEquals(emptyList<Long>(), extraTime("android_tv"))
        givePin(activity, 1009)
        waitUntil { activity.isFinishing }
        assertEquals(listOf(60 * 60_000L), extraTime("android_tv"))
    }

    @Test
    fun theAlertClosesItselfOnceTheLimitNoLongerApplies() {
        overTheLimit("a")
        val activity = alert(ScreenAlertMode.AppScreentime, "a")
        Thread.sleep(100)
        waitUntil { activity.findViewById<View>(R.id.time_used).isShown }
        assertFalse(activity.isFinishing)
        // No button is pressed here: removing the limit alone must make the open alert finish.
        runBlocking { settings.deleteScreenTime("a") }
        waitUntil { activity.isFinishing }
    }

    @Test
    fun backGoesToTheTvsHomeScreen() {
        alert(ScreenAlertMode.AppUsageHours, "a").onBackPressed()
        assertTrue(nextStartedActivity()!!.hasCategory(Intent.CATEGORY_HOME))
    }
}
