/*
 * A Room row that excludes one package for one profile, keyed by the pair.
 */
package `in`.miriren.tvusagelambass.database

import androidx.room.ColumnInfo
import androidx.room.Entity

@Entity(primaryKeys = ["UserProfile", "PackageName"])
data class ExcludedApp(
    @ColumnInfo(name = "UserProfile") val userProfile: String,
    @ColumnInfo(name = "PackageName") val packageName: String
)
