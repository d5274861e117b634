/*
 * Accumulated milliseconds for a package in a profile, with one row for each pair.
 */
package `in`.miriren.tvusagelambass.database

import androidx.room.ColumnInfo
import androidx.room.Entity

@Entity(primaryKeys = ["UserProfile", "PackageName"])
data class ScreenTime(
    @ColumnInfo(name = "UserProfile") val userProfile: String,
    @ColumnInfo(name = "PackageName") val packageName: String,
    @ColumnInfo(name = "TimeInMillis") val timeInMillis: Long
)
