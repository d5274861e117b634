/*
 * Room access to ExcludedApp rows. Lookups default to the "default" profile, and upsert combines
 * an ignoring insert with an update.
 */
package `in`.miriren.tvusagelambass.database

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Update

@Dao
interface ExcludedAppDao {
    @Query("select * from ExcludedApp where UserProfile = :userProfile and PackageName = :packageName")
    fun find(userProfile: String = "default", packageName: String): ExcludedApp?

    @Query("select * from ExcludedApp where UserProfile = :userProfile")
    fun findAll(userProfile: String): List<ExcludedApp>

    @Insert(onConflict = OnConflictStrategy.IGNORE)
    fun insert(excludedApp: ExcludedApp): Long

    @Update(onConflict = OnConflictStrategy.REPLACE)
    fun update(excludedApp: ExcludedApp)

    @Delete
    fun delete(excludedApp: ExcludedApp)

    @Transaction
    fun upsert(excludedApp: ExcludedApp) {
        // With IGNORE, insert returns -1 when the profile and package key already exists. In that
        // case the row is rewritten, inside a single transaction.
        val id = insert(excludedApp)
        if (id == -1L) {
            update(excludedApp)
        }
    }
}
