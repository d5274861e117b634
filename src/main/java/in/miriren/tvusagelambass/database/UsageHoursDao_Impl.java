/*
 * Stores time windows per user profile and package as UsageHours rows, each a start and an end in
 * milliseconds, on a RoomDatabase. A single row is addressed by all four values, so delete and
 * find need the exact window, while findAll returns every window for a profile and package pair.
 * The constructor compiles an insert adapter, an update adapter and a shared delete. Writes run in
 * their own transactions on __db, and upsert wraps the interface's default logic, given this DAO,
 * in one transaction. Reads bind into pooled queries and free their cursor and query before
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

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("unchecked")
public final class UsageHoursDao_Impl implements UsageHoursDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<UsageHours> __insertionAdapterOfUsageHours;

  private final EntityDeletionOrUpdateAdapter<UsageHours> __updateAdapterOfUsageHours;

  private final SharedSQLiteStatement __preparedStmtOfDelete;

  public UsageHoursDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfUsageHours = new EntityInsertionAdapter<UsageHours>(__db) {
      @Override
      public String createQuery() {
        // OR IGNORE drops an insert that conflicts with a stored row, and insert then returns -1
        // instead of a row id.
        return "INSERT OR IGNORE INTO `UsageHours` (`UserProfile`,`PackageName`,`StartTimeInMillis`,`EndTimeInMillis`) VALUES (?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, UsageHours value) {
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
        // Start and end are bound as given with no check between them, so a start later than the
        // end is stored unchanged.
        stmt.bindLong(3, value.getStartTimeInMillis());
        stmt.bindLong(4, value.getEndTimeInMillis());
      }
    };
    this.__updateAdapterOfUsageHours = new EntityDeletionOrUpdateAdapter<UsageHours>(__db) {
      @Override
      public String createQuery() {
        return "UPDATE OR REPLACE `UsageHours` SET `UserProfile` = ?,`PackageName` = ?,`StartTimeInMillis` = ?,`EndTimeInMillis` = ? WHERE `UserProfile` = ? AND `PackageName` = ? AND `StartTimeInMillis` = ? AND `EndTimeInMillis` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, UsageHours value) {
        // Slots 5 to 8 repeat slots 1 to 4 from the same object, so the row updated is the one
        // already holding these exact four values.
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
        stmt.bindLong(3, value.getStartTimeInMillis());
        stmt.bindLong(4, value.getEndTimeInMillis());
        if (value.getUserProfile() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getUserProfile());
        }
        if (value.getPackageName() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getPackageName());
        }
        stmt.bindLong(7, value.getStartTimeInMillis());
        stmt.bindLong(8, value.getEndTimeInMillis());
      }
    };
    this.__preparedStmtOfDelete = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM UsageHours where UserProfile = ? and PackageName = ? and StartTimeInMillis = ? and EndTimeInMillis = ?";
      }
    };
  }

  @Override
  public long insert(final UsageHours usageHours) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // A throw before setTransactionSuccessful makes endTransaction roll the insert back.
      long _result = __insertionAdapterOfUsageHours.insertAndReturnId(usageHours);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(final UsageHours usageHours) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // The changed-row count from handle is dropped; a window that is not stored stays absent and
      // is not inserted.
      __updateAdapterOfUsageHours.handle(usageHours);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void upsert(final UsageHours usageHours) {
    __db.beginTransaction();
    try {
      // The default upsert gets this DAO, so every call it makes through it joins this
      // transaction.
      UsageHoursDao.DefaultImpls.upsert(this, usageHours);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final String userProfile, final String packageName,
      final long startTimeInMillis, final long endTimeInMillis) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDelete.acquire();
    int _argIndex = 1;
    // Null strings bind NULL, and a comparison with NULL is never true in SQL, so such a delete
    // removes nothing.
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
    // Both times must equal the stored values exactly to the millisecond.
    _argIndex = 3;
    _stmt.bindLong(_argIndex, startTimeInMillis);
    _argIndex = 4;
    _stmt.bindLong(_argIndex, endTimeInMillis);
    __db.beginTransaction();
    try {
      // The number of removed rows is not passed back to the caller.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      // The shared statement is released in finally after endTransaction, so it returns even when
      // the delete fails.
      __preparedStmtOfDelete.release(_stmt);
    }
  }

  @Override
  public UsageHours find(final String userProfile, final String packageName,
      final long startTimeInMillis, final long endTimeInMillis) {
    final String _sql = "SELECT * FROM UsageHours where UserProfile = ? and PackageName = ? and StartTimeInMillis = ? and EndTimeInMillis = ?";
    // 4 is the number of placeholders and must match the question marks in _sql.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 4);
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
    _argIndex = 3;
    // A row stored with start 1000 and end 5000 is found only by passing 1000 and 5000; passing
    // 1000 and 4999 gives null.
    _statement.bindLong(_argIndex, startTimeInMillis);
    _argIndex = 4;
    _statement.bindLong(_argIndex, endTimeInMillis);
    __db.assertNotSuspendingTransaction();
    // false keeps the cursor uncopied, and null passes no cancellation signal.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Each column is looked up by name; a missing column throws instead of reading a wrong
      // index.
      final int _cursorIndexOfUserProfile = CursorUtil.getColumnIndexOrThrow(_cursor, "UserProfile");
      final int _cursorIndexOfPackageName = CursorUtil.getColumnIndexOrThrow(_cursor, "PackageName");
      final int _cursorIndexOfStartTimeInMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "StartTimeInMillis");
      final int _cursorIndexOfEndTimeInMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "EndTimeInMillis");
      final UsageHours _result;
      // Only the first row is read; with no match the result is null.
      if (_cursor.moveToFirst()) {
        _result = new UsageHours(_cursor.getString(_cursorIndexOfUserProfile),
            _cursor.getString(_cursorIndexOfPackageName), _cursor.getLong(_cursorIndexOfStartTimeInMillis),
            _cursor.getLong(_cursorIndexOfEndTimeInMillis));
      } else {
        _result = null;
      }
      return _result;
    } finally {
      // Freed on every path, so the pooled query can be reused.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<UsageHours> findAll(final String userProfile, final String packageName) {
    final String _sql = "SELECT * FROM UsageHours where UserProfile = ? and PackageName = ?";
    // Two placeholders: UserProfile and PackageName. Every interval for that pair is returned.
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
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfUserProfile = CursorUtil.getColumnIndexOrThrow(_cursor, "UserProfile");
      final int _cursorIndexOfPackageName = CursorUtil.getColumnIndexOrThrow(_cursor, "PackageName");
      final int _cursorIndexOfStartTimeInMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "StartTimeInMillis");
      final int _cursorIndexOfEndTimeInMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "EndTimeInMillis");
      // Sized from the row count; with no matching row the list comes back empty, never null.
      final List<UsageHours> _result = new ArrayList<UsageHours>(_cursor.getCount());
      // moveToNext starts before the first row and visits each row once; without ORDER BY, the
      // order is whatever SQLite returns.
      while(_cursor.moveToNext()) {
        _result.add(new UsageHours(_cursor.getString(_cursorIndexOfUserProfile),
            _cursor.getString(_cursorIndexOfPackageName), _cursor.getLong(_cursorIndexOfStartTimeInMillis),
            _cursor.getLong(_cursorIndexOfEndTimeInMillis)));
      }
      return _result;
    } finally {
      // Closed and released even when building an entity throws.
      _cursor.close();
      _statement.release();
    }
  }
}
