/*
 * Maps Bill objects to and from rows of the `Bill` SQLite table through Room's support API. The
 * constructor builds three statement adapters, for insert, delete by uuid and update by uuid, and
 * all of them share one converter for money and date fields. Each write method runs one adapter or
 * compiled statement inside its own begin, mark-successful, end transaction. Each read method
 * binds its arguments into a pooled RoomSQLiteQuery and runs it on the same database. It then
 * copies cursor columns into new Bill objects or a single number, and closes the cursor and
 * releases the query in a finally block. Money is stored as a double, dates as a Long timestamp
 * (both through the converter), and the seted flag as 1 or 0.
 */
package com.fenbenor.data;

import android.arch.persistence.db.SupportSQLiteStatement;
import android.arch.persistence.room.EntityDeletionOrUpdateAdapter;
import android.arch.persistence.room.EntityInsertionAdapter;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomSQLiteQuery;
import android.database.Cursor;

import com.fenbenor.extension.ConversionsKt;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

// Data access for the `Bill` table; NULL money columns are read as 0.
public class BillDaoImpl extends BillSync.BillDao {
    /**
     * Source of the transactions, queries and compiled statements used by every method; the three
     * adapters are built against this same instance.
     */
    private final RoomDatabase database;
    /**
     * Writes all fourteen columns; the positions its bind method uses must follow the column order
     * in its INSERT text, counting from 1.
     */
    private final EntityInsertionAdapter<BillSync.Bill> insertionAdapter;
    /**
     * Binds only the uuid, so deletion identifies a row by uuid alone.
     */
    private final EntityDeletionOrUpdateAdapter<BillSync.Bill> deletionAdapter;
    /**
     * Binds fourteen SET values plus the uuid again for the WHERE clause, fifteen positions in
     * all.
     */
    private final EntityDeletionOrUpdateAdapter<BillSync.Bill> updateAdapter;
    /**
     * One converter instance serves both directions: BigDecimal to Double and Date to Long for the
     * bind methods and query arguments, and back again on every read path.
     */
    private final ConversionsKt converter = new ConversionsKt();

    /**
     * The adapters only hold SQL text and bind logic; Room compiles that SQL and calls bind once
     * for each entity passed to insert or handle.
     */
    public BillDaoImpl(final RoomDatabase database) {
        this.database = database;
        this.insertionAdapter = new EntityInsertionAdapter<BillSync.Bill>(database) {
            @Override
            public String createQuery() {
                // With INSERT OR ABORT, a constraint violation on this row throws and backs out
                // only this statement, so insert() sees an exception instead of a silently skipped
                // row.
                return "INSERT OR ABORT INTO `Bill`(`uuid`,`bid`,`buyer_uid`,`creator_uid`,`member_card_id`,`pay_fees`,`sell_type_id`,`sid`,`create_at`,`update_at`,`seted`,`arrears`,`repayment_bid`,`mark`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, BillSync.Bill value) {
                // A null uuid is written as SQL NULL through bindNull instead of being handed to
                // bindString; mark at position 14 is treated the same way.
                if (value.getUuid() == null) {
                    stmt.bindNull(1);
                } else {
                    stmt.bindString(1, value.getUuid());
                }
                // Positions 2 to 5 come from int getters widened to long, so bid, buyer_uid,
                // creator_uid and member_card_id are never bound as NULL by this adapter.
                stmt.bindLong(2, value.getBillId());
                stmt.bindLong(3, value.getBuyerUid());
                stmt.bindLong(4, value.getCreatorUid());
                stmt.bindLong(5, value.getMemberCardId());
                // The BigDecimal fee is stored as a double, so its scale is not kept; for example
                // 12.50 is bound as 12.5, and reads rebuild the value from that double.
                final Double _tmpPayFees = converter.bigDecimalToDouble(value.getPayFees());
                stmt.bindDouble(6, _tmpPayFees);
                stmt.bindLong(7, value.getSellTypeId());
                stmt.bindLong(8, value.getSid());
                // Dates go in as the converter's Long; a null result stores NULL, which every
                // reader checks with isNull and turns back into a null Long before converting.
                final Long _tmpCreate_at = converter.dateToTimestamp(value.getCreateAt());
                if (_tmpCreate_at == null) {
                    stmt.bindNull(9);
                } else {
                    stmt.bindLong(9, _tmpCreate_at);
                }
                final Long _tmpUpdate_at = converter.dateToTimestamp(value.getUpdateAt());
                if (_tmpUpdate_at == null) {
                    stmt.bindNull(10);
                } else {
                    stmt.bindLong(10, _tmpUpdate_at);
                }
                // SQLite gets no boolean here: true binds 1 and false binds 0, while readers treat
                // any non-zero value as true.
                final int _tmp = value.getSeted() ? 1 : 0;
                stmt.bindLong(11, (long) _tmp);
                // Arrears take the same double path as pay_fees at position 6, with the same loss
                // of scale.
                final Double _tmpArrears = converter.bigDecimalToDouble(value.getArrears());
                stmt.bindDouble(12, _tmpArrears);
                stmt.bindLong(13, value.getRepaymentBid());
                if (value.getMark() == null) {
                    stmt.bindNull(14);
                } else {
                    stmt.bindString(14, value.getMark());
                }
            }
        };
        // Only the uuid of the passed Bill matters; its other fields can differ from the stored
        // row and the row is still deleted.
        this.deletionAdapter = new EntityDeletionOrUpdateAdapter<BillSync.Bill>(database) {
            @Override
            public String createQuery() {
                return "DELETE FROM `Bill` WHERE `uuid` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, BillSync.Bill value) {
                // With a null uuid the WHERE clause compares against NULL, which is never true in
                // SQL, so nothing is deleted and no error is raised.
                if (value.getUuid() == null) {
                    stmt.bindNull(1);
                } else {
                    stmt.bindString(1, value.getUuid());
                }
            }
        };
        // Rewrites every column of the row whose uuid equals the entity's uuid; fields not changed
        // on the Bill are written back with their current values.
        this.updateAdapter = new EntityDeletionOrUpdateAdapter<BillSync.Bill>(database) {
            @Override
            public String createQuery() {
                // Position 1 and position 15 receive the same uuid, so this statement cannot
                // change a row's uuid; a Bill whose uuid was altered in memory matches no row and
                // nothing is updated.
                return "UPDATE OR ABORT `Bill` SET `uuid` = ?,`bid` = ?,`buyer_uid` = ?,`creator_uid` = ?,`member_card_id` = ?,`pay_fees` = ?,`sell_type_id` = ?,`sid` = ?,`create_at` = ?,`update_at` = ?,`seted` = ?,`arrears` = ?,`repayment_bid` = ?,`mark` = ? WHERE `uuid` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, BillSync.Bill value) {
                if (value.getUuid() == null) {
                    stmt.bindNull(1);
                } else {
                    stmt.bindString(1, value.getUuid());
                }
                stmt.bindLong(2, value.getBillId());
                stmt.bindLong(3, value.getBuyerUid());
                stmt.bindLong(4, value.getCreatorUid());
                stmt.bindLong(5, value.getMemberCardId());
                final Double _tmpPayFees = converter.bigDecimalToDouble(value.getPayFees());
                stmt.bindDouble(6, _tmpPayFees);
                stmt.bindLong(7, value.getSellTypeId());
                stmt.bindLong(8, value.getSid());
                final Long _tmpCreate_at = converter.dateToTimestamp(value.getCreateAt());
                if (_tmpCreate_at == null) {
                    stmt.bindNull(9);
                } else {
                    stmt.bindLong(9, _tmpCreate_at);
                }
                final Long _tmpUpdate_at = converter.dateToTimestamp(value.getUpdateAt());
                if (_tmpUpdate_at == null) {
                    stmt.bindNull(10);
                } else {
                    stmt.bindLong(10, _tmpUpdate_at);
                }
                final int _tmp = value.getSeted() ? 1 : 0;
                stmt.bindLong(11, (long) _tmp);
                final Double _tmpArrears = converter.bigDecimalToDouble(value.getArrears());
                stmt.bindDouble(12, _tmpArrears);
                stmt.bindLong(13, value.getRepaymentBid());
                if (value.getMark() == null) {
                    stmt.bindNull(14);
                } else {
                    stmt.bindString(14, value.getMark());
                }
                // Position 15 fills the WHERE clause and must mirror position 1; a null uuid here
                // matches no row, as in the delete adapter.
                if (value.getUuid() == null) {
                    stmt.bindNull(15);
                } else {
                    stmt.bindString(15, value.getUuid());
                }
            }
        };
    }

    /**
     * setTransactionSuccessful() is reached only when the adapter call returns without throwing. database.endTransaction()
     * runs in every case, so keep setTransactionSuccessful inside the try and endTransaction in the finally.
     */
    @Override
    public void update(final BillSync.Bill info) {
        // handle reports the number of affected rows, but the count is dropped, so a call that
        // matched no row returns just like one that changed a row.
        database.beginTransaction();
        try {
            updateAdapter.handle(info);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Deletes by uuid with the same ordering as update(): setTransactionSuccessful only after a normal return, endTransaction always.
     */
    @Override
    public void delete(final BillSync.Bill info) {
        // A Bill whose uuid is in no row leaves the table unchanged, and the transaction still
        // commits.
        database.beginTransaction();
        try {
            deletionAdapter.handle(info);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Looks up one bill by uuid and returns null when no row matches; a null uuid always gives
     * null because uuid=NULL is never true.
     */
    @Override
    public BillSync.Bill get(final String uuid) {
        final String _sql = "select * from Bill where uuid=?";
        // acquire takes the SQL and its placeholder count, 1 here, and hands out a pooled query
        // that must be released; the finally block below releases it after closing the cursor.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        if (uuid == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, uuid);
        }
        final Cursor _cursor = database.query(_statement);
        try {
            // Column positions are resolved once before any row is read; getColumnIndexOrThrow
            // throws IllegalArgumentException if a column is absent, even when no row matches.
            final int _cursorIndexOfUuid = _cursor.getColumnIndexOrThrow("uuid");
            final int _cursorIndexOfBid = _cursor.getColumnIndexOrThrow("bid");
            final int _cursorIndexOfBuyerUid = _cursor.getColumnIndexOrThrow("buyer_uid");
            final int _cursorIndexOfCreatorUid = _cursor.getColumnIndexOrThrow("creator_uid");
            final int _cursorIndexOfMemberCardId = _cursor.getColumnIndexOrThrow("member_card_id");
            final int _cursorIndexOfPayFees = _cursor.getColumnIndexOrThrow("pay_fees");
            final int _cursorIndexOfSellTypeId = _cursor.getColumnIndexOrThrow("sell_type_id");
            final int _cursorIndexOfSid = _cursor.getColumnIndexOrThrow("sid");
            final int _cursorIndexOfCreateAt = _cursor.getColumnIndexOrThrow("create_at");
            final int _cursorIndexOfUpdateAt = _cursor.getColumnIndexOrThrow("update_at");
            final int _cursorIndexOfSeted = _cursor.getColumnIndexOrThrow("seted");
            final int _cursorIndexOfArrears = _cursor.getColumnIndexOrThrow("arrears");
            final int _cursorIndexOfRepaymentBid = _cursor.getColumnIndexOrThrow("repayment_bid");
            final int _cursorIndexOfMark = _cursor.getColumnIndexOrThrow("mark");
            final BillSync.Bill _result;
            // Only the first row is mapped; on an empty result moveToFirst returns false, which
            // leads to the null return.
            if (_cursor.moveToFirst()) {
                _result = new BillSync.Bill();
                final String _tmpUuid;
                _tmpUuid = _cursor.getString(_cursorIndexOfUuid);
                _result.setUuid(_tmpUuid);
                final int _tmpBid;
                _tmpBid = _cursor.getInt(_cursorIndexOfBid);
                _result.setBillId(_tmpBid);
                final int _tmpBuyer_uid;
                _tmpBuyer_uid = _cursor.getInt(_cursorIndexOfBuyerUid);
                _result.setBuyerUid(_tmpBuyer_uid);
                final int _tmpCreator_uid;
                _tmpCreator_uid = _cursor.getInt(_cursorIndexOfCreatorUid);
                _result.setCreatorUid(_tmpCreator_uid);
                final int _tmpMemberCardId;
                _tmpMemberCardId = _cursor.getInt(_cursorIndexOfMemberCardId);
                _result.setMemberCardId(_tmpMemberCardId);
                final Double _tmp;
                // getDouble's primitive result is boxed before reaching the converter, so the
                // converter never gets null from this path.
                _tmp = _cursor.getDouble(_cursorIndexOfPayFees);
                final java.math.BigDecimal _tmpPayFees;
                _tmpPayFees = converter.doubleToBigDecimal(_tmp);
                _result.setPayFees(_tmpPayFees);
                final int _tmpSell_type_id;
                _tmpSell_type_id = _cursor.getInt(_cursorIndexOfSellTypeId);
                _result.setSellTypeId(_tmpSell_type_id);
                final int _tmpSid;
                _tmpSid = _cursor.getInt(_cursorIndexOfSid);
                _result.setSid(_tmpSid);
                final Long _tmp_1;
                // create_at is tested with isNull first because getLong yields 0 for NULL; without
                // the check a missing date would become the timestamp 0 instead of null.
                if (_cursor.isNull(_cursorIndexOfCreateAt)) {
                    _tmp_1 = null;
                } else {
                    _tmp_1 = _cursor.getLong(_cursorIndexOfCreateAt);
                }
                final java.util.Date _tmpCreate_at;
                _tmpCreate_at = converter.timestampToDate(_tmp_1);
                _result.setCreateAt(_tmpCreate_at);
                final Long _tmp_2;
                if (_cursor.isNull(_cursorIndexOfUpdateAt)) {
                    _tmp_2 = null;
                } else {
                    _tmp_2 = _cursor.getLong(_cursorIndexOfUpdateAt);
                }
                final java.util.Date _tmpUpdate_at;
                _tmpUpdate_at = converter.timestampToDate(_tmp_2);
                _result.setUpdateAt(_tmpUpdate_at);
                final boolean _tmpSeted;
                final int _tmp_3;
                _tmp_3 = _cursor.getInt(_cursorIndexOfSeted);
                // Any non-zero stored value counts as true, so a row holding seted=2 reads as
                // true, and only 0 reads as false.
                _tmpSeted = _tmp_3 != 0;
                _result.setSeted(_tmpSeted);
                final Double _tmp_4;
                _tmp_4 = _cursor.getDouble(_cursorIndexOfArrears);
                final java.math.BigDecimal _tmpArrears;
                _tmpArrears = converter.doubleToBigDecimal(_tmp_4);
                _result.setArrears(_tmpArrears);
                final int _tmpRepayment_bid;
                _tmpRepayment_bid = _cursor.getInt(_cursorIndexOfRepaymentBid);
                _result.setRepaymentBid(_tmpRepayment_bid);
                final String _tmpMark;
                // A NULL mark comes back as a null String and is stored on the Bill as such.
                _tmpMark = _cursor.getString(_cursorIndexOfMark);
                _result.setMark(_tmpMark);
            } else {
                _result = null;
            }
            return _result;
        } finally {
            // The cursor is closed before its query goes back to the pool, and both steps run
            // whether the method returns or throws.
            _cursor.close();
            _statement.release();
        }
    }

    /**
     * Same ordering as update(). When INSERT OR ABORT fails, the exception skips database.setTransactionSuccessful() and
     * still reaches database.endTransaction().
     */
    @Override
    public void insert(final BillSync.Bill info) {
        database.beginTransaction();
        try {
            // This form of insert returns nothing; the new row can be found again afterward only
            // through its uuid or other bound values.
            insertionAdapter.insert(info);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Counts this sid's bills created strictly after the given date; a bill stamped exactly at
     * that timestamp is not counted.
     */
    @Override
    public int countSince(final int sid, final Date today) {
        final String _sql = "select count(1) from Bill where sid=? and create_at>?";
        // Two placeholders, bound in SQL order: sid first, then the date.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
        int _argIndex = 1;
        _statement.bindLong(_argIndex, sid);
        _argIndex = 2;
        // If the converter yields null for the date, create_at>NULL is never true, so the count
        // comes out 0.
        final Long _tmp = converter.dateToTimestamp(today);
        if (_tmp == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindLong(_argIndex, _tmp);
        }
        final Cursor _cursor = database.query(_statement);
        try {
            final int _result;
            // An aggregate without GROUP BY always returns exactly one row, so an empty match
            // reads 0 from count itself; the else branch is a fallback.
            if (_cursor.moveToFirst()) {
                _result = _cursor.getInt(0);
            } else {
                _result = 0;
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    /**
     * Sums pay_fees for this sid's bills with a member card id above 0, created after the date.
     * Example: three such bills with card ids 0, 3 and -1; only the card 3 bill enters this sum,
     * the card 0 bill belongs to sumNonMemberFeesSince, and the card -1 bill to neither.
     */
    @Override
    public BigDecimal sumMemberFeesSince(final int sid, final Date today) {
        // SQL sum skips NULL fees and gives NULL, not 0, when no row matches.
        final String _sql = "select sum(pay_fees) from Bill where sid=? and member_card_id>0 and create_at>?";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
        int _argIndex = 1;
        _statement.bindLong(_argIndex, sid);
        _argIndex = 2;
        final Long _tmp = converter.dateToTimestamp(today);
        if (_tmp == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindLong(_argIndex, _tmp);
        }
        final Cursor _cursor = database.query(_statement);
        try {
            final java.math.BigDecimal _result;
            if (_cursor.moveToFirst()) {
                final Double _tmp_1;
                // The single aggregate row always exists, so moveToFirst succeeds; because
                // getDouble is boxed, the converter receives a non-null Double even when the sum
                // is NULL.
                _tmp_1 = _cursor.getDouble(0);
                _result = converter.doubleToBigDecimal(_tmp_1);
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
     * Returns the bill of this sid with the greatest update_at, or null when the sid has no bills.
     */
    @Override
    public BillSync.Bill findLatestBySid(final int sid) {
        // SQLite sorts NULL below every value, so with desc a bill whose update_at is NULL is
        // chosen only when no bill of this sid has a timestamp; bills with equal timestamps have
        // no fixed order.
        final String _sql = "select * from Bill where sid=? order by update_at desc limit 1";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        _statement.bindLong(_argIndex, sid);
        final Cursor _cursor = database.query(_statement);
        try {
            // The mapping below is the same column-by-column copy as in get(String); a change to
            // Bill's columns has to be repeated in each reader and in both writing adapters.
            final int _cursorIndexOfUuid = _cursor.getColumnIndexOrThrow("uuid");
            final int _cursorIndexOfBid = _cursor.getColumnIndexOrThrow("bid");
            final int _cursorIndexOfBuyerUid = _cursor.getColumnIndexOrThrow("buyer_uid");
            final int _cursorIndexOfCreatorUid = _cursor.getColumnIndexOrThrow("creator_uid");
            final int _cursorIndexOfMemberCardId = _cursor.getColumnIndexOrThrow("member_card_id");
            final int _cursorIndexOfPayFees = _cursor.getColumnIndexOrThrow("pay_fees");
            final int _cursorIndexOfSellTypeId = _cursor.getColumnIndexOrThrow("sell_type_id");
            final int _cursorIndexOfSid = _cursor.getColumnIndexOrThrow("sid");
            final int _cursorIndexOfCreateAt = _cursor.getColumnIndexOrThrow("create_at");
            final int _cursorIndexOfUpdateAt = _cursor.getColumnIndexOrThrow("update_at");
            final int _cursorIndexOfSeted = _cursor.getColumnIndexOrThrow("seted");
            final int _cursorIndexOfArrears = _cursor.getColumnIndexOrThrow("arrears");
            final int _cursorIndexOfRepaymentBid = _cursor.getColumnIndexOrThrow("repayment_bid");
            final int _cursorIndexOfMark = _cursor.getColumnIndexOrThrow("mark");
            final BillSync.Bill _result;
            if (_cursor.moveToFirst()) {
                _result = new BillSync.Bill();
                final String _tmpUuid;
                _tmpUuid = _cursor.getString(_cursorIndexOfUuid);
                _result.setUuid(_tmpUuid);
                final int _tmpBid;
                _tmpBid = _cursor.getInt(_cursorIndexOfBid);
                _result.setBillId(_tmpBid);
                final int _tmpBuyer_uid;
                _tmpBuyer_uid = _cursor.getInt(_cursorIndexOfBuyerUid);
                _result.setBuyerUid(_tmpBuyer_uid);
                final int _tmpCreator_uid;
                _tmpCreator_uid = _cursor.getInt(_cursorIndexOfCreatorUid);
                _result.setCreatorUid(_tmpCreator_uid);
                final int _tmpMemberCardId;
                _tmpMemberCardId = _cursor.getInt(_cursorIndexOfMemberCardId);
                _result.setMemberCardId(_tmpMemberCardId);
                final Double _tmp;
                _tmp = _cursor.getDouble(_cursorIndexOfPayFees);
                final java.math.BigDecimal _tmpPayFees;
                _tmpPayFees = converter.doubleToBigDecimal(_tmp);
                _result.setPayFees(_tmpPayFees);
                final int _tmpSell_type_id;
                _tmpSell_type_id = _cursor.getInt(_cursorIndexOfSellTypeId);
                _result.setSellTypeId(_tmpSell_type_id);
                final int _tmpSid;
                _tmpSid = _cursor.getInt(_cursorIndexOfSid);
                _result.setSid(_tmpSid);
                final Long _tmp_1;
                if (_cursor.isNull(_cursorIndexOfCreateAt)) {
                    _tmp_1 = null;
                } else {
                    _tmp_1 = _cursor.getLong(_cursorIndexOfCreateAt);
                }
                final java.util.Date _tmpCreate_at;
                _tmpCreate_at = converter.timestampToDate(_tmp_1);
                _result.setCreateAt(_tmpCreate_at);
                final Long _tmp_2;
                if (_cursor.isNull(_cursorIndexOfUpdateAt)) {
                    _tmp_2 = null;
                } else {
                    _tmp_2 = _cursor.getLong(_cursorIndexOfUpdateAt);
                }
                final java.util.Date _tmpUpdate_at;
                _tmpUpdate_at = converter.timestampToDate(_tmp_2);
                _result.setUpdateAt(_tmpUpdate_at);
                final boolean _tmpSeted;
                final int _tmp_3;
                _tmp_3 = _cursor.getInt(_cursorIndexOfSeted);
                _tmpSeted = _tmp_3 != 0;
                _result.setSeted(_tmpSeted);
                final Double _tmp_4;
                _tmp_4 = _cursor.getDouble(_cursorIndexOfArrears);
                final java.math.BigDecimal _tmpArrears;
                _tmpArrears = converter.doubleToBigDecimal(_tmp_4);
                _result.setArrears(_tmpArrears);
                final int _tmpRepayment_bid;
                _tmpRepayment_bid = _cursor.getInt(_cursorIndexOfRepaymentBid);
                _result.setRepaymentBid(_tmpRepayment_bid);
                final String _tmpMark;
                _tmpMark = _cursor.getString(_cursorIndexOfMark);
                _result.setMark(_tmpMark);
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
     * Counts every bill whose buyer_uid equals uid, with no sid or date limit.
     */
    @Override
    public int countByBuyer(final int uid) {
        final String _sql = "select count(1) from Bill where buyer_uid=?";
        // count(1) counts rows regardless of NULL fields, and the single result row gives 0 when
        // the buyer has none.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        _statement.bindLong(_argIndex, uid);
        final Cursor _cursor = database.query(_statement);
        try {
            final int _result;
            if (_cursor.moveToFirst()) {
                _result = _cursor.getInt(0);
            } else {
                _result = 0;
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    /**
     * Returns the buyer's bills with arrears above 0, largest first; bills with zero or NULL
     * arrears are left out, and an empty list, never null, is returned when none match.
     */
    @Override
    public List<BillSync.Bill> findArrearsByBuyer(final int uid) {
        // arrears is compared as a stored double, so a debt of 0.01 is above 0 and included.
        final String _sql = "select * from Bill where buyer_uid=? and arrears>0 order by arrears desc";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        _statement.bindLong(_argIndex, uid);
        final Cursor _cursor = database.query(_statement);
        try {
            final int _cursorIndexOfUuid = _cursor.getColumnIndexOrThrow("uuid");
            final int _cursorIndexOfBid = _cursor.getColumnIndexOrThrow("bid");
            final int _cursorIndexOfBuyerUid = _cursor.getColumnIndexOrThrow("buyer_uid");
            final int _cursorIndexOfCreatorUid = _cursor.getColumnIndexOrThrow("creator_uid");
            final int _cursorIndexOfMemberCardId = _cursor.getColumnIndexOrThrow("member_card_id");
            final int _cursorIndexOfPayFees = _cursor.getColumnIndexOrThrow("pay_fees");
            final int _cursorIndexOfSellTypeId = _cursor.getColumnIndexOrThrow("sell_type_id");
            final int _cursorIndexOfSid = _cursor.getColumnIndexOrThrow("sid");
            final int _cursorIndexOfCreateAt = _cursor.getColumnIndexOrThrow("create_at");
            final int _cursorIndexOfUpdateAt = _cursor.getColumnIndexOrThrow("update_at");
            final int _cursorIndexOfSeted = _cursor.getColumnIndexOrThrow("seted");
            final int _cursorIndexOfArrears = _cursor.getColumnIndexOrThrow("arrears");
            final int _cursorIndexOfRepaymentBid = _cursor.getColumnIndexOrThrow("repayment_bid");
            final int _cursorIndexOfMark = _cursor.getColumnIndexOrThrow("mark");
            // getCount sizes the list up front; the cursor starts before the first row, so
            // moveToNext visits each row exactly once, including the first.
            final List<BillSync.Bill> _result = new ArrayList<BillSync.Bill>(_cursor.getCount());
            while(_cursor.moveToNext()) {
                final BillSync.Bill _item;
                _item = new BillSync.Bill();
                final String _tmpUuid;
                _tmpUuid = _cursor.getString(_cursorIndexOfUuid);
                _item.setUuid(_tmpUuid);
                final int _tmpBid;
                _tmpBid = _cursor.getInt(_cursorIndexOfBid);
                _item.setBillId(_tmpBid);
                final int _tmpBuyer_uid;
                _tmpBuyer_uid = _cursor.getInt(_cursorIndexOfBuyerUid);
                _item.setBuyerUid(_tmpBuyer_uid);
                final int _tmpCreator_uid;
                _tmpCreator_uid = _cursor.getInt(_cursorIndexOfCreatorUid);
                _item.setCreatorUid(_tmpCreator_uid);
                final int _tmpMemberCardId;
                _tmpMemberCardId = _cursor.getInt(_cursorIndexOfMemberCardId);
                _item.setMemberCardId(_tmpMemberCardId);
                final Double _tmp;
                _tmp = _cursor.getDouble(_cursorIndexOfPayFees);
                final java.math.BigDecimal _tmpPayFees;
                _tmpPayFees = converter.doubleToBigDecimal(_tmp);
                _item.setPayFees(_tmpPayFees);
                final int _tmpSell_type_id;
                _tmpSell_type_id = _cursor.getInt(_cursorIndexOfSellTypeId);
                _item.setSellTypeId(_tmpSell_type_id);
                final int _tmpSid;
                _tmpSid = _cursor.getInt(_cursorIndexOfSid);
                _item.setSid(_tmpSid);
                final Long _tmp_1;
                if (_cursor.isNull(_cursorIndexOfCreateAt)) {
                    _tmp_1 = null;
                } else {
                    _tmp_1 = _cursor.getLong(_cursorIndexOfCreateAt);
                }
                final java.util.Date _tmpCreate_at;
                _tmpCreate_at = converter.timestampToDate(_tmp_1);
                _item.setCreateAt(_tmpCreate_at);
                final Long _tmp_2;
                if (_cursor.isNull(_cursorIndexOfUpdateAt)) {
                    _tmp_2 = null;
                } else {
                    _tmp_2 = _cursor.getLong(_cursorIndexOfUpdateAt);
                }
                final java.util.Date _tmpUpdate_at;
                _tmpUpdate_at = converter.timestampToDate(_tmp_2);
                _item.setUpdateAt(_tmpUpdate_at);
                final boolean _tmpSeted;
                final int _tmp_3;
                _tmp_3 = _cursor.getInt(_cursorIndexOfSeted);
                _tmpSeted = _tmp_3 != 0;
                _item.setSeted(_tmpSeted);
                final Double _tmp_4;
                _tmp_4 = _cursor.getDouble(_cursorIndexOfArrears);
                final java.math.BigDecimal _tmpArrears;
                _tmpArrears = converter.doubleToBigDecimal(_tmp_4);
                _item.setArrears(_tmpArrears);
                final int _tmpRepayment_bid;
                _tmpRepayment_bid = _cursor.getInt(_cursorIndexOfRepaymentBid);
                _item.setRepaymentBid(_tmpRepayment_bid);
                final String _tmpMark;
                _tmpMark = _cursor.getString(_cursorIndexOfMark);
                _item.setMark(_tmpMark);
                // Each row becomes a new Bill added in cursor order, which keeps the
                // arrears-descending order of the query.
                _result.add(_item);
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    /**
     * Overload of get keyed on bid instead of uuid; the int bid is bound as a long.
     */
    @Override
    public BillSync.Bill get(final int bid) {
        final String _sql = "select * from Bill where bid=?";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        _statement.bindLong(_argIndex, bid);
        final Cursor _cursor = database.query(_statement);
        try {
            final int _cursorIndexOfUuid = _cursor.getColumnIndexOrThrow("uuid");
            final int _cursorIndexOfBid = _cursor.getColumnIndexOrThrow("bid");
            final int _cursorIndexOfBuyerUid = _cursor.getColumnIndexOrThrow("buyer_uid");
            final int _cursorIndexOfCreatorUid = _cursor.getColumnIndexOrThrow("creator_uid");
            final int _cursorIndexOfMemberCardId = _cursor.getColumnIndexOrThrow("member_card_id");
            final int _cursorIndexOfPayFees = _cursor.getColumnIndexOrThrow("pay_fees");
            final int _cursorIndexOfSellTypeId = _cursor.getColumnIndexOrThrow("sell_type_id");
            final int _cursorIndexOfSid = _cursor.getColumnIndexOrThrow("sid");
            final int _cursorIndexOfCreateAt = _cursor.getColumnIndexOrThrow("create_at");
            final int _cursorIndexOfUpdateAt = _cursor.getColumnIndexOrThrow("update_at");
            final int _cursorIndexOfSeted = _cursor.getColumnIndexOrThrow("seted");
            final int _cursorIndexOfArrears = _cursor.getColumnIndexOrThrow("arrears");
            final int _cursorIndexOfRepaymentBid = _cursor.getColumnIndexOrThrow("repayment_bid");
            final int _cursorIndexOfMark = _cursor.getColumnIndexOrThrow("mark");
            final BillSync.Bill _result;
            // If several rows share this bid, only the first one the query yields is mapped, and
            // the SQL has no ORDER BY deciding which.
            if (_cursor.moveToFirst()) {
                _result = new BillSync.Bill();
                final String _tmpUuid;
                _tmpUuid = _cursor.getString(_cursorIndexOfUuid);
                _result.setUuid(_tmpUuid);
                final int _tmpBid;
                _tmpBid = _cursor.getInt(_cursorIndexOfBid);
                _result.setBillId(_tmpBid);
                final int _tmpBuyer_uid;
                _tmpBuyer_uid = _cursor.getInt(_cursorIndexOfBuyerUid);
                _result.setBuyerUid(_tmpBuyer_uid);
                final int _tmpCreator_uid;
                _tmpCreator_uid = _cursor.getInt(_cursorIndexOfCreatorUid);
                _result.setCreatorUid(_tmpCreator_uid);
                final int _tmpMemberCardId;
                _tmpMemberCardId = _cursor.getInt(_cursorIndexOfMemberCardId);
                _result.setMemberCardId(_tmpMemberCardId);
                final Double _tmp;
                _tmp = _cursor.getDouble(_cursorIndexOfPayFees);
                final java.math.BigDecimal _tmpPayFees;
                _tmpPayFees = converter.doubleToBigDecimal(_tmp);
                _result.setPayFees(_tmpPayFees);
                final int _tmpSell_type_id;
                _tmpSell_type_id = _cursor.getInt(_cursorIndexOfSellTypeId);
                _result.setSellTypeId(_tmpSell_type_id);
                final int _tmpSid;
                _tmpSid = _cursor.getInt(_cursorIndexOfSid);
                _result.setSid(_tmpSid);
                final Long _tmp_1;
                if (_cursor.isNull(_cursorIndexOfCreateAt)) {
                    _tmp_1 = null;
                } else {
                    _tmp_1 = _cursor.getLong(_cursorIndexOfCreateAt);
                }
                final java.util.Date _tmpCreate_at;
                _tmpCreate_at = converter.timestampToDate(_tmp_1);
                _result.setCreateAt(_tmpCreate_at);
                final Long _tmp_2;
                if (_cursor.isNull(_cursorIndexOfUpdateAt)) {
                    _tmp_2 = null;
                } else {
                    _tmp_2 = _cursor.getLong(_cursorIndexOfUpdateAt);
                }
                final java.util.Date _tmpUpdate_at;
                _tmpUpdate_at = converter.timestampToDate(_tmp_2);
                _result.setUpdateAt(_tmpUpdate_at);
                final boolean _tmpSeted;
                final int _tmp_3;
                _tmp_3 = _cursor.getInt(_cursorIndexOfSeted);
                _tmpSeted = _tmp_3 != 0;
                _result.setSeted(_tmpSeted);
                final Double _tmp_4;
                _tmp_4 = _cursor.getDouble(_cursorIndexOfArrears);
                final java.math.BigDecimal _tmpArrears;
                _tmpArrears = converter.doubleToBigDecimal(_tmp_4);
                _result.setArrears(_tmpArrears);
                final int _tmpRepayment_bid;
                _tmpRepayment_bid = _cursor.getInt(_cursorIndexOfRepaymentBid);
                _result.setRepaymentBid(_tmpRepayment_bid);
                final String _tmpMark;
                _tmpMark = _cursor.getString(_cursorIndexOfMark);
                _result.setMark(_tmpMark);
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
     * Counterpart of sumMemberFeesSince for member_card_id exactly 0; the two sums together cover
     * all of a sid's bills only when no card id is negative.
     */
    @Override
    public BigDecimal sumNonMemberFeesSince(final int sid, final Date today) {
        // The same NULL rules apply as in the member sum: sum gives NULL when no row matches, read
        // through getDouble.
        final String _sql = "select sum(pay_fees) from Bill where sid=? and member_card_id=0 and create_at>?";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
        int _argIndex = 1;
        _statement.bindLong(_argIndex, sid);
        _argIndex = 2;
        final Long _tmp = converter.dateToTimestamp(today);
        if (_tmp == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindLong(_argIndex, _tmp);
        }
        final Cursor _cursor = database.query(_statement);
        try {
            final java.math.BigDecimal _result;
            if (_cursor.moveToFirst()) {
                final Double _tmp_1;
                _tmp_1 = _cursor.getDouble(0);
                _result = converter.doubleToBigDecimal(_tmp_1);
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
     * Parameters arrive as today, sid, uid, seted but are bound as sid, uid, today, seted to
     * follow the placeholders in the SQL; the results are ordered newest created first.
     */
    @Override
    public List<BillSync.Bill> findSettledBySidAndCreator(final Date today, final int sid,
            final int uid, final boolean seted) {
        final String _sql = "select * from Bill where sid=? and creator_uid=? and create_at>? and seted=? order by create_at desc";
        // Four placeholders; reordering the method's parameters changes nothing here, but
        // reordering the SQL conditions requires moving the matching bind calls.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 4);
        int _argIndex = 1;
        _statement.bindLong(_argIndex, sid);
        _argIndex = 2;
        _statement.bindLong(_argIndex, uid);
        _argIndex = 3;
        final Long _tmp = converter.dateToTimestamp(today);
        if (_tmp == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindLong(_argIndex, _tmp);
        }
        _argIndex = 4;
        // seted binds as 1 or 0, so a row stored with another non-zero value matches neither
        // choice even though readers treat it as true.
        final int _tmp_1 = seted ? 1 : 0;
        _statement.bindLong(_argIndex, (long) _tmp_1);
        final Cursor _cursor = database.query(_statement);
        try {
            final int _cursorIndexOfUuid = _cursor.getColumnIndexOrThrow("uuid");
            final int _cursorIndexOfBid = _cursor.getColumnIndexOrThrow("bid");
            final int _cursorIndexOfBuyerUid = _cursor.getColumnIndexOrThrow("buyer_uid");
            final int _cursorIndexOfCreatorUid = _cursor.getColumnIndexOrThrow("creator_uid");
            final int _cursorIndexOfMemberCardId = _cursor.getColumnIndexOrThrow("member_card_id");
            final int _cursorIndexOfPayFees = _cursor.getColumnIndexOrThrow("pay_fees");
            final int _cursorIndexOfSellTypeId = _cursor.getColumnIndexOrThrow("sell_type_id");
            final int _cursorIndexOfSid = _cursor.getColumnIndexOrThrow("sid");
            final int _cursorIndexOfCreateAt = _cursor.getColumnIndexOrThrow("create_at");
            final int _cursorIndexOfUpdateAt = _cursor.getColumnIndexOrThrow("update_at");
            final int _cursorIndexOfSeted = _cursor.getColumnIndexOrThrow("seted");
            final int _cursorIndexOfArrears = _cursor.getColumnIndexOrThrow("arrears");
            final int _cursorIndexOfRepaymentBid = _cursor.getColumnIndexOrThrow("repayment_bid");
            final int _cursorIndexOfMark = _cursor.getColumnIndexOrThrow("mark");
            // Returns an empty list, not null, when nothing matches; the loop below maps each row
            // exactly like findArrearsByBuyer.
            final List<BillSync.Bill> _result = new ArrayList<BillSync.Bill>(_cursor.getCount());
            while(_cursor.moveToNext()) {
                final BillSync.Bill _item;
                _item = new BillSync.Bill();
                final String _tmpUuid;
                _tmpUuid = _cursor.getString(_cursorIndexOfUuid);
                _item.setUuid(_tmpUuid);
                final int _tmpBid;
                _tmpBid = _cursor.getInt(_cursorIndexOfBid);
                _item.setBillId(_tmpBid);
                final int _tmpBuyer_uid;
                _tmpBuyer_uid = _cursor.getInt(_cursorIndexOfBuyerUid);
                _item.setBuyerUid(_tmpBuyer_uid);
                final int _tmpCreator_uid;
                _tmpCreator_uid = _cursor.getInt(_cursorIndexOfCreatorUid);
                _item.setCreatorUid(_tmpCreator_uid);
                final int _tmpMemberCardId;
                _tmpMemberCardId = _cursor.getInt(_cursorIndexOfMemberCardId);
                _item.setMemberCardId(_tmpMemberCardId);
                // The numbered locals start at _tmp_2 here only because _tmp and _tmp_1 already
                // hold the bound date and flag; they carry no other meaning.
                final Double _tmp_2;
                _tmp_2 = _cursor.getDouble(_cursorIndexOfPayFees);
                final java.math.BigDecimal _tmpPayFees;
                _tmpPayFees = converter.doubleToBigDecimal(_tmp_2);
                _item.setPayFees(_tmpPayFees);
                final int _tmpSell_type_id;
                _tmpSell_type_id = _cursor.getInt(_cursorIndexOfSellTypeId);
                _item.setSellTypeId(_tmpSell_type_id);
                final int _tmpSid;
                _tmpSid = _cursor.getInt(_cursorIndexOfSid);
                _item.setSid(_tmpSid);
                final Long _tmp_3;
                if (_cursor.isNull(_cursorIndexOfCreateAt)) {
                    _tmp_3 = null;
                } else {
                    _tmp_3 = _cursor.getLong(_cursorIndexOfCreateAt);
                }
                final java.util.Date _tmpCreate_at;
                _tmpCreate_at = converter.timestampToDate(_tmp_3);
                _item.setCreateAt(_tmpCreate_at);
                final Long _tmp_4;
                if (_cursor.isNull(_cursorIndexOfUpdateAt)) {
                    _tmp_4 = null;
                } else {
                    _tmp_4 = _cursor.getLong(_cursorIndexOfUpdateAt);
                }
                final java.util.Date _tmpUpdate_at;
                _tmpUpdate_at = converter.timestampToDate(_tmp_4);
                _item.setUpdateAt(_tmpUpdate_at);
                final boolean _tmpSeted;
                final int _tmp_5;
                _tmp_5 = _cursor.getInt(_cursorIndexOfSeted);
                _tmpSeted = _tmp_5 != 0;
                _item.setSeted(_tmpSeted);
                final Double _tmp_6;
                _tmp_6 = _cursor.getDouble(_cursorIndexOfArrears);
                final java.math.BigDecimal _tmpArrears;
                _tmpArrears = converter.doubleToBigDecimal(_tmp_6);
                _item.setArrears(_tmpArrears);
                final int _tmpRepayment_bid;
                _tmpRepayment_bid = _cursor.getInt(_cursorIndexOfRepaymentBid);
                _item.setRepaymentBid(_tmpRepayment_bid);
                final String _tmpMark;
                _tmpMark = _cursor.getString(_cursorIndexOfMark);
                _item.setMark(_tmpMark);
                _result.add(_item);
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    /**
     * Deletes every bill of this buyer in one transaction.
     */
    @Override
    public void deleteByUid(final int buyerUid) {
        // The statement is compiled before the transaction starts and closed only after it ends.
        final SupportSQLiteStatement _stmt = database.compileStatement("delete from Bill where buyer_uid=?");
        database.beginTransaction();
        try {
            _stmt.bindLong(1, buyerUid);
            // executeUpdateDelete returns the number of deleted rows, which is unused; a buyer
            // with no bills is not an error and the transaction still commits.
            _stmt.executeUpdateDelete();
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
            // close runs after endTransaction even when the delete threw; its IOException is
            // rethrown unchecked because the method declares none, and it would replace any
            // exception already in flight.
            try {
                _stmt.close();
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Counts this creator's bills in this sid that were created after the date and are stored with
     * seted=0.
     */
    @Override
    public int countUnsettledSince(final Date today, final int sid, final int uid) {
        // count(uuid) skips rows whose uuid is NULL, unlike count(1) in countSince and
        // countByBuyer, so a bill stored without a uuid is not counted here.
        final String _sql = "select count(uuid) from Bill where sid=? and creator_uid=? and create_at>? and seted=0";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
        int _argIndex = 1;
        _statement.bindLong(_argIndex, sid);
        _argIndex = 2;
        _statement.bindLong(_argIndex, uid);
        _argIndex = 3;
        // A null timestamp from the converter makes create_at>NULL never true, giving a count of
        // 0.
        final Long _tmp = converter.dateToTimestamp(today);
        if (_tmp == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindLong(_argIndex, _tmp);
        }
        final Cursor _cursor = database.query(_statement);
        try {
            final int _result;
            // The single aggregate row is always present, so the count is read from column 0 of
            // the first row.
            if (_cursor.moveToFirst()) {
                _result = _cursor.getInt(0);
            } else {
                _result = 0;
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }
}
