/*
 * Reads, writes and deletes usage-hours rows for a profile and package, where a row is matched by
 * its exact start and end time in milliseconds, and offers an upsert built from an ignoring insert
 * and a replacing update.
 */
package `in`.miriren.tvusagelambass.database

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Update

@Dao
interface UsageHoursDao {
    @Query("select * from UsageHours where UserProfile = :userProfile and PackageName = :packageName and StartTimeInMillis = :startTimeInMillis and EndTimeInMillis = :endTimeInMillis")
    fun find(userProfile: String = "default", packageName: String, startTimeInMillis: Long, endTimeInMillis: Long): UsageHours?

    @Query("select * from UsageHours where UserProfile = :userProfile and PackageName = :packageName")
    fun findAll(userProfile: String, packageName: String): List<UsageHours>

    @Insert(onConflict = OnConflictStrategy.IGNORE)
    fun insert(usageHours: UsageHours): Long

    @Update(onConflict = OnConflictStrategy.REPLACE)
    fun update(usageHours: UsageHours)

    @Query("delete from UsageHours where UserProfile = :userProfile and PackageName = :packageName and StartTimeInMillis = :startTimeInMillis and EndTimeInMillis = :endTimeInMillis")
    fun delete(userProfile: String, packageName: String, startTimeInMillis: Long, endTimeInMillis: Long)

    /**
     * Runs as one transaction: insert returns -1 when a conflict made it ignore the row, and only
     * then does update overwrite the existing row, matched by the entity's primary key.
     */
    @Transaction
    fun upsert(usageHours: UsageHours) {
        val id = insert(usageHours)
        if (id == -1L) {
            update(usageHours)
        }
    }
}
