/*
 * Declares suspend usage queries: all packages for one date, all packages over a duration, and one
 * package's time over a duration.
 */
package `in`.miriren.tvusagelambass.repo

import java.util.Date

interface AppUsageRepository {
    enum class UsageStatsDuration { DAILY, WEEK, MONTH }

    suspend fun getDailyUsageData(date: Date): List<UsageData>
    suspend fun getUsageData(duration: UsageStatsDuration): List<UsageData>
    suspend fun getUsageTime(duration: UsageStatsDuration, packageName: String): Long
}
