/*
 * Decides whether the "android_tv" entry is outside its allowed hours or past its daily
 * screen-time limit, and builds the message shown for each case. Both checks read settings stored
 * under ANDROID_TV_PACKAGE_NAME and daily usage from AppUsageRepository. Either check returns
 * false when the latest override window covers the current moment.
 */
package `in`.miriren.tvusagelambass.appcheck

import android.content.Context
import `in`.miriren.tvusagelambass.R
import `in`.miriren.tvusagelambass.getFormattedUsageTime
import `in`.miriren.tvusagelambass.repo.AppInfoRepository
import `in`.miriren.tvusagelambass.repo.AppUsageRepository
import `in`.miriren.tvusagelambass.repo.SettingsRepository
import org.joda.time.DateTime
import org.joda.time.LocalTime
import org.joda.time.format.DateTimeFormat

class AndroidTvManager(
    private val appContext: Context,
    private val settingsRepository: SettingsRepository,
    private val appUsageRepository: AppUsageRepository,
    private val appInfoRepository: AppInfoRepository,
) {

    private val usageHoursDisplayFormatter = DateTimeFormat.forPattern("HH:mm")

    /**
     * Keeps only hour and minute, dropping the date, seconds and millis, so stored windows are
     * compared by time of day whatever day they were saved on.
     */
    private fun DateTime.toCustomLocalTime(): LocalTime {
        return LocalTime(hourOfDay().get(), minuteOfHour().get())
    }

    suspend fun getOutsideUsageHoursMessage(): String {

        val usageHours = settingsRepository.getUsageHours(ANDROID_TV_PACKAGE_NAME)
        // Each window prints as "HH:mm to HH:mm" and the trailing separator is removed, so
        // 9:00–12:00 and 16:00–20:00 give "(09:00 to 12:00, 16:00 to 20:00)", and no windows give
        // "()".
        val usageHoursDisplayString = buildString {
            append("(")
            usageHours.forEach {
                append("${usageHoursDisplayFormatter.print(it.first)} to ${usageHoursDisplayFormatter.print(it.second)}, ")
            }
        }.removeSuffix(", ") + ")"

        return appContext.getString(
            R.string.outside_usage_hours,
            appInfoRepository.getAppName(ANDROID_TV_PACKAGE_NAME),
            usageHoursDisplayString,
        )
    }

    suspend fun getScreentimeOverMessage(): String {
        val screenTimeLimit = settingsRepository.getScreenTimeInMillis(ANDROID_TV_PACKAGE_NAME)
        // Sums timeUsed over every daily entry returned, not only an entry for
        // ANDROID_TV_PACKAGE_NAME.
        val androidTvUsage = appUsageRepository.getUsageData(AppUsageRepository.UsageStatsDuration.DAILY)
            .sumOf { it.timeUsed }

        return appContext.getString(
            R.string.screen_time_limit_alert,
            screenTimeLimit.getFormattedUsageTime(),
            appInfoRepository.getAppName(ANDROID_TV_PACKAGE_NAME),
            androidTvUsage.getFormattedUsageTime(),
        )
    }


    suspend fun isOutsideUsageHours(): Boolean {

        val usageHours = settingsRepository.getUsageHours(ANDROID_TV_PACKAGE_NAME)
        // If usage hours are not set, return false
        if (usageHours.isEmpty()) return false

        var isWithinUsageHours = false

        val localUsageHours = usageHours
            .map { Pair(DateTime(it.first), DateTime(it.second)) }
            .map { Pair(it.first.toCustomLocalTime(), it.second.toCustomLocalTime()) }

        localUsageHours
            .forEach {
                val currentTime = LocalTime()
                // Both bounds are exclusive, so 09:00 against a 09:00–12:00 window counts as
                // outside, and a window whose end is earlier than its start, such as 22:00–02:00,
                // never matches.
                if (currentTime.isAfter(it.first) && currentTime.isBefore(it.second)) {
                    isWithinUsageHours = true
                }
            }

        if (isWithinUsageHours) return false
        return !isInsideOverrideHours()
    }

    /**
     * Only the last stored override is checked, as full date-times, so an override applies to its
     * own date only.
     */
    internal suspend fun isInsideOverrideHours(): Boolean {
        // Check if user has asked for more time
        val overrideHours = settingsRepository.getOverrideHours(ANDROID_TV_PACKAGE_NAME).lastOrNull()
        if (overrideHours != null) {
            val currentTime = DateTime.now()
            if (currentTime.isAfter(overrideHours.first) && currentTime.isBefore(overrideHours.second))
                return true
        }
        return false
    }

    suspend fun isScreentimeOver(): Boolean {
        // With no limit stored, screen time is never over.
        val screenTimeLimit = settingsRepository.getScreenTimeInMillis(ANDROID_TV_PACKAGE_NAME) ?: return false
        val androidTvUsage = appUsageRepository.getUsageData(AppUsageRepository.UsageStatsDuration.DAILY)
            .sumOf { it.timeUsed }

        // Usage exactly equal to the limit is still allowed.
        if (androidTvUsage <= screenTimeLimit) return false
        return !isInsideOverrideHours()
    }

    companion object {
        const val ANDROID_TV_PACKAGE_NAME = "android_tv"
    }
}
