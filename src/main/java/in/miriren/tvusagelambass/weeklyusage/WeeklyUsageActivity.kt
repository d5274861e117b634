/*
 * Shows the apps with the most screen time over the past week as a horizontal bar chart, plus a
 * chip with the total weekly usage. onCreate reads the excluded package names, builds one
 * WeeklyUsageItem per remaining package with its name, icon and weekly usage time, and passes the
 * top entries to setWeeklyBarChart. The chart's bar labels and axis labels look items up by the
 * bar's x value, which is the item's index in that same list. So list order and x positions must
 * stay aligned. The total in the chip comes from a separate coroutine and sums all weekly usage
 * data without the exclusion filter.
 */
package `in`.miriren.tvusagelambass.weeklyusage

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.Drawable
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import androidx.palette.graphics.Palette
import com.github.mikephil.charting.charts.HorizontalBarChart
import com.github.mikephil.charting.components.AxisBase
import com.github.mikephil.charting.data.BarData
import com.github.mikephil.charting.data.BarDataSet
import com.github.mikephil.charting.data.BarEntry
import com.github.mikephil.charting.formatter.ValueFormatter
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet
import com.google.android.material.button.MaterialButton
import com.google.android.material.chip.Chip
import `in`.miriren.tvusagelambass.R
import `in`.miriren.tvusagelambass.getFormattedUsageTime
import `in`.miriren.tvusagelambass.repo.AppInfoRepository
import `in`.miriren.tvusagelambass.repo.AppUsageRepository
import `in`.miriren.tvusagelambass.repo.SettingsRepository
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.koin.android.ext.android.inject
import java.util.concurrent.TimeUnit

class WeeklyUsageActivity: AppCompatActivity(R.layout.activity_weekly_usage) {

    private val appInfoRepository: AppInfoRepository by inject()
    private val appUsageRepository: AppUsageRepository by inject()
    private val settingsRepository: SettingsRepository by inject()

    data class WeeklyUsageItem(
        val packageName: String?,
        val appName: String?,
        val icon: Drawable?,
        val screenTime: Long
    )

    /**
     * Draws the drawable onto a new ARGB_8888 bitmap of its intrinsic size so Palette can sample
     * its pixels. Returns null when there is no icon.
     */
    private fun getBitmapFromDrawable(drawable: Drawable?): Bitmap? {
        if (drawable == null) return null
        val bitmap = Bitmap.createBitmap(
            drawable.intrinsicWidth,
            drawable.intrinsicHeight,
            Bitmap.Config.ARGB_8888
        )
        val canvas = Canvas(bitmap)
        drawable.setBounds(0, 0, canvas.width, canvas.height)
        drawable.draw(canvas)
        return bitmap
    }

    private fun setWeeklyBarChart(list: List<WeeklyUsageItem>) {
        val chart = findViewById<HorizontalBarChart>(R.id.weekly_usage_bar_chart)

        chart.clear()

        val barDataSets = mutableListOf<IBarDataSet>()

        // Create a bar for each app
        for ((index, item) in list.withIndex()) {
            // Each app gets its own one-entry data set so it can have its own color. x is the list
            // index and y is whole minutes, truncated, so 150000 ms becomes 2.
            val entries = listOf(
                BarEntry(index.toFloat(), TimeUnit.MILLISECONDS.toMinutes(item.screenTime).toFloat())
            )
            // Starts from the primary color. getDominantColor falls back to this value when
            // Palette finds no dominant swatch, and the bar keeps it when there is no icon.
            var barColor = ContextCompat.getColor(applicationContext, R.color.color_primary)

            val bitmap = getBitmapFromDrawable(item.icon)
            if (bitmap != null) {
                val palette = Palette.from(bitmap).generate()
                barColor = palette.getDominantColor(barColor)
            }

            val dataSet = BarDataSet(entries, "").apply {
                color = barColor
                valueTextColor = ContextCompat.getColor(applicationContext, R.color.white)
                valueTextSize = 12f
            }
            barDataSets.add(dataSet)
        }

        chart.data = BarData(barDataSets)
        // Bar values are stored as minutes, but the label shows the item's full formatted usage
        // time, found again through the entry's x index.
        chart.data.valueFormatter = object: ValueFormatter() {
            override fun getBarLabel(barEntry: BarEntry): String? {
                return list[barEntry.x.toInt()].screenTime.getFormattedUsageTime()
            }
        }

        // Configure chart
        chart.apply {
            description = null
            legend.isEnabled = false
            setDrawValueAboveBar(false)

            xAxis.apply {
                textColor = ContextCompat.getColor(context, R.color.tv_white)
            }

            chart.setDrawValueAboveBar(false)
            // Maps each axis position back to the item at that index, so the labels follow the
            // list order.
            chart.xAxis.valueFormatter = object : ValueFormatter() {
                override fun getAxisLabel(value: Float, axis: AxisBase?): String? {
                    return list[value.toInt()].appName
                }
            }

            axisRight.isEnabled = false

            axisLeft.apply {
                axisMinimum = 0f
                // Top of the axis is the largest minute value plus 60 of headroom. For example, a
                // peak of 125 gives 185. An empty list gives 300 + 60 = 360.
                axisMaximum = (list.map {
                    TimeUnit.MILLISECONDS.toMinutes(it.screenTime)
                }.maxOrNull()?.toFloat() ?: 300f) + 60
                if (axisMaximum == 0f) {
                    axisMaximum = 300f
                }
                textColor = ContextCompat.getColor(context, R.color.tv_white)
            }
        }

        // Animates only the Y direction, over 2000 ms.
        chart.animateXY(0, 2000)
        chart.invalidate()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        findViewById<MaterialButton>(R.id.back_button).setOnClickListener {
            finish()
        }

        // runBlocking makes onCreate wait until every repository call returns. The chart is then
        // built on the calling thread before the first frame is drawn.
        runBlocking {
            val excludedPackages: List<String> = settingsRepository.getAllExcludedPackageNames()
            val includedPackages = appInfoRepository.allPackageList.filterNot {
                excludedPackages.contains(it)
            }

            // Sorts by screen time, largest first, keeps at most 8 and reverses them. With 10
            // apps, the 8 largest remain, smallest first, so the largest gets the highest index.
            val weeklyDurations = includedPackages.map { packageName ->
                WeeklyUsageItem(
                    packageName,
                    appInfoRepository.getAppName(packageName),
                    appInfoRepository.getAppIcon(packageName),
                    appUsageRepository
                        .getUsageTime(
                            AppUsageRepository.UsageStatsDuration.WEEK,
                            packageName
                        )
                )
            }.sortedByDescending { it.screenTime }.take(8).reversed()
            setWeeklyBarChart(weeklyDurations)
        }

        lifecycleScope.launch {
            // Sums timeUsed across every entry returned for the week, with no exclusion filter,
            // and formats the result into the chip once it is ready.
            val usageData = appUsageRepository.getUsageData(AppUsageRepository.UsageStatsDuration.WEEK)
            findViewById<Chip>(R.id.last_7_days_value_chip).text = usageData.map { it.timeUsed }.sum().getFormattedUsageTime()
        }
    }
}
