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

/**
 * Room data-access object for the Msg table. Column names differ from property names: mid holds
 * version, msg_id holds name, category holds type, title holds code, content holds description,
 * url holds note, checked holds synced, create_at holds createdAt and expire_at holds updatedAt.
 */
public class SyncRecordDaoImpl extends SyncRecordDao {
    private final RoomDatabase database;

    private final EntityInsertionAdapter<SyncRecord> insertionAdapter;

    private final EntityDeletionOrUpdateAdapter<SyncRecord> deletionAdapter;

    private final EntityDeletionOrUpdateAdapter<SyncRecord> updateAdapter;

    private final ConversionsKt converter = new ConversionsKt();

    public SyncRecordDaoImpl(RoomDatabase database) {
        this.database = database;
        this.insertionAdapter = new EntityInsertionAdapter<SyncRecord>(database) {
            @Override
            public String createQuery() {
                // mid is AUTOINCREMENT: a version of 0 becomes NULL, so SQLite assigns the key.
                return "INSERT OR REPLACE INTO `Msg`(`mid`,`msg_id`,`category`,`title`,`content`,`url`,`checked`,`create_at`,`expire_at`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement statement, SyncRecord entity) {
                bindRecord(statement, entity);
            }
        };
        this.deletionAdapter = new EntityDeletionOrUpdateAdapter<SyncRecord>(database) {
            @Override
            public String createQuery() {
                return "DELETE FROM `Msg` WHERE `mid` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement statement, SyncRecord entity) {
                statement.bindLong(1, entity.getVersion());
            }
        };
        this.updateAdapter = new EntityDeletionOrUpdateAdapter<SyncRecord>(database) {
            @Override
            public String createQuery() {
                return "UPDATE OR ABORT `Msg` SET `mid` = ?,`msg_id` = ?,`category` = ?,`title` = ?,`content` = ?,`url` = ?,`checked` = ?,`create_at` = ?,`expire_at` = ? WHERE `mid` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement statement, SyncRecord entity) {
                bindRecord(statement, entity);
                statement.bindLong(10, entity.getVersion());
            }
        };
    }

    /**
     * Binds the nine columns in the order of the INSERT and UPDATE column lists.
     */
    private void bindRecord(SupportSQLiteStatement statement, SyncRecord entity) {
        statement.bindLong(1, entity.getVersion());
        statement.bindString(2, entity.getName());
        statement.bindString(3, entity.getType());
        statement.bindString(4, entity.getCode());
        statement.bindString(5, entity.getDescription());
        statement.bindString(6, entity.getNote());
        statement.bindLong(7, entity.getSynced() ? 1 : 0);
        final Long _tmpCreatedAt = converter.dateToLong(entity.getCreatedAt());
        if (_tmpCreatedAt == null) {
            statement.bindNull(8);
        } else {
            statement.bindLong(8, _tmpCreatedAt);
        }
        final Long _tmpUpdatedAt = converter.dateToLong(entity.getUpdatedAt());
        if (_tmpUpdatedAt == null) {
            statement.bindNull(9);
        } else {
            statement.bindLong(9, _tmpUpdatedAt);
        }
    }

    @Override
    public void save(final SyncRecord tsync) {
        this.database.beginTransaction();
        try {
            this.insertionAdapter.insert(tsync);
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
        }
    }

    @Override
    public void update(final SyncRecord tsync) {
        this.database.beginTransaction();
        try {
            this.updateAdapter.handle(tsync);
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
        }
    }

    @Override
    public void delete(final SyncRecord tsync) {
        this.database.beginTransaction();
        try {
            this.deletionAdapter.handle(tsync);
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
        }
    }

    /**
     * Unread (checked = 0) messages whose expiry is after the given time.
     */
    @Override
    public int countUpdatedSince(final Date updatedAt) {
        final String _sql = "select count(1) from Msg where checked=0 and expire_at>?";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        bindDate(_statement, 1, updatedAt);
        final Cursor _cursor = this.database.query(_statement);
        try {
            return _cursor.moveToFirst() ? _cursor.getInt(0) : 0;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    /**
     * Messages whose expiry is after the given time, newest first.
     */
    @Override
    public List<SyncRecord> findUpdatedSince(final Date updatedAt) {
        final String _sql = "select * from Msg where expire_at>? order by create_at desc, mid desc";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        bindDate(_statement, 1, updatedAt);
        return queryList(_statement);
    }

    /**
     * Messages of one category whose expiry is after the given time, newest first.
     */
    @Override
    public List<SyncRecord> findByTypeSince(final String type, final Date updatedAt) {
        final String _sql = "select * from Msg where category=? and expire_at>? order by create_at desc, mid desc";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
        if (type == null) {
            _statement.bindNull(1);
        } else {
            _statement.bindString(1, type);
        }
        bindDate(_statement, 2, updatedAt);
        return queryList(_statement);
    }

    /**
     * The most recently stored message (highest mid), or null when the table is empty.
     */
    @Override
    public SyncRecord getLatest() {
        final String _sql = "select * from Msg order by mid desc limit 1";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        final List<SyncRecord> _list = queryList(_statement);
        return _list.isEmpty() ? null : _list.get(0);
    }

    private void bindDate(RoomSQLiteQuery statement, int index, Date date) {
        final Long _tmp = converter.dateToLong(date);
        if (_tmp == null) {
            statement.bindNull(index);
        } else {
            statement.bindLong(index, _tmp);
        }
    }

    /**
     * Runs the query, maps every row by column name and releases the query.
     */
    private List<SyncRecord> queryList(RoomSQLiteQuery _statement) {
        final Cursor _cursor = this.database.query(_statement);
        try {
            final int _cursorIndexOfVersion = _cursor.getColumnIndexOrThrow("mid");
            final int _cursorIndexOfName = _cursor.getColumnIndexOrThrow("msg_id");
            final int _cursorIndexOfType = _cursor.getColumnIndexOrThrow("category");
            final int _cursorIndexOfCode = _cursor.getColumnIndexOrThrow("title");
            final int _cursorIndexOfDescription = _cursor.getColumnIndexOrThrow("content");
            final int _cursorIndexOfNote = _cursor.getColumnIndexOrThrow("url");
            final int _cursorIndexOfSynced = _cursor.getColumnIndexOrThrow("checked");
            final int _cursorIndexOfCreatedAt = _cursor.getColumnIndexOrThrow("create_at");
            final int _cursorIndexOfUpdatedAt = _cursor.getColumnIndexOrThrow("expire_at");
            final List<SyncRecord> _result = new ArrayList<>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                final SyncRecord _item = new SyncRecord();
                _item.setVersion(_cursor.getInt(_cursorIndexOfVersion));
                _item.setName(_cursor.getString(_cursorIndexOfName));
                _item.setType(_cursor.getString(_cursorIndexOfType));
                _item.setCode(_cursor.getString(_cursorIndexOfCode));
                _item.setDescription(_cursor.getString(_cursorIndexOfDescription));
                _item.setNote(_cursor.getString(_cursorIndexOfNote));
                _item.setSynced(_cursor.getInt(_cursorIndexOfSynced) != 0);
                _item.setCreatedAt(converter.longToDate(_cursor.getLong(_cursorIndexOfCreatedAt)));
                _item.setUpdatedAt(converter.longToDate(_cursor.getLong(_cursorIndexOfUpdatedAt)));
                _result.add(_item);
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }
}
