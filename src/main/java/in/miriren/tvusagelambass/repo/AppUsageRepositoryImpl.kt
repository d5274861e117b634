/*
 * Reports per-package foreground time from Android's UsageStatsManager as UsageData lists sorted
 * from most to least used. A single day is rebuilt from raw resume and pause events. Week and
 * month totals instead come from aggregated UsageStats starting at getStartTime, with each
 * package's buckets merged. getUsageTime reruns one of these queries and keeps a single package,
 * and all queries run on the IO dispatcher.
 */
package `in`.miriren.tvusagelambass.repo

import android.app.usage.UsageEvents
import android.app.usage.UsageStats
import android.app.usage.UsageStatsManager
import android.text.format.DateUtils
import `in`.miriren.tvusagelambass.repo.AppUsageRepository.UsageStatsDuration
import java.util.Calendar
import java.util.Date
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.joda.time.DateTime

class AppUsageRepositoryImpl(
    private val usageStatsManager: UsageStatsManager
) : AppUsageRepository {

    //merges the statistics of one package into the first entry of the list
    private fun combineUsageStats(usageStats: List<UsageStats>): UsageStats {
        return usageStats.reduce { a, b ->
            a.add(b)
            a
        }
    }

    private fun getInterval(duration: UsageStatsDuration): Int =
        when (duration) {
            UsageStatsDuration.DAILY -> UsageStatsManager.INTERVAL_DAILY
            UsageStatsDuration.WEEK -> UsageStatsManager.INTERVAL_WEEKLY
            UsageStatsDuration.MONTH -> UsageStatsManager.INTERVAL_MONTHLY
        }

    /**
     * Counts back from local midnight today, so WEEK starts at midnight seven days earlier and
     * MONTH at midnight on the same day of the previous month, with Joda-Time adjusting for
     * shorter months.
     */
    private fun getStartTime(duration: UsageStatsDuration): Long {
        val startOfToday = Date().set(hour = 0, minute = 0, second = 0, millisecond = 0)

        return when (duration) {
            UsageStatsDuration.DAILY -> {
                startOfToday.time

            }
            UsageStatsDuration.WEEK -> {
                DateTime(startOfToday).minusDays(7).millis
            }

            UsageStatsDuration.MONTH -> {
                DateTime(startOfToday).minusMonths(1).millis
            }
        }
    }


    /**
     * Builds a new Date on the same calendar day in the device's default time zone with only the
     * time of day replaced.
     */
    private fun Date.set(
        hour: Int,
        minute: Int,
        second: Int,
        millisecond: Int
    ) = Calendar.getInstance().run {
        time = this@set
        set(Calendar.HOUR_OF_DAY, hour)
        set(Calendar.MINUTE, minute)
        set(Calendar.SECOND, second)
        set(Calendar.MILLISECOND, millisecond)
        time
    }

    private fun UsageEvents.toList(): List<UsageEvents.Event> {
        return mutableListOf<UsageEvents.Event>().apply {
            while (hasNextEvent()) {
                // A fresh Event is needed per call, since getNextEvent fills the object it is
                // given; reusing one would leave the list holding the same object many times.
                val event = UsageEvents.Event()
                getNextEvent(event)
                add(event)
            }
        }
    }

    override suspend fun getDailyUsageData(date: Date) = withContext(Dispatchers.IO) {
        val startTime = date.set(0, 0, 0, 0).time
        val endTime = date.set(23, 59, 59, 999).time
        val usageHash = hashMapOf<String, UsageData>()
        // The query spans local midnight to 23:59:59.999 of the given day, and only resume and
        // pause events are kept, so other event types cannot sit between a resume and its pause.
        val events = usageStatsManager.queryEvents(startTime, endTime)
            .toList()
            .filter { it.eventType == UsageEvents.Event.ACTIVITY_RESUMED || it.eventType == UsageEvents.Event.ACTIVITY_PAUSED }


        events.forEachIndexed { index, curEvent ->
            val nextEvent = events.getOrNull(index + 1)
            // A session counts only when the very next kept event pauses the same activity class;
            // for example a resume at 10:00 followed by a pause at 10:30 adds 1,800,000 ms to that
            // package, while a resume followed by another resume adds nothing.
            if (curEvent.eventType == UsageEvents.Event.ACTIVITY_RESUMED
                && nextEvent != null
                && nextEvent.eventType == UsageEvents.Event.ACTIVITY_PAUSED
                && curEvent.className == nextEvent.className
            ) {
                val timeUsed = nextEvent.timeStamp.minus(curEvent.timeStamp)
                val usage = usageHash[curEvent.packageName]?.timeUsed ?: 0L
                usageHash[curEvent.packageName] = UsageData(curEvent.packageName, timeUsed + usage)
            }
            // A trailing resume means the app was still open at the end of the list, so it runs
            // until now for today, or until the day's last millisecond for a past date.
            if (nextEvent == null && curEvent.eventType == UsageEvents.Event.ACTIVITY_RESUMED) {
                val end = if (DateUtils.isToday(date.time)) System.currentTimeMillis() else endTime
                val usage = end - curEvent.timeStamp
                val existing = usageHash[curEvent.packageName]?.timeUsed ?: 0L
                usageHash[curEvent.packageName] = UsageData(curEvent.packageName, usage + existing)
            }

        }

        return@withContext usageHash.values.sortedByDescending { it.timeUsed }
    }

    override suspend fun getUsageData(duration: UsageStatsDuration) =
        withContext(Dispatchers.IO) {
            val startTime = getStartTime(duration)
            val endTime = Date().time
            // DAILY delegates to the event-based count for today.
            when (duration) {
                UsageStatsDuration.DAILY -> getDailyUsageData(Date())
                UsageStatsDuration.WEEK -> {
                    // Keeps only buckets that begin after the start time, merges each package's
                    // buckets into one UsageStats and sorts packages by combined foreground time,
                    // highest first.
                    usageStatsManager.queryUsageStats(getInterval(duration), startTime, endTime)
                        .sortedBy { it.packageName }
                        .filter { DateTime(it.firstTimeStamp).isAfter(startTime) }
                        .groupBy { it.packageName }
                        .map {
                            val usageStat = combineUsageStats(it.value)
                            it.key to usageStat
                        }
                        .sortedByDescending { it.second.totalTimeInForeground }
                        .map {
                            UsageData(
                                packageName = it.first,
                                timeUsed = it.second.totalTimeInForeground
                            )
                        }
                }

                UsageStatsDuration.MONTH -> {
                    // Same pipeline as WEEK, but with monthly buckets and a start one month back.
                    usageStatsManager.queryUsageStats(getInterval(duration), startTime, endTime)
                        .sortedBy { it.packageName }
                        .filter { DateTime(it.firstTimeStamp).isAfter(startTime) }
                        .groupBy { it.packageName }
                        .map {
                            val usageStat = combineUsageStats(it.value)
                            it.key to usageStat
                        }
                        .sortedByDescending { it.second.totalTimeInForeground }
                        .map {
                            UsageData(
                                packageName = it.first,
                                timeUsed = it.second.totalTimeInForeground
                            )
                        }
                }
            }
        }

    /**
     * Reruns the full query for the duration on every call and sums the matching entries, giving 0
     * when the package has no usage.
     */
    override suspend fun getUsageTime(duration: UsageStatsDuration, packageName: String): Long {
        return getUsageData(duration)
            .filter { it.packageName == packageName }
            .map { it.timeUsed }
            .sum()
    }
}
