/*
 * Decides whether the current time of day lies outside a package's configured usage windows and,
 * when a foreground app change lands outside them, raises a screen alert. Each window comes from
 * SettingsRepository as a pair of epoch-millisecond values, and only their hour and minute in the
 * default time zone are compared. The alert text combines the app name from AppInfoRepository with
 * the windows as formatted by getFormattedUsageHours.
 */
package `in`.miriren.tvusagelambass.usagehours

import android.content.Context
import `in`.miriren.tvusagelambass.R
import `in`.miriren.tvusagelambass.appcheck.ForegroundAppListener
import `in`.miriren.tvusagelambass.repo.AppInfoRepository
import `in`.miriren.tvusagelambass.repo.SettingsRepository
import `in`.miriren.tvusagelambass.screenalert.ScreenAlert
import `in`.miriren.tvusagelambass.screenalert.ScreenAlertActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.runBlocking
import org.joda.time.DateTime
import org.joda.time.LocalTime
import org.joda.time.format.DateTimeFormat

class UsageHoursManager(
    private val appContext: Context,
    private val settingsRepository: SettingsRepository,
    private val screenAlert: ScreenAlert,
    private val appInfoRepository: AppInfoRepository
) : ForegroundAppListener, CoroutineScope by GlobalScope {

    private val usageHoursDisplayFormatter = DateTimeFormat.forPattern("HH:mm");

    /**
     * Drops the date, seconds and milliseconds so that windows saved on any day compare as plain
     * times of day.
     */
    private fun toCustomLocalTime(time: DateTime) = LocalTime(time.hourOfDay().get(), time.minuteOfHour().get());

    override fun clear() = coroutineContext.cancelChildren()

    suspend fun getFormattedUsageHours(packageName: String): String {
        // Two windows, 09:00–12:00 and 14:00–18:00, give "(09:00 to 12:00, 14:00 to 18:00)"; no
        // windows give "()".
        return "(" + settingsRepository.getUsageHours(packageName)
            .map { usageHoursDisplayFormatter.print(it.first) + " to " + usageHoursDisplayFormatter.print(it.second) }
            .joinToString(separator = ", ")
            .removeSuffix(", ") + ")";
    }

    suspend fun isOutsideUsageHours(packageName: String): Boolean {
        val usageHours = settingsRepository.getUsageHours(packageName)
        // Set when no usage hours exist or the current time falls inside one of them
        var usageAllowed = usageHours.isEmpty()

        usageHours
            .map { Pair(DateTime(it.first), DateTime(it.second)) }
            .map { Pair(toCustomLocalTime(it.first), toCustomLocalTime(it.second)) }
            .forEach { usageHour ->
                val time = LocalTime()
                // Both bounds are strict, so the exact start or end instant is outside; a window
                // whose end is earlier than its start, such as 22:00 to 02:00, matches no time.
                if (time.isAfter(usageHour.first) &&
                    time.isBefore(usageHour.second)
                )
                    usageAllowed = true
            }

        return !usageAllowed
    }

    /**
     * runBlocking holds the calling thread until the repository reads and the alert call finish.
     */
    override fun onForegroundAppChanged(packageName: String) = runBlocking {
        val outsideUsageHours = isOutsideUsageHours(packageName)
        if (outsideUsageHours)
            screenAlert.showAlert(
                ScreenAlertActivity.ScreenAlertMode.AppUsageHours,
                packageName,
                appContext.getString(
                    R.string.outside_usage_hours,
                    appInfoRepository.getAppName(packageName),
                    getFormattedUsageHours(packageName)
                ),
                appContext.getString(R.string.outside_usage_hours_help)
            )
        // The block's last expression is the listener's result: true when the alert was shown.
        outsideUsageHours;
    }

}
