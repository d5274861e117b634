/*
 * Draws a bar chart of one package's usage time over the last few days, marking each day that went
 * over its limit. `initialise` starts a coroutine on the main thread. That coroutine gathers one
 * total per day through `getUsageDataInMinutes` and `getUsageTime`, reads the package's limit from
 * the settings repository, and passes both to `setBarChart`. The layout inflated in `init`
 * supplies `bar_chart`, which every chart step relies on. Detaching the view cancels any load
 * still running.
 */
package `in`.miriren.tvusagelambass.lastfewdays

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout

import androidx.core.content.ContextCompat

import com.github.mikephil.charting.components.AxisBase
import com.github.mikephil.charting.data.BarData
import com.github.mikephil.charting.data.BarDataSet
import com.github.mikephil.charting.data.BarEntry
import com.github.mikephil.charting.formatter.ValueFormatter

import `in`.miriren.tvusagelambass.R
import `in`.miriren.tvusagelambass.getFormattedUsageTime
import `in`.miriren.tvusagelambass.repo.AppUsageRepository
import `in`.miriren.tvusagelambass.repo.SettingsRepository

import java.util.Date
import java.util.concurrent.TimeUnit

import kotlinx.android.synthetic.main.view_last_few_days_chart.view.bar_chart
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch

import org.joda.time.DateTime
import org.koin.core.KoinComponent

class LastFewDaysChartView @JvmOverloads constructor(context: Context, attributeSet: AttributeSet? = null, defStyleAttr: Int = 0) :
    FrameLayout(context, attributeSet, defStyleAttr), KoinComponent {

    /**
     * Parent job for every coroutine this view launches, so all of them can be cancelled together
     * on detach.
     */
    private val viewJob = Job()
    private val viewScope = CoroutineScope(Dispatchers.Main + viewJob)

    /**
     * Both repositories come from Koin's root scope and are resolved on first use, inside the
     * coroutine started by `initialise`.
     */
    private val settingsRepository: SettingsRepository by lazy { getKoin().rootScope.get() }
    private val appUsageRepository: AppUsageRepository by lazy { getKoin().rootScope.get() }

    init {
        View.inflate(context, R.layout.view_last_few_days_chart, this)
    }

    private fun setBarChart(usageTimeListInMinutes: List<Long>, limitInMinutes: Long?) {
        // Clearing first means that calling `initialise` again replaces the old bars instead of
        // adding to them.
        bar_chart.clear()

        val barDataSets = ArrayList<BarDataSet>(10)

        // Each day gets its own data set so that each bar can have its own colour. The colour is
        // primary when there is no limit or usage is at or under it, and error otherwise; for
        // example, a limit of 60 and usage of 75 gives error.
        usageTimeListInMinutes.forEachIndexed { index, usageTime ->
            val barDataSet =
                BarDataSet(listOf(BarEntry(index.toFloat(), usageTime.toFloat())), "").apply {
                    color = if (limitInMinutes == null || limitInMinutes >= usageTime)
                        ContextCompat.getColor(context, R.color.color_primary)
                    else ContextCompat.getColor(context, R.color.color_error)
                    valueTextColor = ContextCompat.getColor(context, R.color.white)
                    valueTextSize = 12f
                }
            barDataSets.add(barDataSet)
        }

        bar_chart.data = BarData(barDataSets)

        with(bar_chart) {
            with(data) {
                setValueFormatter(object : ValueFormatter() {
                    // A bar's x value is its index in the list, so the label is that day's minutes
                    // turned back into milliseconds and formatted.
                    override fun getBarLabel(barEntry: BarEntry?): String {
                        return getFormattedUsageTime(
                            TimeUnit.MINUTES.toMillis(
                                usageTimeListInMinutes[barEntry!!.x.toInt()]
                            )
                        )
                    }
                })
            }
        }

        bar_chart.description = null
        bar_chart.legend.isEnabled = false
        bar_chart.setDrawValueAboveBar(false)

        with(bar_chart.xAxis) {
            textColor = ContextCompat.getColor(bar_chart.context, R.color.tv_white)
            bar_chart.setDrawValueAboveBar(false)
            valueFormatter = object : ValueFormatter() {
                override fun getAxisLabel(value: Float, axis: AxisBase?): String {
                    // Index 0 is today and 1 is yesterday; any other whole value, such as 2, uses
                    // the "days before" string with that number, while fractional axis positions
                    // get no label.
                    return when {
                        value == 0f -> bar_chart.context.getString(R.string.today)
                        value == 1f -> bar_chart.context.getString(R.string.yesterday)
                        (value % 1) == 0f -> bar_chart.context.getString(R.string.x_days_before, value.toInt())
                        else -> ""
                    }
                }
            }
        }

        bar_chart.axisRight.isEnabled = false

        bar_chart.axisLeft.axisMinimum = 0f
        // With no values, maxOrNull() is null and the axis top becomes 5 h plus 60 min (360).
        // Otherwise it is the largest bar plus one hour of headroom, e.g. 90 → 150.
        bar_chart.axisLeft.axisMaximum = (usageTimeListInMinutes.maxOrNull()?.toFloat() ?: 5f * 60f) + 60

        if (bar_chart.axisLeft.axisMaximum == 0f) bar_chart.axisLeft.axisMaximum = 5f * 60

        bar_chart.axisLeft.textColor = ContextCompat.getColor(bar_chart.context, R.color.tv_white)

        // The X animation lasts 0 ms and the Y animation 2000 ms, so bars grow upward over two
        // seconds.
        bar_chart.animateXY(0, 2000)
        bar_chart.invalidate()
    }

    internal suspend fun getUsageDataInMinutes(numberOfDays: Int, packageName: String): List<Long> {
        val usageTimeList = arrayListOf<Long>()

        // `i` counts back from the current moment, so list index 0 is today, matching the axis
        // labels.
        for (i in 0 until numberOfDays) {
            val date = DateTime().minusDays(i).toDate()
            val usageTime = getUsageTime(packageName, date)
            usageTimeList.add(usageTime)
        }

        // Converting to minutes truncates; for example, 119,999 ms becomes 1 minute.
        return usageTimeList.map { TimeUnit.MILLISECONDS.toMinutes(it) }
    }

    internal suspend fun getUsageTime(packageName: String, date: Date): Long {
        val usageDataList = appUsageRepository.getDailyUsageData(date)
        // "android_tv" stands for the whole device, so every app's usage is counted
        val usageDataPackageFiltered = usageDataList.filter { (it.packageName == packageName || packageName == "android_tv") }
        // Adds up `timeUsed` of every matching record; a day with no matches totals 0.
        return usageDataPackageFiltered.map { it.timeUsed }
            .sum()
    }

    fun initialise(packageName: String) {
        // The coroutine runs on `Dispatchers.Main`, so `setBarChart` touches the chart on the UI
        // thread once the suspend calls return.
        viewScope.launch {
            val usageTimeListInMinutes = getUsageDataInMinutes(NUMBER_OF_DAYS, packageName)
            val limitInMinutes =
                settingsRepository.getScreenTimeInMillis(packageName)?.let { TimeUnit.MILLISECONDS.toMinutes(it) }
            setBarChart(usageTimeListInMinutes, limitInMinutes)
        }
    }

    override fun onDetachedFromWindow() {
        // Only the children are cancelled, so a load still in flight never reaches `setBarChart`
        // after detach, while `viewJob` stays active for a later `initialise`.
        viewScope.coroutineContext.cancelChildren()
        super.onDetachedFromWindow()
    }

    companion object {
        /**
         * Three days gives bars for today, yesterday and two days before.
         */
        const val NUMBER_OF_DAYS = 3
    }
}
