/*
 * Feeds weekly foreground time for two installed apps to the usage-stats shadow, then checks the
 * bars, their labels and order, and the seven-day total shown in a chip.
 */
package `in`.miriren.tvusagelambass.weeklyusage

import android.app.usage.UsageStatsManager
import com.github.mikephil.charting.charts.HorizontalBarChart
import com.google.android.material.chip.Chip
import `in`.miriren.tvusagelambass.AppTest
import `in`.miriren.tvusagelambass.R
import org.joda.time.DateTime
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowUsageStatsManager.UsageStatsBuilder

class WeeklyUsageActivityTest : AppTest() {

    @Test
    fun theWeekChartsTheTopAppsInOrderWithTheTotal() {
        val start = DateTime.now().withTimeAtStartOfDay().millis
        listOf(Triple("a", "Alpha", 120L), Triple("b", "Beta", 30L)).forEach { (packageName, label, minutes) ->
            installApp(packageName, label)
            // Each record spans the day before today's start, with Alpha at 120 minutes and Beta
            // at 30.
            shadowOf(app.getSystemService(UsageStatsManager::class.java)).addUsageStats(
                UsageStatsManager.INTERVAL_WEEKLY,
                UsageStatsBuilder.newBuilder().setPackageName(packageName).setFirstTimeStamp(start - 86_400_000)
                    .setLastTimeStamp(start).setTotalTimeInForeground(minutes * 60_000).build()
            )
        }
        val activity = Robolectric.buildActivity(WeeklyUsageActivity::class.java).setup().get()
        val chart = activity.findViewById<HorizontalBarChart>(R.id.weekly_usage_bar_chart)
        val entries = chart.data.dataSets.map { it.entries.single() }
        // A TV Usage bar comes first, then the apps from least to most used.
        assertEquals(listOf("TV Usage", "Beta", "Alpha"), entries.map { chart.xAxis.valueFormatter.getAxisLabel(it.x, chart.xAxis) })
        // Bar labels come from the chart data's formatter, so TV Usage reads 0m and 120 minutes
        // read as 2h 0m.
        assertEquals(listOf("0m", "30m", "2h 0m"), entries.map { chart.data.valueFormatter.getBarLabel(it) })
        // The total is 120 plus 30 minutes, 150, shown as 2h 30m.
        waitUntil { activity.findViewById<Chip>(R.id.last_7_days_value_chip).text == "2h 30m" }
    }
}
