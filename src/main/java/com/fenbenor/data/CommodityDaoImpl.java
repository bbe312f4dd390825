/*
 * Maps rows of the SQLite `Commodity` table to and from CommoditySync.Commodity objects through
 * Room's RoomDatabase. The constructor builds three statement adapters (insert, delete and update)
 * that bind the same entity. The write methods run each adapter inside its own transaction, so a
 * statement that throws is rolled back. The read methods acquire a pooled RoomSQLiteQuery, bind
 * the arguments, walk the Cursor and copy each column into a new entity, then close the cursor and
 * release the query in finally. Money and time fields pass through the shared ConversionsKt
 * instance in both directions, so writes and reads must use matching conversions.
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
 * Concrete CommoditySync.CommodityDao; every public method is an override and works only on the
 * `Commodity` table of the database given to the constructor.
 */
public class CommodityDaoImpl extends CommoditySync.CommodityDao {
    /**
     * Runs every statement and query and owns the transactions; the adapters are built against
     * this same instance.
     */
    private final RoomDatabase database;

    /**
     * Runs the INSERT built below; its bind method fills all 12 placeholders from one entity.
     */
    private final EntityInsertionAdapter insertionAdapter;

    /**
     * Deletes by `snid` only, so getSid() is the only field of the passed entity that matters.
     */
    private final EntityDeletionOrUpdateAdapter deletionAdapter;

    /**
     * Rewrites every column of the row whose `snid` equals the entity's getSid().
     */
    private final EntityDeletionOrUpdateAdapter updateAdapter;

    /**
     * Turns BigDecimal into double and Date into Long on write, and back on read; used by the
     * adapters and by every query.
     */
    private final ConversionsKt converter = new ConversionsKt();

    public CommodityDaoImpl(RoomDatabase database) {
        this.database = database;
        // Placeholder positions in bind must follow the column list in createQuery: position 1 is
        // `snid`, 6 is `sid` and 12 is `name_index`. Reordering one without the other writes
        // values into the wrong columns.
        this.insertionAdapter = new EntityInsertionAdapter<CommoditySync.Commodity>(database) {
            @Override
            public String createQuery() {
                // OR ABORT makes a conflicting row, such as a second row with an existing `snid`,
                // fail the statement with an exception instead of replacing the row. insert then
                // never marks its transaction successful, so the transaction rolls back.
                return "INSERT OR ABORT INTO `Commodity`(`snid`,`commodity`,`discount`,`frequency`,`sell_type_id`,`sid`,`unit_price`,`update_at`,`volume`,`months`,`dc_pay_range`,`name_index`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement statement, CommoditySync.Commodity entity) {
                // `snid` takes getSid(), while `sid` at position 6 takes getShopSid(); the read
                // methods reverse this same pairing.
                statement.bindLong(1, entity.getSid());
                // Nullable text columns get an explicit bindNull, so an absent value is stored as
                // SQL NULL.
                if (entity.getCommodity() == null) {
                    statement.bindNull(2);
                } else {
                    statement.bindString(2, entity.getCommodity());
                }
                // Discount and price are stored as doubles, so a BigDecimal with more significant
                // digits than a double holds is rounded, and a read rebuilds it from that double
                // through doubleToBigDecimal.
                statement.bindDouble(3, converter.bigDecimalToDouble(entity.getDiscount()));
                statement.bindLong(4, entity.getFrequency());
                statement.bindLong(5, entity.getSellTypeId());
                statement.bindLong(6, entity.getShopSid());
                statement.bindDouble(7, converter.bigDecimalToDouble(entity.getPrice()));
                // dateToLong can yield null, which is stored as SQL NULL in `update_at`; readers
                // test isNull before getLong for the same reason.
                Long _tmp = converter.dateToLong(entity.getUpdateAt());
                if (_tmp == null) {
                    statement.bindNull(8);
                } else {
                    statement.bindLong(8, _tmp);
                }
                statement.bindLong(9, entity.getVolume());
                statement.bindLong(10, entity.getMonths());
                if (entity.getDcPayRange() == null) {
                    statement.bindNull(11);
                } else {
                    statement.bindString(11, entity.getDcPayRange());
                }
                if (entity.getNk() == null) {
                    statement.bindNull(12);
                } else {
                    statement.bindString(12, entity.getNk());
                }
            }
        };
        // Binds only the key, so every other field of the passed entity is ignored.
        this.deletionAdapter = new EntityDeletionOrUpdateAdapter<CommoditySync.Commodity>(database) {
            @Override
            public String createQuery() {
                return "DELETE FROM `Commodity` WHERE `snid` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement statement, CommoditySync.Commodity entity) {
                statement.bindLong(1, entity.getSid());
            }
        };
        // Binds 13 values: the 12 SET columns in the same order as the insert adapter, then the
        // key again for the WHERE clause.
        this.updateAdapter = new EntityDeletionOrUpdateAdapter<CommoditySync.Commodity>(database) {
            @Override
            public String createQuery() {
                return "UPDATE OR ABORT `Commodity` SET `snid` = ?,`commodity` = ?,`discount` = ?,`frequency` = ?,`sell_type_id` = ?,`sid` = ?,`unit_price` = ?,`update_at` = ?,`volume` = ?,`months` = ?,`dc_pay_range` = ?,`name_index` = ? WHERE `snid` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement statement, CommoditySync.Commodity entity) {
                statement.bindLong(1, entity.getSid());
                if (entity.getCommodity() == null) {
                    statement.bindNull(2);
                } else {
                    statement.bindString(2, entity.getCommodity());
                }
                statement.bindDouble(3, converter.bigDecimalToDouble(entity.getDiscount()));
                statement.bindLong(4, entity.getFrequency());
                statement.bindLong(5, entity.getSellTypeId());
                statement.bindLong(6, entity.getShopSid());
                statement.bindDouble(7, converter.bigDecimalToDouble(entity.getPrice()));
                Long _tmp = converter.dateToLong(entity.getUpdateAt());
                if (_tmp == null) {
                    statement.bindNull(8);
                } else {
                    statement.bindLong(8, _tmp);
                }
                statement.bindLong(9, entity.getVolume());
                statement.bindLong(10, entity.getMonths());
                if (entity.getDcPayRange() == null) {
                    statement.bindNull(11);
                } else {
                    statement.bindString(11, entity.getDcPayRange());
                }
                if (entity.getNk() == null) {
                    statement.bindNull(12);
                } else {
                    statement.bindString(12, entity.getNk());
                }
                // The WHERE key comes from the same getSid() as the new `snid`, so an update never
                // moves a row to another key. If no row has that `snid`, nothing changes and no
                // error is raised.
                statement.bindLong(13, entity.getSid());
            }
        };
    }

    /**
     * endTransaction in finally commits only when setTransactionSuccessful was reached. An abort
     * from a conflict therefore rolls back, and its exception propagates to the caller.
     */
    @Override
    public void insert(final CommoditySync.Commodity commodity) {
        this.database.beginTransaction();
        try {
            this.insertionAdapter.insert(commodity);
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
        }
    }

    /**
     * Uses the same transaction pattern as insert; handle returns the number of changed rows,
     * which is discarded here, so a missing row goes unnoticed.
     */
    @Override
    public void update(final CommoditySync.Commodity commodity) {
        this.database.beginTransaction();
        try {
            this.updateAdapter.handle(commodity);
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
        }
    }

    /**
     * Looks up a row by `snid` and returns null when no row matches; if several rows matched, only
     * the first would be returned.
     */
    @Override
    public CommoditySync.Commodity get(final int snid) {
        final String _sql = "select * from Commodity where snid=?";
        // Pooled query with one argument slot; it is released in finally so that it returns to the
        // pool.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        _statement.bindLong(_argIndex, snid);
        final Cursor _cursor = this.database.query(_statement);
        try {
            // Column positions are resolved by name once, before any row is read; a missing column
            // throws IllegalArgumentException rather than reading the wrong field.
            final int _cursorIndexOfSnid = _cursor.getColumnIndexOrThrow("snid");
            final int _cursorIndexOfCommodity = _cursor.getColumnIndexOrThrow("commodity");
            final int _cursorIndexOfDiscount = _cursor.getColumnIndexOrThrow("discount");
            final int _cursorIndexOfFrequency = _cursor.getColumnIndexOrThrow("frequency");
            final int _cursorIndexOfSellTypeId = _cursor.getColumnIndexOrThrow("sell_type_id");
            final int _cursorIndexOfSid = _cursor.getColumnIndexOrThrow("sid");
            final int _cursorIndexOfUnitPrice = _cursor.getColumnIndexOrThrow("unit_price");
            final int _cursorIndexOfUpdateAt = _cursor.getColumnIndexOrThrow("update_at");
            final int _cursorIndexOfVolume = _cursor.getColumnIndexOrThrow("volume");
            final int _cursorIndexOfMonths = _cursor.getColumnIndexOrThrow("months");
            final int _cursorIndexOfDcPayRange = _cursor.getColumnIndexOrThrow("dc_pay_range");
            final int _cursorIndexOfNameIndex = _cursor.getColumnIndexOrThrow("name_index");
            final CommoditySync.Commodity _result;
            // moveToFirst is false on an empty result, which yields null rather than an empty
            // entity.
            if (_cursor.moveToFirst()) {
                _result = new CommoditySync.Commodity();
                // Columns map back crosswise: `snid` goes into setSid and `sid` into setShopSid,
                // mirroring the bind order of the adapters.
                _result.setSid(_cursor.getInt(_cursorIndexOfSnid));
                _result.setCommodity(_cursor.getString(_cursorIndexOfCommodity));
                final double _tmpDiscount;
                // getDouble does not tell NULL from 0, so a NULL discount or price reaches
                // doubleToBigDecimal as 0.0; only `update_at` is checked for NULL.
                _tmpDiscount = _cursor.getDouble(_cursorIndexOfDiscount);
                _result.setDiscount(converter.doubleToBigDecimal(_tmpDiscount));
                _result.setFrequency(_cursor.getInt(_cursorIndexOfFrequency));
                _result.setSellTypeId(_cursor.getInt(_cursorIndexOfSellTypeId));
                _result.setShopSid(_cursor.getInt(_cursorIndexOfSid));
                final double _tmpUnitPrice;
                _tmpUnitPrice = _cursor.getDouble(_cursorIndexOfUnitPrice);
                _result.setPrice(converter.doubleToBigDecimal(_tmpUnitPrice));
                final Long _tmpUpdateAt;
                // The isNull test hands longToDate a null for a missing timestamp, instead of the
                // 0 that getLong would give.
                if (_cursor.isNull(_cursorIndexOfUpdateAt)) {
                    _tmpUpdateAt = null;
                } else {
                    _tmpUpdateAt = _cursor.getLong(_cursorIndexOfUpdateAt);
                }
                _result.setUpdateAt(converter.longToDate(_tmpUpdateAt));
                _result.setVolume(_cursor.getInt(_cursorIndexOfVolume));
                _result.setMonths(_cursor.getInt(_cursorIndexOfMonths));
                _result.setDcPayRange(_cursor.getString(_cursorIndexOfDcPayRange));
                _result.setNk(_cursor.getString(_cursorIndexOfNameIndex));
            } else {
                _result = null;
            }
            return _result;
        } finally {
            // The cursor is closed before the query is released, on every path, including a throw
            // from the column lookups.
            _cursor.close();
            _statement.release();
        }
    }

    /**
     * Deletes the row whose `snid` equals getSid(); a missing row goes unnoticed because the count
     * from handle is dropped.
     */
    @Override
    public void delete(final CommoditySync.Commodity commodity) {
        this.database.beginTransaction();
        try {
            this.deletionAdapter.handle(commodity);
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
        }
    }

    /**
     * Lists the rows for one `sid` whose `sell_type_id` is 3, 12, 13 or 15, highest `volume`
     * first. It returns an empty list, never null, when nothing matches.
     */
    @Override
    public List<CommoditySync.Commodity> listBySid(final int sid) {
        // Rows with any other sell_type_id cannot be reached through this method, and rows with
        // equal volume come back in no defined order.
        final String _sql = "select * from Commodity where sid=? and (sell_type_id=3 or sell_type_id=12 or sell_type_id=13 or sell_type_id=15) order by volume desc";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        _statement.bindLong(_argIndex, sid);
        final Cursor _cursor = this.database.query(_statement);
        try {
            final int _cursorIndexOfSnid = _cursor.getColumnIndexOrThrow("snid");
            final int _cursorIndexOfCommodity = _cursor.getColumnIndexOrThrow("commodity");
            final int _cursorIndexOfDiscount = _cursor.getColumnIndexOrThrow("discount");
            final int _cursorIndexOfFrequency = _cursor.getColumnIndexOrThrow("frequency");
            final int _cursorIndexOfSellTypeId = _cursor.getColumnIndexOrThrow("sell_type_id");
            final int _cursorIndexOfSid = _cursor.getColumnIndexOrThrow("sid");
            final int _cursorIndexOfUnitPrice = _cursor.getColumnIndexOrThrow("unit_price");
            final int _cursorIndexOfUpdateAt = _cursor.getColumnIndexOrThrow("update_at");
            final int _cursorIndexOfVolume = _cursor.getColumnIndexOrThrow("volume");
            final int _cursorIndexOfMonths = _cursor.getColumnIndexOrThrow("months");
            final int _cursorIndexOfDcPayRange = _cursor.getColumnIndexOrThrow("dc_pay_range");
            final int _cursorIndexOfNameIndex = _cursor.getColumnIndexOrThrow("name_index");
            // Presized with getCount, the number of rows in the whole result.
            final List<CommoditySync.Commodity> _result = new ArrayList<>(_cursor.getCount());
            // The cursor starts before the first row, so moveToNext visits each row once, and none
            // for an empty result.
            while(_cursor.moveToNext()) {
                final CommoditySync.Commodity _item;
                _item = new CommoditySync.Commodity();
                _item.setSid(_cursor.getInt(_cursorIndexOfSnid));
                _item.setCommodity(_cursor.getString(_cursorIndexOfCommodity));
                final double _tmpDiscount;
                _tmpDiscount = _cursor.getDouble(_cursorIndexOfDiscount);
                _item.setDiscount(converter.doubleToBigDecimal(_tmpDiscount));
                _item.setFrequency(_cursor.getInt(_cursorIndexOfFrequency));
                _item.setSellTypeId(_cursor.getInt(_cursorIndexOfSellTypeId));
                _item.setShopSid(_cursor.getInt(_cursorIndexOfSid));
                final double _tmpUnitPrice;
                _tmpUnitPrice = _cursor.getDouble(_cursorIndexOfUnitPrice);
                _item.setPrice(converter.doubleToBigDecimal(_tmpUnitPrice));
                final Long _tmpUpdateAt;
                if (_cursor.isNull(_cursorIndexOfUpdateAt)) {
                    _tmpUpdateAt = null;
                } else {
                    _tmpUpdateAt = _cursor.getLong(_cursorIndexOfUpdateAt);
                }
                _item.setUpdateAt(converter.longToDate(_tmpUpdateAt));
                _item.setVolume(_cursor.getInt(_cursorIndexOfVolume));
                _item.setMonths(_cursor.getInt(_cursorIndexOfMonths));
                _item.setDcPayRange(_cursor.getString(_cursorIndexOfDcPayRange));
                _item.setNk(_cursor.getString(_cursorIndexOfNameIndex));
                _result.add(_item);
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    /**
     * Returns the row for `sid` with the largest `update_at`, or null if the sid has no rows.
     */
    @Override
    public CommoditySync.Commodity findLatestBySid(final int sid) {
        // SQLite sorts NULL before any value in ascending order, so in this descending order a row
        // with NULL update_at is picked only when every row for the sid has NULL. For example,
        // times 100, NULL and 250 pick the 250 row.
        final String _sql = "select * from Commodity where sid=? order by update_at desc limit 1";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        _statement.bindLong(_argIndex, sid);
        final Cursor _cursor = this.database.query(_statement);
        try {
            final int _cursorIndexOfSnid = _cursor.getColumnIndexOrThrow("snid");
            final int _cursorIndexOfCommodity = _cursor.getColumnIndexOrThrow("commodity");
            final int _cursorIndexOfDiscount = _cursor.getColumnIndexOrThrow("discount");
            final int _cursorIndexOfFrequency = _cursor.getColumnIndexOrThrow("frequency");
            final int _cursorIndexOfSellTypeId = _cursor.getColumnIndexOrThrow("sell_type_id");
            final int _cursorIndexOfSid = _cursor.getColumnIndexOrThrow("sid");
            final int _cursorIndexOfUnitPrice = _cursor.getColumnIndexOrThrow("unit_price");
            final int _cursorIndexOfUpdateAt = _cursor.getColumnIndexOrThrow("update_at");
            final int _cursorIndexOfVolume = _cursor.getColumnIndexOrThrow("volume");
            final int _cursorIndexOfMonths = _cursor.getColumnIndexOrThrow("months");
            final int _cursorIndexOfDcPayRange = _cursor.getColumnIndexOrThrow("dc_pay_range");
            final int _cursorIndexOfNameIndex = _cursor.getColumnIndexOrThrow("name_index");
            final CommoditySync.Commodity _result;
            if (_cursor.moveToFirst()) {
                _result = new CommoditySync.Commodity();
                _result.setSid(_cursor.getInt(_cursorIndexOfSnid));
                _result.setCommodity(_cursor.getString(_cursorIndexOfCommodity));
                final double _tmpDiscount;
                _tmpDiscount = _cursor.getDouble(_cursorIndexOfDiscount);
                _result.setDiscount(converter.doubleToBigDecimal(_tmpDiscount));
                _result.setFrequency(_cursor.getInt(_cursorIndexOfFrequency));
                _result.setSellTypeId(_cursor.getInt(_cursorIndexOfSellTypeId));
                _result.setShopSid(_cursor.getInt(_cursorIndexOfSid));
                final double _tmpUnitPrice;
                _tmpUnitPrice = _cursor.getDouble(_cursorIndexOfUnitPrice);
                _result.setPrice(converter.doubleToBigDecimal(_tmpUnitPrice));
                final Long _tmpUpdateAt;
                if (_cursor.isNull(_cursorIndexOfUpdateAt)) {
                    _tmpUpdateAt = null;
                } else {
                    _tmpUpdateAt = _cursor.getLong(_cursorIndexOfUpdateAt);
                }
                _result.setUpdateAt(converter.longToDate(_tmpUpdateAt));
                _result.setVolume(_cursor.getInt(_cursorIndexOfVolume));
                _result.setMonths(_cursor.getInt(_cursorIndexOfMonths));
                _result.setDcPayRange(_cursor.getString(_cursorIndexOfDcPayRange));
                _result.setNk(_cursor.getString(_cursorIndexOfNameIndex));
            } else {
                _result = null;
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    /**
     * Searches one sid and sell_type_id for rows whose `commodity` contains the keyword, highest
     * volume first, and returns an empty list when nothing matches.
     */
    @Override
    public List<CommoditySync.Commodity> findBySidSellTypeAndName(final int sid, final int sellType,
            final String keyword) {
        // The keyword is wrapped in % on the SQL side, so "ab" matches "xaby". A % or _ inside the
        // keyword also acts as a wildcard, and SQLite LIKE by default ignores case only for ASCII
        // letters.
        final String _sql = "select * from Commodity where sid=? and sell_type_id=? and commodity like '%' || ? || '%' order by volume desc";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
        int _argIndex = 1;
        _statement.bindLong(_argIndex, sid);
        _argIndex = 2;
        _statement.bindLong(_argIndex, sellType);
        _argIndex = 3;
        // A null keyword is bound as NULL, and '%' || NULL || '%' is NULL, so the LIKE is never
        // true and the list comes back empty.
        if (keyword == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, keyword);
        }
        final Cursor _cursor = this.database.query(_statement);
        try {
            final int _cursorIndexOfSnid = _cursor.getColumnIndexOrThrow("snid");
            final int _cursorIndexOfCommodity = _cursor.getColumnIndexOrThrow("commodity");
            final int _cursorIndexOfDiscount = _cursor.getColumnIndexOrThrow("discount");
            final int _cursorIndexOfFrequency = _cursor.getColumnIndexOrThrow("frequency");
            final int _cursorIndexOfSellTypeId = _cursor.getColumnIndexOrThrow("sell_type_id");
            final int _cursorIndexOfSid = _cursor.getColumnIndexOrThrow("sid");
            final int _cursorIndexOfUnitPrice = _cursor.getColumnIndexOrThrow("unit_price");
            final int _cursorIndexOfUpdateAt = _cursor.getColumnIndexOrThrow("update_at");
            final int _cursorIndexOfVolume = _cursor.getColumnIndexOrThrow("volume");
            final int _cursorIndexOfMonths = _cursor.getColumnIndexOrThrow("months");
            final int _cursorIndexOfDcPayRange = _cursor.getColumnIndexOrThrow("dc_pay_range");
            final int _cursorIndexOfNameIndex = _cursor.getColumnIndexOrThrow("name_index");
            // The row mapping below repeats the one in the other three read methods; a column
            // change must be made in all four.
            final List<CommoditySync.Commodity> _result = new ArrayList<>(_cursor.getCount());
            while(_cursor.moveToNext()) {
                final CommoditySync.Commodity _item;
                _item = new CommoditySync.Commodity();
                _item.setSid(_cursor.getInt(_cursorIndexOfSnid));
                _item.setCommodity(_cursor.getString(_cursorIndexOfCommodity));
                final double _tmpDiscount;
                _tmpDiscount = _cursor.getDouble(_cursorIndexOfDiscount);
                _item.setDiscount(converter.doubleToBigDecimal(_tmpDiscount));
                _item.setFrequency(_cursor.getInt(_cursorIndexOfFrequency));
                _item.setSellTypeId(_cursor.getInt(_cursorIndexOfSellTypeId));
                _item.setShopSid(_cursor.getInt(_cursorIndexOfSid));
                final double _tmpUnitPrice;
                _tmpUnitPrice = _cursor.getDouble(_cursorIndexOfUnitPrice);
                _item.setPrice(converter.doubleToBigDecimal(_tmpUnitPrice));
                final Long _tmpUpdateAt;
                if (_cursor.isNull(_cursorIndexOfUpdateAt)) {
                    _tmpUpdateAt = null;
                } else {
                    _tmpUpdateAt = _cursor.getLong(_cursorIndexOfUpdateAt);
                }
                _item.setUpdateAt(converter.longToDate(_tmpUpdateAt));
                _item.setVolume(_cursor.getInt(_cursorIndexOfVolume));
                _item.setMonths(_cursor.getInt(_cursorIndexOfMonths));
                _item.setDcPayRange(_cursor.getString(_cursorIndexOfDcPayRange));
                _item.setNk(_cursor.getString(_cursorIndexOfNameIndex));
                _result.add(_item);
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }
}
