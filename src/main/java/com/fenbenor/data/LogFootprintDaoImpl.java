/*
 * Writes, deletes and lists FootprintTracker.Footprint records in the LogFootprint table. The
 * constructor's two adapters share the database handle and the date converter. The insert adapter
 * binds eight values, including two Date fields converted to nullable longs, and the delete
 * adapter binds the uuid as pk. insertFootprint and deleteFootprint each wrap one adapter call in
 * a transaction, and listFootprints reads every row into a new Footprint using the same column
 * names.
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

public class LogFootprintDaoImpl implements FootprintTracker.FootprintDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter __insertionAdapterOfFootprint;

  private final EntityDeletionOrUpdateAdapter __deletionAdapterOfFootprint;

  private final ConversionsKt __dateConverter = new ConversionsKt();

  public LogFootprintDaoImpl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfFootprint = new EntityInsertionAdapter<FootprintTracker.Footprint>(__db) {
      @Override
      public String createQuery() {
        // Columns do not share the field names: shopId goes to sid, isLoggedIn to isVip, accountId
        // to role, title to scene, and the enter and leave times to beginAt and endAt.
        // listFootprints must use the same pairs.
        return "INSERT OR ABORT INTO `LogFootprint`(`pk`,`did`,`sid`,`isVip`,`role`,`scene`,`beginAt`,`endAt`) VALUES (?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, FootprintTracker.Footprint value) {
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
        stmt.bindLong(3, value.getShopId());
        // isLoggedIn is stored as 1 or 0 and read back as true for any non-zero value.
        final int _tmp;
        _tmp = value.isLoggedIn() ? 1 : 0;
        stmt.bindLong(4, (long) _tmp);
        stmt.bindLong(5, value.getAccountId());
        if (value.getTitle() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getTitle());
        }
        // enterTime and leaveTime are converted separately, so either may be NULL on its own. For
        // example, a footprint whose leaveTime converts to null binds NULL at position 8 while
        // beginAt still holds a value.
        final Long _tmp_1;
        _tmp_1 = __dateConverter.dateToLong(value.getEnterTime());
        if (_tmp_1 == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindLong(7, _tmp_1.longValue());
        }
        final Long _tmp_2;
        _tmp_2 = __dateConverter.dateToLong(value.getLeaveTime());
        if (_tmp_2 == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindLong(8, _tmp_2.longValue());
        }
      }
    };
    this.__deletionAdapterOfFootprint = new EntityDeletionOrUpdateAdapter<FootprintTracker.Footprint>(__db) {
      @Override
      public String createQuery() {
        // Matching is by pk alone; a null uuid binds NULL and removes no row.
        return "DELETE FROM `LogFootprint` WHERE `pk` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, FootprintTracker.Footprint value) {
        if (value.getUuid() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getUuid());
        }
      }
    };
  }

  @Override
  public void insertFootprint(FootprintTracker.Footprint footprint) {
    // Any exception from insert skips setTransactionSuccessful, so endTransaction in finally rolls
    // back instead of committing.
    __db.beginTransaction();
    try {
      __insertionAdapterOfFootprint.insert(footprint);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteFootprint(FootprintTracker.Footprint footprint) {
    __db.beginTransaction();
    try {
      // Deleting a footprint that is not stored is not an error, because the removed-row count is
      // dropped.
      __deletionAdapterOfFootprint.handle(footprint);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<FootprintTracker.Footprint> listFootprints() {
    // Rows come back in SQLite's own order because there is no ORDER BY; no rows gives an empty
    // list.
    final String _sql = "select * from LogFootprint";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final Cursor _cursor = __db.query(_statement);
    try {
      // Each lookup throws IllegalArgumentException if its column is missing, before any Footprint
      // is created. The finally block still closes the cursor and releases the pooled query.
      final int _cursorIndexOfUuid = _cursor.getColumnIndexOrThrow("pk");
      final int _cursorIndexOfDeviceId = _cursor.getColumnIndexOrThrow("did");
      final int _cursorIndexOfShopId = _cursor.getColumnIndexOrThrow("sid");
      final int _cursorIndexOfIsLoggedIn = _cursor.getColumnIndexOrThrow("isVip");
      final int _cursorIndexOfAccountId = _cursor.getColumnIndexOrThrow("role");
      final int _cursorIndexOfTitle = _cursor.getColumnIndexOrThrow("scene");
      final int _cursorIndexOfEnterTime = _cursor.getColumnIndexOrThrow("beginAt");
      final int _cursorIndexOfLeaveTime = _cursor.getColumnIndexOrThrow("endAt");
      final List<FootprintTracker.Footprint> _result = new ArrayList<FootprintTracker.Footprint>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final FootprintTracker.Footprint _item;
        _item = new FootprintTracker.Footprint();
        final String _tmpUuid;
        _tmpUuid = _cursor.getString(_cursorIndexOfUuid);
        _item.setUuid(_tmpUuid);
        final String _tmpDeviceId;
        _tmpDeviceId = _cursor.getString(_cursorIndexOfDeviceId);
        _item.setDeviceId(_tmpDeviceId);
        final int _tmpShopId;
        // sid, isVip and role are read with getInt without null checks, so a NULL in any of them
        // becomes 0, or false for isVip.
        _tmpShopId = _cursor.getInt(_cursorIndexOfShopId);
        _item.setShopId(_tmpShopId);
        final boolean _tmpIsLoggedIn;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfIsLoggedIn);
        _tmpIsLoggedIn = _tmp != 0;
        _item.setLoggedIn(_tmpIsLoggedIn);
        final int _tmpAccountId;
        _tmpAccountId = _cursor.getInt(_cursorIndexOfAccountId);
        _item.setAccountId(_tmpAccountId);
        final String _tmpTitle;
        _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
        _item.setTitle(_tmpTitle);
        final Date _tmpEnterTime;
        final Long _tmp_1;
        // Each time column is checked for NULL before getLong, so an unset time stays null rather
        // than becoming 0.
        if (_cursor.isNull(_cursorIndexOfEnterTime)) {
          _tmp_1 = null;
        } else {
          _tmp_1 = _cursor.getLong(_cursorIndexOfEnterTime);
        }
        _tmpEnterTime = __dateConverter.longToDate(_tmp_1);
        _item.setEnterTime(_tmpEnterTime);
        final Date _tmpLeaveTime;
        final Long _tmp_2;
        if (_cursor.isNull(_cursorIndexOfLeaveTime)) {
          _tmp_2 = null;
        } else {
          _tmp_2 = _cursor.getLong(_cursorIndexOfLeaveTime);
        }
        _tmpLeaveTime = __dateConverter.longToDate(_tmp_2);
        _item.setLeaveTime(_tmpLeaveTime);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
