/*
 * Checks that stored resume and pause times become per-app totals for one day.
 */
package `in`.miriren.tvusagelambass.repo

import `in`.miriren.tvusagelambass.AppTest
import java.util.Date
import kotlinx.coroutines.runBlocking
import org.joda.time.DateTime
import org.junit.Assert.assertEquals
import org.junit.Test

class AppUsageRepositoryImplTest : AppTest() {

    @Test
    fun aSessionIsAResumeFollowedByThePauseOfTheSameActivity() = runBlocking {
        val noon = DateTime.now().minusDays(1).withTime(12, 0, 0, 0).millis
        addUsage("a", noon, noon + 600_000)
        addUsage("b", noon + 700_000, noon + 1_000_000)
        addUsage("a", noon + 1_100_000, noon + 1_200_000)
        // A resume with no pause of its own counts to the end of that day.
        addUsage("c", DateTime(noon).withTime(23, 0, 0, 0).millis, null)
        val usage = koin<AppUsageRepository>().getDailyUsageData(Date(noon))
        // a adds 600_000 and 100_000 to make 700_000, and c runs from 23:00 to 23:59:59.999,
        // 3_599_999 ms, so the list falls from most to least used.
        assertEquals(listOf(UsageData("c", 3_599_999), UsageData("a", 700_000), UsageData("b", 300_000)), usage)
    }
}
