/*
 * Room access to OverrideHours windows. A window is identified by its profile, package, start and
 * end, so lookup and delete take all four values rather than an entity.
 */
package `in`.miriren.tvusagelambass.database

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Update

@Dao
interface OverrideHoursDao {
    @Query("select * from OverrideHours where UserProfile = :userProfile and PackageName = :packageName and StartTimeInMillis = :startTimeInMillis and EndTimeInMillis = :endTimeInMillis")
    fun find(
        userProfile: String = "default",
        packageName: String,
        startTimeInMillis: Long,
        endTimeInMillis: Long
    ): OverrideHours

    /**
     * Sorted by start time, so the windows come back with the earliest first.
     */
    @Query("select * from OverrideHours where UserProfile = :userProfile and PackageName = :packageName order by StartTimeInMillis")
    fun findAll(userProfile: String, packageName: String): List<OverrideHours>

    @Insert(onConflict = OnConflictStrategy.IGNORE)
    fun insert(overrideHours: OverrideHours): Long

    @Update(onConflict = OnConflictStrategy.REPLACE)
    fun update(overrideHours: OverrideHours)

    /**
     * Removes exactly one window. It must match all four key values, and a window whose start or
     * end differs is kept.
     */
    @Query("delete from OverrideHours where UserProfile = :userProfile and PackageName = :packageName and StartTimeInMillis = :startTimeInMillis and EndTimeInMillis = :endTimeInMillis")
    fun delete(
        userProfile: String,
        packageName: String,
        startTimeInMillis: Long,
        endTimeInMillis: Long
    )

    @Transaction
    fun upsert(overrideHours: OverrideHours) {
        // Every column is part of the key, so -1 means an identical row already exists and the
        // update leaves it unchanged.
        val id = insert(overrideHours)
        if (id == -1L) {
            update(overrideHours)
        }
    }
}
