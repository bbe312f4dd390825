package com.fenbenor.data;

import android.arch.persistence.db.SupportSQLiteStatement;
import android.arch.persistence.room.EntityDeletionOrUpdateAdapter;
import android.arch.persistence.room.EntityInsertionAdapter;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomSQLiteQuery;
import android.database.Cursor;

import com.fenbenor.data.BillPerformanceSync.BillPerformance;
import com.fenbenor.data.BillPerformanceSync.BillPerformanceDao;
import com.fenbenor.extension.ConversionsKt;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Every public method opens and closes its own transaction or cursor, so calls keep no per-call
 * state; only the final fields set in the constructor are shared between calls.
 */
public class BillPerformanceDaoImpl extends BillPerformanceDao {
    /**
     * Used for transactions and raw queries. The adapters are built on this same instance, so
     * their statements run inside the transactions begun here.
     */
    private final RoomDatabase database;

    /**
     * Compiled once and reused for every insert; it binds all thirteen columns of the entity.
     */
    private final EntityInsertionAdapter<BillPerformance> insertionAdapter;

    /**
     * Matches rows on bpid alone, so every other field of the entity passed to delete is ignored.
     */
    private final EntityDeletionOrUpdateAdapter<BillPerformance> deletionAdapter;

    /**
     * Overwrites every column of the row whose bpid equals the entity's bpid.
     */
    private final EntityDeletionOrUpdateAdapter<BillPerformance> updateAdapter;

    private final ConversionsKt converters = new ConversionsKt();

    public BillPerformanceDaoImpl(RoomDatabase database) {
        this.database = database;
        this.insertionAdapter = new EntityInsertionAdapter<BillPerformance>(database) {
            @Override
            public String createQuery() {
                // OR ABORT makes a constraint violation cancel this statement and throw. In
                // insert, that exception skips setTransactionSuccessful, so the transaction rolls
                // back. The thirteen placeholders follow the column list order, and bind must fill
                // them in exactly that order.
                return "INSERT OR ABORT INTO `BillPerformance`(`bpid`,`bid`,`sid`,`employee_uid`,`performance`,`commission`,`create_at`,`did_appoint`,`update_at`,`buyer_uid`,`member_card_id`,`pay_fees`,`note`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement statement, BillPerformance entity) {
                // Indexes are 1-based and tied to the column list above: 1 is bpid and 13 is note.
                // Adding a column means extending both the SQL and these binds; otherwise values
                // land in the wrong columns.
                statement.bindLong(1, entity.getBpid());
                statement.bindLong(2, entity.getBid());
                statement.bindLong(3, entity.getSid());
                statement.bindLong(4, entity.getEmployeeUid());
                statement.bindDouble(5, converters.toDouble(entity.getPerformance()));
                statement.bindDouble(6, converters.toDouble(entity.getCommission()));
                // A null timestamp is bound as SQL NULL rather than a number, so a missing date
                // stays absent when read back.
                Long _tmp = converters.dateToTimestamp(entity.getCreateAt());
                if (_tmp == null) {
                    statement.bindNull(7);
                } else {
                    statement.bindLong(7, _tmp);
                }
                // The flag is stored as an integer, 1 for true and 0 for false. The readers treat
                // any nonzero value as true.
                final int _tmp_1 = entity.isAppoint() ? 1 : 0;
                statement.bindLong(8, _tmp_1);
                Long _tmp_2 = converters.dateToTimestamp(entity.getUpdateAt());
                if (_tmp_2 == null) {
                    statement.bindNull(9);
                } else {
                    statement.bindLong(9, _tmp_2);
                }
                statement.bindLong(10, entity.getBuyerUid());
                statement.bindLong(11, entity.getMemberCardId());
                statement.bindDouble(12, converters.toDouble(entity.getPayFees()));
                // A null mark becomes SQL NULL here, because bindString does not accept null.
                if (entity.getMark() == null) {
                    statement.bindNull(13);
                } else {
                    statement.bindString(13, entity.getMark());
                }
            }
        };
        this.deletionAdapter = new EntityDeletionOrUpdateAdapter<BillPerformance>(database) {
            @Override
            public String createQuery() {
                // Deleting a bpid that has no row deletes nothing and raises no error.
                return "DELETE FROM `BillPerformance` WHERE `bpid` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement statement, BillPerformance entity) {
                statement.bindLong(1, entity.getBpid());
            }
        };
        this.updateAdapter = new EntityDeletionOrUpdateAdapter<BillPerformance>(database) {
            @Override
            public String createQuery() {
                // bpid appears in both SET and WHERE, and both are bound from the same entity
                // value. This statement therefore cannot move a row to a new key; it only rewrites
                // the row already holding that bpid. If no row matches, the table is unchanged.
                return "UPDATE OR ABORT `BillPerformance` SET `bpid` = ?,`bid` = ?,`sid` = ?,`employee_uid` = ?,`performance` = ?,`commission` = ?,`create_at` = ?,`did_appoint` = ?,`update_at` = ?,`buyer_uid` = ?,`member_card_id` = ?,`pay_fees` = ?,`note` = ? WHERE `bpid` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement statement, BillPerformance entity) {
                // Binds 1 to 13 mirror the insert adapter's order exactly. Any change to a column
                // mapping must be repeated in both adapters and in all three readers.
                statement.bindLong(1, entity.getBpid());
                statement.bindLong(2, entity.getBid());
                statement.bindLong(3, entity.getSid());
                statement.bindLong(4, entity.getEmployeeUid());
                statement.bindDouble(5, converters.toDouble(entity.getPerformance()));
                statement.bindDouble(6, converters.toDouble(entity.getCommission()));
                Long _tmp = converters.dateToTimestamp(entity.getCreateAt());
                if (_tmp == null) {
                    statement.bindNull(7);
                } else {
                    statement.bindLong(7, _tmp);
                }
                final int _tmp_1 = entity.isAppoint() ? 1 : 0;
                statement.bindLong(8, _tmp_1);
                Long _tmp_2 = converters.dateToTimestamp(entity.getUpdateAt());
                if (_tmp_2 == null) {
                    statement.bindNull(9);
                } else {
                    statement.bindLong(9, _tmp_2);
                }
                statement.bindLong(10, entity.getBuyerUid());
                statement.bindLong(11, entity.getMemberCardId());
                statement.bindDouble(12, converters.toDouble(entity.getPayFees()));
                if (entity.getMark() == null) {
                    statement.bindNull(13);
                } else {
                    statement.bindString(13, entity.getMark());
                }
                // key for the WHERE clause
                statement.bindLong(14, entity.getBpid());
            }
        };
    }

    @Override
    public void insert(BillPerformance billPerformance) {
        // setTransactionSuccessful is reached only when insert returns normally. endTransaction in
        // finally then commits, or rolls back if an exception skipped that call.
        database.beginTransaction();
        try {
            insertionAdapter.insert(billPerformance);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    @Override
    public void delete(BillPerformance billPerformance) {
        database.beginTransaction();
        try {
            // handle reports the number of affected rows, but that count is dropped here, so
            // callers cannot tell whether a row was removed.
            deletionAdapter.handle(billPerformance);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    @Override
    public void update(BillPerformance billPerformance) {
        database.beginTransaction();
        try {
            // Uses the same transaction pattern as insert. An OR ABORT conflict throws before
            // setTransactionSuccessful, so the change is rolled back.
            updateAdapter.handle(billPerformance);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    @Override
    public BillPerformance get(int id) {
        // Only the first row of the cursor is mapped.
        final String _sql = "select * from BillPerformance where bpid=?";
        // acquire takes a pooled query object sized for one argument. release in the finally block
        // returns it, so it must not be used after that.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        _statement.bindLong(_argIndex, id);
        final Cursor _cursor = database.query(_statement);
        try {
            // Column indexes are resolved by name before any read. A renamed or missing column
            // throws IllegalArgumentException here, and the finally block still closes the cursor.
            final int _cursorIndexOfBpid = _cursor.getColumnIndexOrThrow("bpid");
            final int _cursorIndexOfBid = _cursor.getColumnIndexOrThrow("bid");
            final int _cursorIndexOfSid = _cursor.getColumnIndexOrThrow("sid");
            final int _cursorIndexOfEmployeeUid = _cursor.getColumnIndexOrThrow("employee_uid");
            final int _cursorIndexOfPerformance = _cursor.getColumnIndexOrThrow("performance");
            final int _cursorIndexOfCommission = _cursor.getColumnIndexOrThrow("commission");
            final int _cursorIndexOfCreateAt = _cursor.getColumnIndexOrThrow("create_at");
            final int _cursorIndexOfDidAppoint = _cursor.getColumnIndexOrThrow("did_appoint");
            final int _cursorIndexOfUpdateAt = _cursor.getColumnIndexOrThrow("update_at");
            final int _cursorIndexOfBuyerUid = _cursor.getColumnIndexOrThrow("buyer_uid");
            final int _cursorIndexOfMemberCardId = _cursor.getColumnIndexOrThrow("member_card_id");
            final int _cursorIndexOfPayFees = _cursor.getColumnIndexOrThrow("pay_fees");
            final int _cursorIndexOfNote = _cursor.getColumnIndexOrThrow("note");
            final BillPerformance _result;
            // moveToFirst returns false on an empty cursor, which is how an unknown bpid becomes a
            // null result.
            if (_cursor.moveToFirst()) {
                final BillPerformance _tmpResult = new BillPerformance();
                final int _tmpBpid;
                _tmpBpid = _cursor.getInt(_cursorIndexOfBpid);
                _tmpResult.setBpid(_tmpBpid);
                final int _tmpBid;
                _tmpBid = _cursor.getInt(_cursorIndexOfBid);
                _tmpResult.setBid(_tmpBid);
                final int _tmpSid;
                _tmpSid = _cursor.getInt(_cursorIndexOfSid);
                _tmpResult.setSid(_tmpSid);
                final int _tmpEmployeeUid;
                _tmpEmployeeUid = _cursor.getInt(_cursorIndexOfEmployeeUid);
                _tmpResult.setEmployeeUid(_tmpEmployeeUid);
                final double _tmp;
                _tmp = _cursor.getDouble(_cursorIndexOfPerformance);
                _tmpResult.setPerformance(converters.fromDouble(_tmp));
                final double _tmp_1;
                _tmp_1 = _cursor.getDouble(_cursorIndexOfCommission);
                _tmpResult.setCommission(converters.fromDouble(_tmp_1));
                final Long _tmp_2;
                // Dates are checked with isNull first because getLong returns a primitive and
                // cannot represent NULL. This way fromTimestamp receives null for an absent date.
                if (_cursor.isNull(_cursorIndexOfCreateAt)) {
                    _tmp_2 = null;
                } else {
                    _tmp_2 = _cursor.getLong(_cursorIndexOfCreateAt);
                }
                _tmpResult.setCreateAt(converters.fromTimestamp(_tmp_2));
                final boolean _tmpDidAppoint;
                final int _tmp_3;
                _tmp_3 = _cursor.getInt(_cursorIndexOfDidAppoint);
                // Any nonzero stored value counts as true: 1 or 2 both give true, and only 0 gives
                // false.
                _tmpDidAppoint = _tmp_3 != 0;
                _tmpResult.setAppoint(_tmpDidAppoint);
                final Long _tmp_4;
                if (_cursor.isNull(_cursorIndexOfUpdateAt)) {
                    _tmp_4 = null;
                } else {
                    _tmp_4 = _cursor.getLong(_cursorIndexOfUpdateAt);
                }
                _tmpResult.setUpdateAt(converters.fromTimestamp(_tmp_4));
                final int _tmpBuyerUid;
                _tmpBuyerUid = _cursor.getInt(_cursorIndexOfBuyerUid);
                _tmpResult.setBuyerUid(_tmpBuyerUid);
                final int _tmpMemberCardId;
                _tmpMemberCardId = _cursor.getInt(_cursorIndexOfMemberCardId);
                _tmpResult.setMemberCardId(_tmpMemberCardId);
                final double _tmp_5;
                _tmp_5 = _cursor.getDouble(_cursorIndexOfPayFees);
                _tmpResult.setPayFees(converters.fromDouble(_tmp_5));
                final String _tmpNote;
                // The note column is copied back into mark, matching index 13 of the adapters.
                _tmpNote = _cursor.getString(_cursorIndexOfNote);
                _tmpResult.setMark(_tmpNote);
                _result = _tmpResult;
            } else {
                _result = null;
            }
            return _result;
        } finally {
            // The cursor is closed and the pooled statement released even when mapping throws.
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public BillPerformance findLatestBySid(int id) {
        // Picks the row with the largest update_at for this sid. SQLite sorts NULL lowest, so
        // under desc order rows without update_at come last. For example, update_at values 100,
        // 250 and NULL return the 250 row. Rows tied on update_at have no defined order, so any
        // one of them may be returned.
        final String _sql = "select * from BillPerformance where sid=? order by update_at desc limit 1";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        _statement.bindLong(_argIndex, id);
        final Cursor _cursor = database.query(_statement);
        try {
            final int _cursorIndexOfBpid = _cursor.getColumnIndexOrThrow("bpid");
            final int _cursorIndexOfBid = _cursor.getColumnIndexOrThrow("bid");
            final int _cursorIndexOfSid = _cursor.getColumnIndexOrThrow("sid");
            final int _cursorIndexOfEmployeeUid = _cursor.getColumnIndexOrThrow("employee_uid");
            final int _cursorIndexOfPerformance = _cursor.getColumnIndexOrThrow("performance");
            final int _cursorIndexOfCommission = _cursor.getColumnIndexOrThrow("commission");
            final int _cursorIndexOfCreateAt = _cursor.getColumnIndexOrThrow("create_at");
            final int _cursorIndexOfDidAppoint = _cursor.getColumnIndexOrThrow("did_appoint");
            final int _cursorIndexOfUpdateAt = _cursor.getColumnIndexOrThrow("update_at");
            final int _cursorIndexOfBuyerUid = _cursor.getColumnIndexOrThrow("buyer_uid");
            final int _cursorIndexOfMemberCardId = _cursor.getColumnIndexOrThrow("member_card_id");
            final int _cursorIndexOfPayFees = _cursor.getColumnIndexOrThrow("pay_fees");
            final int _cursorIndexOfNote = _cursor.getColumnIndexOrThrow("note");
            final BillPerformance _result;
            // As in get, no row for this sid gives null. The column mapping below must stay
            // identical to get and listByEmployee.
            if (_cursor.moveToFirst()) {
                final BillPerformance _tmpResult = new BillPerformance();
                final int _tmpBpid;
                _tmpBpid = _cursor.getInt(_cursorIndexOfBpid);
                _tmpResult.setBpid(_tmpBpid);
                final int _tmpBid;
                _tmpBid = _cursor.getInt(_cursorIndexOfBid);
                _tmpResult.setBid(_tmpBid);
                final int _tmpSid;
                _tmpSid = _cursor.getInt(_cursorIndexOfSid);
                _tmpResult.setSid(_tmpSid);
                final int _tmpEmployeeUid;
                _tmpEmployeeUid = _cursor.getInt(_cursorIndexOfEmployeeUid);
                _tmpResult.setEmployeeUid(_tmpEmployeeUid);
                final double _tmp;
                _tmp = _cursor.getDouble(_cursorIndexOfPerformance);
                _tmpResult.setPerformance(converters.fromDouble(_tmp));
                final double _tmp_1;
                _tmp_1 = _cursor.getDouble(_cursorIndexOfCommission);
                _tmpResult.setCommission(converters.fromDouble(_tmp_1));
                final Long _tmp_2;
                if (_cursor.isNull(_cursorIndexOfCreateAt)) {
                    _tmp_2 = null;
                } else {
                    _tmp_2 = _cursor.getLong(_cursorIndexOfCreateAt);
                }
                _tmpResult.setCreateAt(converters.fromTimestamp(_tmp_2));
                final boolean _tmpDidAppoint;
                final int _tmp_3;
                _tmp_3 = _cursor.getInt(_cursorIndexOfDidAppoint);
                _tmpDidAppoint = _tmp_3 != 0;
                _tmpResult.setAppoint(_tmpDidAppoint);
                final Long _tmp_4;
                if (_cursor.isNull(_cursorIndexOfUpdateAt)) {
                    _tmp_4 = null;
                } else {
                    _tmp_4 = _cursor.getLong(_cursorIndexOfUpdateAt);
                }
                _tmpResult.setUpdateAt(converters.fromTimestamp(_tmp_4));
                final int _tmpBuyerUid;
                _tmpBuyerUid = _cursor.getInt(_cursorIndexOfBuyerUid);
                _tmpResult.setBuyerUid(_tmpBuyerUid);
                final int _tmpMemberCardId;
                _tmpMemberCardId = _cursor.getInt(_cursorIndexOfMemberCardId);
                _tmpResult.setMemberCardId(_tmpMemberCardId);
                final double _tmp_5;
                _tmp_5 = _cursor.getDouble(_cursorIndexOfPayFees);
                _tmpResult.setPayFees(converters.fromDouble(_tmp_5));
                final String _tmpNote;
                _tmpNote = _cursor.getString(_cursorIndexOfNote);
                _tmpResult.setMark(_tmpNote);
                _result = _tmpResult;
            } else {
                _result = null;
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public List<BillPerformance> listByEmployee(int sid, int employeeUid, Date start, Date end) {
        // Both create_at bounds are strict. With start 1000 and end 2000 as timestamps, rows
        // created at 1000 or 2000 are excluded and a row at 1500 is kept. Results come newest
        // first.
        final String _sql = "select * from BillPerformance where sid=? and employee_uid=? and create_at>? and create_at<? order by create_at desc";
        // Four arguments are bound in placeholder order: sid, employee_uid, start, end.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 4);
        int _argIndex = 1;
        _statement.bindLong(_argIndex, sid);
        _argIndex = 2;
        _statement.bindLong(_argIndex, employeeUid);
        _argIndex = 3;
        final Long _tmp = converters.dateToTimestamp(start);
        // A bound that converts to null is bound as NULL. A SQL comparison with NULL is never
        // true, so the query then matches no rows and the method returns an empty list.
        if (_tmp == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindLong(_argIndex, _tmp);
        }
        _argIndex = 4;
        final Long _tmp_1 = converters.dateToTimestamp(end);
        if (_tmp_1 == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindLong(_argIndex, _tmp_1);
        }
        final Cursor _cursor = database.query(_statement);
        try {
            final int _cursorIndexOfBpid = _cursor.getColumnIndexOrThrow("bpid");
            final int _cursorIndexOfBid = _cursor.getColumnIndexOrThrow("bid");
            final int _cursorIndexOfSid = _cursor.getColumnIndexOrThrow("sid");
            final int _cursorIndexOfEmployeeUid = _cursor.getColumnIndexOrThrow("employee_uid");
            final int _cursorIndexOfPerformance = _cursor.getColumnIndexOrThrow("performance");
            final int _cursorIndexOfCommission = _cursor.getColumnIndexOrThrow("commission");
            final int _cursorIndexOfCreateAt = _cursor.getColumnIndexOrThrow("create_at");
            final int _cursorIndexOfDidAppoint = _cursor.getColumnIndexOrThrow("did_appoint");
            final int _cursorIndexOfUpdateAt = _cursor.getColumnIndexOrThrow("update_at");
            final int _cursorIndexOfBuyerUid = _cursor.getColumnIndexOrThrow("buyer_uid");
            final int _cursorIndexOfMemberCardId = _cursor.getColumnIndexOrThrow("member_card_id");
            final int _cursorIndexOfPayFees = _cursor.getColumnIndexOrThrow("pay_fees");
            final int _cursorIndexOfNote = _cursor.getColumnIndexOrThrow("note");
            // getCount only sizes the list up front; an empty cursor still gives an empty,
            // non-null list.
            final List<BillPerformance> _result = new ArrayList<BillPerformance>(_cursor.getCount());
            // A new cursor starts before its first row, so moveToNext visits every row, including
            // the first.
            while (_cursor.moveToNext()) {
                final BillPerformance _item;
                _item = new BillPerformance();
                final int _tmpBpid;
                _tmpBpid = _cursor.getInt(_cursorIndexOfBpid);
                _item.setBpid(_tmpBpid);
                final int _tmpBid;
                _tmpBid = _cursor.getInt(_cursorIndexOfBid);
                _item.setBid(_tmpBid);
                final int _tmpSid;
                _tmpSid = _cursor.getInt(_cursorIndexOfSid);
                _item.setSid(_tmpSid);
                final int _tmpEmployeeUid;
                _tmpEmployeeUid = _cursor.getInt(_cursorIndexOfEmployeeUid);
                _item.setEmployeeUid(_tmpEmployeeUid);
                final double _tmp_2;
                _tmp_2 = _cursor.getDouble(_cursorIndexOfPerformance);
                _item.setPerformance(converters.fromDouble(_tmp_2));
                final double _tmp_3;
                _tmp_3 = _cursor.getDouble(_cursorIndexOfCommission);
                _item.setCommission(converters.fromDouble(_tmp_3));
                final Long _tmp_4;
                // As in get, an absent create_at stays null instead of passing through getLong.
                if (_cursor.isNull(_cursorIndexOfCreateAt)) {
                    _tmp_4 = null;
                } else {
                    _tmp_4 = _cursor.getLong(_cursorIndexOfCreateAt);
                }
                _item.setCreateAt(converters.fromTimestamp(_tmp_4));
                final boolean _tmpDidAppoint;
                final int _tmp_5;
                _tmp_5 = _cursor.getInt(_cursorIndexOfDidAppoint);
                _tmpDidAppoint = _tmp_5 != 0;
                _item.setAppoint(_tmpDidAppoint);
                final Long _tmp_6;
                if (_cursor.isNull(_cursorIndexOfUpdateAt)) {
                    _tmp_6 = null;
                } else {
                    _tmp_6 = _cursor.getLong(_cursorIndexOfUpdateAt);
                }
                _item.setUpdateAt(converters.fromTimestamp(_tmp_6));
                final int _tmpBuyerUid;
                _tmpBuyerUid = _cursor.getInt(_cursorIndexOfBuyerUid);
                _item.setBuyerUid(_tmpBuyerUid);
                final int _tmpMemberCardId;
                _tmpMemberCardId = _cursor.getInt(_cursorIndexOfMemberCardId);
                _item.setMemberCardId(_tmpMemberCardId);
                final double _tmp_7;
                _tmp_7 = _cursor.getDouble(_cursorIndexOfPayFees);
                _item.setPayFees(converters.fromDouble(_tmp_7));
                final String _tmpNote;
                _tmpNote = _cursor.getString(_cursorIndexOfNote);
                _item.setMark(_tmpNote);
                // Each row becomes a separate entity, and the list keeps the cursor's create_at
                // desc order.
                _result.add(_item);
            }
            return _result;
        } finally {
            // The list holds plain entities that no longer depend on the cursor, so closing it and
            // releasing the statement here is safe for callers.
            _cursor.close();
            _statement.release();
        }
    }
}
