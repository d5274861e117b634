/*
 * A named setting for a profile, keyed by profile and name. The value may be null.
 */
package `in`.miriren.tvusagelambass.database

import androidx.room.ColumnInfo
import androidx.room.Entity

@Entity(primaryKeys = ["UserProfile", "Name"])
data class ProfileSetting(
    @ColumnInfo(name = "UserProfile") val userProfile: String,
    @ColumnInfo(name = "Name") val name: String,
    @ColumnInfo(name = "Value") val value: String?,
)
