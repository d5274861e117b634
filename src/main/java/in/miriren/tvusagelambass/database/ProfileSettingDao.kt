/*
 * Room access to per-profile named settings. find defaults to the "default" profile and delete
 * needs only the profile and name.
 */
package `in`.miriren.tvusagelambass.database

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Update

@Dao
interface ProfileSettingDao {
    @Query("select * from ProfileSetting where UserProfile = :userProfile and Name = :name")
    fun find(userProfile: String = "default", name: String): ProfileSetting?

    @Insert(onConflict = OnConflictStrategy.IGNORE)
    fun insert(profileSetting: ProfileSetting): Long

    @Update(onConflict = OnConflictStrategy.REPLACE)
    fun update(profileSetting: ProfileSetting)

    @Query("delete from ProfileSetting where UserProfile = :userProfile and Name = :name")
    fun delete(userProfile: String, name: String)

    @Transaction
    fun upsert(profileSetting: ProfileSetting) {
        // A -1 from the ignoring insert means the setting already exists. The update then replaces
        // its Value, all in one transaction.
        val id = insert(profileSetting)
        if (id == -1L) {
            update(profileSetting)
        }
    }
}
