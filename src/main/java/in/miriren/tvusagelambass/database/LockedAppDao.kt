/*
 * Room access to LockedApp rows, which a lock check can query for each profile and package. upsert
 * writes a row whether or not it already exists.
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
interface LockedAppDao {
    @Query("select * from LockedApp where UserProfile = :userProfile and PackageName = :packageName")
    fun find(userProfile: String = "default", packageName: String): LockedApp?

    @Query("select * from LockedApp where UserProfile = :userProfile")
    fun findAll(userProfile: String): List<LockedApp>

    @Insert(onConflict = OnConflictStrategy.IGNORE)
    fun insert(lockedApp: LockedApp): Long

    @Update(onConflict = OnConflictStrategy.REPLACE)
    fun update(lockedApp: LockedApp)

    @Delete
    fun delete(lockedApp: LockedApp)

    @Transaction
    fun upsert(lockedApp: LockedApp) {
        // If the insert returns -1 the key is already present, so the update runs instead. The
        // transaction keeps both steps atomic.
        val id = insert(lockedApp)
        if (id == -1L) {
            update(lockedApp)
        }
    }
}
