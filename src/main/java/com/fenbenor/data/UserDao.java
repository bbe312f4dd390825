/*
 * Maps User objects to and from rows of the User table through the RoomDatabase given to the
 * constructor. Writes go through three statement adapters: updateUser inserts a row with INSERT OR
 * ABORT, insertUser rewrites the row whose uid matches with UPDATE OR ABORT, and removeUser
 * deletes by uid, each inside its own transaction. Reads acquire a pooled RoomSQLiteQuery, bind
 * the sid and any other filters, run it on the database, and copy each cursor row into a new User
 * by column name. One shared ConversionsKt turns the two timestamp fields into longs and arrears
 * into a double on the way in, and reverses both on the way out.
 */
package com.fenbenor.data;

import android.database.Cursor;

import android.arch.persistence.db.SupportSQLiteStatement;
import android.arch.persistence.room.EntityDeletionOrUpdateAdapter;
import android.arch.persistence.room.EntityInsertionAdapter;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomSQLiteQuery;

import com.fenbenor.data.UserSync.User;
import com.fenbenor.extension.ConversionsKt;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * Implements UserSync.UserDao over the User table through the RoomDatabase passed in. The three adapters are
 * built once in the constructor and reused for every write. Every query closes its cursor in a
 * finally block.
 */
public class UserDao extends UserSync.UserDao {
    /**
     * Every write opens and ends its transaction here, and every read runs its query here. The
     * adapters below are built against the same instance.
     */
    private final RoomDatabase database;
    /**
     * Runs the DELETE keyed on uid. removeUser is its only caller.
     */
    private final EntityDeletionOrUpdateAdapter<User> deleteAdapter;
    /**
     * Shared by all three binders and every read. A change to how it turns timestamps into longs
     * or arrears into doubles changes both the stored values and the values read back, so rows
     * written before such a change would read back differently.
     */
    private final ConversionsKt typeConverter = new ConversionsKt();
    /**
     * Runs the 16-column INSERT OR ABORT. Despite its name, updateUser is the method that calls
     * it.
     */
    private final EntityInsertionAdapter<User> insertAdapter;
    /**
     * Runs the UPDATE keyed on uid. Despite its name, insertUser is the method that calls it.
     */
    private final EntityDeletionOrUpdateAdapter<User> updateAdapter;

    /**
     * The adapters are anonymous inner classes, so their bind methods reach the converter through
     * UserDao.this. The converter field is initialised before this body runs, so it is ready
     * before any adapter can be used.
     */
    public UserDao(RoomDatabase __db) {
        this.database = __db;
        // Each adapter pairs the SQL returned by createQuery() with the binder bind(). Both stay fixed for the
        // life of this DAO.
        this.insertAdapter = new EntityInsertionAdapter<User>(__db) {

            @Override
            public String createQuery() {
                // The sixteen placeholders are bound by position in bind() below. A column added or
                // reordered here must be mirrored there, and in every read that resolves columns
                // by name. OR ABORT means a row that breaks a constraint makes the insert throw
                // and leaves the table as it was.
                return "INSERT OR ABORT INTO `User`(`uid`,`role`,`real_name`,`phone_number`,`nickname`,`headimgurl`,`sex`,`sid`,`unionid`,`device_id`,`update_at`,`privilege_data`,`arrears`,`integral`,`name_key`,`lastBuyTime`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
            }

            // Placeholder positions are 1-based and follow the column list in createQuery.
            // Primitive fields are bound straight with bindLong. Each nullable String is checked
            // first and bound with bindNull when absent, so the column gets SQL NULL rather than a
            // string.
            @Override
            public void bind(SupportSQLiteStatement stmt, User value) {
                // uid is the value the delete and update adapters match in their WHERE clause, so
                // whatever is stored here is the key later writes use.
                stmt.bindLong(1, value.getUid());
                stmt.bindLong(2, value.getRole());
                if (value.getRealName() == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindString(3, value.getRealName());
                }
                if (value.getPhoneNumber() == null) {
                    stmt.bindNull(4);
                } else {
                    stmt.bindString(4, value.getPhoneNumber());
                }
                if (value.getNickname() == null) {
                    stmt.bindNull(5);
                } else {
                    stmt.bindString(5, value.getNickname());
                }
                if (value.getHeadImgUrl() == null) {
                    stmt.bindNull(6);
                } else {
                    stmt.bindString(6, value.getHeadImgUrl());
                }
                // sex and sid are bound without a null check, so their getters yield primitive
                // values. sid is the column that every read in this class filters on.
                stmt.bindLong(7, value.getSex());
                stmt.bindLong(8, value.getSid());
                if (value.getUnionId() == null) {
                    stmt.bindNull(9);
                } else {
                    stmt.bindString(9, value.getUnionId());
                }
                if (value.getDeviceId() == null) {
                    stmt.bindNull(10);
                } else {
                    stmt.bindString(10, value.getDeviceId());
                }
                // The converter may return null, for example when the user has no update time.
                // That case is bound as NULL so the reads can restore it as null through their
                // isNull check.
                Long _tmp = UserDao.this.typeConverter.dateToLong(value.getUpdateAt());
                if (_tmp == null) {
                    stmt.bindNull(11);
                } else {
                    stmt.bindLong(11, _tmp.longValue());
                }
                stmt.bindLong(12, value.getPrivilegeData());
                // Arrears are stored as a REAL, so a BigDecimal with more precision than a double
                // holds comes back rounded. For example, 0.1 is stored as the nearest double, and
                // sumArrears adds those doubles.
                stmt.bindDouble(13, UserDao.this.typeConverter.bigDecimalToDouble(value.getArrears()));
                stmt.bindLong(14, value.getIntegral());
                // name_key is the column that listUsersByRole sorts by within each role.
                if (value.getNk() == null) {
                    stmt.bindNull(15);
                } else {
                    stmt.bindString(15, value.getNk());
                }
                // lastBuyTime goes through the same converter as update_at. findUsers orders its
                // results by this stored long.
                Long _tmp_2 = UserDao.this.typeConverter.dateToLong(value.getLastBuyTime());
                if (_tmp_2 == null) {
                    stmt.bindNull(16);
                } else {
                    stmt.bindLong(16, _tmp_2.longValue());
                }
            }
        };
        // Only the uid is bound. A User whose uid has no row deletes nothing and raises no error.
        this.deleteAdapter = new EntityDeletionOrUpdateAdapter<User>(__db) {

            @Override
            public String createQuery() {
                return "DELETE FROM `User` WHERE `uid` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, User value) {
                // The one placeholder is the WHERE uid, so every other field of the passed User is
                // ignored.
                stmt.bindLong(1, value.getUid());
            }
        };
        // Its bind writes the same sixteen columns as the insert binder, in the same order, plus
        // the key in slot 17. A column change has to be made in both binders and in the SQL here.
        this.updateAdapter = new EntityDeletionOrUpdateAdapter<User>(__db) {

            @Override
            public String createQuery() {
                // uid appears both in SET and in WHERE, and both are bound from the same getter,
                // so the key of the matched row is rewritten to its own value. A User whose uid
                // has no row updates nothing and raises no error.
                return "UPDATE OR ABORT `User` SET `uid` = ?,`role` = ?,`real_name` = ?,`phone_number` = ?,`nickname` = ?,`headimgurl` = ?,`sex` = ?,`sid` = ?,`unionid` = ?,`device_id` = ?,`update_at` = ?,`privilege_data` = ?,`arrears` = ?,`integral` = ?,`name_key` = ?,`lastBuyTime` = ? WHERE `uid` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, User value) {
                // Slots 1 to 16 mirror the insert binder one for one. That lets the SET list and
                // the INSERT column list share the same position map.
                stmt.bindLong(1, value.getUid());
                stmt.bindLong(2, value.getRole());
                if (value.getRealName() == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindString(3, value.getRealName());
                }
                if (value.getPhoneNumber() == null) {
                    stmt.bindNull(4);
                } else {
                    stmt.bindString(4, value.getPhoneNumber());
                }
                if (value.getNickname() == null) {
                    stmt.bindNull(5);
                } else {
                    stmt.bindString(5, value.getNickname());
                }
                if (value.getHeadImgUrl() == null) {
                    stmt.bindNull(6);
                } else {
                    stmt.bindString(6, value.getHeadImgUrl());
                }
                stmt.bindLong(7, value.getSex());
                stmt.bindLong(8, value.getSid());
                if (value.getUnionId() == null) {
                    stmt.bindNull(9);
                } else {
                    stmt.bindString(9, value.getUnionId());
                }
                if (value.getDeviceId() == null) {
                    stmt.bindNull(10);
                } else {
                    stmt.bindString(10, value.getDeviceId());
                }
                Long _tmp = UserDao.this.typeConverter.dateToLong(value.getUpdateAt());
                if (_tmp == null) {
                    stmt.bindNull(11);
                } else {
                    stmt.bindLong(11, _tmp.longValue());
                }
                stmt.bindLong(12, value.getPrivilegeData());
                stmt.bindDouble(13, UserDao.this.typeConverter.bigDecimalToDouble(value.getArrears()));
                stmt.bindLong(14, value.getIntegral());
                if (value.getNk() == null) {
                    stmt.bindNull(15);
                } else {
                    stmt.bindString(15, value.getNk());
                }
                Long _tmp_2 = UserDao.this.typeConverter.dateToLong(value.getLastBuyTime());
                if (_tmp_2 == null) {
                    stmt.bindNull(16);
                } else {
                    stmt.bindLong(16, _tmp_2.longValue());
                }
                // Slot 17 fills the WHERE uid placeholder, which comes after the sixteen SET
                // placeholders.
                stmt.bindLong(17, value.getUid());
            }
        };
    }

    /**
     * Deletes the row whose uid equals user.getUid(). No other field is read, and the return value
     * of handle is dropped, so the caller cannot tell whether a row was removed.
     */
    @Override // com.fenbenor.data.UserSync.UserDao
    public void removeUser(User user) {
        this.database.beginTransaction();
        try {
            // handle runs the delete statement for this one entity and returns the number of rows
            // it affected, which this method ignores.
            this.deleteAdapter.handle(user);
            // setTransactionSuccessful() is reached only when the delete returns normally. endTransaction() in the finally block runs
            // on every path, including when the write throws.
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
        }
    }

    /**
     * Despite its name, this method writes a new row with INSERT OR ABORT. If a row with the same
     * uid already exists and uid carries a unique or primary-key constraint, insert throws and the
     * transaction is rolled back rather than replacing the row.
     */
    @Override // com.fenbenor.data.UserSync.UserDao
    public void updateUser(User user) {
        this.database.beginTransaction();
        try {
            // Binds all sixteen columns of user through the insert adapter and runs the statement
            // once.
            this.insertAdapter.insert(user);
            // setTransactionSuccessful() runs only after the write returns without throwing. The finally block makes endTransaction()
            // run either way.
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
        }
    }

    /**
     * Adds up the arrears column over every user with the given sid and returns the total as a
     * BigDecimal. The sum is done in SQLite on the stored doubles, so it carries double rounding
     * before the conversion back.
     */
    @Override // com.fenbenor.data.UserSync.UserDao
    public BigDecimal sumArrears(int shopId) {
        BigDecimal _result;
        // The second argument to acquire is the placeholder count. It must match the one ? in the
        // SQL, or binding slot 1 would not line up.
        RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("select sum(arrears) from User where sid=?", 1);
        _statement.bindLong(1, shopId);
        Cursor _cursor = this.database.query(_statement);
        try {
            // A SUM without GROUP BY yields one row even when no user matches. Its value is then
            // SQL NULL, and the value getDouble reports for it is what reaches the converter.
            if (_cursor.moveToFirst()) {
                // getDouble returns a primitive, which is boxed here before going to the
                // converter. A NULL sum is therefore not passed as a Java null.
                Double _tmp = _cursor.getDouble(0);
                _result = this.typeConverter.doubleToBigDecimal(_tmp);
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
     * Counts users whose sid equals shopId, whose role is 3 and whose unionid is not ''. The role
     * is fixed in the SQL; the parameter only sets the sid.
     */
    @Override // com.fenbenor.data.UserSync.UserDao
    public int countUsersByRole(int shopId) {
        // Under SQL comparison rules, unionid != '' is not true when unionid is NULL. Rows with a
        // NULL unionid are therefore left out along with rows holding ''.
        RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("select count(1) from User where sid=? and role=3 and unionid!=''", 1);
        _statement.bindLong(1, shopId);
        Cursor _cursor = this.database.query(_statement);
        try {
            // count(1) always returns one row, so the 0 fallback is used only if the cursor has no
            // first row.
            return _cursor.moveToFirst() ? _cursor.getInt(0) : 0;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    /**
     * Looks up one user by uid and returns null when no row has that uid.
     */
    @Override // com.fenbenor.data.UserSync.UserDao
    public User get(int uid) {
        // Each read builds its SQL with the bound values as ? placeholders, so a value is never
        // spliced into the text of the query.
        RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("select * from User where uid=?", 1);
        _statement.bindLong(1, uid);
        Cursor _cursor = this.database.query(_statement);
        try {
            // Columns are resolved by name once, before the row loop. getColumnIndexOrThrow throws
            // if a name is missing from the result set, so renaming a column in the table breaks
            // every read until these strings change too.
            int _cursorIndexOfUid = _cursor.getColumnIndexOrThrow("uid");
            int _cursorIndexOfRole = _cursor.getColumnIndexOrThrow("role");
            int _cursorIndexOfRealName = _cursor.getColumnIndexOrThrow("real_name");
            int _cursorIndexOfPhoneNumber = _cursor.getColumnIndexOrThrow("phone_number");
            int _cursorIndexOfNickname = _cursor.getColumnIndexOrThrow("nickname");
            int _cursorIndexOfHeadImgUrl = _cursor.getColumnIndexOrThrow("headimgurl");
            int _cursorIndexOfSex = _cursor.getColumnIndexOrThrow("sex");
            int _cursorIndexOfSid = _cursor.getColumnIndexOrThrow("sid");
            int _cursorIndexOfUnionId = _cursor.getColumnIndexOrThrow("unionid");
            int _cursorIndexOfDeviceId = _cursor.getColumnIndexOrThrow("device_id");
            int _cursorIndexOfUpdateAt = _cursor.getColumnIndexOrThrow("update_at");
            int _cursorIndexOfPrivilegeData = _cursor.getColumnIndexOrThrow("privilege_data");
            int _cursorIndexOfArrears = _cursor.getColumnIndexOrThrow("arrears");
            int _cursorIndexOfIntegral = _cursor.getColumnIndexOrThrow("integral");
            int _cursorIndexOfNk = _cursor.getColumnIndexOrThrow("name_key");
            int _cursorIndexOfLastBuyTime = _cursor.getColumnIndexOrThrow("lastBuyTime");
            // Starts as null and stays null when the cursor is empty. Callers must handle a null
            // result for an unknown uid.
            User _result = null;
            // Only the first row is read. Any further rows the query returns are ignored.
            if (_cursor.moveToFirst()) {
                _result = new User();
                _result.setUid(_cursor.getInt(_cursorIndexOfUid));
                _result.setRole(_cursor.getInt(_cursorIndexOfRole));
                _result.setRealName(_cursor.getString(_cursorIndexOfRealName));
                _result.setPhoneNumber(_cursor.getString(_cursorIndexOfPhoneNumber));
                _result.setNickname(_cursor.getString(_cursorIndexOfNickname));
                _result.setHeadImgUrl(_cursor.getString(_cursorIndexOfHeadImgUrl));
                _result.setSex(_cursor.getInt(_cursorIndexOfSex));
                _result.setSid(_cursor.getInt(_cursorIndexOfSid));
                _result.setUnionId(_cursor.getString(_cursorIndexOfUnionId));
                _result.setDeviceId(_cursor.getString(_cursorIndexOfDeviceId));
                // The isNull check is needed because getLong cannot express a missing value. With
                // the check, a NULL column becomes a null Long, and the converter can turn it back
                // into an absent timestamp.
                Long _tmp = _cursor.isNull(_cursorIndexOfUpdateAt) ? null : Long.valueOf(_cursor.getLong(_cursorIndexOfUpdateAt));
                _result.setUpdateAt(this.typeConverter.longToDate(_tmp));
                _result.setPrivilegeData(_cursor.getInt(_cursorIndexOfPrivilegeData));
                // Arrears are read without an isNull check, so a NULL arrears column goes through
                // getDouble, and its value then goes through doubleToBigDecimal.
                Double _tmp_1 = _cursor.getDouble(_cursorIndexOfArrears);
                _result.setArrears(this.typeConverter.doubleToBigDecimal(_tmp_1));
                _result.setIntegral(_cursor.getInt(_cursorIndexOfIntegral));
                _result.setNk(_cursor.getString(_cursorIndexOfNk));
                Long _tmp_2 = _cursor.isNull(_cursorIndexOfLastBuyTime) ? null : Long.valueOf(_cursor.getLong(_cursorIndexOfLastBuyTime));
                _result.setLastBuyTime(this.typeConverter.longToDate(_tmp_2));
            }
            // The cursor and statement are released in finally even after this return, so the
            // returned User holds copied values and no reference to the cursor.
            return _result;
        } finally {
            _cursor.close();
            // release hands the statement back to Room's query pool. It must come after the cursor
            // is done, and _statement must not be touched afterwards.
            _statement.release();
        }
    }

    /**
     * Despite its name, this method issues UPDATE OR ABORT keyed on user.getUid(). If no row has
     * that uid, nothing is written and no exception follows, so it cannot create a user.
     */
    @Override // com.fenbenor.data.UserSync.UserDao
    public void insertUser(User user) {
        this.database.beginTransaction();
        try {
            // handle binds all seventeen slots through the update adapter and runs the statement
            // once, overwriting every column of the matched row.
            this.updateAdapter.handle(user);
            // As in the other write methods, endTransaction() runs on every path and setTransactionSuccessful() only after a normal
            // return.
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
        }
    }

    /**
     * Returns the users of the given sid whose role is 2 or 5. The role filter is fixed in the SQL
     * and does not come from the argument.
     */
    @Override // com.fenbenor.data.UserSync.UserDao
    public List<User> listUsersByRole(int shopId) {
        // Sorting is by role first, then name_key. So all role-2 users come before all role-5
        // users, and each group is ordered by name_key. SQLite sorts NULL name_key values first in
        // ascending order.
        RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("select * from User where sid=? and (role=2 or role=5) order by role asc,name_key asc", 1);
        _statement.bindLong(1, shopId);
        Cursor _cursor = this.database.query(_statement);
        try {
            int _cursorIndexOfUid = _cursor.getColumnIndexOrThrow("uid");
            int _cursorIndexOfRole = _cursor.getColumnIndexOrThrow("role");
            int _cursorIndexOfRealName = _cursor.getColumnIndexOrThrow("real_name");
            int _cursorIndexOfPhoneNumber = _cursor.getColumnIndexOrThrow("phone_number");
            int _cursorIndexOfNickname = _cursor.getColumnIndexOrThrow("nickname");
            int _cursorIndexOfHeadImgUrl = _cursor.getColumnIndexOrThrow("headimgurl");
            int _cursorIndexOfSex = _cursor.getColumnIndexOrThrow("sex");
            int _cursorIndexOfSid = _cursor.getColumnIndexOrThrow("sid");
            int _cursorIndexOfUnionId = _cursor.getColumnIndexOrThrow("unionid");
            int _cursorIndexOfDeviceId = _cursor.getColumnIndexOrThrow("device_id");
            int _cursorIndexOfUpdateAt = _cursor.getColumnIndexOrThrow("update_at");
            int _cursorIndexOfPrivilegeData = _cursor.getColumnIndexOrThrow("privilege_data");
            int _cursorIndexOfArrears = _cursor.getColumnIndexOrThrow("arrears");
            int _cursorIndexOfIntegral = _cursor.getColumnIndexOrThrow("integral");
            int _cursorIndexOfNk = _cursor.getColumnIndexOrThrow("name_key");
            int _cursorIndexOfLastBuyTime = _cursor.getColumnIndexOrThrow("lastBuyTime");
            // getCount sizes the list to the number of matching rows up front. An empty result
            // yields an empty list, never null.
            List<User> _result = new ArrayList<>(_cursor.getCount());
            // moveToNext starts before the first row, so this loop visits every row exactly once.
            // The sixteen field copies below are identical in every multi-row read in this class.
            while (_cursor.moveToNext()) {
                User _item = new User();
                _item.setUid(_cursor.getInt(_cursorIndexOfUid));
                _item.setRole(_cursor.getInt(_cursorIndexOfRole));
                _item.setRealName(_cursor.getString(_cursorIndexOfRealName));
                _item.setPhoneNumber(_cursor.getString(_cursorIndexOfPhoneNumber));
                _item.setNickname(_cursor.getString(_cursorIndexOfNickname));
                _item.setHeadImgUrl(_cursor.getString(_cursorIndexOfHeadImgUrl));
                _item.setSex(_cursor.getInt(_cursorIndexOfSex));
                _item.setSid(_cursor.getInt(_cursorIndexOfSid));
                _item.setUnionId(_cursor.getString(_cursorIndexOfUnionId));
                _item.setDeviceId(_cursor.getString(_cursorIndexOfDeviceId));
                Long _tmp = _cursor.isNull(_cursorIndexOfUpdateAt) ? null : Long.valueOf(_cursor.getLong(_cursorIndexOfUpdateAt));
                _item.setUpdateAt(this.typeConverter.longToDate(_tmp));
                _item.setPrivilegeData(_cursor.getInt(_cursorIndexOfPrivilegeData));
                Double _tmp_1 = _cursor.getDouble(_cursorIndexOfArrears);
                _item.setArrears(this.typeConverter.doubleToBigDecimal(_tmp_1));
                _item.setIntegral(_cursor.getInt(_cursorIndexOfIntegral));
                _item.setNk(_cursor.getString(_cursorIndexOfNk));
                Long _tmp_2 = _cursor.isNull(_cursorIndexOfLastBuyTime) ? null : Long.valueOf(_cursor.getLong(_cursorIndexOfLastBuyTime));
                _item.setLastBuyTime(this.typeConverter.longToDate(_tmp_2));
                _result.add(_item);
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    /**
     * Returns only the users with role 4 in the given sid, newest uid first; for example, uids 7,
     * 12 and 9 come back as 12, 9, 7.
     */
    @Override // com.fenbenor.data.UserSync.UserDao
    public List<User> listUsersBySid(int sid) {
        // The order is by uid, not update_at. Callers relying on the newest-first position depend
        // on uid values growing as rows are added.
        RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("select * from User where sid=? and role=4 order by uid desc", 1);
        _statement.bindLong(1, sid);
        Cursor _cursor = this.database.query(_statement);
        try {
            int _cursorIndexOfUid = _cursor.getColumnIndexOrThrow("uid");
            int _cursorIndexOfRole = _cursor.getColumnIndexOrThrow("role");
            int _cursorIndexOfRealName = _cursor.getColumnIndexOrThrow("real_name");
            int _cursorIndexOfPhoneNumber = _cursor.getColumnIndexOrThrow("phone_number");
            int _cursorIndexOfNickname = _cursor.getColumnIndexOrThrow("nickname");
            int _cursorIndexOfHeadImgUrl = _cursor.getColumnIndexOrThrow("headimgurl");
            int _cursorIndexOfSex = _cursor.getColumnIndexOrThrow("sex");
            int _cursorIndexOfSid = _cursor.getColumnIndexOrThrow("sid");
            int _cursorIndexOfUnionId = _cursor.getColumnIndexOrThrow("unionid");
            int _cursorIndexOfDeviceId = _cursor.getColumnIndexOrThrow("device_id");
            int _cursorIndexOfUpdateAt = _cursor.getColumnIndexOrThrow("update_at");
            int _cursorIndexOfPrivilegeData = _cursor.getColumnIndexOrThrow("privilege_data");
            int _cursorIndexOfArrears = _cursor.getColumnIndexOrThrow("arrears");
            int _cursorIndexOfIntegral = _cursor.getColumnIndexOrThrow("integral");
            int _cursorIndexOfNk = _cursor.getColumnIndexOrThrow("name_key");
            int _cursorIndexOfLastBuyTime = _cursor.getColumnIndexOrThrow("lastBuyTime");
            // Like the other list reads, this returns an empty list rather than null when no row
            // matches.
            List<User> _result = new ArrayList<>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                User _item = new User();
                _item.setUid(_cursor.getInt(_cursorIndexOfUid));
                _item.setRole(_cursor.getInt(_cursorIndexOfRole));
                _item.setRealName(_cursor.getString(_cursorIndexOfRealName));
                _item.setPhoneNumber(_cursor.getString(_cursorIndexOfPhoneNumber));
                _item.setNickname(_cursor.getString(_cursorIndexOfNickname));
                _item.setHeadImgUrl(_cursor.getString(_cursorIndexOfHeadImgUrl));
                _item.setSex(_cursor.getInt(_cursorIndexOfSex));
                _item.setSid(_cursor.getInt(_cursorIndexOfSid));
                _item.setUnionId(_cursor.getString(_cursorIndexOfUnionId));
                _item.setDeviceId(_cursor.getString(_cursorIndexOfDeviceId));
                Long _tmp = _cursor.isNull(_cursorIndexOfUpdateAt) ? null : Long.valueOf(_cursor.getLong(_cursorIndexOfUpdateAt));
                _item.setUpdateAt(this.typeConverter.longToDate(_tmp));
                _item.setPrivilegeData(_cursor.getInt(_cursorIndexOfPrivilegeData));
                Double _tmp_1 = _cursor.getDouble(_cursorIndexOfArrears);
                _item.setArrears(this.typeConverter.doubleToBigDecimal(_tmp_1));
                _item.setIntegral(_cursor.getInt(_cursorIndexOfIntegral));
                _item.setNk(_cursor.getString(_cursorIndexOfNk));
                Long _tmp_2 = _cursor.isNull(_cursorIndexOfLastBuyTime) ? null : Long.valueOf(_cursor.getLong(_cursorIndexOfLastBuyTime));
                _item.setLastBuyTime(this.typeConverter.longToDate(_tmp_2));
                _result.add(_item);
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    /**
     * Picks the single user of the given sid with the largest update_at value, whatever its role.
     * Returns null when the sid has no users.
     */
    @Override // com.fenbenor.data.UserSync.UserDao
    public User getUser(int sid) {
        // In SQLite, NULL sorts below every value, so with desc ordering a user whose update_at is
        // NULL is picked only when no row of the sid has a value.
        RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("select * from User where sid=? order by update_at desc limit 1", 1);
        _statement.bindLong(1, sid);
        Cursor _cursor = this.database.query(_statement);
        try {
            int _cursorIndexOfUid = _cursor.getColumnIndexOrThrow("uid");
            int _cursorIndexOfRole = _cursor.getColumnIndexOrThrow("role");
            int _cursorIndexOfRealName = _cursor.getColumnIndexOrThrow("real_name");
            int _cursorIndexOfPhoneNumber = _cursor.getColumnIndexOrThrow("phone_number");
            int _cursorIndexOfNickname = _cursor.getColumnIndexOrThrow("nickname");
            int _cursorIndexOfHeadImgUrl = _cursor.getColumnIndexOrThrow("headimgurl");
            int _cursorIndexOfSex = _cursor.getColumnIndexOrThrow("sex");
            int _cursorIndexOfSid = _cursor.getColumnIndexOrThrow("sid");
            int _cursorIndexOfUnionId = _cursor.getColumnIndexOrThrow("unionid");
            int _cursorIndexOfDeviceId = _cursor.getColumnIndexOrThrow("device_id");
            int _cursorIndexOfUpdateAt = _cursor.getColumnIndexOrThrow("update_at");
            int _cursorIndexOfPrivilegeData = _cursor.getColumnIndexOrThrow("privilege_data");
            int _cursorIndexOfArrears = _cursor.getColumnIndexOrThrow("arrears");
            int _cursorIndexOfIntegral = _cursor.getColumnIndexOrThrow("integral");
            int _cursorIndexOfNk = _cursor.getColumnIndexOrThrow("name_key");
            int _cursorIndexOfLastBuyTime = _cursor.getColumnIndexOrThrow("lastBuyTime");
            // Stays null when the cursor is empty, and limit 1 means at most one row can fill it.
            User _result = null;
            if (_cursor.moveToFirst()) {
                _result = new User();
                _result.setUid(_cursor.getInt(_cursorIndexOfUid));
                _result.setRole(_cursor.getInt(_cursorIndexOfRole));
                _result.setRealName(_cursor.getString(_cursorIndexOfRealName));
                _result.setPhoneNumber(_cursor.getString(_cursorIndexOfPhoneNumber));
                _result.setNickname(_cursor.getString(_cursorIndexOfNickname));
                _result.setHeadImgUrl(_cursor.getString(_cursorIndexOfHeadImgUrl));
                _result.setSex(_cursor.getInt(_cursorIndexOfSex));
                _result.setSid(_cursor.getInt(_cursorIndexOfSid));
                _result.setUnionId(_cursor.getString(_cursorIndexOfUnionId));
                _result.setDeviceId(_cursor.getString(_cursorIndexOfDeviceId));
                Long _tmp = _cursor.isNull(_cursorIndexOfUpdateAt) ? null : Long.valueOf(_cursor.getLong(_cursorIndexOfUpdateAt));
                _result.setUpdateAt(this.typeConverter.longToDate(_tmp));
                _result.setPrivilegeData(_cursor.getInt(_cursorIndexOfPrivilegeData));
                Double _tmp_1 = _cursor.getDouble(_cursorIndexOfArrears);
                _result.setArrears(this.typeConverter.doubleToBigDecimal(_tmp_1));
                _result.setIntegral(_cursor.getInt(_cursorIndexOfIntegral));
                _result.setNk(_cursor.getString(_cursorIndexOfNk));
                Long _tmp_2 = _cursor.isNull(_cursorIndexOfLastBuyTime) ? null : Long.valueOf(_cursor.getLong(_cursorIndexOfLastBuyTime));
                _result.setLastBuyTime(this.typeConverter.longToDate(_tmp_2));
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    /**
     * Searches role-3 users of the given sid whose phone_number or real_name contains keyWord
     * anywhere. Results are ordered by lastBuyTime, largest first.
     */
    @Override // com.fenbenor.data.UserSync.UserDao
    public List<User> findUsers(int sid, String keyWord) {
        // The keyword is wrapped in % on both sides by SQL concatenation, so "45" matches a phone
        // number "12345". An empty keyword matches every non-NULL value. A % or _ inside keyWord
        // acts as a LIKE wildcard. SQLite LIKE ignores case for ASCII letters.
        RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("select * from User where sid=? and role=3 and (phone_number like '%' || ? || '%' or real_name like '%' || ? || '%') order by lastBuyTime desc", 3);
        _statement.bindLong(1, sid);
        // The same keyword is bound twice because the SQL has one placeholder for each of the two
        // LIKE tests. If keyWord is null, '%' || NULL is NULL, so neither LIKE matches and the
        // result is an empty list.
        if (keyWord == null) {
            _statement.bindNull(2);
        } else {
            _statement.bindString(2, keyWord);
        }
        if (keyWord == null) {
            _statement.bindNull(3);
        } else {
            _statement.bindString(3, keyWord);
        }
        // The query runs only after all three slots are bound. An unbound slot would be NULL and
        // filter out every row.
        Cursor _cursor = this.database.query(_statement);
        try {
            int _cursorIndexOfUid = _cursor.getColumnIndexOrThrow("uid");
            int _cursorIndexOfRole = _cursor.getColumnIndexOrThrow("role");
            int _cursorIndexOfRealName = _cursor.getColumnIndexOrThrow("real_name");
            int _cursorIndexOfPhoneNumber = _cursor.getColumnIndexOrThrow("phone_number");
            int _cursorIndexOfNickname = _cursor.getColumnIndexOrThrow("nickname");
            int _cursorIndexOfHeadImgUrl = _cursor.getColumnIndexOrThrow("headimgurl");
            int _cursorIndexOfSex = _cursor.getColumnIndexOrThrow("sex");
            int _cursorIndexOfSid = _cursor.getColumnIndexOrThrow("sid");
            int _cursorIndexOfUnionId = _cursor.getColumnIndexOrThrow("unionid");
            int _cursorIndexOfDeviceId = _cursor.getColumnIndexOrThrow("device_id");
            int _cursorIndexOfUpdateAt = _cursor.getColumnIndexOrThrow("update_at");
            int _cursorIndexOfPrivilegeData = _cursor.getColumnIndexOrThrow("privilege_data");
            int _cursorIndexOfArrears = _cursor.getColumnIndexOrThrow("arrears");
            int _cursorIndexOfIntegral = _cursor.getColumnIndexOrThrow("integral");
            int _cursorIndexOfNk = _cursor.getColumnIndexOrThrow("name_key");
            int _cursorIndexOfLastBuyTime = _cursor.getColumnIndexOrThrow("lastBuyTime");
            List<User> _result = new ArrayList<>(_cursor.getCount());
            // Rows with a NULL lastBuyTime sort last under desc ordering, after everyone who has a
            // purchase time.
            while (_cursor.moveToNext()) {
                User _item = new User();
                _item.setUid(_cursor.getInt(_cursorIndexOfUid));
                _item.setRole(_cursor.getInt(_cursorIndexOfRole));
                _item.setRealName(_cursor.getString(_cursorIndexOfRealName));
                _item.setPhoneNumber(_cursor.getString(_cursorIndexOfPhoneNumber));
                _item.setNickname(_cursor.getString(_cursorIndexOfNickname));
                _item.setHeadImgUrl(_cursor.getString(_cursorIndexOfHeadImgUrl));
                _item.setSex(_cursor.getInt(_cursorIndexOfSex));
                _item.setSid(_cursor.getInt(_cursorIndexOfSid));
                _item.setUnionId(_cursor.getString(_cursorIndexOfUnionId));
                _item.setDeviceId(_cursor.getString(_cursorIndexOfDeviceId));
                Long _tmp = _cursor.isNull(_cursorIndexOfUpdateAt) ? null : Long.valueOf(_cursor.getLong(_cursorIndexOfUpdateAt));
                _item.setUpdateAt(this.typeConverter.longToDate(_tmp));
                _item.setPrivilegeData(_cursor.getInt(_cursorIndexOfPrivilegeData));
                Double _tmp_1 = _cursor.getDouble(_cursorIndexOfArrears);
                _item.setArrears(this.typeConverter.doubleToBigDecimal(_tmp_1));
                _item.setIntegral(_cursor.getInt(_cursorIndexOfIntegral));
                _item.setNk(_cursor.getString(_cursorIndexOfNk));
                Long _tmp_2 = _cursor.isNull(_cursorIndexOfLastBuyTime) ? null : Long.valueOf(_cursor.getLong(_cursorIndexOfLastBuyTime));
                _item.setLastBuyTime(this.typeConverter.longToDate(_tmp_2));
                _result.add(_item);
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    /**
     * Returns the first user that matches sid, role and device_id exactly, or null. All three
     * filters must hold together.
     */
    @Override // com.fenbenor.data.UserSync.UserDao
    public User findUser(int shopId, int role, String deviceId) {
        User _result;
        // Both role and device_id are bound as values, so the SQL has three placeholders and
        // acquire is told 3.
        RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("select * from User where sid=? and role=? and device_id=? order by role asc limit 1", 3);
        _statement.bindLong(1, shopId);
        _statement.bindLong(2, role);
        // A null deviceId is bound as NULL. device_id = NULL is never true in SQL, so a null
        // deviceId always gives a null result, even for rows whose device_id is NULL.
        if (deviceId == null) {
            _statement.bindNull(3);
        } else {
            _statement.bindString(3, deviceId);
        }
        Cursor _cursor = this.database.query(_statement);
        try {
            int _cursorIndexOfUid = _cursor.getColumnIndexOrThrow("uid");
            int _cursorIndexOfRole = _cursor.getColumnIndexOrThrow("role");
            int _cursorIndexOfRealName = _cursor.getColumnIndexOrThrow("real_name");
            int _cursorIndexOfPhoneNumber = _cursor.getColumnIndexOrThrow("phone_number");
            int _cursorIndexOfNickname = _cursor.getColumnIndexOrThrow("nickname");
            int _cursorIndexOfHeadImgUrl = _cursor.getColumnIndexOrThrow("headimgurl");
            int _cursorIndexOfSex = _cursor.getColumnIndexOrThrow("sex");
            int _cursorIndexOfSid = _cursor.getColumnIndexOrThrow("sid");
            int _cursorIndexOfUnionId = _cursor.getColumnIndexOrThrow("unionid");
            int _cursorIndexOfDeviceId = _cursor.getColumnIndexOrThrow("device_id");
            int _cursorIndexOfUpdateAt = _cursor.getColumnIndexOrThrow("update_at");
            int _cursorIndexOfPrivilegeData = _cursor.getColumnIndexOrThrow("privilege_data");
            int _cursorIndexOfArrears = _cursor.getColumnIndexOrThrow("arrears");
            int _cursorIndexOfIntegral = _cursor.getColumnIndexOrThrow("integral");
            int _cursorIndexOfNk = _cursor.getColumnIndexOrThrow("name_key");
            int _cursorIndexOfLastBuyTime = _cursor.getColumnIndexOrThrow("lastBuyTime");
            // Only the first matching row is turned into a User. When several users share the same
            // sid, role and device_id, the rest are dropped.
            if (_cursor.moveToFirst()) {
                _result = new User();
                _result.setUid(_cursor.getInt(_cursorIndexOfUid));
                _result.setRole(_cursor.getInt(_cursorIndexOfRole));
                _result.setRealName(_cursor.getString(_cursorIndexOfRealName));
                _result.setPhoneNumber(_cursor.getString(_cursorIndexOfPhoneNumber));
                _result.setNickname(_cursor.getString(_cursorIndexOfNickname));
                _result.setHeadImgUrl(_cursor.getString(_cursorIndexOfHeadImgUrl));
                _result.setSex(_cursor.getInt(_cursorIndexOfSex));
                _result.setSid(_cursor.getInt(_cursorIndexOfSid));
                _result.setUnionId(_cursor.getString(_cursorIndexOfUnionId));
                _result.setDeviceId(_cursor.getString(_cursorIndexOfDeviceId));
                Long _tmp = _cursor.isNull(_cursorIndexOfUpdateAt) ? null : Long.valueOf(_cursor.getLong(_cursorIndexOfUpdateAt));
                _result.setUpdateAt(this.typeConverter.longToDate(_tmp));
                _result.setPrivilegeData(_cursor.getInt(_cursorIndexOfPrivilegeData));
                Double _tmp_1 = _cursor.getDouble(_cursorIndexOfArrears);
                _result.setArrears(this.typeConverter.doubleToBigDecimal(_tmp_1));
                _result.setIntegral(_cursor.getInt(_cursorIndexOfIntegral));
                _result.setNk(_cursor.getString(_cursorIndexOfNk));
                Long _tmp_2 = _cursor.isNull(_cursorIndexOfLastBuyTime) ? null : Long.valueOf(_cursor.getLong(_cursorIndexOfLastBuyTime));
                _result.setLastBuyTime(this.typeConverter.longToDate(_tmp_2));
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
     * Counts the rows that match both sid and role. Unlike countUsersByRole, this applies no
     * unionid filter, and the role comes from the argument.
     */
    @Override // com.fenbenor.data.UserSync.UserDao
    public int countUsers(int sid, int role) {
        // count(1) counts rows whatever their column values, so rows with NULL fields are
        // included.
        RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("select count(1) from User where sid=? and role=?", 2);
        _statement.bindLong(1, sid);
        _statement.bindLong(2, role);
        Cursor _cursor = this.database.query(_statement);
        try {
            // The single aggregate row is read at column 0. The 0 fallback covers a cursor with no
            // first row.
            return _cursor.moveToFirst() ? _cursor.getInt(0) : 0;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    /**
     * Despite its name, this method matches the phone number exactly, not a name. It returns the
     * first row with that sid, role and phone_number, or null.
     */
    @Override // com.fenbenor.data.UserSync.UserDao
    public User findUserByName(String phoneNumber, int role, int sid) {
        User _result;
        // There is no limit or order by, so when more than one row matches, which one comes first
        // is up to SQLite.
        RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("select * from User where sid=? and role=? and phone_number=?", 3);
        _statement.bindLong(1, sid);
        _statement.bindLong(2, role);
        // A null phoneNumber is bound as NULL, and phone_number = NULL is never true, so the
        // method then returns null.
        if (phoneNumber == null) {
            _statement.bindNull(3);
        } else {
            _statement.bindString(3, phoneNumber);
        }
        Cursor _cursor = this.database.query(_statement);
        try {
            int _cursorIndexOfUid = _cursor.getColumnIndexOrThrow("uid");
            int _cursorIndexOfRole = _cursor.getColumnIndexOrThrow("role");
            int _cursorIndexOfRealName = _cursor.getColumnIndexOrThrow("real_name");
            int _cursorIndexOfPhoneNumber = _cursor.getColumnIndexOrThrow("phone_number");
            int _cursorIndexOfNickname = _cursor.getColumnIndexOrThrow("nickname");
            int _cursorIndexOfHeadImgUrl = _cursor.getColumnIndexOrThrow("headimgurl");
            int _cursorIndexOfSex = _cursor.getColumnIndexOrThrow("sex");
            int _cursorIndexOfSid = _cursor.getColumnIndexOrThrow("sid");
            int _cursorIndexOfUnionId = _cursor.getColumnIndexOrThrow("unionid");
            int _cursorIndexOfDeviceId = _cursor.getColumnIndexOrThrow("device_id");
            int _cursorIndexOfUpdateAt = _cursor.getColumnIndexOrThrow("update_at");
            int _cursorIndexOfPrivilegeData = _cursor.getColumnIndexOrThrow("privilege_data");
            int _cursorIndexOfArrears = _cursor.getColumnIndexOrThrow("arrears");
            int _cursorIndexOfIntegral = _cursor.getColumnIndexOrThrow("integral");
            int _cursorIndexOfNk = _cursor.getColumnIndexOrThrow("name_key");
            int _cursorIndexOfLastBuyTime = _cursor.getColumnIndexOrThrow("lastBuyTime");
            // Only the first row is read. As in get, an empty cursor leaves the result null rather
            // than throwing.
            if (_cursor.moveToFirst()) {
                _result = new User();
                _result.setUid(_cursor.getInt(_cursorIndexOfUid));
                _result.setRole(_cursor.getInt(_cursorIndexOfRole));
                _result.setRealName(_cursor.getString(_cursorIndexOfRealName));
                _result.setPhoneNumber(_cursor.getString(_cursorIndexOfPhoneNumber));
                _result.setNickname(_cursor.getString(_cursorIndexOfNickname));
                _result.setHeadImgUrl(_cursor.getString(_cursorIndexOfHeadImgUrl));
                _result.setSex(_cursor.getInt(_cursorIndexOfSex));
                _result.setSid(_cursor.getInt(_cursorIndexOfSid));
                _result.setUnionId(_cursor.getString(_cursorIndexOfUnionId));
                _result.setDeviceId(_cursor.getString(_cursorIndexOfDeviceId));
                Long _tmp = _cursor.isNull(_cursorIndexOfUpdateAt) ? null : Long.valueOf(_cursor.getLong(_cursorIndexOfUpdateAt));
                _result.setUpdateAt(this.typeConverter.longToDate(_tmp));
                _result.setPrivilegeData(_cursor.getInt(_cursorIndexOfPrivilegeData));
                Double _tmp_1 = _cursor.getDouble(_cursorIndexOfArrears);
                _result.setArrears(this.typeConverter.doubleToBigDecimal(_tmp_1));
                _result.setIntegral(_cursor.getInt(_cursorIndexOfIntegral));
                _result.setNk(_cursor.getString(_cursorIndexOfNk));
                Long _tmp_2 = _cursor.isNull(_cursorIndexOfLastBuyTime) ? null : Long.valueOf(_cursor.getLong(_cursorIndexOfLastBuyTime));
                _result.setLastBuyTime(this.typeConverter.longToDate(_tmp_2));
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
