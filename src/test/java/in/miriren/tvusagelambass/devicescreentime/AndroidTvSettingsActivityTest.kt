/*
 * Sets the whole-TV daily limit through AndroidTvSettingsActivity's picker and checks that
 * AndroidTvManager measures today's use against it. Two 20-minute sessions on "a" and "b" make 40
 * minutes. A 30-minute limit, stored as 1,800,000 ms, is therefore over. Raising it to 3,600,000
 * ms through the repository directly makes it no longer over. The picker fill and the save both
 * complete after the calls return, so both are polled.
 */
package `in`.miriren.tvusagelambass.devicescreentime

import android.view.View
import androidx.leanback.widget.picker.Picker
import `in`.miriren.tvusagelambass.AppTest
import `in`.miriren.tvusagelambass.R
import `in`.miriren.tvusagelambass.appcheck.AndroidTvManager
import kotlinx.coroutines.runBlocking
import org.joda.time.DateTime
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric

class AndroidTvSettingsActivityTest : AppTest() {

    @Test
    fun theTvLimitSetHereDecidesWhenTheWholeTvIsOver() {
        // Premium lets the set button store the limit instead of opening the purchase screen.
        buyPremium()
        val start = DateTime.now().withTimeAtStartOfDay().millis
        addUsage("a", start + 1_000, start + 1_000 + 20 * 60_000)
        addUsage("b", start + 2_000_000, start + 2_000_000 + 20 * 60_000)
        val activity = Robolectric.buildActivity(AndroidTvSettingsActivity::class.java).setup().get()
        val picker = activity.findViewById<Picker>(R.id.screen_time_picker)
        waitUntil { picker.columnsCount == 2 }
        picker.setColumnValue(0, 0, false)
        picker.setColumnValue(1, 30, false)
        activity.findViewById<View>(R.id.set_screen_time).performClick()
        // The picked 0 h 30 min is stored under AndroidTvManager.ANDROID_TV_PACKAGE_NAME.
        waitUntil { runBlocking { settings.getScreenTimeInMillis(AndroidTvManager.ANDROID_TV_PACKAGE_NAME) } == 1_800_000L }

        val androidTvManager = koin<AndroidTvManager>()
        assertTrue(runBlocking { androidTvManager.isScreentimeOver() })
        // Writing "android_tv" directly replaces the limit saved through the screen.
        runBlocking { settings.addScreenTime(packageName = "android_tv", screenTimeInMillis = 3_600_000) }
        assertFalse(runBlocking { androidTvManager.isScreentimeOver() })
    }
}
