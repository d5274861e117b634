/*
 * Tests HomeActivity's routing at start and its usage screen. On a first launch it goes to
 * onboarding and records the welcome flag. Later launches open one SpecialPermissionActivity step
 * per missing permission, in the order usage access, drawing over other apps, then energy
 * optimisation, until the last step is skipped. The usage test installs three apps, records
 * today's sessions and a weekly stat, and excludes one app. It then reads the header texts, the
 * tile order in the groupie adapter, the service that was started and what clicking a tile
 * launches.
 */
package `in`.miriren.tvusagelambass.home

import android.app.AppOpsManager
import android.app.usage.UsageStatsManager
import android.os.Process
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.leanback.widget.VerticalGridView
import com.xwray.groupie.GroupAdapter
import `in`.miriren.tvusagelambass.AppTest
import `in`.miriren.tvusagelambass.R
import `in`.miriren.tvusagelambass.appcheck.AppCheckerService
import `in`.miriren.tvusagelambass.appdetail.AppDetailActivity
import `in`.miriren.tvusagelambass.onboarding.OnboardingActivity
import `in`.miriren.tvusagelambass.repo.SettingsRepository
import `in`.miriren.tvusagelambass.usagepermission.SpecialPermissionActivity
import kotlinx.coroutines.runBlocking
import org.joda.time.DateTime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowUsageStatsManager.UsageStatsBuilder

class HomeActivityTest : AppTest() {

    /**
     * Builds HomeActivity, takes the first activity it started, then pauses, stops and destroys
     * it, so the next call starts fresh. Returns the permission mode only when that activity is
     * SpecialPermissionActivity; it returns null when nothing or something else was started.
     */
    private fun permissionStepOpened(): String? {
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup()
        val intent = nextStartedActivity()
        home.pause().stop().destroy()
        return intent?.takeIf { it.component?.className == SpecialPermissionActivity::class.java.name }?.getStringExtra("PERMISSION_MODE_KEY")
    }

    @Test
    fun theFirstLaunchOpensOnboarding() {
        Robolectric.buildActivity(HomeActivity::class.java).setup()
        assertEquals(OnboardingActivity::class.java.name, nextStartedActivity()!!.component!!.className)
        assertTrue(settings.isBooleanAppSettingEnabled(SettingsRepository.APP_SETTING_WELCOME_SCREEN_SHOWN))
    }

    @Test
    fun eachMissingPermissionOpensItsStep() {
        settings.setBooleanAppSetting(SettingsRepository.APP_SETTING_WELCOME_SCREEN_SHOWN, true)
        val appOps = shadowOf(app.getSystemService(AppOpsManager::class.java))
        // MODE_IGNORED denies the usage-stats app op for this app's uid, so usage access counts as
        // missing.
        appOps.setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.packageName, AppOpsManager.MODE_IGNORED)
        assertEquals("PERMISSION_USAGE_ACCESS", permissionStepOpened())
        appOps.setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.packageName, AppOpsManager.MODE_ALLOWED)
        ShadowSettings.setCanDrawOverlays(false)
        // With usage access allowed again, the next missing permission is drawing over other apps.
        assertEquals("PERMISSION_DRAW_OVER_OTHER_APPS", permissionStepOpened())
        ShadowSettings.setCanDrawOverlays(true)
        assertEquals("PERMISSION_EXCLUDE_ENERGY_OPTIMISATION", permissionStepOpened())

        // The energy-optimisation step left queued by the last call is built, and its skip button
        // finishes it.
        Robolectric.buildActivity(SpecialPermissionActivity::class.java, nextStartedActivity()).setup().get().apply {
            findViewById<View>(R.id.skip_button).performClick()
            assertTrue(isFinishing)
        }
        // This drains whatever the skip started, so the next permissionStepOpened reads only what
        // HomeActivity starts.
        nextStartedActivity()
        assertNull(permissionStepOpened())
    }

    @Test
    fun homeShowsTodayAndTheTilesInUsageOrderWithExcludedAppsLast() {
        settings.setBooleanAppSetting(SettingsRepository.APP_SETTING_WELCOME_SCREEN_SHOWN, true)
        grantPermissions()
        listOf("a" to "Alpha", "b" to "Beta", "c" to "Gamma").forEach { installApp(it.first, it.second) }
        val start = DateTime.now().withTimeAtStartOfDay().millis
        // The sessions are 30, 20 and 10 minutes, 60 in all, which is the "Today: 1h 0m". The
        // excluded "b" still counts toward that total.
        addUsage("a", start + 1_000, start + 1_000 + 30 * 60_000)
        addUsage("b", start + 2_000_000, start + 2_000_000 + 20 * 60_000)
        addUsage("c", start + 4_000_000, start + 4_000_000 + 10 * 60_000)
        shadowOf(app.getSystemService(UsageStatsManager::class.java)).addUsageStats(
            UsageStatsManager.INTERVAL_WEEKLY,
            UsageStatsBuilder.newBuilder().setPackageName("a").setFirstTimeStamp(start - 86_400_000)
                .setLastTimeStamp(start).setTotalTimeInForeground(2 * 3_600_000).build()
        )
        runBlocking { settings.addToExcludedApps("b") }

        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        // The loading banner is gone once the data has been loaded, and the texts below are read
        // only after that.
        waitUntil { home.findViewById<ImageView>(R.id.loading_banner).visibility == View.GONE }

        assertEquals("Alpha", home.findViewById<TextView>(R.id.app_name).text)
        assertEquals("Today: 1h 0m", home.findViewById<TextView>(R.id.android_tv_time_used).text)
        assertEquals("This week: 2h 0m", home.findViewById<TextView>(R.id.total_weekly_app_usage_time).text)
        val grid = home.findViewById<VerticalGridView>(R.id.all_usage_recycler_view)
        val adapter = grid.adapter as GroupAdapter<*>
        // The asserted tile order is "c", then this app's own package, then the excluded "b" last.
        assertEquals(listOf("c", app.packageName, "b"), (0 until adapter.itemCount).map { (adapter.getItem(it) as UsageTileItem).itemPackageName })
        assertEquals(AppCheckerService::class.java.name, shadowOf(app).nextStartedService.component!!.className)

        // The grid lays out its rows after the adapter is set, so the test waits for the first
        // row's view holder.
        waitUntil { grid.findViewHolderForAdapterPosition(0) != null }
        val tile = grid.findViewHolderForAdapterPosition(0)!!.itemView
        // The first tile shows c's 10 minutes.
        assertEquals("10m", tile.findViewById<TextView>(R.id.tile_app_time).text)
        tile.performClick()
        nextStartedActivity()!!.apply {
            assertEquals(AppDetailActivity::class.java.name, component!!.className)
            assertEquals("c", getStringExtra("extra_package_name"))
        }
        tile.performLongClick()
        // A long click starts app "c" itself rather than its detail screen.
        assertEquals("c", nextStartedActivity()!!.component!!.packageName)
    }
}
