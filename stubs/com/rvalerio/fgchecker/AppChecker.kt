// Stand-in for fgchecker's AppChecker, which no registry serves: the foreground app is the package
// of the latest activity that UsageStatsManager saw resumed in the last day, so that an app kept
// in front for hours is still found.
package com.rvalerio.fgchecker

import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.content.Context

class AppChecker {
    fun getForegroundApp(context: Context): String? {
        val usageStatsManager = context.getSystemService(Context.USAGE_STATS_SERVICE) as UsageStatsManager
        val now = System.currentTimeMillis()
        val events = usageStatsManager.queryEvents(now - 24 * 60 * 60 * 1000, now)
        val event = UsageEvents.Event()
        var foregroundApp: String? = null
        while (events.hasNextEvent()) {
            events.getNextEvent(event)
            if (event.eventType == UsageEvents.Event.ACTIVITY_RESUMED) foregroundApp = event.packageName
        }
        return foregroundApp
    }
}
