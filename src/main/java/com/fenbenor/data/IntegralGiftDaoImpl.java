/*
 * Stores and reads IntegralGiftRepo.GiftItem objects in the SQLite `IntegralGift` table through
 * Room. Insert, update and delete each go through an adapter built in the constructor and run in
 * their own transaction, which is rolled back when the statement throws. Reads bind a pooled
 * RoomSQLiteQuery, map each cursor row to a new GiftItem, then close the cursor and release the
 * query in finally. Only the `update_at` timestamp passes through ConversionsKt, in both
 * directions.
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
import java.util.List;

/**
 * Implements the IntegralGiftRepo.GiftDao interface; `ifid` is the key that get, update and delete
 * match on.
 */
public class IntegralGiftDaoImpl implements IntegralGiftRepo.GiftDao {
    private final RoomDatabase database;

    private final EntityInsertionAdapter insertionAdapter;

    private final EntityDeletionOrUpdateAdapter deletionAdapter;

    private final EntityDeletionOrUpdateAdapter updateAdapter;

    /**
     * Only dateToLong and longToDate are used here, both for `update_at`.
     */
    private final ConversionsKt converter = new ConversionsKt();

    public IntegralGiftDaoImpl(RoomDatabase database) {
        this.database = database;
        // bind positions follow the column list of the INSERT: 1 is `ifid` from getGiftId, 4 is
        // `integral` from getPoints and 5 is `sid` from getShopId. The read methods map the same
        // columns back.
        this.insertionAdapter = new EntityInsertionAdapter<IntegralGiftRepo.GiftItem>(database) {
            @Override
            public String createQuery() {
                // OR ABORT fails a conflicting row, such as an existing `ifid`, with an exception.
                // That leaves insertGift's transaction unmarked, so it rolls back.
                return "INSERT OR ABORT INTO `IntegralGift`(`ifid`,`img`,`imgs`,`integral`,`sid`,`title`,`update_at`) VALUES (?,?,?,?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement statement, IntegralGiftRepo.GiftItem entity) {
                statement.bindLong(1, entity.getGiftId());
                // Text columns `img`, `imgs` and `title` store SQL NULL when their getter returns
                // null.
                if (entity.getImageUrl() == null) {
                    statement.bindNull(2);
                } else {
                    statement.bindString(2, entity.getImageUrl());
                }
                if (entity.getImages() == null) {
                    statement.bindNull(3);
                } else {
                    statement.bindString(3, entity.getImages());
                }
                statement.bindLong(4, entity.getPoints());
                statement.bindLong(5, entity.getShopId());
                if (entity.getTitle() == null) {
                    statement.bindNull(6);
                } else {
                    statement.bindString(6, entity.getTitle());
                }
                // A null from dateToLong is stored as SQL NULL; reads test isNull before getLong,
                // so it comes back as null.
                Long _tmp = converter.dateToLong(entity.getUpdateAt());
                if (_tmp == null) {
                    statement.bindNull(7);
                } else {
                    statement.bindLong(7, _tmp);
                }
            }
        };
        // Deletes by `ifid` alone; the other fields of the passed item are ignored.
        this.deletionAdapter = new EntityDeletionOrUpdateAdapter<IntegralGiftRepo.GiftItem>(database) {
            @Override
            public String createQuery() {
                return "DELETE FROM `IntegralGift` WHERE `ifid` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement statement, IntegralGiftRepo.GiftItem entity) {
                statement.bindLong(1, entity.getGiftId());
            }
        };
        // Binds the seven SET columns in insert order, then the key again at position 8 for the
        // WHERE clause.
        this.updateAdapter = new EntityDeletionOrUpdateAdapter<IntegralGiftRepo.GiftItem>(database) {
            @Override
            public String createQuery() {
                return "UPDATE OR ABORT `IntegralGift` SET `ifid` = ?,`img` = ?,`imgs` = ?,`integral` = ?,`sid` = ?,`title` = ?,`update_at` = ? WHERE `ifid` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement statement, IntegralGiftRepo.GiftItem entity) {
                statement.bindLong(1, entity.getGiftId());
                if (entity.getImageUrl() == null) {
                    statement.bindNull(2);
                } else {
                    statement.bindString(2, entity.getImageUrl());
                }
                if (entity.getImages() == null) {
                    statement.bindNull(3);
                } else {
                    statement.bindString(3, entity.getImages());
                }
                statement.bindLong(4, entity.getPoints());
                statement.bindLong(5, entity.getShopId());
                if (entity.getTitle() == null) {
                    statement.bindNull(6);
                } else {
                    statement.bindString(6, entity.getTitle());
                }
                Long _tmp = converter.dateToLong(entity.getUpdateAt());
                if (_tmp == null) {
                    statement.bindNull(7);
                } else {
                    statement.bindLong(7, _tmp);
                }
                // The WHERE key is the same getGiftId() used for the new `ifid`, so the key never
                // changes. An unknown ifid updates nothing and raises no error.
                statement.bindLong(8, entity.getGiftId());
            }
        };
    }

    /**
     * endTransaction in finally commits only if setTransactionSuccessful ran, so a failed insert
     * rolls back and its exception reaches the caller.
     */
    @Override
    public void insertGift(final IntegralGiftRepo.GiftItem giftItem) {
        this.database.beginTransaction();
        try {
            this.insertionAdapter.insert(giftItem);
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
        }
    }

    /**
     * Same transaction pattern as insertGift; the changed-row count from handle is discarded.
     */
    @Override
    public void updateGift(final IntegralGiftRepo.GiftItem giftItem) {
        this.database.beginTransaction();
        try {
            this.updateAdapter.handle(giftItem);
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
        }
    }

    /**
     * Returns the gift with this `ifid`, or null when no row matches.
     */
    @Override
    public IntegralGiftRepo.GiftItem get(final int ifid) {
        final String _sql = "select * from IntegralGift where ifid=?";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        _statement.bindLong(_argIndex, ifid);
        final Cursor _cursor = this.database.query(_statement);
        try {
            final int _cursorIndexOfIfid = _cursor.getColumnIndexOrThrow("ifid");
            final int _cursorIndexOfImg = _cursor.getColumnIndexOrThrow("img");
            final int _cursorIndexOfImgs = _cursor.getColumnIndexOrThrow("imgs");
            final int _cursorIndexOfIntegral = _cursor.getColumnIndexOrThrow("integral");
            final int _cursorIndexOfSid = _cursor.getColumnIndexOrThrow("sid");
            final int _cursorIndexOfTitle = _cursor.getColumnIndexOrThrow("title");
            final int _cursorIndexOfUpdateAt = _cursor.getColumnIndexOrThrow("update_at");
            final IntegralGiftRepo.GiftItem _result;
            // An empty cursor makes moveToFirst false, which gives null instead of an empty
            // GiftItem. `integral` and `sid` are read with getInt, which does not tell NULL from
            // 0.
            if (_cursor.moveToFirst()) {
                _result = new IntegralGiftRepo.GiftItem();
                _result.setGiftId(_cursor.getInt(_cursorIndexOfIfid));
                _result.setImageUrl(_cursor.getString(_cursorIndexOfImg));
                _result.setImages(_cursor.getString(_cursorIndexOfImgs));
                _result.setPoints(_cursor.getInt(_cursorIndexOfIntegral));
                _result.setShopId(_cursor.getInt(_cursorIndexOfSid));
                _result.setTitle(_cursor.getString(_cursorIndexOfTitle));
                final Long _tmpUpdateAt;
                if (_cursor.isNull(_cursorIndexOfUpdateAt)) {
                    _tmpUpdateAt = null;
                } else {
                    _tmpUpdateAt = _cursor.getLong(_cursorIndexOfUpdateAt);
                }
                _result.setUpdateAt(converter.longToDate(_tmpUpdateAt));
            } else {
                _result = null;
            }
            return _result;
        } finally {
            // Closed before the query is released, on every path, including a throw from
            // getColumnIndexOrThrow when a column is missing.
            _cursor.close();
            _statement.release();
        }
    }

    /**
     * Deletes by getGiftId(); a missing row goes unnoticed because the count from handle is
     * dropped.
     */
    @Override
    public void deleteGift(final IntegralGiftRepo.GiftItem giftItem) {
        this.database.beginTransaction();
        try {
            this.deletionAdapter.handle(giftItem);
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
        }
    }

    /**
     * Lists every gift of one `sid`, or an empty list, not null, when there are none.
     */
    @Override
    public List<IntegralGiftRepo.GiftItem> listGifts(final int sid) {
        // With no ORDER BY, rows come back in whatever order SQLite produces.
        final String _sql = "select * from IntegralGift where sid=?";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        _statement.bindLong(_argIndex, sid);
        final Cursor _cursor = this.database.query(_statement);
        try {
            final int _cursorIndexOfIfid = _cursor.getColumnIndexOrThrow("ifid");
            final int _cursorIndexOfImg = _cursor.getColumnIndexOrThrow("img");
            final int _cursorIndexOfImgs = _cursor.getColumnIndexOrThrow("imgs");
            final int _cursorIndexOfIntegral = _cursor.getColumnIndexOrThrow("integral");
            final int _cursorIndexOfSid = _cursor.getColumnIndexOrThrow("sid");
            final int _cursorIndexOfTitle = _cursor.getColumnIndexOrThrow("title");
            final int _cursorIndexOfUpdateAt = _cursor.getColumnIndexOrThrow("update_at");
            // Presized to the cursor's row count; moveToNext starts before the first row, so each
            // row is read once.
            final List<IntegralGiftRepo.GiftItem> _result = new ArrayList<>(_cursor.getCount());
            while(_cursor.moveToNext()) {
                final IntegralGiftRepo.GiftItem _item;
                _item = new IntegralGiftRepo.GiftItem();
                _item.setGiftId(_cursor.getInt(_cursorIndexOfIfid));
                _item.setImageUrl(_cursor.getString(_cursorIndexOfImg));
                _item.setImages(_cursor.getString(_cursorIndexOfImgs));
                _item.setPoints(_cursor.getInt(_cursorIndexOfIntegral));
                _item.setShopId(_cursor.getInt(_cursorIndexOfSid));
                _item.setTitle(_cursor.getString(_cursorIndexOfTitle));
                final Long _tmpUpdateAt;
                if (_cursor.isNull(_cursorIndexOfUpdateAt)) {
                    _tmpUpdateAt = null;
                } else {
                    _tmpUpdateAt = _cursor.getLong(_cursorIndexOfUpdateAt);
                }
                _item.setUpdateAt(converter.longToDate(_tmpUpdateAt));
                _result.add(_item);
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    /**
     * Returns the gift for `sid` with the newest `update_at`, or null when the sid has none.
     */
    @Override
    public IntegralGiftRepo.GiftItem findGift(final int sid) {
        // NULL sorts first in ascending order in SQLite, so with desc a NULL `update_at` row is
        // chosen only if all rows for the sid are NULL. For example, 300, NULL and 120 pick 300.
        final String _sql = "select * from IntegralGift where sid=? order by update_at desc limit 1";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        _statement.bindLong(_argIndex, sid);
        final Cursor _cursor = this.database.query(_statement);
        try {
            final int _cursorIndexOfIfid = _cursor.getColumnIndexOrThrow("ifid");
            final int _cursorIndexOfImg = _cursor.getColumnIndexOrThrow("img");
            final int _cursorIndexOfImgs = _cursor.getColumnIndexOrThrow("imgs");
            final int _cursorIndexOfIntegral = _cursor.getColumnIndexOrThrow("integral");
            final int _cursorIndexOfSid = _cursor.getColumnIndexOrThrow("sid");
            final int _cursorIndexOfTitle = _cursor.getColumnIndexOrThrow("title");
            final int _cursorIndexOfUpdateAt = _cursor.getColumnIndexOrThrow("update_at");
            final IntegralGiftRepo.GiftItem _result;
            if (_cursor.moveToFirst()) {
                // This column-to-setter mapping repeats the one in get and listGifts; a schema
                // change must touch all three.
                _result = new IntegralGiftRepo.GiftItem();
                _result.setGiftId(_cursor.getInt(_cursorIndexOfIfid));
                _result.setImageUrl(_cursor.getString(_cursorIndexOfImg));
                _result.setImages(_cursor.getString(_cursorIndexOfImgs));
                _result.setPoints(_cursor.getInt(_cursorIndexOfIntegral));
                _result.setShopId(_cursor.getInt(_cursorIndexOfSid));
                _result.setTitle(_cursor.getString(_cursorIndexOfTitle));
                final Long _tmpUpdateAt;
                if (_cursor.isNull(_cursorIndexOfUpdateAt)) {
                    _tmpUpdateAt = null;
                } else {
                    _tmpUpdateAt = _cursor.getLong(_cursorIndexOfUpdateAt);
                }
                _result.setUpdateAt(converter.longToDate(_tmpUpdateAt));
            } else {
                _result = null;
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }
}
