/*
 * Persists EcClickLogger.EcClickEntry records in the LogEc table and reads them back. Two adapters
 * built in the constructor share the database handle and date converter. The insert adapter binds
 * twelve values in the order of its column list, and the delete adapter binds only the uuid as pk.
 * insertClick and deleteClick wrap their adapter call in a transaction that rolls back if it
 * throws, and listClicks rebuilds one entry per row.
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

public class LogEcDaoImpl implements EcClickLogger.EcClickDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter __insertionAdapterOfEcClickEntry;

  private final EntityDeletionOrUpdateAdapter __deletionAdapterOfEcClickEntry;

  /**
   * Used both when binding createdAt on insert and when reading showAt back in listClicks, keeping
   * the two conversions paired.
   */
  private final ConversionsKt __dateConverter = new ConversionsKt();

  public LogEcDaoImpl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfEcClickEntry = new EntityInsertionAdapter<EcClickLogger.EcClickEntry>(__db) {
      @Override
      public String createQuery() {
        // Bind positions 1 to 12 follow this column list, so adding or moving a column means
        // updating both this string and every index in bind.
        return "INSERT OR ABORT INTO `LogEc`(`pk`,`deviceId`,`sid`,`key`,`didJump`,`didSearch`,`numIId`,`title`,`itemUrl`,`clickAt`,`showAge`,`showAt`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, EcClickLogger.EcClickEntry value) {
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
        stmt.bindLong(3, value.getSid());
        if (value.getKey() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getKey());
        }
        // SQLite has no boolean type, so isJump and isSearch are stored as 1 or 0; listClicks
        // turns any non-zero value back into true.
        final int _tmp;
        _tmp = value.isJump() ? 1 : 0;
        stmt.bindLong(5, (long) _tmp);
        final int _tmp_1;
        _tmp_1 = value.isSearch() ? 1 : 0;
        stmt.bindLong(6, (long) _tmp_1);
        stmt.bindLong(7, value.getNumIid());
        if (value.getTitle() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.getTitle());
        }
        if (value.getItemUrl() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.getItemUrl());
        }
        // clickAt and showAge are plain long fields bound directly, unlike createdAt, which goes
        // through the converter and may be NULL.
        stmt.bindLong(10, value.getClickAt());
        stmt.bindLong(11, value.getShowAge());
        // The entity's createdAt is stored in the showAt column rather than one named after it;
        // listClicks reads showAt back into setCreatedAt.
        final Long _tmp_2;
        _tmp_2 = __dateConverter.dateToLong(value.getCreatedAt());
        if (_tmp_2 == null) {
          stmt.bindNull(12);
        } else {
          stmt.bindLong(12, _tmp_2.longValue());
        }
      }
    };
    this.__deletionAdapterOfEcClickEntry = new EntityDeletionOrUpdateAdapter<EcClickLogger.EcClickEntry>(__db) {
      @Override
      public String createQuery() {
        // A null uuid binds NULL, which matches no row because pk = NULL is never true in SQL.
        return "DELETE FROM `LogEc` WHERE `pk` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, EcClickLogger.EcClickEntry value) {
        if (value.getUuid() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getUuid());
        }
      }
    };
  }

  @Override
  public void insertClick(EcClickLogger.EcClickEntry clickRecord) {
    // Commits only when insert returns. A constraint conflict under OR ABORT throws, skipping
    // setTransactionSuccessful so endTransaction rolls back.
    __db.beginTransaction();
    try {
      __insertionAdapterOfEcClickEntry.insert(clickRecord);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteClick(EcClickLogger.EcClickEntry clickRecord) {
    __db.beginTransaction();
    try {
      // A record whose uuid matches no row removes nothing and raises no error, because the count
      // that handle returns is discarded.
      __deletionAdapterOfEcClickEntry.handle(clickRecord);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<EcClickLogger.EcClickEntry> listClicks() {
    // There is no ORDER BY, so row order is up to SQLite; an empty table yields an empty list.
    final String _sql = "select * from LogEc";
    // The pooled query must be released after the cursor is closed. The finally block does this
    // even when a column lookup throws.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfUuid = _cursor.getColumnIndexOrThrow("pk");
      final int _cursorIndexOfDeviceId = _cursor.getColumnIndexOrThrow("deviceId");
      final int _cursorIndexOfSid = _cursor.getColumnIndexOrThrow("sid");
      final int _cursorIndexOfKey = _cursor.getColumnIndexOrThrow("key");
      final int _cursorIndexOfIsJump = _cursor.getColumnIndexOrThrow("didJump");
      final int _cursorIndexOfIsSearch = _cursor.getColumnIndexOrThrow("didSearch");
      final int _cursorIndexOfNumIid = _cursor.getColumnIndexOrThrow("numIId");
      final int _cursorIndexOfTitle = _cursor.getColumnIndexOrThrow("title");
      final int _cursorIndexOfItemUrl = _cursor.getColumnIndexOrThrow("itemUrl");
      final int _cursorIndexOfClickAt = _cursor.getColumnIndexOrThrow("clickAt");
      final int _cursorIndexOfShowAge = _cursor.getColumnIndexOrThrow("showAge");
      final int _cursorIndexOfShowAt = _cursor.getColumnIndexOrThrow("showAt");
      // Sized from getCount so the list does not grow while rows are added.
      final List<EcClickLogger.EcClickEntry> _result = new ArrayList<EcClickLogger.EcClickEntry>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final EcClickLogger.EcClickEntry _item;
        _item = new EcClickLogger.EcClickEntry();
        final String _tmpUuid;
        _tmpUuid = _cursor.getString(_cursorIndexOfUuid);
        _item.setUuid(_tmpUuid);
        final String _tmpDeviceId;
        _tmpDeviceId = _cursor.getString(_cursorIndexOfDeviceId);
        _item.setDeviceId(_tmpDeviceId);
        final int _tmpSid;
        // Numeric columns are read without null checks, so a NULL in sid, numIId, clickAt or
        // showAge comes back as 0.
        _tmpSid = _cursor.getInt(_cursorIndexOfSid);
        _item.setSid(_tmpSid);
        final String _tmpKey;
        _tmpKey = _cursor.getString(_cursorIndexOfKey);
        _item.setKey(_tmpKey);
        final boolean _tmpIsJump;
        final int _tmp;
        // For example, a stored didJump of 1 gives 1 != 0, so setJump(true) is called; a stored 0
        // gives false.
        _tmp = _cursor.getInt(_cursorIndexOfIsJump);
        _tmpIsJump = _tmp != 0;
        _item.setJump(_tmpIsJump);
        final boolean _tmpIsSearch;
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfIsSearch);
        _tmpIsSearch = _tmp_1 != 0;
        _item.setSearch(_tmpIsSearch);
        final long _tmpNumIid;
        _tmpNumIid = _cursor.getLong(_cursorIndexOfNumIid);
        _item.setNumIid(_tmpNumIid);
        final String _tmpTitle;
        _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
        _item.setTitle(_tmpTitle);
        final String _tmpItemUrl;
        _tmpItemUrl = _cursor.getString(_cursorIndexOfItemUrl);
        _item.setItemUrl(_tmpItemUrl);
        final long _tmpClickAt;
        _tmpClickAt = _cursor.getLong(_cursorIndexOfClickAt);
        _item.setClickAt(_tmpClickAt);
        final long _tmpShowAge;
        _tmpShowAge = _cursor.getLong(_cursorIndexOfShowAge);
        _item.setShowAge(_tmpShowAge);
        final Date _tmpCreatedAt;
        final Long _tmp_2;
        // NULL is tested before getLong, which would otherwise turn an absent showAt into 0 and
        // pass a real number to longToDate.
        if (_cursor.isNull(_cursorIndexOfShowAt)) {
          _tmp_2 = null;
        } else {
          _tmp_2 = _cursor.getLong(_cursorIndexOfShowAt);
        }
        _tmpCreatedAt = __dateConverter.longToDate(_tmp_2);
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
