/*
 * A time window, stored in milliseconds, for a package in a profile. All four columns form the
 * key, so a package can have several distinct windows.
 */
package `in`.miriren.tvusagelambass.database

import androidx.room.ColumnInfo
import androidx.room.Entity

@Entity(primaryKeys = ["UserProfile", "PackageName", "StartTimeInMillis", "EndTimeInMillis"])
data class UsageHours(
    @ColumnInfo(name = "UserProfile") val userProfile: String,
    @ColumnInfo(name = "PackageName") val packageName: String,
    @ColumnInfo(name = "StartTimeInMillis") val startTimeInMillis: Long,
    @ColumnInfo(name = "EndTimeInMillis") val endTimeInMillis: Long,
)
