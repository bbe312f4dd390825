/*
 * Maps ShopRepository.Shop objects to and from rows of the Shop table through one RoomDatabase.
 * The constructor builds three adapters that hold the insert, delete and update SQL and bind a
 * Shop's getters to the numbered placeholders. Each write method wraps one adapter call in
 * begin/setTransactionSuccessful/end, so a statement that throws is rolled back. Each of the three
 * read methods acquires a one-argument RoomSQLiteQuery, resolves all 23 column indexes by name,
 * copies rows into new Shop objects through their setters, and releases the query after closing
 * the cursor. The two Date fields pass through the shared dateConverter in both directions and are
 * stored as nullable longs.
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

/**
 * Implements ShopRepository.ShopDao against the Shop table. Each write runs in its own transaction, and
 * each read closes its cursor before returning.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public class ShopDao_Impl implements ShopRepository.ShopDao {
  // Shared by all three adapters and all three queries; the write methods also use it to open and
  // end the transaction around each adapter call.
  private final RoomDatabase database;

  // Binds all 23 columns of a Shop for an INSERT OR ABORT; only insertShop uses it.
  private final EntityInsertionAdapter<ShopRepository.Shop> insertAdapter;

  // Matches rows by sid alone, so deleteShop reads nothing from the passed Shop except getSid.
  private final EntityDeletionOrUpdateAdapter<ShopRepository.Shop> deleteAdapter;

  // Rewrites every column of the row whose sid equals the Shop's sid; only updateShop uses it.
  private final EntityDeletionOrUpdateAdapter<ShopRepository.Shop> updateAdapter;

  // One converter instance serves both directions: dateToLong when binding expiration and
  // updateAt, and longToDate when reading them back. The binders store a null from dateToLong as
  // SQL NULL, and the readers pass null to longToDate for a NULL column.
  private final ConversionsKt dateConverter = new ConversionsKt();

  // Each adapter is an anonymous subclass whose createQuery and bind must agree: the nth ? in the
  // SQL receives the value bound at index n. The adapters are built here but run only when the
  // write methods call them.
  public ShopDao_Impl(RoomDatabase database) {
    this.database = database;
    this.insertAdapter = new EntityInsertionAdapter<ShopRepository.Shop>(database) {
      @Override
      public String createQuery() {
        // The column order here fixes the bind indexes below: sid is 1, role 4, expiration 12,
        // update_at 13, album 20 and true_name 23. Adding a column means extending both lists,
        // adding a ? to VALUES, and adding a bind at the new index. With OR ABORT, a constraint
        // violation throws out of insert, so insertShop never marks its transaction successful.
        return "INSERT OR ABORT INTO `Shop`(`sid`,`shop_name`,`icon`,`role`,`tel`,`province`,`district`,`device_id`,`coordinate`,`city`,`addr`,`expiration`,`update_at`,`menu`,`menu_index`,`plugin`,`plugin_index`,`businessTypes`,`openSid`,`album`,`bank_code`,`bank_no`,`true_name`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ShopRepository.Shop value) {
        // An int sid widens to long without loss, so the stored key equals getSid exactly.
        stmt.bindLong(1, value.getSid());
        if (value.getShopName() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getShopName());
        }
        if (value.getIcon() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getIcon());
        }
        // role is bound unconditionally, so this column is never NULL for rows written here.
        stmt.bindLong(4, value.getRole());
        if (value.getTel() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getTel());
        }
        if (value.getProvince() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getProvince());
        }
        if (value.getDistrict() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getDistrict());
        }
        if (value.getDeviceId() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.getDeviceId());
        }
        if (value.getCoordinate() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.getCoordinate());
        }
        if (value.getCity() == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, value.getCity());
        }
        if (value.getAddr() == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, value.getAddr());
        }
        // expiration is converted to a Long first. If dateToLong returns null, the column gets SQL
        // NULL; otherwise it gets the long.
        Long _tmp;
        _tmp = dateConverter.dateToLong(value.getExpiration());
        if (_tmp == null) {
          stmt.bindNull(12);
        } else {
          stmt.bindLong(12, _tmp);
        }
        Long _tmp_1;
        // update_at goes through the same conversion at index 13; findShop sorts on this column.
        _tmp_1 = dateConverter.dateToLong(value.getUpdateAt());
        if (_tmp_1 == null) {
          stmt.bindNull(13);
        } else {
          stmt.bindLong(13, _tmp_1);
        }
        if (value.getMenu() == null) {
          stmt.bindNull(14);
        } else {
          stmt.bindString(14, value.getMenu());
        }
        if (value.getMenuIndex() == null) {
          stmt.bindNull(15);
        } else {
          stmt.bindString(15, value.getMenuIndex());
        }
        if (value.getPlugin() == null) {
          stmt.bindNull(16);
        } else {
          stmt.bindString(16, value.getPlugin());
        }
        if (value.getPluginIndex() == null) {
          stmt.bindNull(17);
        } else {
          stmt.bindString(17, value.getPluginIndex());
        }
        if (value.getBusinessTypes() == null) {
          stmt.bindNull(18);
        } else {
          stmt.bindString(18, value.getBusinessTypes());
        }
        if (value.getOpenSid() == null) {
          stmt.bindNull(19);
        } else {
          stmt.bindString(19, value.getOpenSid());
        }
        // getAlbumJson is stored in the column named album, and the readers map that column back
        // to setAlbumJson.
        if (value.getAlbumJson() == null) {
          stmt.bindNull(20);
        } else {
          stmt.bindString(20, value.getAlbumJson());
        }
        if (value.getBankCode() == null) {
          stmt.bindNull(21);
        } else {
          stmt.bindString(21, value.getBankCode());
        }
        if (value.getBankNo() == null) {
          stmt.bindNull(22);
        } else {
          stmt.bindString(22, value.getBankNo());
        }
        // true_name is the 23rd and last placeholder of the insert.
        if (value.getTrueName() == null) {
          stmt.bindNull(23);
        } else {
          stmt.bindString(23, value.getTrueName());
        }
      }
    };
    this.deleteAdapter = new EntityDeletionOrUpdateAdapter<ShopRepository.Shop>(database) {
      @Override
      public String createQuery() {
        // Only the key is bound, so a Shop whose other fields are stale still deletes the row with
        // its sid. A sid that matches no row deletes nothing and does not throw.
        return "DELETE FROM `Shop` WHERE `sid` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ShopRepository.Shop value) {
        stmt.bindLong(1, value.getSid());
      }
    };
    this.updateAdapter = new EntityDeletionOrUpdateAdapter<ShopRepository.Shop>(database) {
      @Override
      public String createQuery() {
        // There are 23 SET placeholders in the same order as the insert, plus a 24th in the WHERE
        // clause. The row is located by sid and sid is set to that same value, so the key never
        // changes. A sid that matches no row updates zero rows without error, and a constraint
        // violation aborts the statement and throws.
        return "UPDATE OR ABORT `Shop` SET `sid` = ?,`shop_name` = ?,`icon` = ?,`role` = ?,`tel` = ?,`province` = ?,`district` = ?,`device_id` = ?,`coordinate` = ?,`city` = ?,`addr` = ?,`expiration` = ?,`update_at` = ?,`menu` = ?,`menu_index` = ?,`plugin` = ?,`plugin_index` = ?,`businessTypes` = ?,`openSid` = ?,`album` = ?,`bank_code` = ?,`bank_no` = ?,`true_name` = ? WHERE `sid` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ShopRepository.Shop value) {
        stmt.bindLong(1, value.getSid());
        if (value.getShopName() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getShopName());
        }
        if (value.getIcon() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getIcon());
        }
        // role is bound unconditionally, as in the insert.
        stmt.bindLong(4, value.getRole());
        if (value.getTel() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getTel());
        }
        if (value.getProvince() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getProvince());
        }
        if (value.getDistrict() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getDistrict());
        }
        if (value.getDeviceId() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.getDeviceId());
        }
        if (value.getCoordinate() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.getCoordinate());
        }
        if (value.getCity() == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, value.getCity());
        }
        if (value.getAddr() == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, value.getAddr());
        }
        Long _tmp;
        // A null from dateToLong clears the stored expiration to NULL rather than keeping the old
        // value, because every column is rewritten.
        _tmp = dateConverter.dateToLong(value.getExpiration());
        if (_tmp == null) {
          stmt.bindNull(12);
        } else {
          stmt.bindLong(12, _tmp);
        }
        Long _tmp_1;
        _tmp_1 = dateConverter.dateToLong(value.getUpdateAt());
        if (_tmp_1 == null) {
          stmt.bindNull(13);
        } else {
          stmt.bindLong(13, _tmp_1);
        }
        if (value.getMenu() == null) {
          stmt.bindNull(14);
        } else {
          stmt.bindString(14, value.getMenu());
        }
        if (value.getMenuIndex() == null) {
          stmt.bindNull(15);
        } else {
          stmt.bindString(15, value.getMenuIndex());
        }
        if (value.getPlugin() == null) {
          stmt.bindNull(16);
        } else {
          stmt.bindString(16, value.getPlugin());
        }
        if (value.getPluginIndex() == null) {
          stmt.bindNull(17);
        } else {
          stmt.bindString(17, value.getPluginIndex());
        }
        if (value.getBusinessTypes() == null) {
          stmt.bindNull(18);
        } else {
          stmt.bindString(18, value.getBusinessTypes());
        }
        if (value.getOpenSid() == null) {
          stmt.bindNull(19);
        } else {
          stmt.bindString(19, value.getOpenSid());
        }
        if (value.getAlbumJson() == null) {
          stmt.bindNull(20);
        } else {
          stmt.bindString(20, value.getAlbumJson());
        }
        if (value.getBankCode() == null) {
          stmt.bindNull(21);
        } else {
          stmt.bindString(21, value.getBankCode());
        }
        if (value.getBankNo() == null) {
          stmt.bindNull(22);
        } else {
          stmt.bindString(22, value.getBankNo());
        }
        if (value.getTrueName() == null) {
          stmt.bindNull(23);
        } else {
          stmt.bindString(23, value.getTrueName());
        }
        // Index 24 is the WHERE sid. Binding the same getSid as index 1 means an update can never
        // move a row to another sid.
        stmt.bindLong(24, value.getSid());
      }
    };
  }

  // Runs the bound update inside its own transaction. The count of changed rows that handle
  // produces is not passed on, so callers see no difference between an updated sid and a missing
  // one.
  @Override
  public void updateShop(ShopRepository.Shop shop) {
    database.beginTransaction();
    try {
      updateAdapter.handle(shop);
      // This line is reached only if handle returns normally. If handle throws, endTransaction in
      // the finally block rolls back, because the transaction was never marked successful.
      database.setTransactionSuccessful();
    } finally {
      database.endTransaction();
    }
  }

  // Same transaction pattern as updateShop; only the Shop's sid decides which row goes.
  @Override
  public void deleteShop(ShopRepository.Shop shop) {
    database.beginTransaction();
    try {
      deleteAdapter.handle(shop);
      database.setTransactionSuccessful();
    } finally {
      database.endTransaction();
    }
  }

  // Returns the row whose sid equals the argument, or null if there is none. If several rows
  // matched, only the first one the cursor yields would be mapped.
  @Override
  public ShopRepository.Shop get(int sid) {
    final String _sql = "select * from Shop where sid=?";
    // acquire hands out a pooled query sized for one argument. It must be released exactly once
    // after the cursor is done, and the finally block below does that.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, sid);
    final Cursor _cursor = database.query(_statement);
    try {
      // Indexes are resolved by name once, before any row is read. A missing column throws
      // IllegalArgumentException here, which the finally block still cleans up after.
      final int _cursorIndexOfSid = _cursor.getColumnIndexOrThrow("sid");
      final int _cursorIndexOfShopName = _cursor.getColumnIndexOrThrow("shop_name");
      final int _cursorIndexOfIcon = _cursor.getColumnIndexOrThrow("icon");
      final int _cursorIndexOfRole = _cursor.getColumnIndexOrThrow("role");
      final int _cursorIndexOfTel = _cursor.getColumnIndexOrThrow("tel");
      final int _cursorIndexOfProvince = _cursor.getColumnIndexOrThrow("province");
      final int _cursorIndexOfDistrict = _cursor.getColumnIndexOrThrow("district");
      final int _cursorIndexOfDeviceId = _cursor.getColumnIndexOrThrow("device_id");
      final int _cursorIndexOfCoordinate = _cursor.getColumnIndexOrThrow("coordinate");
      final int _cursorIndexOfCity = _cursor.getColumnIndexOrThrow("city");
      final int _cursorIndexOfAddr = _cursor.getColumnIndexOrThrow("addr");
      final int _cursorIndexOfExpiration = _cursor.getColumnIndexOrThrow("expiration");
      final int _cursorIndexOfUpdateAt = _cursor.getColumnIndexOrThrow("update_at");
      final int _cursorIndexOfMenu = _cursor.getColumnIndexOrThrow("menu");
      final int _cursorIndexOfMenuIndex = _cursor.getColumnIndexOrThrow("menu_index");
      final int _cursorIndexOfPlugin = _cursor.getColumnIndexOrThrow("plugin");
      final int _cursorIndexOfPluginIndex = _cursor.getColumnIndexOrThrow("plugin_index");
      final int _cursorIndexOfBusinessTypes = _cursor.getColumnIndexOrThrow("businessTypes");
      final int _cursorIndexOfOpenSid = _cursor.getColumnIndexOrThrow("openSid");
      // The album column feeds albumJson, mirroring bind index 20.
      final int _cursorIndexOfAlbumJson = _cursor.getColumnIndexOrThrow("album");
      final int _cursorIndexOfBankCode = _cursor.getColumnIndexOrThrow("bank_code");
      final int _cursorIndexOfBankNo = _cursor.getColumnIndexOrThrow("bank_no");
      final int _cursorIndexOfTrueName = _cursor.getColumnIndexOrThrow("true_name");
      final ShopRepository.Shop _result;
      // moveToFirst returns false only when the query produced no rows, and then the result is
      // null rather than an empty Shop.
      if(_cursor.moveToFirst()) {
        _result = new ShopRepository.Shop();
        final int _tmpSid;
        // Android's SQLite cursor returns 0 from getInt for a NULL column, so sid and role read as
        // 0 rather than failing.
        _tmpSid = _cursor.getInt(_cursorIndexOfSid);
        _result.setSid(_tmpSid);
        final String _tmpShopName;
        // getString returns null for a NULL column, so a null string written by the binder reads
        // back as null.
        _tmpShopName = _cursor.getString(_cursorIndexOfShopName);
        _result.setShopName(_tmpShopName);
        final String _tmpIcon;
        _tmpIcon = _cursor.getString(_cursorIndexOfIcon);
        _result.setIcon(_tmpIcon);
        final int _tmpRole;
        _tmpRole = _cursor.getInt(_cursorIndexOfRole);
        _result.setRole(_tmpRole);
        final String _tmpTel;
        _tmpTel = _cursor.getString(_cursorIndexOfTel);
        _result.setTel(_tmpTel);
        final String _tmpProvince;
        _tmpProvince = _cursor.getString(_cursorIndexOfProvince);
        _result.setProvince(_tmpProvince);
        final String _tmpDistrict;
        _tmpDistrict = _cursor.getString(_cursorIndexOfDistrict);
        _result.setDistrict(_tmpDistrict);
        final String _tmpDeviceId;
        _tmpDeviceId = _cursor.getString(_cursorIndexOfDeviceId);
        _result.setDeviceId(_tmpDeviceId);
        final String _tmpCoordinate;
        _tmpCoordinate = _cursor.getString(_cursorIndexOfCoordinate);
        _result.setCoordinate(_tmpCoordinate);
        final String _tmpCity;
        _tmpCity = _cursor.getString(_cursorIndexOfCity);
        _result.setCity(_tmpCity);
        final String _tmpAddr;
        _tmpAddr = _cursor.getString(_cursorIndexOfAddr);
        _result.setAddr(_tmpAddr);
        final Long _tmp;
        // isNull is checked first because getLong on a NULL column returns 0. Without the check, a
        // missing expiration would reach longToDate as 0 instead of null.
        if (_cursor.isNull(_cursorIndexOfExpiration)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getLong(_cursorIndexOfExpiration);
        }
        final Date _tmpExpiration;
        _tmpExpiration = dateConverter.longToDate(_tmp);
        _result.setExpiration(_tmpExpiration);
        final Long _tmp_1;
        // The same NULL check protects update_at.
        if (_cursor.isNull(_cursorIndexOfUpdateAt)) {
          _tmp_1 = null;
        } else {
          _tmp_1 = _cursor.getLong(_cursorIndexOfUpdateAt);
        }
        final Date _tmpUpdateAt;
        _tmpUpdateAt = dateConverter.longToDate(_tmp_1);
        _result.setUpdateAt(_tmpUpdateAt);
        final String _tmpMenu;
        _tmpMenu = _cursor.getString(_cursorIndexOfMenu);
        _result.setMenu(_tmpMenu);
        final String _tmpMenuIndex;
        _tmpMenuIndex = _cursor.getString(_cursorIndexOfMenuIndex);
        _result.setMenuIndex(_tmpMenuIndex);
        final String _tmpPlugin;
        _tmpPlugin = _cursor.getString(_cursorIndexOfPlugin);
        _result.setPlugin(_tmpPlugin);
        final String _tmpPluginIndex;
        _tmpPluginIndex = _cursor.getString(_cursorIndexOfPluginIndex);
        _result.setPluginIndex(_tmpPluginIndex);
        final String _tmpBusinessTypes;
        _tmpBusinessTypes = _cursor.getString(_cursorIndexOfBusinessTypes);
        _result.setBusinessTypes(_tmpBusinessTypes);
        final String _tmpOpenSid;
        _tmpOpenSid = _cursor.getString(_cursorIndexOfOpenSid);
        _result.setOpenSid(_tmpOpenSid);
        final String _tmpAlbumJson;
        _tmpAlbumJson = _cursor.getString(_cursorIndexOfAlbumJson);
        _result.setAlbumJson(_tmpAlbumJson);
        final String _tmpBankCode;
        _tmpBankCode = _cursor.getString(_cursorIndexOfBankCode);
        _result.setBankCode(_tmpBankCode);
        final String _tmpBankNo;
        _tmpBankNo = _cursor.getString(_cursorIndexOfBankNo);
        _result.setBankNo(_tmpBankNo);
        final String _tmpTrueName;
        _tmpTrueName = _cursor.getString(_cursorIndexOfTrueName);
        _result.setTrueName(_tmpTrueName);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      // The cursor is closed before the query goes back to the pool. Both steps run even when
      // mapping throws.
      _cursor.close();
      _statement.release();
    }
  }

  // Inserts one Shop in its own transaction. If the OR ABORT insert throws, the row is not kept
  // and the exception reaches the caller.
  @Override
  public void insertShop(ShopRepository.Shop shop) {
    database.beginTransaction();
    try {
      // insert returns nothing here, so any rowid the database assigns is not reported.
      insertAdapter.insert(shop);
      database.setTransactionSuccessful();
    } finally {
      database.endTransaction();
    }
  }

  // Returns every row whose device_id equals the argument, ordered as the SQL below says. When no
  // row matches, the result is an empty list, never null.
  @Override
  public List<ShopRepository.Shop> listShops(String deviceID) {
    // Rows are sorted latest expiration first. SQLite orders NULL below any value, so under desc
    // NULL rows come last: stored expirations 200, NULL and 100 come back as 200, 100, NULL.
    final String _sql = "select * from Shop where device_id=? order by expiration desc";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // For a null deviceID the placeholder is bound to NULL. In SQL, device_id=NULL is never true,
    // so the list is empty even when some rows have a NULL device_id.
    if (deviceID == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, deviceID);
    }
    final Cursor _cursor = database.query(_statement);
    try {
      final int _cursorIndexOfSid = _cursor.getColumnIndexOrThrow("sid");
      final int _cursorIndexOfShopName = _cursor.getColumnIndexOrThrow("shop_name");
      final int _cursorIndexOfIcon = _cursor.getColumnIndexOrThrow("icon");
      final int _cursorIndexOfRole = _cursor.getColumnIndexOrThrow("role");
      final int _cursorIndexOfTel = _cursor.getColumnIndexOrThrow("tel");
      final int _cursorIndexOfProvince = _cursor.getColumnIndexOrThrow("province");
      final int _cursorIndexOfDistrict = _cursor.getColumnIndexOrThrow("district");
      final int _cursorIndexOfDeviceId = _cursor.getColumnIndexOrThrow("device_id");
      final int _cursorIndexOfCoordinate = _cursor.getColumnIndexOrThrow("coordinate");
      final int _cursorIndexOfCity = _cursor.getColumnIndexOrThrow("city");
      final int _cursorIndexOfAddr = _cursor.getColumnIndexOrThrow("addr");
      final int _cursorIndexOfExpiration = _cursor.getColumnIndexOrThrow("expiration");
      final int _cursorIndexOfUpdateAt = _cursor.getColumnIndexOrThrow("update_at");
      final int _cursorIndexOfMenu = _cursor.getColumnIndexOrThrow("menu");
      final int _cursorIndexOfMenuIndex = _cursor.getColumnIndexOrThrow("menu_index");
      final int _cursorIndexOfPlugin = _cursor.getColumnIndexOrThrow("plugin");
      final int _cursorIndexOfPluginIndex = _cursor.getColumnIndexOrThrow("plugin_index");
      final int _cursorIndexOfBusinessTypes = _cursor.getColumnIndexOrThrow("businessTypes");
      final int _cursorIndexOfOpenSid = _cursor.getColumnIndexOrThrow("openSid");
      final int _cursorIndexOfAlbumJson = _cursor.getColumnIndexOrThrow("album");
      final int _cursorIndexOfBankCode = _cursor.getColumnIndexOrThrow("bank_code");
      final int _cursorIndexOfBankNo = _cursor.getColumnIndexOrThrow("bank_no");
      final int _cursorIndexOfTrueName = _cursor.getColumnIndexOrThrow("true_name");
      // The capacity comes from getCount, so the list never grows while it is filled; a count of 0
      // gives an empty list.
      final List<ShopRepository.Shop> _result = new ArrayList<ShopRepository.Shop>(_cursor.getCount());
      // The cursor starts before the first row, so moveToNext visits each row once in ORDER BY
      // order, and each row gets a fresh Shop.
      while(_cursor.moveToNext()) {
        final ShopRepository.Shop _item;
        _item = new ShopRepository.Shop();
        final int _tmpSid;
        _tmpSid = _cursor.getInt(_cursorIndexOfSid);
        _item.setSid(_tmpSid);
        final String _tmpShopName;
        _tmpShopName = _cursor.getString(_cursorIndexOfShopName);
        _item.setShopName(_tmpShopName);
        final String _tmpIcon;
        _tmpIcon = _cursor.getString(_cursorIndexOfIcon);
        _item.setIcon(_tmpIcon);
        final int _tmpRole;
        _tmpRole = _cursor.getInt(_cursorIndexOfRole);
        _item.setRole(_tmpRole);
        final String _tmpTel;
        _tmpTel = _cursor.getString(_cursorIndexOfTel);
        _item.setTel(_tmpTel);
        final String _tmpProvince;
        _tmpProvince = _cursor.getString(_cursorIndexOfProvince);
        _item.setProvince(_tmpProvince);
        final String _tmpDistrict;
        _tmpDistrict = _cursor.getString(_cursorIndexOfDistrict);
        _item.setDistrict(_tmpDistrict);
        final String _tmpDeviceId;
        _tmpDeviceId = _cursor.getString(_cursorIndexOfDeviceId);
        _item.setDeviceId(_tmpDeviceId);
        final String _tmpCoordinate;
        _tmpCoordinate = _cursor.getString(_cursorIndexOfCoordinate);
        _item.setCoordinate(_tmpCoordinate);
        final String _tmpCity;
        _tmpCity = _cursor.getString(_cursorIndexOfCity);
        _item.setCity(_tmpCity);
        final String _tmpAddr;
        _tmpAddr = _cursor.getString(_cursorIndexOfAddr);
        _item.setAddr(_tmpAddr);
        final Long _tmp;
        // This uses the same NULL check as get, so a row without an expiration yields whatever
        // longToDate returns for null.
        if (_cursor.isNull(_cursorIndexOfExpiration)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getLong(_cursorIndexOfExpiration);
        }
        final Date _tmpExpiration;
        _tmpExpiration = dateConverter.longToDate(_tmp);
        _item.setExpiration(_tmpExpiration);
        final Long _tmp_1;
        if (_cursor.isNull(_cursorIndexOfUpdateAt)) {
          _tmp_1 = null;
        } else {
          _tmp_1 = _cursor.getLong(_cursorIndexOfUpdateAt);
        }
        final Date _tmpUpdateAt;
        _tmpUpdateAt = dateConverter.longToDate(_tmp_1);
        _item.setUpdateAt(_tmpUpdateAt);
        final String _tmpMenu;
        _tmpMenu = _cursor.getString(_cursorIndexOfMenu);
        _item.setMenu(_tmpMenu);
        final String _tmpMenuIndex;
        _tmpMenuIndex = _cursor.getString(_cursorIndexOfMenuIndex);
        _item.setMenuIndex(_tmpMenuIndex);
        final String _tmpPlugin;
        _tmpPlugin = _cursor.getString(_cursorIndexOfPlugin);
        _item.setPlugin(_tmpPlugin);
        final String _tmpPluginIndex;
        _tmpPluginIndex = _cursor.getString(_cursorIndexOfPluginIndex);
        _item.setPluginIndex(_tmpPluginIndex);
        final String _tmpBusinessTypes;
        _tmpBusinessTypes = _cursor.getString(_cursorIndexOfBusinessTypes);
        _item.setBusinessTypes(_tmpBusinessTypes);
        final String _tmpOpenSid;
        _tmpOpenSid = _cursor.getString(_cursorIndexOfOpenSid);
        _item.setOpenSid(_tmpOpenSid);
        final String _tmpAlbumJson;
        _tmpAlbumJson = _cursor.getString(_cursorIndexOfAlbumJson);
        _item.setAlbumJson(_tmpAlbumJson);
        final String _tmpBankCode;
        _tmpBankCode = _cursor.getString(_cursorIndexOfBankCode);
        _item.setBankCode(_tmpBankCode);
        final String _tmpBankNo;
        _tmpBankNo = _cursor.getString(_cursorIndexOfBankNo);
        _item.setBankNo(_tmpBankNo);
        final String _tmpTrueName;
        _tmpTrueName = _cursor.getString(_cursorIndexOfTrueName);
        _item.setTrueName(_tmpTrueName);
        // Items are appended in cursor order, so the list keeps the expiration-descending order of
        // the query.
        _result.add(_item);
      }
      return _result;
    } finally {
      // Cleanup happens after the list has been fully built, so the returned list does not depend
      // on the cursor.
      _cursor.close();
      _statement.release();
    }
  }

  // Returns the single row for the device with the largest update_at, or null if the device has no
  // rows.
  @Override
  public ShopRepository.Shop findShop(String deviceID) {
    // limit 1 keeps only the top row. Because NULL update_at sorts last under desc, such a row is
    // returned only when no row for the device has a value. When two rows share the top update_at,
    // SQLite decides which one comes first.
    final String _sql = "select * from Shop where device_id=? order by update_at desc limit 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // A null deviceID is bound as NULL, which no row can equal, so the method returns null.
    if (deviceID == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, deviceID);
    }
    final Cursor _cursor = database.query(_statement);
    try {
      final int _cursorIndexOfSid = _cursor.getColumnIndexOrThrow("sid");
      final int _cursorIndexOfShopName = _cursor.getColumnIndexOrThrow("shop_name");
      final int _cursorIndexOfIcon = _cursor.getColumnIndexOrThrow("icon");
      final int _cursorIndexOfRole = _cursor.getColumnIndexOrThrow("role");
      final int _cursorIndexOfTel = _cursor.getColumnIndexOrThrow("tel");
      final int _cursorIndexOfProvince = _cursor.getColumnIndexOrThrow("province");
      final int _cursorIndexOfDistrict = _cursor.getColumnIndexOrThrow("district");
      final int _cursorIndexOfDeviceId = _cursor.getColumnIndexOrThrow("device_id");
      final int _cursorIndexOfCoordinate = _cursor.getColumnIndexOrThrow("coordinate");
      final int _cursorIndexOfCity = _cursor.getColumnIndexOrThrow("city");
      final int _cursorIndexOfAddr = _cursor.getColumnIndexOrThrow("addr");
      final int _cursorIndexOfExpiration = _cursor.getColumnIndexOrThrow("expiration");
      final int _cursorIndexOfUpdateAt = _cursor.getColumnIndexOrThrow("update_at");
      final int _cursorIndexOfMenu = _cursor.getColumnIndexOrThrow("menu");
      final int _cursorIndexOfMenuIndex = _cursor.getColumnIndexOrThrow("menu_index");
      final int _cursorIndexOfPlugin = _cursor.getColumnIndexOrThrow("plugin");
      final int _cursorIndexOfPluginIndex = _cursor.getColumnIndexOrThrow("plugin_index");
      final int _cursorIndexOfBusinessTypes = _cursor.getColumnIndexOrThrow("businessTypes");
      final int _cursorIndexOfOpenSid = _cursor.getColumnIndexOrThrow("openSid");
      final int _cursorIndexOfAlbumJson = _cursor.getColumnIndexOrThrow("album");
      final int _cursorIndexOfBankCode = _cursor.getColumnIndexOrThrow("bank_code");
      final int _cursorIndexOfBankNo = _cursor.getColumnIndexOrThrow("bank_no");
      final int _cursorIndexOfTrueName = _cursor.getColumnIndexOrThrow("true_name");
      final ShopRepository.Shop _result;
      // One row at most can be present because of limit 1, so moveToFirst alone decides between a
      // Shop and null.
      if(_cursor.moveToFirst()) {
        _result = new ShopRepository.Shop();
        final int _tmpSid;
        _tmpSid = _cursor.getInt(_cursorIndexOfSid);
        _result.setSid(_tmpSid);
        final String _tmpShopName;
        _tmpShopName = _cursor.getString(_cursorIndexOfShopName);
        _result.setShopName(_tmpShopName);
        final String _tmpIcon;
        _tmpIcon = _cursor.getString(_cursorIndexOfIcon);
        _result.setIcon(_tmpIcon);
        final int _tmpRole;
        _tmpRole = _cursor.getInt(_cursorIndexOfRole);
        _result.setRole(_tmpRole);
        final String _tmpTel;
        _tmpTel = _cursor.getString(_cursorIndexOfTel);
        _result.setTel(_tmpTel);
        final String _tmpProvince;
        _tmpProvince = _cursor.getString(_cursorIndexOfProvince);
        _result.setProvince(_tmpProvince);
        final String _tmpDistrict;
        _tmpDistrict = _cursor.getString(_cursorIndexOfDistrict);
        _result.setDistrict(_tmpDistrict);
        final String _tmpDeviceId;
        _tmpDeviceId = _cursor.getString(_cursorIndexOfDeviceId);
        _result.setDeviceId(_tmpDeviceId);
        final String _tmpCoordinate;
        _tmpCoordinate = _cursor.getString(_cursorIndexOfCoordinate);
        _result.setCoordinate(_tmpCoordinate);
        final String _tmpCity;
        _tmpCity = _cursor.getString(_cursorIndexOfCity);
        _result.setCity(_tmpCity);
        final String _tmpAddr;
        _tmpAddr = _cursor.getString(_cursorIndexOfAddr);
        _result.setAddr(_tmpAddr);
        final Long _tmp;
        if (_cursor.isNull(_cursorIndexOfExpiration)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getLong(_cursorIndexOfExpiration);
        }
        final Date _tmpExpiration;
        _tmpExpiration = dateConverter.longToDate(_tmp);
        _result.setExpiration(_tmpExpiration);
        final Long _tmp_1;
        // This NULL check is what lets a Shop with no update_at come back with a null date rather
        // than one built from 0.
        if (_cursor.isNull(_cursorIndexOfUpdateAt)) {
          _tmp_1 = null;
        } else {
          _tmp_1 = _cursor.getLong(_cursorIndexOfUpdateAt);
        }
        final Date _tmpUpdateAt;
        _tmpUpdateAt = dateConverter.longToDate(_tmp_1);
        _result.setUpdateAt(_tmpUpdateAt);
        final String _tmpMenu;
        _tmpMenu = _cursor.getString(_cursorIndexOfMenu);
        _result.setMenu(_tmpMenu);
        final String _tmpMenuIndex;
        _tmpMenuIndex = _cursor.getString(_cursorIndexOfMenuIndex);
        _result.setMenuIndex(_tmpMenuIndex);
        final String _tmpPlugin;
        _tmpPlugin = _cursor.getString(_cursorIndexOfPlugin);
        _result.setPlugin(_tmpPlugin);
        final String _tmpPluginIndex;
        _tmpPluginIndex = _cursor.getString(_cursorIndexOfPluginIndex);
        _result.setPluginIndex(_tmpPluginIndex);
        final String _tmpBusinessTypes;
        _tmpBusinessTypes = _cursor.getString(_cursorIndexOfBusinessTypes);
        _result.setBusinessTypes(_tmpBusinessTypes);
        final String _tmpOpenSid;
        _tmpOpenSid = _cursor.getString(_cursorIndexOfOpenSid);
        _result.setOpenSid(_tmpOpenSid);
        final String _tmpAlbumJson;
        _tmpAlbumJson = _cursor.getString(_cursorIndexOfAlbumJson);
        _result.setAlbumJson(_tmpAlbumJson);
        final String _tmpBankCode;
        _tmpBankCode = _cursor.getString(_cursorIndexOfBankCode);
        _result.setBankCode(_tmpBankCode);
        final String _tmpBankNo;
        _tmpBankNo = _cursor.getString(_cursorIndexOfBankNo);
        _result.setBankNo(_tmpBankNo);
        final String _tmpTrueName;
        _tmpTrueName = _cursor.getString(_cursorIndexOfTrueName);
        _result.setTrueName(_tmpTrueName);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      // The cursor and the pooled query are freed in the same order as in get and listShops, on
      // both the normal path and the throwing path.
      _cursor.close();
      _statement.release();
    }
  }
}
