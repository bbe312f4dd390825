package com.fenbenor.data;

import android.database.Cursor;

import com.fenbenor.extension.ConversionsKt;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Reads and writes ApiLogEntry rows in the LogApi table. Column names differ from property names:
 * pk holds uuid, did holds deviceId, status holds code, rtt holds duration, stt holds count and
 * startAt holds createdAt.
 */
public class LogApiDaoImpl implements ApiLogger.ApiLogDao {
  private final a.a.b.b.f_2 __db;

  private final a.a.b.b.c_2 __insertionAdapterOfApiLogEntry;

  private final ConversionsKt __dateConverter = new ConversionsKt();

  private final a.a.b.b.b_2 __deletionAdapterOfApiLogEntry;

  public LogApiDaoImpl(a.a.b.b.f_2 __db) {
    this.__db = __db;
    this.__insertionAdapterOfApiLogEntry = new a.a.b.b.c_2<ApiLogger.ApiLogEntry>(__db) {
      @Override
      public String c() {
        // A duplicate pk makes SQLite abort this statement with a constraint error rather than
        // replace the existing row.
        return "INSERT OR ABORT INTO `LogApi`(`pk`,`did`,`method`,`api`,`ip`,`status`,`rtt`,`stt`,`startAt`) VALUES (?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void a(a.a.b.a.f_2 stmt, ApiLogger.ApiLogEntry value) {
        if (value.getUuid() == null) {
          stmt.b(1);
        } else {
          stmt.a(1, value.getUuid());
        }
        if (value.getDeviceId() == null) {
          stmt.b(2);
        } else {
          stmt.a(2, value.getDeviceId());
        }
        if (value.getMethod() == null) {
          stmt.b(3);
        } else {
          stmt.a(3, value.getMethod());
        }
        if (value.getApi() == null) {
          stmt.b(4);
        } else {
          stmt.a(4, value.getApi());
        }
        if (value.getIp() == null) {
          stmt.b(5);
        } else {
          stmt.a(5, value.getIp());
        }
        // code, duration and count are bound directly, with no null branch.
        stmt.a(6, value.getCode());
        stmt.a(7, value.getDuration());
        stmt.a(8, value.getCount());
        final Long _tmp;
        // A null result from the converter is stored as SQL NULL in startAt.
        _tmp = __dateConverter.dateToLong(value.getCreatedAt());
        if (_tmp == null) {
          stmt.b(9);
        } else {
          stmt.a(9, _tmp.longValue());
        }
      }
    };
    this.__deletionAdapterOfApiLogEntry = new a.a.b.b.b_2<ApiLogger.ApiLogEntry>(__db) {
      @Override
      public String c() {
        return "DELETE FROM `LogApi` WHERE `pk` = ?";
      }

      @Override
      public void a(a.a.b.a.f_2 stmt, ApiLogger.ApiLogEntry value) {
        if (value.getUuid() == null) {
          stmt.b(1);
        } else {
          stmt.a(1, value.getUuid());
        }
      }
    };
  }

  @Override
  public void insertLog(ApiLogger.ApiLogEntry log) {
    __db.b();
    try {
      __insertionAdapterOfApiLogEntry.a(log);
      __db.j();
    } finally {
      __db.e();
    }
  }

  @Override
  public void deleteLog(ApiLogger.ApiLogEntry log) {
    __db.b();
    try {
      __deletionAdapterOfApiLogEntry.a(log);
      __db.j();
    } finally {
      __db.e();
    }
  }

  @Override
  public List<ApiLogger.ApiLogEntry> listLogs() {
    final String _sql = "select * from LogApi";
    final a.a.b.b.i _statement = a.a.b.b.i.b(_sql, 0);
    final Cursor _cursor = __db.a(_statement);
    try {
      // getColumnIndexOrThrow throws IllegalArgumentException for a missing column, so a schema
      // lacking any of these names fails before any row is read.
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
        // NULL is checked first so that a missing startAt reaches the converter as null rather
        // than as a number.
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
      // The cursor is closed on every exit, including when a column lookup throws.
      _cursor.close();
      _statement.b();
    }
  }
}
