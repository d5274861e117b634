/*
 * Room access to ScreenTime totals, keyed by profile and package. upsert overwrites a total rather
 * than adding to it.
 */
package `in`.miriren.tvusagelambass.database

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Update

@Dao
interface ScreenTimeDao {

    @Query("select * from ScreenTime where UserProfile = :userProfile and PackageName = :packageName")
    fun find(userProfile: String = "default", packageName: String): ScreenTime?

    @Insert(onConflict = OnConflictStrategy.IGNORE)
    fun insert(screenTime: ScreenTime): Long

    @Update(onConflict = OnConflictStrategy.REPLACE)
    fun update(screenTime: ScreenTime)

    @Query("delete from ScreenTime where UserProfile = :userProfile and PackageName = :packageName")
    fun delete(userProfile: String, packageName: String)

    @Transaction
    fun upsert(screenTime: ScreenTime) {
        // Insert is ignored when the key exists, giving -1. The update then stores the new
        // TimeInMillis in place of the old value.
        val id = insert(screenTime)
        if (id == -1L) {
            update(screenTime)
        }
    }
}
