/*
 * Stores, changes, removes and looks up ProfileSetting rows, each addressed by a user profile and
 * a setting name, on a RoomDatabase. The constructor compiles an insert adapter, an update adapter
 * and a shared delete against the given database. Each write binds its values into one of these
 * and runs it inside its own transaction on __db. upsert wraps the interface's default logic in
 * one transaction. find binds the key into a pooled query and reads at most the first row.
 */
package in.miriren.tvusagelambass.database;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

@SuppressWarnings("unchecked")
public final class ProfileSettingDao_Impl implements ProfileSettingDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<ProfileSetting> __insertionAdapterOfProfileSetting;

  private final EntityDeletionOrUpdateAdapter<ProfileSetting> __updateAdapterOfProfileSetting;

  /**
   * acquire lends out one compiled delete statement, which has to come back through release so
   * later deletes can reuse it.
   */
  private final SharedSQLiteStatement __preparedStmtOfDelete;

  public ProfileSettingDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfProfileSetting = new EntityInsertionAdapter<ProfileSetting>(__db) {
      @Override
      public String createQuery() {
        // OR IGNORE turns a conflicting insert into a no-op that keeps the stored value, and
        // insert then gets -1 instead of a row id.
        return "INSERT OR IGNORE INTO `ProfileSetting` (`UserProfile`,`Name`,`Value`) VALUES (?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ProfileSetting value) {
        // Slot order must follow the column list in createQuery: 1 UserProfile, 2 name, 3 value.
        if (value.getUserProfile() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getUserProfile());
        }
        if (value.getName() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getName());
        }
        if (value.getValue() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getValue());
        }
      }
    };
    this.__updateAdapterOfProfileSetting = new EntityDeletionOrUpdateAdapter<ProfileSetting>(__db) {
      @Override
      public String createQuery() {
        // Rows are matched on UserProfile and name, so an update can change only value. If no row
        // matches, nothing is written.
        return "UPDATE OR REPLACE `ProfileSetting` SET `UserProfile` = ?,`Name` = ?,`Value` = ? WHERE `UserProfile` = ? AND `Name` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ProfileSetting value) {
        // Slots 1 to 3 fill the SET list and slots 4 and 5 the WHERE clause, all read from the
        // same object.
        if (value.getUserProfile() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getUserProfile());
        }
        if (value.getName() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getName());
        }
        if (value.getValue() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getValue());
        }
        if (value.getUserProfile() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getUserProfile());
        }
        if (value.getName() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getName());
        }
      }
    };
    this.__preparedStmtOfDelete = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM ProfileSetting where UserProfile = ? and Name = ?";
      }
    };
  }

  @Override
  public long insert(final ProfileSetting setting) {
    // Room check that throws when this blocking call is made from a coroutine context inherited
    // from a suspending transaction.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // The id is read before the commit; if anything throws first, setTransactionSuccessful is
      // skipped and endTransaction rolls the insert back.
      long _result = __insertionAdapterOfProfileSetting.insertAndReturnId(setting);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(final ProfileSetting setting) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // handle returns the number of rows changed, but it is dropped here, so the caller cannot
      // tell a missing setting from an updated one.
      __updateAdapterOfProfileSetting.handle(setting);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void upsert(final ProfileSetting setting) {
    // The default upsert receives this DAO, so any insert, update or find it makes through it
    // nests inside this transaction and commits only with it.
    __db.beginTransaction();
    try {
      ProfileSettingDao.DefaultImpls.upsert(this, setting);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final String userProfile, final String name) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDelete.acquire();
    int _argIndex = 1;
    // A null argument binds NULL, and UserProfile = NULL is never true in SQL, so nothing is
    // deleted; the same holds for name.
    if (userProfile == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, userProfile);
    }
    _argIndex = 2;
    if (name == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, name);
    }
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      // Released in finally after the transaction ends, so the shared statement goes back even
      // when the delete throws.
      __preparedStmtOfDelete.release(_stmt);
    }
  }

  @Override
  public ProfileSetting find(final String userProfile, final String name) {
    final String _sql = "SELECT * FROM ProfileSetting where UserProfile = ? and Name = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    if (userProfile == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, userProfile);
    }
    _argIndex = 2;
    if (name == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, name);
    }
    __db.assertNotSuspendingTransaction();
    // false keeps the cursor as returned rather than copying it, and null passes no cancellation
    // signal.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Columns are found by name, and a missing column throws rather than reading the wrong
      // index.
      final int _cursorIndexOfUserProfile = CursorUtil.getColumnIndexOrThrow(_cursor, "UserProfile");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "Name");
      final int _cursorIndexOfValue = CursorUtil.getColumnIndexOrThrow(_cursor, "Value");
      final ProfileSetting _result;
      // Only the first row is read; find(p, PROFILE_SETTING_NAME_PIN) gives that profile's PIN
      // setting, or null when none is stored.
      if (_cursor.moveToFirst()) {
        _result = new ProfileSetting(_cursor.getString(_cursorIndexOfUserProfile),
            _cursor.getString(_cursorIndexOfName), _cursor.getString(_cursorIndexOfValue));
      } else {
        _result = null;
      }
      return _result;
    } finally {
      // Both are freed on every path, including when reading a column throws.
      _cursor.close();
      _statement.release();
    }
  }
}
