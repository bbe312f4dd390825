/*
 * Maps rows of the MemberPocket table to MemberCard objects and back for a Room database. Three
 * reusable statement adapters write whole cards: insert, delete by mpid and update by mpid, each
 * call in its own transaction. The read methods select rows by uid, sid or mpid, filter on
 * sell_type_id, the balance columns and expire_at, and copy each cursor row field by field into a
 * new MemberCard. Six aggregate reads return one number from the first column of the first row.
 * The shared converters object turns BigDecimal into the double stored in discount and
 * money_balance and Date into the Long stored in update_at and expire_at, and reverses both on
 * reads.
 */
package com.fenbenor.data;

import android.arch.persistence.db.SupportSQLiteStatement;
import android.arch.persistence.room.EntityDeletionOrUpdateAdapter;
import android.arch.persistence.room.EntityInsertionAdapter;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomSQLiteQuery;
import android.database.Cursor;

import com.fenbenor.data.MemberCardSync.MemberCard;
import com.fenbenor.data.MemberCardSync.MemberCardDao;
import com.fenbenor.extension.ConversionsKt;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * DAO implementation for the MemberPocket table.
 * On the database, beginTransaction() begins a transaction, setTransactionSuccessful() marks it successful and endTransaction() ends it;
 * on a query, release() frees it once the cursor is closed.
 */
@SuppressWarnings("unchecked")
public class MemberPocketDaoImpl extends MemberCardDao {
    /**
     * The database every adapter and query here runs against. The transactions opened in insert,
     * delete and update are on this object, so they cover the adapter statements that run inside
     * them.
     */
    private final RoomDatabase __db;

    /**
     * Holds the 14-column INSERT OR ABORT statement and its binder. Only insert uses it, and each
     * call binds one card into the same cached statement.
     */
    private final EntityInsertionAdapter<MemberCard> __insertionAdapterOfMemberPocket;

    /**
     * Binds only mpid into a DELETE. Only delete uses it, so every field of the passed card other
     * than mpid is ignored when a row is deleted.
     */
    private final EntityDeletionOrUpdateAdapter<MemberCard> __deletionAdapterOfMemberPocket;

    /**
     * Rewrites all 14 columns of the row whose mpid matches the card's mpid. Only update uses it.
     */
    private final EntityDeletionOrUpdateAdapter<MemberCard> __updateAdapterOfMemberPocket;

    /**
     * One converter instance for the whole DAO. It is set by its initialiser, which runs before
     * the constructor body builds the adapters whose bind methods use it. Writes call
     * fromBigDecimal and fromDate, and reads call toBigDecimal and toDate. Changing one direction
     * of a pair without the other makes rows read back differently from how they were written.
     */
    private final com.fenbenor.extension.ConversionsKt converters = new ConversionsKt();

    /**
     * Keeps the database and builds the three adapters over it. The adapters capture this instance
     * through the anonymous classes, so they see the same converters field that the query methods
     * use.
     */
    public MemberPocketDaoImpl(RoomDatabase __db) {
        this.__db = __db;
        // Each adapter is built once per DAO and reused on every call. createQuery() supplies its SQL, and
        // bind() binds one entity into it.
        this.__insertionAdapterOfMemberPocket = new EntityInsertionAdapter<MemberCard>(__db) {
            // The column list fixes parameter positions 1 to 14 used by bind below. Reordering it
            // without renumbering every bind call would store values in the wrong columns.
            @Override
            public String createQuery() {
                // OR ABORT makes a constraint conflict fail this one statement with an exception,
                // which ends insert's transaction without marking it successful. A row is not
                // replaced or skipped. A second card with an mpid already present conflicts only
                // if the table declares mpid unique.
                return "INSERT OR ABORT INTO `MemberPocket`(`mpid`,`bid`,`card_name`,`discount`,`frequency`,`frequency_balance`,`money_balance`,`sell_type_id`,`sid`,`uid`,`update_at`,`expire_at`,`integral`,`dc_pay_range`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
            }

            // Positions follow createQuery's column order exactly. Adding a column in the middle
            // of the list means shifting every later index by one, both here and in the update
            // adapter, whose first 14 positions are the same.
            @Override
            public void bind(SupportSQLiteStatement stmt, MemberCard value) {
                // A null card fails here with a NullPointerException on getMpid, before anything
                // is written.
                stmt.bindLong(1, value.getMpid());
                stmt.bindLong(2, value.getBid());
                // Android's statements reject a null argument to bindString, so a card without a
                // name takes an explicit SQL NULL instead.
                if (value.getCardName() == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindString(3, value.getCardName());
                }
                // discount is stored as the double that fromBigDecimal yields. This binding has no
                // null branch, so the converter alone decides what a card with no discount set
                // turns into.
                stmt.bindDouble(4, converters.fromBigDecimal(value.getDiscount()));
                stmt.bindLong(5, value.getFrequency());
                stmt.bindLong(6, value.getFrequencyBalance());
                // money_balance is stored as a double like discount. The money_balance>0 filters
                // in the reads compare against this stored double.
                stmt.bindDouble(7, converters.fromBigDecimal(value.getMoneyBalance()));
                stmt.bindLong(8, value.getSellTypeId());
                stmt.bindLong(9, value.getSid());
                stmt.bindLong(10, value.getUid());
                final Long _tmp;
                // fromDate gives a nullable Long. A card with no update time stores SQL NULL
                // rather than a number, and the reads bring it back as a null Date through their
                // isNull checks.
                _tmp = converters.fromDate(value.getUpdateAt());
                if (_tmp == null) {
                    stmt.bindNull(11);
                } else {
                    stmt.bindLong(11, _tmp);
                }
                final Long _tmp_1;
                // A NULL expire_at never satisfies an expire_at>? test. Such a row is therefore
                // left out of every date-filtered read below, including the second branch of
                // getMemberCard and the date-filtered aggregates.
                _tmp_1 = converters.fromDate(value.getExpireAt());
                if (_tmp_1 == null) {
                    stmt.bindNull(12);
                } else {
                    stmt.bindLong(12, _tmp_1);
                }
                // integral is bound as a plain integer. countCards sums this column and
                // getTotalIntegral counts rows where it is above 0.
                stmt.bindLong(13, value.getIntegral());
                // dc_pay_range is nullable on the write side for the same bindString reason as
                // card_name.
                if (value.getDcPayRange() == null) {
                    stmt.bindNull(14);
                } else {
                    stmt.bindString(14, value.getDcPayRange());
                }
            }
        };
        // The delete adapter matches on mpid alone. A card whose mpid is not in the table deletes
        // nothing and raises no error.
        this.__deletionAdapterOfMemberPocket = new EntityDeletionOrUpdateAdapter<MemberCard>(__db) {
            @Override
            public String createQuery() {
                return "DELETE FROM `MemberPocket` WHERE `mpid` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, MemberCard value) {
                stmt.bindLong(1, value.getMpid());
            }
        };
        // Its bind repeats the insert binding for positions 1 to 14 and then adds mpid again at
        // position 15 for the WHERE clause.
        this.__updateAdapterOfMemberPocket = new EntityDeletionOrUpdateAdapter<MemberCard>(__db) {
            @Override
            public String createQuery() {
                // The SET list also writes mpid, bound to the same value as the WHERE key. The row
                // therefore keeps its mpid. OR ABORT turns a constraint conflict into an
                // exception, as with insert.
                return "UPDATE OR ABORT `MemberPocket` SET `mpid` = ?,`bid` = ?,`card_name` = ?,`discount` = ?,`frequency` = ?,`frequency_balance` = ?,`money_balance` = ?,`sell_type_id` = ?,`sid` = ?,`uid` = ?,`update_at` = ?,`expire_at` = ?,`integral` = ?,`dc_pay_range` = ? WHERE `mpid` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, MemberCard value) {
                // Positions 1 to 14 must stay in step with both the SET list above and the insert
                // adapter's bind.
                stmt.bindLong(1, value.getMpid());
                stmt.bindLong(2, value.getBid());
                if (value.getCardName() == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindString(3, value.getCardName());
                }
                // Same double conversion as on insert. An update can change discount and
                // money_balance without a separate statement.
                stmt.bindDouble(4, converters.fromBigDecimal(value.getDiscount()));
                stmt.bindLong(5, value.getFrequency());
                stmt.bindLong(6, value.getFrequencyBalance());
                stmt.bindDouble(7, converters.fromBigDecimal(value.getMoneyBalance()));
                stmt.bindLong(8, value.getSellTypeId());
                stmt.bindLong(9, value.getSid());
                stmt.bindLong(10, value.getUid());
                final Long _tmp;
                _tmp = converters.fromDate(value.getUpdateAt());
                if (_tmp == null) {
                    stmt.bindNull(11);
                } else {
                    stmt.bindLong(11, _tmp);
                }
                final Long _tmp_1;
                _tmp_1 = converters.fromDate(value.getExpireAt());
                if (_tmp_1 == null) {
                    stmt.bindNull(12);
                } else {
                    stmt.bindLong(12, _tmp_1);
                }
                stmt.bindLong(13, value.getIntegral());
                if (value.getDcPayRange() == null) {
                    stmt.bindNull(14);
                } else {
                    stmt.bindString(14, value.getDcPayRange());
                }
                // Position 15 is the WHERE key. Example: updating a card with mpid 42 binds 42 at
                // positions 1 and 15, so only row 42 changes and its mpid stays 42.
                stmt.bindLong(15, value.getMpid());
            }
        };
    }

    /**
     * The single adapter call runs inside the transaction opened by beginTransaction(). If it throws, setTransactionSuccessful() is
     * skipped, so the finally ends the transaction without marking it successful, and the
     * exception reaches the caller.
     */
    @Override
    public void insert(MemberCard entity) {
        // If the caller already holds a transaction, this one nests inside it, and the new row
        // becomes durable only when that outer transaction ends successfully.
        __db.beginTransaction();
        try {
            // A null entity throws inside bind before the statement runs, so nothing is written
            // and the transaction ends unmarked.
            __insertionAdapterOfMemberPocket.insert(entity);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    /**
     * Same transaction pattern as insert. A throw from the adapter skips setTransactionSuccessful(), and the finally
     * still ends the transaction.
     */
    @Override
    public void delete(MemberCard entity) {
        __db.beginTransaction();
        try {
            // handle returns the number of rows deleted, and this method does not pass that count
            // on. A caller cannot tell from this call whether a row was removed.
            __deletionAdapterOfMemberPocket.handle(entity);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    /**
     * Same transaction pattern as insert. An update that matches no row still reaches setTransactionSuccessful() and ends
     * normally.
     */
    @Override
    public void update(MemberCard entity) {
        __db.beginTransaction();
        try {
            // As with delete, the affected-row count from handle is dropped. Whether the row
            // existed is not visible to the caller.
            __updateAdapterOfMemberPocket.handle(entity);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    /**
     * Returns the uid's rows with sell_type_id 3, 12 or 13 and a positive money_balance, plus its
     * rows with sell_type_id 15 whose expire_at is after expireAt. Both groups come back in one
     * list, newest update_at first. uid is bound twice because each OR branch tests it separately.
     */
    @Override
    public List<MemberCard> getMemberCard(int uid, Date expireAt) {
        // AND binds tighter than OR, so the filter reads (uid and type 3/12/13 and
        // money_balance>0) or (uid and type 15 and expire_at>date). Example for uid 5: a type 12
        // row with balance 20.5 matches. A type 15 row expiring before the date does not. A type
        // 15 row of uid 6 matches neither branch.
        final String _sql = "select * from MemberPocket where uid=? and ((sell_type_id=3 or sell_type_id=12 or sell_type_id=13) and money_balance>0) or (uid=? and sell_type_id=15 and expire_at>?) order by update_at desc";
        // The 3 must equal the number of ? placeholders in the SQL. The statement comes from
        // Room's shared pool, and the finally block hands it back.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
        // _argIndex is simply reassigned before each bind: positions 1 and 2 both carry uid, and
        // position 3 carries the converted date.
        int _argIndex = 1;
        _statement.bindLong(_argIndex, uid);
        _argIndex = 2;
        _statement.bindLong(_argIndex, uid);
        _argIndex = 3;
        final Long _tmp;
        // The date goes through the same fromDate used on writes, so the comparison is between
        // values in the same encoding. If it yields null, NULL is bound, expire_at>NULL is never
        // true, and only the first branch can return rows.
        _tmp = converters.fromDate(expireAt);
        if (_tmp == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindLong(_argIndex, _tmp);
        }
        // The cursor is opened outside the try, so if query itself throws, neither close nor
        // release runs for this call.
        final Cursor _cursor = __db.query(_statement);
        try {
            // Column positions are looked up once by name before the loop. getColumnIndexOrThrow
            // throws if select * no longer yields one of these columns, so a renamed column fails
            // before any row is mapped.
            final int _cursorIndexOfMpid = _cursor.getColumnIndexOrThrow("mpid");
            final int _cursorIndexOfBid = _cursor.getColumnIndexOrThrow("bid");
            final int _cursorIndexOfCardName = _cursor.getColumnIndexOrThrow("card_name");
            final int _cursorIndexOfDiscount = _cursor.getColumnIndexOrThrow("discount");
            final int _cursorIndexOfFrequency = _cursor.getColumnIndexOrThrow("frequency");
            final int _cursorIndexOfFrequencyBalance = _cursor.getColumnIndexOrThrow("frequency_balance");
            final int _cursorIndexOfMoneyBalance = _cursor.getColumnIndexOrThrow("money_balance");
            final int _cursorIndexOfSellTypeId = _cursor.getColumnIndexOrThrow("sell_type_id");
            final int _cursorIndexOfSid = _cursor.getColumnIndexOrThrow("sid");
            final int _cursorIndexOfUid = _cursor.getColumnIndexOrThrow("uid");
            final int _cursorIndexOfUpdateAt = _cursor.getColumnIndexOrThrow("update_at");
            final int _cursorIndexOfExpireAt = _cursor.getColumnIndexOrThrow("expire_at");
            final int _cursorIndexOfIntegral = _cursor.getColumnIndexOrThrow("integral");
            final int _cursorIndexOfDcPayRange = _cursor.getColumnIndexOrThrow("dc_pay_range");
            // getCount sizes the list up front. A query with no matching rows gives an empty list,
            // never null.
            final List<MemberCard> _result = new ArrayList<MemberCard>(_cursor.getCount());
            // moveToNext starts before the first row, so the loop visits every row once in the SQL
            // order.
            while(_cursor.moveToNext()) {
                final MemberCard _item;
                // Each row gets a fresh MemberCard, so no object is shared between list entries.
                _item = new MemberCard();
                final int _tmpMpid;
                _tmpMpid = _cursor.getInt(_cursorIndexOfMpid);
                _item.setMpid(_tmpMpid);
                final int _tmpBid;
                _tmpBid = _cursor.getInt(_cursorIndexOfBid);
                _item.setBid(_tmpBid);
                final String _tmpCardName;
                _tmpCardName = _cursor.getString(_cursorIndexOfCardName);
                _item.setCardName(_tmpCardName);
                // Temporaries start at _tmp_1 here because _tmp already holds the converted date
                // parameter above. Methods without a date parameter start their loop temporaries
                // at _tmp.
                final double _tmp_1;
                _tmp_1 = _cursor.getDouble(_cursorIndexOfDiscount);
                final BigDecimal _tmp_2;
                // discount is read back as a double and handed to toBigDecimal, the inverse of the
                // fromBigDecimal used on writes.
                _tmp_2 = converters.toBigDecimal(_tmp_1);
                _item.setDiscount(_tmp_2);
                final int _tmpFrequency;
                _tmpFrequency = _cursor.getInt(_cursorIndexOfFrequency);
                _item.setFrequency(_tmpFrequency);
                final int _tmpFrequencyBalance;
                _tmpFrequencyBalance = _cursor.getInt(_cursorIndexOfFrequencyBalance);
                _item.setFrequencyBalance(_tmpFrequencyBalance);
                final double _tmp_3;
                _tmp_3 = _cursor.getDouble(_cursorIndexOfMoneyBalance);
                final BigDecimal _tmp_4;
                _tmp_4 = converters.toBigDecimal(_tmp_3);
                _item.setMoneyBalance(_tmp_4);
                final int _tmpSellTypeId;
                _tmpSellTypeId = _cursor.getInt(_cursorIndexOfSellTypeId);
                _item.setSellTypeId(_tmpSellTypeId);
                final int _tmpSid;
                _tmpSid = _cursor.getInt(_cursorIndexOfSid);
                _item.setSid(_tmpSid);
                final int _tmpUid;
                _tmpUid = _cursor.getInt(_cursorIndexOfUid);
                _item.setUid(_tmpUid);
                final Long _tmp_5;
                // isNull is checked before getLong, so a NULL update_at reaches toDate as a null
                // Long rather than as whatever getLong returns for NULL.
                if (_cursor.isNull(_cursorIndexOfUpdateAt)) {
                    _tmp_5 = null;
                } else {
                    _tmp_5 = _cursor.getLong(_cursorIndexOfUpdateAt);
                }
                final Date _tmp_6;
                _tmp_6 = converters.toDate(_tmp_5);
                _item.setUpdateAt(_tmp_6);
                final Long _tmp_7;
                // The same null check applies to expire_at. For rows from the first OR branch it
                // may well be NULL, since that branch does not test it.
                if (_cursor.isNull(_cursorIndexOfExpireAt)) {
                    _tmp_7 = null;
                } else {
                    _tmp_7 = _cursor.getLong(_cursorIndexOfExpireAt);
                }
                final Date _tmp_8;
                _tmp_8 = converters.toDate(_tmp_7);
                _item.setExpireAt(_tmp_8);
                final int _tmpIntegral;
                _tmpIntegral = _cursor.getInt(_cursorIndexOfIntegral);
                _item.setIntegral(_tmpIntegral);
                final String _tmpDcPayRange;
                _tmpDcPayRange = _cursor.getString(_cursorIndexOfDcPayRange);
                _item.setDcPayRange(_tmpDcPayRange);
                // Rows are appended in cursor order, so the list keeps the update_at desc ordering
                // from the SQL.
                _result.add(_item);
            }
            // The returned ArrayList belongs to the caller. Nothing in the DAO keeps a reference
            // to it, and the cursor it came from is closed in the finally block before the caller
            // sees it.
            return _result;
        } finally {
            // close and release both sit in the finally block, so they also run when mapping a row
            // throws, and that exception still reaches the caller.
            _cursor.close();
            _statement.release();
        }
    }

    /**
     * Returns the uid's sell_type_id 1 rows whose frequency_balance is above 0, newest update_at
     * first. expire_at is not tested here. Example: rows with frequency_balance 3, 0 and -2 give a
     * one-element list holding the first.
     */
    @Override
    public List<MemberCard> getValidCards(int uid) {
        // SQLite sorts NULL below every other value, so under desc ordering rows with a NULL
        // update_at come last.
        final String _sql = "select * from MemberPocket where uid=? and sell_type_id=1 and frequency_balance>0 order by update_at desc";
        // One placeholder, matching the single uid bind below.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        _statement.bindLong(_argIndex, uid);
        final Cursor _cursor = __db.query(_statement);
        try {
            final int _cursorIndexOfMpid = _cursor.getColumnIndexOrThrow("mpid");
            final int _cursorIndexOfBid = _cursor.getColumnIndexOrThrow("bid");
            final int _cursorIndexOfCardName = _cursor.getColumnIndexOrThrow("card_name");
            final int _cursorIndexOfDiscount = _cursor.getColumnIndexOrThrow("discount");
            final int _cursorIndexOfFrequency = _cursor.getColumnIndexOrThrow("frequency");
            final int _cursorIndexOfFrequencyBalance = _cursor.getColumnIndexOrThrow("frequency_balance");
            final int _cursorIndexOfMoneyBalance = _cursor.getColumnIndexOrThrow("money_balance");
            final int _cursorIndexOfSellTypeId = _cursor.getColumnIndexOrThrow("sell_type_id");
            final int _cursorIndexOfSid = _cursor.getColumnIndexOrThrow("sid");
            final int _cursorIndexOfUid = _cursor.getColumnIndexOrThrow("uid");
            final int _cursorIndexOfUpdateAt = _cursor.getColumnIndexOrThrow("update_at");
            final int _cursorIndexOfExpireAt = _cursor.getColumnIndexOrThrow("expire_at");
            final int _cursorIndexOfIntegral = _cursor.getColumnIndexOrThrow("integral");
            final int _cursorIndexOfDcPayRange = _cursor.getColumnIndexOrThrow("dc_pay_range");
            final List<MemberCard> _result = new ArrayList<MemberCard>(_cursor.getCount());
            while(_cursor.moveToNext()) {
                final MemberCard _item;
                _item = new MemberCard();
                final int _tmpMpid;
                _tmpMpid = _cursor.getInt(_cursorIndexOfMpid);
                _item.setMpid(_tmpMpid);
                final int _tmpBid;
                _tmpBid = _cursor.getInt(_cursorIndexOfBid);
                _item.setBid(_tmpBid);
                final String _tmpCardName;
                _tmpCardName = _cursor.getString(_cursorIndexOfCardName);
                _item.setCardName(_tmpCardName);
                // Rows are mapped exactly as in getMemberCard. Only the temporary names differ,
                // starting at _tmp because nothing was converted before the loop.
                final double _tmp;
                _tmp = _cursor.getDouble(_cursorIndexOfDiscount);
                final BigDecimal _tmp_1;
                _tmp_1 = converters.toBigDecimal(_tmp);
                _item.setDiscount(_tmp_1);
                final int _tmpFrequency;
                _tmpFrequency = _cursor.getInt(_cursorIndexOfFrequency);
                _item.setFrequency(_tmpFrequency);
                final int _tmpFrequencyBalance;
                _tmpFrequencyBalance = _cursor.getInt(_cursorIndexOfFrequencyBalance);
                _item.setFrequencyBalance(_tmpFrequencyBalance);
                final double _tmp_2;
                _tmp_2 = _cursor.getDouble(_cursorIndexOfMoneyBalance);
                final BigDecimal _tmp_3;
                _tmp_3 = converters.toBigDecimal(_tmp_2);
                _item.setMoneyBalance(_tmp_3);
                final int _tmpSellTypeId;
                _tmpSellTypeId = _cursor.getInt(_cursorIndexOfSellTypeId);
                _item.setSellTypeId(_tmpSellTypeId);
                final int _tmpSid;
                _tmpSid = _cursor.getInt(_cursorIndexOfSid);
                _item.setSid(_tmpSid);
                final int _tmpUid;
                _tmpUid = _cursor.getInt(_cursorIndexOfUid);
                _item.setUid(_tmpUid);
                final Long _tmp_4;
                if (_cursor.isNull(_cursorIndexOfUpdateAt)) {
                    _tmp_4 = null;
                } else {
                    _tmp_4 = _cursor.getLong(_cursorIndexOfUpdateAt);
                }
                final Date _tmp_5;
                _tmp_5 = converters.toDate(_tmp_4);
                _item.setUpdateAt(_tmp_5);
                final Long _tmp_6;
                if (_cursor.isNull(_cursorIndexOfExpireAt)) {
                    _tmp_6 = null;
                } else {
                    _tmp_6 = _cursor.getLong(_cursorIndexOfExpireAt);
                }
                final Date _tmp_7;
                _tmp_7 = converters.toDate(_tmp_6);
                _item.setExpireAt(_tmp_7);
                final int _tmpIntegral;
                _tmpIntegral = _cursor.getInt(_cursorIndexOfIntegral);
                _item.setIntegral(_tmpIntegral);
                final String _tmpDcPayRange;
                _tmpDcPayRange = _cursor.getString(_cursorIndexOfDcPayRange);
                _item.setDcPayRange(_tmpDcPayRange);
                _result.add(_item);
            }
            // A uid with no type 1 rows left, or with none at all, gets an empty list.
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    /**
     * Same as getValidCards without the frequency_balance test, so used-up type 1 rows are
     * included. Example: rows with balances 3, 0 and -1 all come back, ordered by update_at
     * descending.
     */
    @Override
    public List<MemberCard> getAllCards(int uid) {
        final String _sql = "select * from MemberPocket where uid=? and sell_type_id=1 order by update_at desc";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        _statement.bindLong(_argIndex, uid);
        // Only uid is bound. The sell_type_id value 1 is fixed in the SQL text, so listing another
        // type needs a different query such as getCardsByCateId.
        final Cursor _cursor = __db.query(_statement);
        try {
            final int _cursorIndexOfMpid = _cursor.getColumnIndexOrThrow("mpid");
            final int _cursorIndexOfBid = _cursor.getColumnIndexOrThrow("bid");
            final int _cursorIndexOfCardName = _cursor.getColumnIndexOrThrow("card_name");
            final int _cursorIndexOfDiscount = _cursor.getColumnIndexOrThrow("discount");
            final int _cursorIndexOfFrequency = _cursor.getColumnIndexOrThrow("frequency");
            final int _cursorIndexOfFrequencyBalance = _cursor.getColumnIndexOrThrow("frequency_balance");
            final int _cursorIndexOfMoneyBalance = _cursor.getColumnIndexOrThrow("money_balance");
            final int _cursorIndexOfSellTypeId = _cursor.getColumnIndexOrThrow("sell_type_id");
            final int _cursorIndexOfSid = _cursor.getColumnIndexOrThrow("sid");
            final int _cursorIndexOfUid = _cursor.getColumnIndexOrThrow("uid");
            final int _cursorIndexOfUpdateAt = _cursor.getColumnIndexOrThrow("update_at");
            final int _cursorIndexOfExpireAt = _cursor.getColumnIndexOrThrow("expire_at");
            final int _cursorIndexOfIntegral = _cursor.getColumnIndexOrThrow("integral");
            final int _cursorIndexOfDcPayRange = _cursor.getColumnIndexOrThrow("dc_pay_range");
            final List<MemberCard> _result = new ArrayList<MemberCard>(_cursor.getCount());
            while(_cursor.moveToNext()) {
                final MemberCard _item;
                _item = new MemberCard();
                final int _tmpMpid;
                _tmpMpid = _cursor.getInt(_cursorIndexOfMpid);
                _item.setMpid(_tmpMpid);
                final int _tmpBid;
                _tmpBid = _cursor.getInt(_cursorIndexOfBid);
                _item.setBid(_tmpBid);
                final String _tmpCardName;
                _tmpCardName = _cursor.getString(_cursorIndexOfCardName);
                _item.setCardName(_tmpCardName);
                final double _tmp;
                _tmp = _cursor.getDouble(_cursorIndexOfDiscount);
                final BigDecimal _tmp_1;
                _tmp_1 = converters.toBigDecimal(_tmp);
                _item.setDiscount(_tmp_1);
                final int _tmpFrequency;
                _tmpFrequency = _cursor.getInt(_cursorIndexOfFrequency);
                _item.setFrequency(_tmpFrequency);
                final int _tmpFrequencyBalance;
                _tmpFrequencyBalance = _cursor.getInt(_cursorIndexOfFrequencyBalance);
                _item.setFrequencyBalance(_tmpFrequencyBalance);
                final double _tmp_2;
                _tmp_2 = _cursor.getDouble(_cursorIndexOfMoneyBalance);
                final BigDecimal _tmp_3;
                _tmp_3 = converters.toBigDecimal(_tmp_2);
                _item.setMoneyBalance(_tmp_3);
                final int _tmpSellTypeId;
                _tmpSellTypeId = _cursor.getInt(_cursorIndexOfSellTypeId);
                _item.setSellTypeId(_tmpSellTypeId);
                final int _tmpSid;
                _tmpSid = _cursor.getInt(_cursorIndexOfSid);
                _item.setSid(_tmpSid);
                final int _tmpUid;
                _tmpUid = _cursor.getInt(_cursorIndexOfUid);
                _item.setUid(_tmpUid);
                final Long _tmp_4;
                if (_cursor.isNull(_cursorIndexOfUpdateAt)) {
                    _tmp_4 = null;
                } else {
                    _tmp_4 = _cursor.getLong(_cursorIndexOfUpdateAt);
                }
                final Date _tmp_5;
                _tmp_5 = converters.toDate(_tmp_4);
                _item.setUpdateAt(_tmp_5);
                final Long _tmp_6;
                if (_cursor.isNull(_cursorIndexOfExpireAt)) {
                    _tmp_6 = null;
                } else {
                    _tmp_6 = _cursor.getLong(_cursorIndexOfExpireAt);
                }
                final Date _tmp_7;
                _tmp_7 = converters.toDate(_tmp_6);
                _item.setExpireAt(_tmp_7);
                final int _tmpIntegral;
                _tmpIntegral = _cursor.getInt(_cursorIndexOfIntegral);
                _item.setIntegral(_tmpIntegral);
                final String _tmpDcPayRange;
                _tmpDcPayRange = _cursor.getString(_cursorIndexOfDcPayRange);
                _item.setDcPayRange(_tmpDcPayRange);
                _result.add(_item);
            }
            // The result can be large for a uid with many type 1 rows, since nothing limits it.
            // The list is built fully in memory before it is returned.
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    /**
     * Returns the uid's sell_type_id 7 rows whose expire_at is after expireAt, newest update_at
     * first. Balance columns are not consulted. The test is strict: with expireAt at time T, a row
     * expiring exactly at T is excluded.
     */
    @Override
    public List<MemberCard> getUnlimitedCard(int uid, Date expireAt) {
        final String _sql = "select * from MemberPocket where uid=? and sell_type_id=7 and expire_at>? order by update_at desc";
        // Two placeholders: position 1 is uid and position 2 is the converted date.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
        int _argIndex = 1;
        _statement.bindLong(_argIndex, uid);
        _argIndex = 2;
        final Long _tmp;
        // A date that converts to null binds NULL, so the list is empty whatever the table holds.
        _tmp = converters.fromDate(expireAt);
        if (_tmp == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindLong(_argIndex, _tmp);
        }
        final Cursor _cursor = __db.query(_statement);
        try {
            final int _cursorIndexOfMpid = _cursor.getColumnIndexOrThrow("mpid");
            final int _cursorIndexOfBid = _cursor.getColumnIndexOrThrow("bid");
            final int _cursorIndexOfCardName = _cursor.getColumnIndexOrThrow("card_name");
            final int _cursorIndexOfDiscount = _cursor.getColumnIndexOrThrow("discount");
            final int _cursorIndexOfFrequency = _cursor.getColumnIndexOrThrow("frequency");
            final int _cursorIndexOfFrequencyBalance = _cursor.getColumnIndexOrThrow("frequency_balance");
            final int _cursorIndexOfMoneyBalance = _cursor.getColumnIndexOrThrow("money_balance");
            final int _cursorIndexOfSellTypeId = _cursor.getColumnIndexOrThrow("sell_type_id");
            final int _cursorIndexOfSid = _cursor.getColumnIndexOrThrow("sid");
            final int _cursorIndexOfUid = _cursor.getColumnIndexOrThrow("uid");
            final int _cursorIndexOfUpdateAt = _cursor.getColumnIndexOrThrow("update_at");
            final int _cursorIndexOfExpireAt = _cursor.getColumnIndexOrThrow("expire_at");
            final int _cursorIndexOfIntegral = _cursor.getColumnIndexOrThrow("integral");
            final int _cursorIndexOfDcPayRange = _cursor.getColumnIndexOrThrow("dc_pay_range");
            final List<MemberCard> _result = new ArrayList<MemberCard>(_cursor.getCount());
            while(_cursor.moveToNext()) {
                final MemberCard _item;
                _item = new MemberCard();
                final int _tmpMpid;
                _tmpMpid = _cursor.getInt(_cursorIndexOfMpid);
                _item.setMpid(_tmpMpid);
                final int _tmpBid;
                _tmpBid = _cursor.getInt(_cursorIndexOfBid);
                _item.setBid(_tmpBid);
                final String _tmpCardName;
                _tmpCardName = _cursor.getString(_cursorIndexOfCardName);
                _item.setCardName(_tmpCardName);
                // Loop temporaries start at _tmp_1 because _tmp holds the date parameter, as in
                // getMemberCard.
                final double _tmp_1;
                _tmp_1 = _cursor.getDouble(_cursorIndexOfDiscount);
                final BigDecimal _tmp_2;
                _tmp_2 = converters.toBigDecimal(_tmp_1);
                _item.setDiscount(_tmp_2);
                final int _tmpFrequency;
                _tmpFrequency = _cursor.getInt(_cursorIndexOfFrequency);
                _item.setFrequency(_tmpFrequency);
                final int _tmpFrequencyBalance;
                _tmpFrequencyBalance = _cursor.getInt(_cursorIndexOfFrequencyBalance);
                _item.setFrequencyBalance(_tmpFrequencyBalance);
                final double _tmp_3;
                _tmp_3 = _cursor.getDouble(_cursorIndexOfMoneyBalance);
                final BigDecimal _tmp_4;
                _tmp_4 = converters.toBigDecimal(_tmp_3);
                _item.setMoneyBalance(_tmp_4);
                final int _tmpSellTypeId;
                _tmpSellTypeId = _cursor.getInt(_cursorIndexOfSellTypeId);
                _item.setSellTypeId(_tmpSellTypeId);
                final int _tmpSid;
                _tmpSid = _cursor.getInt(_cursorIndexOfSid);
                _item.setSid(_tmpSid);
                final int _tmpUid;
                _tmpUid = _cursor.getInt(_cursorIndexOfUid);
                _item.setUid(_tmpUid);
                final Long _tmp_5;
                if (_cursor.isNull(_cursorIndexOfUpdateAt)) {
                    _tmp_5 = null;
                } else {
                    _tmp_5 = _cursor.getLong(_cursorIndexOfUpdateAt);
                }
                final Date _tmp_6;
                _tmp_6 = converters.toDate(_tmp_5);
                _item.setUpdateAt(_tmp_6);
                final Long _tmp_7;
                // Matched rows always have a non-null expire_at, because NULL fails the filter, so
                // this branch only yields null when the method is reused with another filter.
                if (_cursor.isNull(_cursorIndexOfExpireAt)) {
                    _tmp_7 = null;
                } else {
                    _tmp_7 = _cursor.getLong(_cursorIndexOfExpireAt);
                }
                final Date _tmp_8;
                _tmp_8 = converters.toDate(_tmp_7);
                _item.setExpireAt(_tmp_8);
                final int _tmpIntegral;
                _tmpIntegral = _cursor.getInt(_cursorIndexOfIntegral);
                _item.setIntegral(_tmpIntegral);
                final String _tmpDcPayRange;
                _tmpDcPayRange = _cursor.getString(_cursorIndexOfDcPayRange);
                _item.setDcPayRange(_tmpDcPayRange);
                _result.add(_item);
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    /**
     * Same type 7 filter as getUnlimitedCard but without the date test. Expired rows and rows
     * whose expire_at is NULL are included.
     */
    @Override
    public List<MemberCard> getAllUnlimitedCards(int uid) {
        final String _sql = "select * from MemberPocket where uid=? and sell_type_id=7 order by update_at desc";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        _statement.bindLong(_argIndex, uid);
        // Only uid is bound. The list is ordered by update_at descending, with NULL update_at rows
        // last.
        final Cursor _cursor = __db.query(_statement);
        try {
            final int _cursorIndexOfMpid = _cursor.getColumnIndexOrThrow("mpid");
            final int _cursorIndexOfBid = _cursor.getColumnIndexOrThrow("bid");
            final int _cursorIndexOfCardName = _cursor.getColumnIndexOrThrow("card_name");
            final int _cursorIndexOfDiscount = _cursor.getColumnIndexOrThrow("discount");
            final int _cursorIndexOfFrequency = _cursor.getColumnIndexOrThrow("frequency");
            final int _cursorIndexOfFrequencyBalance = _cursor.getColumnIndexOrThrow("frequency_balance");
            final int _cursorIndexOfMoneyBalance = _cursor.getColumnIndexOrThrow("money_balance");
            final int _cursorIndexOfSellTypeId = _cursor.getColumnIndexOrThrow("sell_type_id");
            final int _cursorIndexOfSid = _cursor.getColumnIndexOrThrow("sid");
            final int _cursorIndexOfUid = _cursor.getColumnIndexOrThrow("uid");
            final int _cursorIndexOfUpdateAt = _cursor.getColumnIndexOrThrow("update_at");
            final int _cursorIndexOfExpireAt = _cursor.getColumnIndexOrThrow("expire_at");
            final int _cursorIndexOfIntegral = _cursor.getColumnIndexOrThrow("integral");
            final int _cursorIndexOfDcPayRange = _cursor.getColumnIndexOrThrow("dc_pay_range");
            final List<MemberCard> _result = new ArrayList<MemberCard>(_cursor.getCount());
            while(_cursor.moveToNext()) {
                final MemberCard _item;
                _item = new MemberCard();
                final int _tmpMpid;
                _tmpMpid = _cursor.getInt(_cursorIndexOfMpid);
                _item.setMpid(_tmpMpid);
                final int _tmpBid;
                _tmpBid = _cursor.getInt(_cursorIndexOfBid);
                _item.setBid(_tmpBid);
                final String _tmpCardName;
                _tmpCardName = _cursor.getString(_cursorIndexOfCardName);
                _item.setCardName(_tmpCardName);
                final double _tmp;
                _tmp = _cursor.getDouble(_cursorIndexOfDiscount);
                final BigDecimal _tmp_1;
                _tmp_1 = converters.toBigDecimal(_tmp);
                _item.setDiscount(_tmp_1);
                final int _tmpFrequency;
                _tmpFrequency = _cursor.getInt(_cursorIndexOfFrequency);
                _item.setFrequency(_tmpFrequency);
                final int _tmpFrequencyBalance;
                _tmpFrequencyBalance = _cursor.getInt(_cursorIndexOfFrequencyBalance);
                _item.setFrequencyBalance(_tmpFrequencyBalance);
                final double _tmp_2;
                _tmp_2 = _cursor.getDouble(_cursorIndexOfMoneyBalance);
                final BigDecimal _tmp_3;
                _tmp_3 = converters.toBigDecimal(_tmp_2);
                _item.setMoneyBalance(_tmp_3);
                final int _tmpSellTypeId;
                _tmpSellTypeId = _cursor.getInt(_cursorIndexOfSellTypeId);
                _item.setSellTypeId(_tmpSellTypeId);
                final int _tmpSid;
                _tmpSid = _cursor.getInt(_cursorIndexOfSid);
                _item.setSid(_tmpSid);
                final int _tmpUid;
                _tmpUid = _cursor.getInt(_cursorIndexOfUid);
                _item.setUid(_tmpUid);
                final Long _tmp_4;
                if (_cursor.isNull(_cursorIndexOfUpdateAt)) {
                    _tmp_4 = null;
                } else {
                    _tmp_4 = _cursor.getLong(_cursorIndexOfUpdateAt);
                }
                final Date _tmp_5;
                _tmp_5 = converters.toDate(_tmp_4);
                _item.setUpdateAt(_tmp_5);
                final Long _tmp_6;
                if (_cursor.isNull(_cursorIndexOfExpireAt)) {
                    _tmp_6 = null;
                } else {
                    _tmp_6 = _cursor.getLong(_cursorIndexOfExpireAt);
                }
                final Date _tmp_7;
                _tmp_7 = converters.toDate(_tmp_6);
                _item.setExpireAt(_tmp_7);
                final int _tmpIntegral;
                _tmpIntegral = _cursor.getInt(_cursorIndexOfIntegral);
                _item.setIntegral(_tmpIntegral);
                final String _tmpDcPayRange;
                _tmpDcPayRange = _cursor.getString(_cursorIndexOfDcPayRange);
                _item.setDcPayRange(_tmpDcPayRange);
                _result.add(_item);
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    /**
     * Returns the uid's rows of the given sell_type_id with frequency_balance above 0, ordered by
     * mpid ascending rather than by update_at. Example for uid 5 and sellTypeId 1: mpids 9
     * (balance 2), 4 (balance 1) and 7 (balance 0) give mpid 4 then 9.
     */
    @Override
    public List<MemberCard> getCountingCardsByCate(int uid, int sellTypeId) {
        final String _sql = "select * from MemberPocket where uid=? and sell_type_id=? and frequency_balance>0 order by mpid asc";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
        int _argIndex = 1;
        _statement.bindLong(_argIndex, uid);
        _argIndex = 2;
        // sellTypeId is bound as a plain integer with no range check. A value that matches no row
        // simply gives an empty list.
        _statement.bindLong(_argIndex, sellTypeId);
        final Cursor _cursor = __db.query(_statement);
        try {
            final int _cursorIndexOfMpid = _cursor.getColumnIndexOrThrow("mpid");
            final int _cursorIndexOfBid = _cursor.getColumnIndexOrThrow("bid");
            final int _cursorIndexOfCardName = _cursor.getColumnIndexOrThrow("card_name");
            final int _cursorIndexOfDiscount = _cursor.getColumnIndexOrThrow("discount");
            final int _cursorIndexOfFrequency = _cursor.getColumnIndexOrThrow("frequency");
            final int _cursorIndexOfFrequencyBalance = _cursor.getColumnIndexOrThrow("frequency_balance");
            final int _cursorIndexOfMoneyBalance = _cursor.getColumnIndexOrThrow("money_balance");
            final int _cursorIndexOfSellTypeId = _cursor.getColumnIndexOrThrow("sell_type_id");
            final int _cursorIndexOfSid = _cursor.getColumnIndexOrThrow("sid");
            final int _cursorIndexOfUid = _cursor.getColumnIndexOrThrow("uid");
            final int _cursorIndexOfUpdateAt = _cursor.getColumnIndexOrThrow("update_at");
            final int _cursorIndexOfExpireAt = _cursor.getColumnIndexOrThrow("expire_at");
            final int _cursorIndexOfIntegral = _cursor.getColumnIndexOrThrow("integral");
            final int _cursorIndexOfDcPayRange = _cursor.getColumnIndexOrThrow("dc_pay_range");
            // The list is sized from getCount as elsewhere. Because mpid order is used, the
            // position of a card stays the same across calls unless rows are added, removed or
            // drop to a zero balance.
            final List<MemberCard> _result = new ArrayList<MemberCard>(_cursor.getCount());
            while(_cursor.moveToNext()) {
                final MemberCard _item;
                _item = new MemberCard();
                final int _tmpMpid;
                _tmpMpid = _cursor.getInt(_cursorIndexOfMpid);
                _item.setMpid(_tmpMpid);
                final int _tmpBid;
                _tmpBid = _cursor.getInt(_cursorIndexOfBid);
                _item.setBid(_tmpBid);
                final String _tmpCardName;
                _tmpCardName = _cursor.getString(_cursorIndexOfCardName);
                _item.setCardName(_tmpCardName);
                final double _tmp;
                _tmp = _cursor.getDouble(_cursorIndexOfDiscount);
                final BigDecimal _tmp_1;
                _tmp_1 = converters.toBigDecimal(_tmp);
                _item.setDiscount(_tmp_1);
                final int _tmpFrequency;
                _tmpFrequency = _cursor.getInt(_cursorIndexOfFrequency);
                _item.setFrequency(_tmpFrequency);
                final int _tmpFrequencyBalance;
                _tmpFrequencyBalance = _cursor.getInt(_cursorIndexOfFrequencyBalance);
                _item.setFrequencyBalance(_tmpFrequencyBalance);
                final double _tmp_2;
                _tmp_2 = _cursor.getDouble(_cursorIndexOfMoneyBalance);
                final BigDecimal _tmp_3;
                _tmp_3 = converters.toBigDecimal(_tmp_2);
                _item.setMoneyBalance(_tmp_3);
                final int _tmpSellTypeId;
                _tmpSellTypeId = _cursor.getInt(_cursorIndexOfSellTypeId);
                _item.setSellTypeId(_tmpSellTypeId);
                final int _tmpSid;
                _tmpSid = _cursor.getInt(_cursorIndexOfSid);
                _item.setSid(_tmpSid);
                final int _tmpUid;
                _tmpUid = _cursor.getInt(_cursorIndexOfUid);
                _item.setUid(_tmpUid);
                final Long _tmp_4;
                if (_cursor.isNull(_cursorIndexOfUpdateAt)) {
                    _tmp_4 = null;
                } else {
                    _tmp_4 = _cursor.getLong(_cursorIndexOfUpdateAt);
                }
                final Date _tmp_5;
                _tmp_5 = converters.toDate(_tmp_4);
                _item.setUpdateAt(_tmp_5);
                final Long _tmp_6;
                if (_cursor.isNull(_cursorIndexOfExpireAt)) {
                    _tmp_6 = null;
                } else {
                    _tmp_6 = _cursor.getLong(_cursorIndexOfExpireAt);
                }
                final Date _tmp_7;
                _tmp_7 = converters.toDate(_tmp_6);
                _item.setExpireAt(_tmp_7);
                final int _tmpIntegral;
                _tmpIntegral = _cursor.getInt(_cursorIndexOfIntegral);
                _item.setIntegral(_tmpIntegral);
                final String _tmpDcPayRange;
                _tmpDcPayRange = _cursor.getString(_cursorIndexOfDcPayRange);
                _item.setDcPayRange(_tmpDcPayRange);
                _result.add(_item);
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    /**
     * Same shape as getCountingCardsByCate but tests money_balance>0 instead of frequency_balance.
     * Example: rows of the given type with stored balances 0.01, 0 and 12 return the first and
     * third, in mpid order.
     */
    @Override
    public List<MemberCard> getDiscountAndSpecialCards(int uid, int sellTypeId) {
        // money_balance holds the double written through fromBigDecimal, so >0 compares that
        // stored double with zero. A balance stored as 0.0 is excluded.
        final String _sql = "select * from MemberPocket where uid=? and sell_type_id=? and money_balance>0 order by mpid asc";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
        int _argIndex = 1;
        _statement.bindLong(_argIndex, uid);
        _argIndex = 2;
        _statement.bindLong(_argIndex, sellTypeId);
        // The two binds match acquire's count of 2: uid at position 1, sellTypeId at position 2.
        final Cursor _cursor = __db.query(_statement);
        try {
            final int _cursorIndexOfMpid = _cursor.getColumnIndexOrThrow("mpid");
            final int _cursorIndexOfBid = _cursor.getColumnIndexOrThrow("bid");
            final int _cursorIndexOfCardName = _cursor.getColumnIndexOrThrow("card_name");
            final int _cursorIndexOfDiscount = _cursor.getColumnIndexOrThrow("discount");
            final int _cursorIndexOfFrequency = _cursor.getColumnIndexOrThrow("frequency");
            final int _cursorIndexOfFrequencyBalance = _cursor.getColumnIndexOrThrow("frequency_balance");
            final int _cursorIndexOfMoneyBalance = _cursor.getColumnIndexOrThrow("money_balance");
            final int _cursorIndexOfSellTypeId = _cursor.getColumnIndexOrThrow("sell_type_id");
            final int _cursorIndexOfSid = _cursor.getColumnIndexOrThrow("sid");
            final int _cursorIndexOfUid = _cursor.getColumnIndexOrThrow("uid");
            final int _cursorIndexOfUpdateAt = _cursor.getColumnIndexOrThrow("update_at");
            final int _cursorIndexOfExpireAt = _cursor.getColumnIndexOrThrow("expire_at");
            final int _cursorIndexOfIntegral = _cursor.getColumnIndexOrThrow("integral");
            final int _cursorIndexOfDcPayRange = _cursor.getColumnIndexOrThrow("dc_pay_range");
            final List<MemberCard> _result = new ArrayList<MemberCard>(_cursor.getCount());
            while(_cursor.moveToNext()) {
                final MemberCard _item;
                _item = new MemberCard();
                final int _tmpMpid;
                _tmpMpid = _cursor.getInt(_cursorIndexOfMpid);
                _item.setMpid(_tmpMpid);
                final int _tmpBid;
                _tmpBid = _cursor.getInt(_cursorIndexOfBid);
                _item.setBid(_tmpBid);
                final String _tmpCardName;
                _tmpCardName = _cursor.getString(_cursorIndexOfCardName);
                _item.setCardName(_tmpCardName);
                final double _tmp;
                _tmp = _cursor.getDouble(_cursorIndexOfDiscount);
                final BigDecimal _tmp_1;
                _tmp_1 = converters.toBigDecimal(_tmp);
                _item.setDiscount(_tmp_1);
                final int _tmpFrequency;
                _tmpFrequency = _cursor.getInt(_cursorIndexOfFrequency);
                _item.setFrequency(_tmpFrequency);
                final int _tmpFrequencyBalance;
                _tmpFrequencyBalance = _cursor.getInt(_cursorIndexOfFrequencyBalance);
                _item.setFrequencyBalance(_tmpFrequencyBalance);
                final double _tmp_2;
                _tmp_2 = _cursor.getDouble(_cursorIndexOfMoneyBalance);
                final BigDecimal _tmp_3;
                _tmp_3 = converters.toBigDecimal(_tmp_2);
                _item.setMoneyBalance(_tmp_3);
                final int _tmpSellTypeId;
                _tmpSellTypeId = _cursor.getInt(_cursorIndexOfSellTypeId);
                _item.setSellTypeId(_tmpSellTypeId);
                final int _tmpSid;
                _tmpSid = _cursor.getInt(_cursorIndexOfSid);
                _item.setSid(_tmpSid);
                final int _tmpUid;
                _tmpUid = _cursor.getInt(_cursorIndexOfUid);
                _item.setUid(_tmpUid);
                final Long _tmp_4;
                if (_cursor.isNull(_cursorIndexOfUpdateAt)) {
                    _tmp_4 = null;
                } else {
                    _tmp_4 = _cursor.getLong(_cursorIndexOfUpdateAt);
                }
                final Date _tmp_5;
                _tmp_5 = converters.toDate(_tmp_4);
                _item.setUpdateAt(_tmp_5);
                final Long _tmp_6;
                if (_cursor.isNull(_cursorIndexOfExpireAt)) {
                    _tmp_6 = null;
                } else {
                    _tmp_6 = _cursor.getLong(_cursorIndexOfExpireAt);
                }
                final Date _tmp_7;
                _tmp_7 = converters.toDate(_tmp_6);
                _item.setExpireAt(_tmp_7);
                final int _tmpIntegral;
                _tmpIntegral = _cursor.getInt(_cursorIndexOfIntegral);
                _item.setIntegral(_tmpIntegral);
                final String _tmpDcPayRange;
                _tmpDcPayRange = _cursor.getString(_cursorIndexOfDcPayRange);
                _item.setDcPayRange(_tmpDcPayRange);
                _result.add(_item);
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    /**
     * Returns the uid's rows of the given sell_type_id whose expire_at is after expireAt, ordered
     * by mpid ascending. Example: for a date D, rows expiring at D+1 day and D-1 day leave only
     * the first, and rows with NULL expire_at are dropped.
     */
    @Override
    public List<MemberCard> getPrerogativeAndTimeCards(int uid, int sellTypeId, Date expireAt) {
        final String _sql = "select * from MemberPocket where uid=? and sell_type_id=? and expire_at>? order by mpid asc";
        // Three placeholders, filled in order: uid, sellTypeId, then the converted date.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
        int _argIndex = 1;
        _statement.bindLong(_argIndex, uid);
        _argIndex = 2;
        _statement.bindLong(_argIndex, sellTypeId);
        _argIndex = 3;
        final Long _tmp;
        // A null converted date binds NULL and makes the result empty, as in getUnlimitedCard.
        _tmp = converters.fromDate(expireAt);
        if (_tmp == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindLong(_argIndex, _tmp);
        }
        final Cursor _cursor = __db.query(_statement);
        try {
            final int _cursorIndexOfMpid = _cursor.getColumnIndexOrThrow("mpid");
            final int _cursorIndexOfBid = _cursor.getColumnIndexOrThrow("bid");
            final int _cursorIndexOfCardName = _cursor.getColumnIndexOrThrow("card_name");
            final int _cursorIndexOfDiscount = _cursor.getColumnIndexOrThrow("discount");
            final int _cursorIndexOfFrequency = _cursor.getColumnIndexOrThrow("frequency");
            final int _cursorIndexOfFrequencyBalance = _cursor.getColumnIndexOrThrow("frequency_balance");
            final int _cursorIndexOfMoneyBalance = _cursor.getColumnIndexOrThrow("money_balance");
            final int _cursorIndexOfSellTypeId = _cursor.getColumnIndexOrThrow("sell_type_id");
            final int _cursorIndexOfSid = _cursor.getColumnIndexOrThrow("sid");
            final int _cursorIndexOfUid = _cursor.getColumnIndexOrThrow("uid");
            final int _cursorIndexOfUpdateAt = _cursor.getColumnIndexOrThrow("update_at");
            final int _cursorIndexOfExpireAt = _cursor.getColumnIndexOrThrow("expire_at");
            final int _cursorIndexOfIntegral = _cursor.getColumnIndexOrThrow("integral");
            final int _cursorIndexOfDcPayRange = _cursor.getColumnIndexOrThrow("dc_pay_range");
            final List<MemberCard> _result = new ArrayList<MemberCard>(_cursor.getCount());
            while(_cursor.moveToNext()) {
                final MemberCard _item;
                _item = new MemberCard();
                final int _tmpMpid;
                _tmpMpid = _cursor.getInt(_cursorIndexOfMpid);
                _item.setMpid(_tmpMpid);
                final int _tmpBid;
                _tmpBid = _cursor.getInt(_cursorIndexOfBid);
                _item.setBid(_tmpBid);
                final String _tmpCardName;
                _tmpCardName = _cursor.getString(_cursorIndexOfCardName);
                _item.setCardName(_tmpCardName);
                // Loop temporaries start at _tmp_1 because _tmp holds the date parameter.
                final double _tmp_1;
                _tmp_1 = _cursor.getDouble(_cursorIndexOfDiscount);
                final BigDecimal _tmp_2;
                _tmp_2 = converters.toBigDecimal(_tmp_1);
                _item.setDiscount(_tmp_2);
                final int _tmpFrequency;
                _tmpFrequency = _cursor.getInt(_cursorIndexOfFrequency);
                _item.setFrequency(_tmpFrequency);
                final int _tmpFrequencyBalance;
                _tmpFrequencyBalance = _cursor.getInt(_cursorIndexOfFrequencyBalance);
                _item.setFrequencyBalance(_tmpFrequencyBalance);
                final double _tmp_3;
                _tmp_3 = _cursor.getDouble(_cursorIndexOfMoneyBalance);
                final BigDecimal _tmp_4;
                _tmp_4 = converters.toBigDecimal(_tmp_3);
                _item.setMoneyBalance(_tmp_4);
                final int _tmpSellTypeId;
                _tmpSellTypeId = _cursor.getInt(_cursorIndexOfSellTypeId);
                _item.setSellTypeId(_tmpSellTypeId);
                final int _tmpSid;
                _tmpSid = _cursor.getInt(_cursorIndexOfSid);
                _item.setSid(_tmpSid);
                final int _tmpUid;
                _tmpUid = _cursor.getInt(_cursorIndexOfUid);
                _item.setUid(_tmpUid);
                final Long _tmp_5;
                if (_cursor.isNull(_cursorIndexOfUpdateAt)) {
                    _tmp_5 = null;
                } else {
                    _tmp_5 = _cursor.getLong(_cursorIndexOfUpdateAt);
                }
                final Date _tmp_6;
                _tmp_6 = converters.toDate(_tmp_5);
                _item.setUpdateAt(_tmp_6);
                final Long _tmp_7;
                if (_cursor.isNull(_cursorIndexOfExpireAt)) {
                    _tmp_7 = null;
                } else {
                    _tmp_7 = _cursor.getLong(_cursorIndexOfExpireAt);
                }
                final Date _tmp_8;
                _tmp_8 = converters.toDate(_tmp_7);
                _item.setExpireAt(_tmp_8);
                final int _tmpIntegral;
                _tmpIntegral = _cursor.getInt(_cursorIndexOfIntegral);
                _item.setIntegral(_tmpIntegral);
                final String _tmpDcPayRange;
                _tmpDcPayRange = _cursor.getString(_cursorIndexOfDcPayRange);
                _item.setDcPayRange(_tmpDcPayRange);
                _result.add(_item);
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    /**
     * Returns every sell_type_id 9 row of the uid, newest update_at first, with no balance or date
     * test. Expired rows and rows with a zero balance are included.
     */
    @Override
    public List<MemberCard> getDiscountCards(int uid) {
        final String _sql = "select * from MemberPocket where uid=? and sell_type_id=9 order by update_at desc";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        _statement.bindLong(_argIndex, uid);
        // Only uid is bound. The sell_type_id value 9 is fixed in the SQL, and countCards and
        // getTotalIntegral aggregate over the same type by sid.
        final Cursor _cursor = __db.query(_statement);
        try {
            final int _cursorIndexOfMpid = _cursor.getColumnIndexOrThrow("mpid");
            final int _cursorIndexOfBid = _cursor.getColumnIndexOrThrow("bid");
            final int _cursorIndexOfCardName = _cursor.getColumnIndexOrThrow("card_name");
            final int _cursorIndexOfDiscount = _cursor.getColumnIndexOrThrow("discount");
            final int _cursorIndexOfFrequency = _cursor.getColumnIndexOrThrow("frequency");
            final int _cursorIndexOfFrequencyBalance = _cursor.getColumnIndexOrThrow("frequency_balance");
            final int _cursorIndexOfMoneyBalance = _cursor.getColumnIndexOrThrow("money_balance");
            final int _cursorIndexOfSellTypeId = _cursor.getColumnIndexOrThrow("sell_type_id");
            final int _cursorIndexOfSid = _cursor.getColumnIndexOrThrow("sid");
            final int _cursorIndexOfUid = _cursor.getColumnIndexOrThrow("uid");
            final int _cursorIndexOfUpdateAt = _cursor.getColumnIndexOrThrow("update_at");
            final int _cursorIndexOfExpireAt = _cursor.getColumnIndexOrThrow("expire_at");
            final int _cursorIndexOfIntegral = _cursor.getColumnIndexOrThrow("integral");
            final int _cursorIndexOfDcPayRange = _cursor.getColumnIndexOrThrow("dc_pay_range");
            final List<MemberCard> _result = new ArrayList<MemberCard>(_cursor.getCount());
            while(_cursor.moveToNext()) {
                final MemberCard _item;
                _item = new MemberCard();
                final int _tmpMpid;
                _tmpMpid = _cursor.getInt(_cursorIndexOfMpid);
                _item.setMpid(_tmpMpid);
                final int _tmpBid;
                _tmpBid = _cursor.getInt(_cursorIndexOfBid);
                _item.setBid(_tmpBid);
                final String _tmpCardName;
                _tmpCardName = _cursor.getString(_cursorIndexOfCardName);
                _item.setCardName(_tmpCardName);
                final double _tmp;
                _tmp = _cursor.getDouble(_cursorIndexOfDiscount);
                final BigDecimal _tmp_1;
                _tmp_1 = converters.toBigDecimal(_tmp);
                _item.setDiscount(_tmp_1);
                final int _tmpFrequency;
                _tmpFrequency = _cursor.getInt(_cursorIndexOfFrequency);
                _item.setFrequency(_tmpFrequency);
                final int _tmpFrequencyBalance;
                _tmpFrequencyBalance = _cursor.getInt(_cursorIndexOfFrequencyBalance);
                _item.setFrequencyBalance(_tmpFrequencyBalance);
                final double _tmp_2;
                _tmp_2 = _cursor.getDouble(_cursorIndexOfMoneyBalance);
                final BigDecimal _tmp_3;
                _tmp_3 = converters.toBigDecimal(_tmp_2);
                _item.setMoneyBalance(_tmp_3);
                final int _tmpSellTypeId;
                _tmpSellTypeId = _cursor.getInt(_cursorIndexOfSellTypeId);
                _item.setSellTypeId(_tmpSellTypeId);
                final int _tmpSid;
                _tmpSid = _cursor.getInt(_cursorIndexOfSid);
                _item.setSid(_tmpSid);
                final int _tmpUid;
                _tmpUid = _cursor.getInt(_cursorIndexOfUid);
                _item.setUid(_tmpUid);
                final Long _tmp_4;
                if (_cursor.isNull(_cursorIndexOfUpdateAt)) {
                    _tmp_4 = null;
                } else {
                    _tmp_4 = _cursor.getLong(_cursorIndexOfUpdateAt);
                }
                final Date _tmp_5;
                _tmp_5 = converters.toDate(_tmp_4);
                _item.setUpdateAt(_tmp_5);
                final Long _tmp_6;
                if (_cursor.isNull(_cursorIndexOfExpireAt)) {
                    _tmp_6 = null;
                } else {
                    _tmp_6 = _cursor.getLong(_cursorIndexOfExpireAt);
                }
                final Date _tmp_7;
                _tmp_7 = converters.toDate(_tmp_6);
                _item.setExpireAt(_tmp_7);
                final int _tmpIntegral;
                _tmpIntegral = _cursor.getInt(_cursorIndexOfIntegral);
                _item.setIntegral(_tmpIntegral);
                final String _tmpDcPayRange;
                _tmpDcPayRange = _cursor.getString(_cursorIndexOfDcPayRange);
                _item.setDcPayRange(_tmpDcPayRange);
                _result.add(_item);
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    /**
     * Returns all of the uid's rows of the given sell_type_id with no balance or date filter,
     * ordered by mpid ascending. getCardsByCateId runs the same filter and differs only in
     * ordering by update_at descending.
     */
    @Override
    public List<MemberCard> getCashBackCards(int uid, int sellTypeId) {
        final String _sql = "select * from MemberPocket where uid=? and sell_type_id=? order by mpid asc";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
        int _argIndex = 1;
        _statement.bindLong(_argIndex, uid);
        _argIndex = 2;
        _statement.bindLong(_argIndex, sellTypeId);
        // Parameters are uid then sellTypeId, matching acquire's count of 2.
        final Cursor _cursor = __db.query(_statement);
        try {
            final int _cursorIndexOfMpid = _cursor.getColumnIndexOrThrow("mpid");
            final int _cursorIndexOfBid = _cursor.getColumnIndexOrThrow("bid");
            final int _cursorIndexOfCardName = _cursor.getColumnIndexOrThrow("card_name");
            final int _cursorIndexOfDiscount = _cursor.getColumnIndexOrThrow("discount");
            final int _cursorIndexOfFrequency = _cursor.getColumnIndexOrThrow("frequency");
            final int _cursorIndexOfFrequencyBalance = _cursor.getColumnIndexOrThrow("frequency_balance");
            final int _cursorIndexOfMoneyBalance = _cursor.getColumnIndexOrThrow("money_balance");
            final int _cursorIndexOfSellTypeId = _cursor.getColumnIndexOrThrow("sell_type_id");
            final int _cursorIndexOfSid = _cursor.getColumnIndexOrThrow("sid");
            final int _cursorIndexOfUid = _cursor.getColumnIndexOrThrow("uid");
            final int _cursorIndexOfUpdateAt = _cursor.getColumnIndexOrThrow("update_at");
            final int _cursorIndexOfExpireAt = _cursor.getColumnIndexOrThrow("expire_at");
            final int _cursorIndexOfIntegral = _cursor.getColumnIndexOrThrow("integral");
            final int _cursorIndexOfDcPayRange = _cursor.getColumnIndexOrThrow("dc_pay_range");
            final List<MemberCard> _result = new ArrayList<MemberCard>(_cursor.getCount());
            while(_cursor.moveToNext()) {
                final MemberCard _item;
                _item = new MemberCard();
                final int _tmpMpid;
                _tmpMpid = _cursor.getInt(_cursorIndexOfMpid);
                _item.setMpid(_tmpMpid);
                final int _tmpBid;
                _tmpBid = _cursor.getInt(_cursorIndexOfBid);
                _item.setBid(_tmpBid);
                final String _tmpCardName;
                _tmpCardName = _cursor.getString(_cursorIndexOfCardName);
                _item.setCardName(_tmpCardName);
                final double _tmp;
                _tmp = _cursor.getDouble(_cursorIndexOfDiscount);
                final BigDecimal _tmp_1;
                _tmp_1 = converters.toBigDecimal(_tmp);
                _item.setDiscount(_tmp_1);
                final int _tmpFrequency;
                _tmpFrequency = _cursor.getInt(_cursorIndexOfFrequency);
                _item.setFrequency(_tmpFrequency);
                final int _tmpFrequencyBalance;
                _tmpFrequencyBalance = _cursor.getInt(_cursorIndexOfFrequencyBalance);
                _item.setFrequencyBalance(_tmpFrequencyBalance);
                final double _tmp_2;
                _tmp_2 = _cursor.getDouble(_cursorIndexOfMoneyBalance);
                final BigDecimal _tmp_3;
                _tmp_3 = converters.toBigDecimal(_tmp_2);
                _item.setMoneyBalance(_tmp_3);
                final int _tmpSellTypeId;
                _tmpSellTypeId = _cursor.getInt(_cursorIndexOfSellTypeId);
                _item.setSellTypeId(_tmpSellTypeId);
                final int _tmpSid;
                _tmpSid = _cursor.getInt(_cursorIndexOfSid);
                _item.setSid(_tmpSid);
                final int _tmpUid;
                _tmpUid = _cursor.getInt(_cursorIndexOfUid);
                _item.setUid(_tmpUid);
                final Long _tmp_4;
                if (_cursor.isNull(_cursorIndexOfUpdateAt)) {
                    _tmp_4 = null;
                } else {
                    _tmp_4 = _cursor.getLong(_cursorIndexOfUpdateAt);
                }
                final Date _tmp_5;
                _tmp_5 = converters.toDate(_tmp_4);
                _item.setUpdateAt(_tmp_5);
                final Long _tmp_6;
                if (_cursor.isNull(_cursorIndexOfExpireAt)) {
                    _tmp_6 = null;
                } else {
                    _tmp_6 = _cursor.getLong(_cursorIndexOfExpireAt);
                }
                final Date _tmp_7;
                _tmp_7 = converters.toDate(_tmp_6);
                _item.setExpireAt(_tmp_7);
                final int _tmpIntegral;
                _tmpIntegral = _cursor.getInt(_cursorIndexOfIntegral);
                _item.setIntegral(_tmpIntegral);
                final String _tmpDcPayRange;
                _tmpDcPayRange = _cursor.getString(_cursorIndexOfDcPayRange);
                _item.setDcPayRange(_tmpDcPayRange);
                _result.add(_item);
            }
            // An unknown sellTypeId or a uid with no rows gives an empty list.
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    /**
     * Looks up one row by mpid and returns null when none exists, so callers must handle a missing
     * card. If more than one row matched, only the first one the cursor returns would be mapped.
     */
    @Override
    public MemberCard get(int mpid) {
        final String _sql = "select * from MemberPocket where mpid=?";
        // One placeholder for mpid. No ORDER BY is given, since the lookup is meant to match a
        // single row.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        _statement.bindLong(_argIndex, mpid);
        final Cursor _cursor = __db.query(_statement);
        try {
            final int _cursorIndexOfMpid = _cursor.getColumnIndexOrThrow("mpid");
            final int _cursorIndexOfBid = _cursor.getColumnIndexOrThrow("bid");
            final int _cursorIndexOfCardName = _cursor.getColumnIndexOrThrow("card_name");
            final int _cursorIndexOfDiscount = _cursor.getColumnIndexOrThrow("discount");
            final int _cursorIndexOfFrequency = _cursor.getColumnIndexOrThrow("frequency");
            final int _cursorIndexOfFrequencyBalance = _cursor.getColumnIndexOrThrow("frequency_balance");
            final int _cursorIndexOfMoneyBalance = _cursor.getColumnIndexOrThrow("money_balance");
            final int _cursorIndexOfSellTypeId = _cursor.getColumnIndexOrThrow("sell_type_id");
            final int _cursorIndexOfSid = _cursor.getColumnIndexOrThrow("sid");
            final int _cursorIndexOfUid = _cursor.getColumnIndexOrThrow("uid");
            final int _cursorIndexOfUpdateAt = _cursor.getColumnIndexOrThrow("update_at");
            final int _cursorIndexOfExpireAt = _cursor.getColumnIndexOrThrow("expire_at");
            final int _cursorIndexOfIntegral = _cursor.getColumnIndexOrThrow("integral");
            final int _cursorIndexOfDcPayRange = _cursor.getColumnIndexOrThrow("dc_pay_range");
            // _result is final and assigned exactly once on each branch. The mapping therefore
            // sits in an if rather than a loop.
            final MemberCard _result;
            // moveToFirst returns false on an empty cursor, which sends control to the null branch
            // below.
            if(_cursor.moveToFirst()) {
                _result = new MemberCard();
                final int _tmpMpid;
                _tmpMpid = _cursor.getInt(_cursorIndexOfMpid);
                _result.setMpid(_tmpMpid);
                final int _tmpBid;
                _tmpBid = _cursor.getInt(_cursorIndexOfBid);
                _result.setBid(_tmpBid);
                final String _tmpCardName;
                _tmpCardName = _cursor.getString(_cursorIndexOfCardName);
                _result.setCardName(_tmpCardName);
                final double _tmp;
                _tmp = _cursor.getDouble(_cursorIndexOfDiscount);
                final BigDecimal _tmp_1;
                _tmp_1 = converters.toBigDecimal(_tmp);
                _result.setDiscount(_tmp_1);
                final int _tmpFrequency;
                _tmpFrequency = _cursor.getInt(_cursorIndexOfFrequency);
                _result.setFrequency(_tmpFrequency);
                final int _tmpFrequencyBalance;
                _tmpFrequencyBalance = _cursor.getInt(_cursorIndexOfFrequencyBalance);
                _result.setFrequencyBalance(_tmpFrequencyBalance);
                final double _tmp_2;
                _tmp_2 = _cursor.getDouble(_cursorIndexOfMoneyBalance);
                final BigDecimal _tmp_3;
                _tmp_3 = converters.toBigDecimal(_tmp_2);
                _result.setMoneyBalance(_tmp_3);
                final int _tmpSellTypeId;
                _tmpSellTypeId = _cursor.getInt(_cursorIndexOfSellTypeId);
                _result.setSellTypeId(_tmpSellTypeId);
                final int _tmpSid;
                _tmpSid = _cursor.getInt(_cursorIndexOfSid);
                _result.setSid(_tmpSid);
                final int _tmpUid;
                _tmpUid = _cursor.getInt(_cursorIndexOfUid);
                _result.setUid(_tmpUid);
                final Long _tmp_4;
                if (_cursor.isNull(_cursorIndexOfUpdateAt)) {
                    _tmp_4 = null;
                } else {
                    _tmp_4 = _cursor.getLong(_cursorIndexOfUpdateAt);
                }
                final Date _tmp_5;
                _tmp_5 = converters.toDate(_tmp_4);
                _result.setUpdateAt(_tmp_5);
                final Long _tmp_6;
                if (_cursor.isNull(_cursorIndexOfExpireAt)) {
                    _tmp_6 = null;
                } else {
                    _tmp_6 = _cursor.getLong(_cursorIndexOfExpireAt);
                }
                final Date _tmp_7;
                _tmp_7 = converters.toDate(_tmp_6);
                _result.setExpireAt(_tmp_7);
                final int _tmpIntegral;
                _tmpIntegral = _cursor.getInt(_cursorIndexOfIntegral);
                _result.setIntegral(_tmpIntegral);
                final String _tmpDcPayRange;
                _tmpDcPayRange = _cursor.getString(_cursorIndexOfDcPayRange);
                _result.setDcPayRange(_tmpDcPayRange);
            } else {
                // A missing mpid yields null rather than an exception.
                _result = null;
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    /**
     * Returns the sid's row with the latest update_at, or null when the sid has no rows. Because
     * NULL sorts last under desc, a row with NULL update_at is chosen only when every row of the
     * sid has one. When rows tie on the latest update_at, this query does not fix which one comes
     * back.
     */
    @Override
    public MemberCard getLastUpdated(int sid) {
        // limit 1 leaves at most one row in the cursor, so only the first row is mapped.
        final String _sql = "select * from MemberPocket where sid=? order by update_at desc limit 1";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        // The filter is on sid, not uid, so rows of every uid under that sid compete for the
        // latest update_at.
        _statement.bindLong(_argIndex, sid);
        final Cursor _cursor = __db.query(_statement);
        try {
            final int _cursorIndexOfMpid = _cursor.getColumnIndexOrThrow("mpid");
            final int _cursorIndexOfBid = _cursor.getColumnIndexOrThrow("bid");
            final int _cursorIndexOfCardName = _cursor.getColumnIndexOrThrow("card_name");
            final int _cursorIndexOfDiscount = _cursor.getColumnIndexOrThrow("discount");
            final int _cursorIndexOfFrequency = _cursor.getColumnIndexOrThrow("frequency");
            final int _cursorIndexOfFrequencyBalance = _cursor.getColumnIndexOrThrow("frequency_balance");
            final int _cursorIndexOfMoneyBalance = _cursor.getColumnIndexOrThrow("money_balance");
            final int _cursorIndexOfSellTypeId = _cursor.getColumnIndexOrThrow("sell_type_id");
            final int _cursorIndexOfSid = _cursor.getColumnIndexOrThrow("sid");
            final int _cursorIndexOfUid = _cursor.getColumnIndexOrThrow("uid");
            final int _cursorIndexOfUpdateAt = _cursor.getColumnIndexOrThrow("update_at");
            final int _cursorIndexOfExpireAt = _cursor.getColumnIndexOrThrow("expire_at");
            final int _cursorIndexOfIntegral = _cursor.getColumnIndexOrThrow("integral");
            final int _cursorIndexOfDcPayRange = _cursor.getColumnIndexOrThrow("dc_pay_range");
            final MemberCard _result;
            if(_cursor.moveToFirst()) {
                _result = new MemberCard();
                final int _tmpMpid;
                _tmpMpid = _cursor.getInt(_cursorIndexOfMpid);
                _result.setMpid(_tmpMpid);
                final int _tmpBid;
                _tmpBid = _cursor.getInt(_cursorIndexOfBid);
                _result.setBid(_tmpBid);
                final String _tmpCardName;
                _tmpCardName = _cursor.getString(_cursorIndexOfCardName);
                _result.setCardName(_tmpCardName);
                final double _tmp;
                _tmp = _cursor.getDouble(_cursorIndexOfDiscount);
                final BigDecimal _tmp_1;
                _tmp_1 = converters.toBigDecimal(_tmp);
                _result.setDiscount(_tmp_1);
                final int _tmpFrequency;
                _tmpFrequency = _cursor.getInt(_cursorIndexOfFrequency);
                _result.setFrequency(_tmpFrequency);
                final int _tmpFrequencyBalance;
                _tmpFrequencyBalance = _cursor.getInt(_cursorIndexOfFrequencyBalance);
                _result.setFrequencyBalance(_tmpFrequencyBalance);
                final double _tmp_2;
                _tmp_2 = _cursor.getDouble(_cursorIndexOfMoneyBalance);
                final BigDecimal _tmp_3;
                _tmp_3 = converters.toBigDecimal(_tmp_2);
                _result.setMoneyBalance(_tmp_3);
                final int _tmpSellTypeId;
                _tmpSellTypeId = _cursor.getInt(_cursorIndexOfSellTypeId);
                _result.setSellTypeId(_tmpSellTypeId);
                final int _tmpSid;
                _tmpSid = _cursor.getInt(_cursorIndexOfSid);
                _result.setSid(_tmpSid);
                final int _tmpUid;
                _tmpUid = _cursor.getInt(_cursorIndexOfUid);
                _result.setUid(_tmpUid);
                final Long _tmp_4;
                if (_cursor.isNull(_cursorIndexOfUpdateAt)) {
                    _tmp_4 = null;
                } else {
                    _tmp_4 = _cursor.getLong(_cursorIndexOfUpdateAt);
                }
                final Date _tmp_5;
                _tmp_5 = converters.toDate(_tmp_4);
                _result.setUpdateAt(_tmp_5);
                final Long _tmp_6;
                if (_cursor.isNull(_cursorIndexOfExpireAt)) {
                    _tmp_6 = null;
                } else {
                    _tmp_6 = _cursor.getLong(_cursorIndexOfExpireAt);
                }
                final Date _tmp_7;
                _tmp_7 = converters.toDate(_tmp_6);
                _result.setExpireAt(_tmp_7);
                final int _tmpIntegral;
                _tmpIntegral = _cursor.getInt(_cursorIndexOfIntegral);
                _result.setIntegral(_tmpIntegral);
                final String _tmpDcPayRange;
                _tmpDcPayRange = _cursor.getString(_cursorIndexOfDcPayRange);
                _result.setDcPayRange(_tmpDcPayRange);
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
     * Returns all of the uid's rows whose sell_type_id equals cateId, newest update_at first.
     * Example: cateId 7 returns the same rows as getAllUnlimitedCards for that uid, in the same
     * order.
     */
    @Override
    public List<MemberCard> getCardsByCateId(int uid, int cateId) {
        final String _sql = "select * from MemberPocket where uid=? and sell_type_id=? order by update_at desc";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
        int _argIndex = 1;
        _statement.bindLong(_argIndex, uid);
        _argIndex = 2;
        // cateId is bound straight into the sell_type_id test.
        _statement.bindLong(_argIndex, cateId);
        final Cursor _cursor = __db.query(_statement);
        try {
            final int _cursorIndexOfMpid = _cursor.getColumnIndexOrThrow("mpid");
            final int _cursorIndexOfBid = _cursor.getColumnIndexOrThrow("bid");
            final int _cursorIndexOfCardName = _cursor.getColumnIndexOrThrow("card_name");
            final int _cursorIndexOfDiscount = _cursor.getColumnIndexOrThrow("discount");
            final int _cursorIndexOfFrequency = _cursor.getColumnIndexOrThrow("frequency");
            final int _cursorIndexOfFrequencyBalance = _cursor.getColumnIndexOrThrow("frequency_balance");
            final int _cursorIndexOfMoneyBalance = _cursor.getColumnIndexOrThrow("money_balance");
            final int _cursorIndexOfSellTypeId = _cursor.getColumnIndexOrThrow("sell_type_id");
            final int _cursorIndexOfSid = _cursor.getColumnIndexOrThrow("sid");
            final int _cursorIndexOfUid = _cursor.getColumnIndexOrThrow("uid");
            final int _cursorIndexOfUpdateAt = _cursor.getColumnIndexOrThrow("update_at");
            final int _cursorIndexOfExpireAt = _cursor.getColumnIndexOrThrow("expire_at");
            final int _cursorIndexOfIntegral = _cursor.getColumnIndexOrThrow("integral");
            final int _cursorIndexOfDcPayRange = _cursor.getColumnIndexOrThrow("dc_pay_range");
            final List<MemberCard> _result = new ArrayList<MemberCard>(_cursor.getCount());
            while(_cursor.moveToNext()) {
                final MemberCard _item;
                _item = new MemberCard();
                final int _tmpMpid;
                _tmpMpid = _cursor.getInt(_cursorIndexOfMpid);
                _item.setMpid(_tmpMpid);
                final int _tmpBid;
                _tmpBid = _cursor.getInt(_cursorIndexOfBid);
                _item.setBid(_tmpBid);
                final String _tmpCardName;
                _tmpCardName = _cursor.getString(_cursorIndexOfCardName);
                _item.setCardName(_tmpCardName);
                final double _tmp;
                _tmp = _cursor.getDouble(_cursorIndexOfDiscount);
                final BigDecimal _tmp_1;
                _tmp_1 = converters.toBigDecimal(_tmp);
                _item.setDiscount(_tmp_1);
                final int _tmpFrequency;
                _tmpFrequency = _cursor.getInt(_cursorIndexOfFrequency);
                _item.setFrequency(_tmpFrequency);
                final int _tmpFrequencyBalance;
                _tmpFrequencyBalance = _cursor.getInt(_cursorIndexOfFrequencyBalance);
                _item.setFrequencyBalance(_tmpFrequencyBalance);
                final double _tmp_2;
                _tmp_2 = _cursor.getDouble(_cursorIndexOfMoneyBalance);
                final BigDecimal _tmp_3;
                _tmp_3 = converters.toBigDecimal(_tmp_2);
                _item.setMoneyBalance(_tmp_3);
                final int _tmpSellTypeId;
                _tmpSellTypeId = _cursor.getInt(_cursorIndexOfSellTypeId);
                _item.setSellTypeId(_tmpSellTypeId);
                final int _tmpSid;
                _tmpSid = _cursor.getInt(_cursorIndexOfSid);
                _item.setSid(_tmpSid);
                final int _tmpUid;
                _tmpUid = _cursor.getInt(_cursorIndexOfUid);
                _item.setUid(_tmpUid);
                final Long _tmp_4;
                if (_cursor.isNull(_cursorIndexOfUpdateAt)) {
                    _tmp_4 = null;
                } else {
                    _tmp_4 = _cursor.getLong(_cursorIndexOfUpdateAt);
                }
                final Date _tmp_5;
                _tmp_5 = converters.toDate(_tmp_4);
                _item.setUpdateAt(_tmp_5);
                final Long _tmp_6;
                if (_cursor.isNull(_cursorIndexOfExpireAt)) {
                    _tmp_6 = null;
                } else {
                    _tmp_6 = _cursor.getLong(_cursorIndexOfExpireAt);
                }
                final Date _tmp_7;
                _tmp_7 = converters.toDate(_tmp_6);
                _item.setExpireAt(_tmp_7);
                final int _tmpIntegral;
                _tmpIntegral = _cursor.getInt(_cursorIndexOfIntegral);
                _item.setIntegral(_tmpIntegral);
                final String _tmpDcPayRange;
                _tmpDcPayRange = _cursor.getString(_cursorIndexOfDcPayRange);
                _item.setDcPayRange(_tmpDcPayRange);
                _result.add(_item);
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    /**
     * Returns the uid's rows with sell_type_id 3, 12, 13 or 15, newest update_at first, with no
     * balance or expire_at test. It covers the same types as getMemberCard without that method's
     * filters, so for one uid its result contains every row getMemberCard returns.
     */
    @Override
    public List<MemberCard> getExpiredCards(int uid) {
        // The parentheses around the OR list keep uid applied to every type. Without them, "uid=?
        // and sell_type_id=3 or sell_type_id=12 ..." would also return type 12, 13 and 15 rows of
        // other uids.
        final String _sql = "select * from MemberPocket where uid=? and (sell_type_id=3 or sell_type_id=12 or sell_type_id=13 or sell_type_id=15) order by update_at desc";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        _statement.bindLong(_argIndex, uid);
        // Only uid is bound. The four type values are fixed in the SQL text.
        final Cursor _cursor = __db.query(_statement);
        try {
            final int _cursorIndexOfMpid = _cursor.getColumnIndexOrThrow("mpid");
            final int _cursorIndexOfBid = _cursor.getColumnIndexOrThrow("bid");
            final int _cursorIndexOfCardName = _cursor.getColumnIndexOrThrow("card_name");
            final int _cursorIndexOfDiscount = _cursor.getColumnIndexOrThrow("discount");
            final int _cursorIndexOfFrequency = _cursor.getColumnIndexOrThrow("frequency");
            final int _cursorIndexOfFrequencyBalance = _cursor.getColumnIndexOrThrow("frequency_balance");
            final int _cursorIndexOfMoneyBalance = _cursor.getColumnIndexOrThrow("money_balance");
            final int _cursorIndexOfSellTypeId = _cursor.getColumnIndexOrThrow("sell_type_id");
            final int _cursorIndexOfSid = _cursor.getColumnIndexOrThrow("sid");
            final int _cursorIndexOfUid = _cursor.getColumnIndexOrThrow("uid");
            final int _cursorIndexOfUpdateAt = _cursor.getColumnIndexOrThrow("update_at");
            final int _cursorIndexOfExpireAt = _cursor.getColumnIndexOrThrow("expire_at");
            final int _cursorIndexOfIntegral = _cursor.getColumnIndexOrThrow("integral");
            final int _cursorIndexOfDcPayRange = _cursor.getColumnIndexOrThrow("dc_pay_range");
            final List<MemberCard> _result = new ArrayList<MemberCard>(_cursor.getCount());
            while(_cursor.moveToNext()) {
                final MemberCard _item;
                _item = new MemberCard();
                final int _tmpMpid;
                _tmpMpid = _cursor.getInt(_cursorIndexOfMpid);
                _item.setMpid(_tmpMpid);
                final int _tmpBid;
                _tmpBid = _cursor.getInt(_cursorIndexOfBid);
                _item.setBid(_tmpBid);
                final String _tmpCardName;
                _tmpCardName = _cursor.getString(_cursorIndexOfCardName);
                _item.setCardName(_tmpCardName);
                final double _tmp;
                _tmp = _cursor.getDouble(_cursorIndexOfDiscount);
                final BigDecimal _tmp_1;
                _tmp_1 = converters.toBigDecimal(_tmp);
                _item.setDiscount(_tmp_1);
                final int _tmpFrequency;
                _tmpFrequency = _cursor.getInt(_cursorIndexOfFrequency);
                _item.setFrequency(_tmpFrequency);
                final int _tmpFrequencyBalance;
                _tmpFrequencyBalance = _cursor.getInt(_cursorIndexOfFrequencyBalance);
                _item.setFrequencyBalance(_tmpFrequencyBalance);
                final double _tmp_2;
                _tmp_2 = _cursor.getDouble(_cursorIndexOfMoneyBalance);
                final BigDecimal _tmp_3;
                _tmp_3 = converters.toBigDecimal(_tmp_2);
                _item.setMoneyBalance(_tmp_3);
                final int _tmpSellTypeId;
                _tmpSellTypeId = _cursor.getInt(_cursorIndexOfSellTypeId);
                _item.setSellTypeId(_tmpSellTypeId);
                final int _tmpSid;
                _tmpSid = _cursor.getInt(_cursorIndexOfSid);
                _item.setSid(_tmpSid);
                final int _tmpUid;
                _tmpUid = _cursor.getInt(_cursorIndexOfUid);
                _item.setUid(_tmpUid);
                final Long _tmp_4;
                if (_cursor.isNull(_cursorIndexOfUpdateAt)) {
                    _tmp_4 = null;
                } else {
                    _tmp_4 = _cursor.getLong(_cursorIndexOfUpdateAt);
                }
                final Date _tmp_5;
                _tmp_5 = converters.toDate(_tmp_4);
                _item.setUpdateAt(_tmp_5);
                final Long _tmp_6;
                if (_cursor.isNull(_cursorIndexOfExpireAt)) {
                    _tmp_6 = null;
                } else {
                    _tmp_6 = _cursor.getLong(_cursorIndexOfExpireAt);
                }
                final Date _tmp_7;
                _tmp_7 = converters.toDate(_tmp_6);
                _item.setExpireAt(_tmp_7);
                final int _tmpIntegral;
                _tmpIntegral = _cursor.getInt(_cursorIndexOfIntegral);
                _item.setIntegral(_tmpIntegral);
                final String _tmpDcPayRange;
                _tmpDcPayRange = _cursor.getString(_cursorIndexOfDcPayRange);
                _item.setDcPayRange(_tmpDcPayRange);
                _result.add(_item);
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    /**
     * Adds up integral over the sid's sell_type_id 9 rows. Example: integral values 10, 0 and 5
     * give 15. An aggregate without GROUP BY always yields one row, so moveToFirst succeeds even
     * when nothing matches. sum() is then NULL, and the result is whatever getInt gives for NULL.
     */
    @Override
    public int countCards(int sid) {
        // The filter is on sid with a fixed type 9. getTotalIntegral uses the same filter but
        // counts rows instead of summing.
        final String _sql = "select sum(integral) from MemberPocket where sid=? and sell_type_id=9";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        _statement.bindLong(_argIndex, sid);
        final Cursor _cursor = __db.query(_statement);
        try {
            final int _result;
            if(_cursor.moveToFirst()) {
                // Column 0 is the only column this select produces.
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
     * Counts the sid's sell_type_id 7 rows. count(1) counts every matching row whatever its other
     * columns hold, and gives 0, not NULL, when none match. Example: three type 7 rows and one
     * type 1 row for the sid give 3.
     */
    @Override
    public int getNumberCards(int sid) {
        final String _sql = "select count(1) from MemberPocket where sid=? and sell_type_id=7";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        // Only sid is bound, and no date is tested, so expired type 7 rows are counted too.
        _statement.bindLong(_argIndex, sid);
        final Cursor _cursor = __db.query(_statement);
        try {
            final int _result;
            if(_cursor.moveToFirst()) {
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
     * Counts the sid's sell_type_id 15 rows whose expire_at is after expireAt. Rows with NULL
     * expire_at are not counted, and a date that converts to null makes the count 0. Example:
     * expiry times after, before and equal to the date give 1.
     */
    @Override
    public int getPrerogativeCardNumBy(int sid, Date expireAt) {
        final String _sql = "select count(1) from MemberPocket where sid=? and sell_type_id=15 and expire_at>?";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
        int _argIndex = 1;
        _statement.bindLong(_argIndex, sid);
        _argIndex = 2;
        final Long _tmp;
        // The date is converted with the same fromDate used on writes, so stored and bound values
        // compare in one encoding.
        _tmp = converters.fromDate(expireAt);
        if (_tmp == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindLong(_argIndex, _tmp);
        }
        final Cursor _cursor = __db.query(_statement);
        try {
            final int _result;
            if(_cursor.moveToFirst()) {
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
     * Counts the sid's sell_type_id 9 rows whose integral is above 0, and returns that count.
     * Example: integral values 10, 0 and 5 give 2, where countCards gives 15 for the same rows.
     */
    @Override
    public int getTotalIntegral(int sid) {
        final String _sql = "select count(1) from MemberPocket where sid=? and sell_type_id=9 and integral>0";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        _statement.bindLong(_argIndex, sid);
        // count(1) always yields one row, so the value read at column 0 is 0 when no row
        // qualifies.
        final Cursor _cursor = __db.query(_statement);
        try {
            final int _result;
            if(_cursor.moveToFirst()) {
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
     * Adds up frequency_balance over the sid's sell_type_id 1 rows that expire after expireAt.
     * Example: balances 4 and 2 on rows expiring after the date, plus 7 on a row already expired,
     * give 6. With no qualifying rows the sum is NULL and the result is whatever getInt gives for
     * NULL.
     */
    @Override
    public int getNumberCardBalanceBy(int sid, Date expireAt) {
        final String _sql = "select sum(frequency_balance) from MemberPocket where sid=? and sell_type_id=1 and expire_at>?";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
        int _argIndex = 1;
        _statement.bindLong(_argIndex, sid);
        _argIndex = 2;
        final Long _tmp;
        // A date that converts to null binds NULL, so no row qualifies and the sum is NULL.
        _tmp = converters.fromDate(expireAt);
        if (_tmp == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindLong(_argIndex, _tmp);
        }
        final Cursor _cursor = __db.query(_statement);
        try {
            final int _result;
            if(_cursor.moveToFirst()) {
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
     * Adds up money_balance for the sid's rows of the given sell_type_id that expire after
     * expireAt, and returns the total through toBigDecimal. SQLite sums the stored doubles before
     * any conversion. Example: stored balances 10.5 and 4.5 on unexpired rows give 15.0, which is
     * passed to toBigDecimal.
     */
    @Override
    public BigDecimal getDebitCardBalanceBy(int sid, int sellTypeId, Date expireAt) {
        final String _sql = "select sum(money_balance) from MemberPocket where sid=? and sell_type_id=? and expire_at>?";
        // Three placeholders, filled in order: sid, sellTypeId, then the converted date.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
        int _argIndex = 1;
        _statement.bindLong(_argIndex, sid);
        _argIndex = 2;
        _statement.bindLong(_argIndex, sellTypeId);
        _argIndex = 3;
        final Long _tmp;
        _tmp = converters.fromDate(expireAt);
        if (_tmp == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindLong(_argIndex, _tmp);
        }
        final Cursor _cursor = __db.query(_statement);
        try {
            final BigDecimal _result;
            if(_cursor.moveToFirst()) {
                final double _tmp_1;
                // getDouble reads the single aggregate column. When no row qualifies the sum is
                // NULL, and whatever getDouble yields for it is what toBigDecimal receives.
                _tmp_1 = _cursor.getDouble(0);
                _result = converters.toBigDecimal(_tmp_1);
            } else {
                // null is returned only when the cursor has no row at all. An empty match still
                // produces the one aggregate row above.
                _result = null;
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }
}
