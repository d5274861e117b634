/*
 * Writes and reads ScreenTime rows, each tying a user profile and a package name to a millisecond
 * count, on a RoomDatabase. The constructor compiles an insert adapter, an update adapter and a
 * shared delete statement. Writes bind into these inside their own transaction on __db. upsert
 * wraps the interface's default logic, which is passed this DAO, in one transaction. find reads at
 * most the first matching row into a new ScreenTime and frees its cursor and pooled query before
 * returning.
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
public final class ScreenTimeDao_Impl implements ScreenTimeDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<ScreenTime> __insertionAdapterOfScreenTime;

  private final EntityDeletionOrUpdateAdapter<ScreenTime> __updateAdapterOfScreenTime;

  private final SharedSQLiteStatement __preparedStmtOfDelete;

  public ScreenTimeDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfScreenTime = new EntityInsertionAdapter<ScreenTime>(__db) {
      @Override
      public String createQuery() {
        // A conflicting insert is ignored, so the stored TimeInMillis stays as it was and insert
        // returns -1 instead of a row id.
        return "INSERT OR IGNORE INTO `ScreenTime` (`UserProfile`,`PackageName`,`TimeInMillis`) VALUES (?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ScreenTime value) {
        if (value.getUserProfile() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getUserProfile());
        }
        if (value.getPackageName() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getPackageName());
        }
        // TimeInMillis is a primitive long, so it is always bound and never NULL.
        stmt.bindLong(3, value.getTimeInMillis());
      }
    };
    this.__updateAdapterOfScreenTime = new EntityDeletionOrUpdateAdapter<ScreenTime>(__db) {
      @Override
      public String createQuery() {
        // Matching is on UserProfile and PackageName. TimeInMillis is overwritten with the
        // given value, not added to it.
        return "UPDATE OR REPLACE `ScreenTime` SET `UserProfile` = ?,`PackageName` = ?,`TimeInMillis` = ? WHERE `UserProfile` = ? AND `PackageName` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ScreenTime value) {
        // Slots 1 to 3 feed SET and slots 4 and 5 the WHERE clause; the time is bound once, since
        // it is not part of the match.
        if (value.getUserProfile() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getUserProfile());
        }
        if (value.getPackageName() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getPackageName());
        }
        stmt.bindLong(3, value.getTimeInMillis());
        if (value.getUserProfile() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getUserProfile());
        }
        if (value.getPackageName() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getPackageName());
        }
      }
    };
    this.__preparedStmtOfDelete = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM ScreenTime where UserProfile = ? and PackageName = ?";
      }
    };
  }

  @Override
  public long insert(final ScreenTime screenTime) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // If anything throws before setTransactionSuccessful, endTransaction rolls the insert back.
      long _result = __insertionAdapterOfScreenTime.insertAndReturnId(screenTime);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(final ScreenTime screenTime) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // handle's count of changed rows is dropped, so updating a pair that has no row is silent;
      // it does not insert one.
      __updateAdapterOfScreenTime.handle(screenTime);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void upsert(final ScreenTime screenTime) {
    __db.beginTransaction();
    try {
      // The default upsert receives this DAO, so the calls it makes through it share this
      // transaction and commit or roll back together.
      ScreenTimeDao.DefaultImpls.upsert(this, screenTime);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final String userProfile, final String packageName) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDelete.acquire();
    int _argIndex = 1;
    // A null userProfile or packageName binds NULL, which never equals a stored value in SQL, so
    // nothing is deleted.
    if (userProfile == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, userProfile);
    }
    _argIndex = 2;
    if (packageName == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, packageName);
    }
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      // The statement goes back to the shared pool only after endTransaction, and it does so even
      // when executeUpdateDelete throws.
      __preparedStmtOfDelete.release(_stmt);
    }
  }

  @Override
  public ScreenTime find(final String userProfile, final String packageName) {
    final String _sql = "SELECT * FROM ScreenTime where UserProfile = ? and PackageName = ?";
    // 2 is the placeholder count and must match the question marks in _sql.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    if (userProfile == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, userProfile);
    }
    _argIndex = 2;
    if (packageName == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, packageName);
    }
    __db.assertNotSuspendingTransaction();
    // false leaves the cursor uncopied, and null passes no cancellation signal.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfUserProfile = CursorUtil.getColumnIndexOrThrow(_cursor, "UserProfile");
      final int _cursorIndexOfPackageName = CursorUtil.getColumnIndexOrThrow(_cursor, "PackageName");
      final int _cursorIndexOfTimeInMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "TimeInMillis");
      final ScreenTime _result;
      // A stored row (p, pkg.a, 90000) comes back as new ScreenTime(p, pkg.a, 90000); with no row,
      // find returns null.
      if (_cursor.moveToFirst()) {
        _result = new ScreenTime(_cursor.getString(_cursorIndexOfUserProfile),
            _cursor.getString(_cursorIndexOfPackageName), _cursor.getLong(_cursorIndexOfTimeInMillis));
      } else {
        _result = null;
      }
      return _result;
    } finally {
      // Closed and released in finally, so the pooled query is reused even after a failed read.
      _cursor.close();
      _statement.release();
    }
  }
}
