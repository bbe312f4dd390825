/*
 * Stores, removes and reads ApiLogger.ApiLogEntry rows in the LogApi table of the given Room
 * database. The constructor builds two statement adapters that share the database handle and the
 * date converter. One binds every entry field to the nine-column insert, and the other binds only
 * the uuid to a delete by pk. insertLog and deleteLog each run their adapter inside a transaction,
 * and listLogs maps every row back into a new entry using the same column names and converter.
 */
package com.fenbenor.data;

import android.arch.persistence.db.SupportSQLiteStatement;
import android.arch.persistence.room.EntityDeletionOrUpdateAdapter;
import android.arch.persistence.room.EntityInsertionAdapter;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomSQLiteQuery;
import android.database.Cursor;

import com.fenbenor.extension.ConversionsKt;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class LogApiDaoImpl implements ApiLogger.ApiLogDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter __insertionAdapterOfApiLogEntry;

  /**
   * Shared by the insert binder and listLogs, so Date fields are written and read back through the
   * same dateToLong and longToDate pair.
   */
  private final ConversionsKt __dateConverter = new ConversionsKt();

  private final EntityDeletionOrUpdateAdapter __deletionAdapterOfApiLogEntry;

  public LogApiDaoImpl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfApiLogEntry = new EntityInsertionAdapter<ApiLogger.ApiLogEntry>(__db) {
      @Override
      public String createQuery() {
        // The column list fixes bind positions 1 to 9. OR ABORT means a constraint conflict fails
        // the statement and throws instead of replacing the row, which leaves insertLog's
        // transaction unmarked so it rolls back.
        return "INSERT OR ABORT INTO `LogApi`(`pk`,`did`,`method`,`api`,`ip`,`status`,`rtt`,`stt`,`startAt`) VALUES (?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ApiLogger.ApiLogEntry value) {
        // A null uuid, device id, method, api or ip is bound as SQL NULL.
        if (value.getUuid() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getUuid());
        }
        if (value.getDeviceId() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getDeviceId());
        }
        if (value.getMethod() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getMethod());
        }
        if (value.getApi() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getApi());
        }
        if (value.getIp() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getIp());
        }
        // Field names and column names differ here: code goes to status, duration to rtt and count
        // to stt. listLogs relies on the same pairing when it reads them back.
        stmt.bindLong(6, value.getCode());
        stmt.bindLong(7, value.getDuration());
        stmt.bindLong(8, value.getCount());
        // dateToLong can yield null, and that case is bound as NULL, so a createdAt that converts
        // to null leaves startAt empty and listLogs later hands null to longToDate.
        final Long _tmp;
        _tmp = __dateConverter.dateToLong(value.getCreatedAt());
        if (_tmp == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindLong(9, _tmp.longValue());
        }
      }
    };
    this.__deletionAdapterOfApiLogEntry = new EntityDeletionOrUpdateAdapter<ApiLogger.ApiLogEntry>(__db) {
      @Override
      public String createQuery() {
        // Only pk is bound. An entry with a null uuid binds NULL and, because pk = NULL is never
        // true in SQL, deletes nothing; a uuid with no matching row also deletes nothing and
        // raises no error.
        return "DELETE FROM `LogApi` WHERE `pk` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ApiLogger.ApiLogEntry value) {
        if (value.getUuid() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getUuid());
        }
      }
    };
  }

  @Override
  public void insertLog(ApiLogger.ApiLogEntry log) {
    // If insert throws, setTransactionSuccessful is skipped and endTransaction in finally rolls
    // the work back instead of committing.
    __db.beginTransaction();
    try {
      __insertionAdapterOfApiLogEntry.insert(log);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteLog(ApiLogger.ApiLogEntry log) {
    __db.beginTransaction();
    try {
      __deletionAdapterOfApiLogEntry.handle(log);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<ApiLogger.ApiLogEntry> listLogs() {
    // There is no ORDER BY, so the list follows whatever order SQLite returns rows in; an empty
    // table gives an empty list.
    final String _sql = "select * from LogApi";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfUuid = _cursor.getColumnIndexOrThrow("pk");
      final int _cursorIndexOfDeviceId = _cursor.getColumnIndexOrThrow("did");
      final int _cursorIndexOfMethod = _cursor.getColumnIndexOrThrow("method");
      final int _cursorIndexOfApi = _cursor.getColumnIndexOrThrow("api");
      final int _cursorIndexOfIp = _cursor.getColumnIndexOrThrow("ip");
      final int _cursorIndexOfCode = _cursor.getColumnIndexOrThrow("status");
      final int _cursorIndexOfDuration = _cursor.getColumnIndexOrThrow("rtt");
      final int _cursorIndexOfCount = _cursor.getColumnIndexOrThrow("stt");
      final int _cursorIndexOfCreatedAt = _cursor.getColumnIndexOrThrow("startAt");
      final List<ApiLogger.ApiLogEntry> _result = new ArrayList<ApiLogger.ApiLogEntry>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final ApiLogger.ApiLogEntry _item;
        _item = new ApiLogger.ApiLogEntry();
        final String _tmpUuid;
        _tmpUuid = _cursor.getString(_cursorIndexOfUuid);
        _item.setUuid(_tmpUuid);
        final String _tmpDeviceId;
        _tmpDeviceId = _cursor.getString(_cursorIndexOfDeviceId);
        _item.setDeviceId(_tmpDeviceId);
        final String _tmpMethod;
        _tmpMethod = _cursor.getString(_cursorIndexOfMethod);
        _item.setMethod(_tmpMethod);
        final String _tmpApi;
        _tmpApi = _cursor.getString(_cursorIndexOfApi);
        _item.setApi(_tmpApi);
        final String _tmpIp;
        _tmpIp = _cursor.getString(_cursorIndexOfIp);
        _item.setIp(_tmpIp);
        final int _tmpCode;
        _tmpCode = _cursor.getInt(_cursorIndexOfCode);
        _item.setCode(_tmpCode);
        final long _tmpDuration;
        _tmpDuration = _cursor.getLong(_cursorIndexOfDuration);
        _item.setDuration(_tmpDuration);
        final int _tmpCount;
        _tmpCount = _cursor.getInt(_cursorIndexOfCount);
        _item.setCount(_tmpCount);
        final Date _tmpCreatedAt;
        final Long _tmp;
        // startAt is tested for NULL first because getLong would turn NULL into 0, which would
        // then reach longToDate as a real value instead of an absent one.
        if (_cursor.isNull(_cursorIndexOfCreatedAt)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getLong(_cursorIndexOfCreatedAt);
        }
        _tmpCreatedAt = __dateConverter.longToDate(_tmp);
        _item.setCreatedAt(_tmpCreatedAt);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
