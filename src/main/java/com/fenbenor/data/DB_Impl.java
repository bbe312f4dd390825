/*
 * Sets up and runs the app's local SQLite store through Room: eleven tables, each reached through
 * one lazily built DAO. Each DAO getter builds its DAO object against this database on first call,
 * caches it in a volatile field and hands every later caller that same object, using this instance
 * as the lock. Room calls createOpenHelper during setup; the RoomOpenHelper it returns uses the
 * delegate to create tables on a new file, drop them for destructive upgrades and check the schema
 * after migrations. clearAllTables empties every table on a worker thread and then compacts the
 * file. The same eleven table names appear in clearAllTables, createInvalidationTracker,
 * createAllTables, dropAllTables and validateMigration, so a schema change has to be made in all
 * five places together.
 */
package com.fenbenor.data;

import android.arch.persistence.db.SupportSQLiteDatabase;
import android.arch.persistence.db.SupportSQLiteOpenHelper;
import android.arch.persistence.room.DatabaseConfiguration;
import android.arch.persistence.room.InvalidationTracker;
import android.arch.persistence.room.RoomOpenHelper;
import android.arch.persistence.room.util.TableInfo;
import java.util.HashMap;
import java.util.HashSet;

/**
 * Concrete DB backed by SQLite. Every DAO it hands out is bound to this object, and the getters
 * lock on this object, so any other code that synchronizes on the database waits while a DAO is
 * being built.
 */
public class DB_Impl extends DB {
  /**
   * Each DAO field is volatile so that a thread reading it outside the lock in the getters sees a
   * fully constructed object, not one whose fields are still being written.
   */
  private volatile BillSync.BillDao billDao;

  /**
   * Cached shop DAO, null until getShopDao first runs; it follows the same volatile rule as
   * billDao.
   */
  private volatile ShopRepository.ShopDao shopDao;

  /**
   * Cached API log DAO, filled on the first call to getLogApiDao.
   */
  private volatile ApiLogger.ApiLogDao logApiDao;

  /**
   * Cached SyncRecordDao, filled on the first call to getMsgDao.
   */
  private volatile SyncRecordDao msgDao;

  /**
   * Cached user DAO, filled on the first call to getUserDao.
   */
  private volatile UserSync.UserDao userDao;

  /**
   * Cached gift DAO, filled on the first call to getIntegralGiftDao.
   */
  private volatile IntegralGiftRepo.GiftDao integralGiftDao;

  /**
   * Cached member card DAO, filled on the first call to getMemberPocketDao.
   */
  private volatile MemberCardSync.MemberCardDao memberPocketDao;

  /**
   * Cached footprint DAO, filled on the first call to getLogFootprintDao.
   */
  private volatile FootprintTracker.FootprintDao logFootprintDao;

  /**
   * Cached click log DAO, filled on the first call to getLogEcDao.
   */
  private volatile EcClickLogger.EcClickDao logEcDao;

  /**
   * Cached bill performance DAO, filled on the first call to getBillPerformanceDao.
   */
  private volatile BillPerformanceSync.BillPerformanceDao billPerformanceDao;

  /**
   * Cached commodity DAO, filled on the first call to getCommodityDao.
   */
  private volatile CommoditySync.CommodityDao commodityDao;

  /**
   * Returns the single IntegralGiftRepo.GiftDao for this database, creating it on first use.
   */
  @Override
  public IntegralGiftRepo.GiftDao getIntegralGiftDao() {
    // Fast path. Once the field is set, callers return it without taking the lock, and the
    // volatile read guarantees they see the finished object.
    if (integralGiftDao != null) {
      return integralGiftDao;
    } else {
      // Two threads can both see null above; the lock plus the second check below ensures only one
      // IntegralGiftDaoImpl is ever assigned, so every caller shares the same instance.
      synchronized(this) {
        if(integralGiftDao == null) {
          integralGiftDao = new IntegralGiftDaoImpl(this);
        }
        return integralGiftDao;
      }
    }
  }

  /**
   * Returns the one BillDaoImpl for this database, built under the instance lock on first use with
   * the same check, lock, re-check sequence as getIntegralGiftDao.
   */
  @Override
  public BillSync.BillDao getBillDao() {
    if (billDao != null) {
      return billDao;
    } else {
      // The lock is this database object, shared by all eleven getters, so two threads creating
      // different DAOs at once also wait for each other.
      synchronized(this) {
        // A thread that blocked at synchronized while another thread created the DAO finds the
        // field set here and returns that object instead of building a second one.
        if(billDao == null) {
          billDao = new BillDaoImpl(this);
        }
        return billDao;
      }
    }
  }

  /**
   * Returns the shared BillPerformanceDaoImpl, creating it on first call with the same locking as
   * the other getters.
   */
  @Override
  public BillPerformanceSync.BillPerformanceDao getBillPerformanceDao() {
    if (billPerformanceDao != null) {
      return billPerformanceDao;
    } else {
      synchronized(this) {
        if(billPerformanceDao == null) {
          billPerformanceDao = new BillPerformanceDaoImpl(this);
        }
        return billPerformanceDao;
      }
    }
  }

  /**
   * Returns the shared LogApiDaoImpl for the API log table. It is built lazily, and once created
   * it is returned without locking.
   */
  @Override
  public ApiLogger.ApiLogDao getLogApiDao() {
    if (logApiDao != null) {
      return logApiDao;
    } else {
      synchronized(this) {
        if(logApiDao == null) {
          logApiDao = new LogApiDaoImpl(this);
        }
        return logApiDao;
      }
    }
  }

  /**
   * Returns the shared MemberPocketDaoImpl, exposed through the member card DAO type and built
   * under the lock on first call.
   */
  @Override
  public MemberCardSync.MemberCardDao getMemberPocketDao() {
    if (memberPocketDao != null) {
      return memberPocketDao;
    } else {
      synchronized(this) {
        if(memberPocketDao == null) {
          memberPocketDao = new MemberPocketDaoImpl(this);
        }
        return memberPocketDao;
      }
    }
  }

  /**
   * Returns the shared LogEcDaoImpl for the click log table, created on first use under the
   * instance lock.
   */
  @Override
  public EcClickLogger.EcClickDao getLogEcDao() {
    if (logEcDao != null) {
      return logEcDao;
    } else {
      synchronized(this) {
        if(logEcDao == null) {
          logEcDao = new LogEcDaoImpl(this);
        }
        return logEcDao;
      }
    }
  }

  /**
   * Returns the shared CommodityDaoImpl, created once under the lock. Later calls only read the
   * volatile field.
   */
  @Override
  public CommoditySync.CommodityDao getCommodityDao() {
    if (commodityDao != null) {
      return commodityDao;
    } else {
      synchronized(this) {
        if(commodityDao == null) {
          commodityDao = new CommodityDaoImpl(this);
        }
        return commodityDao;
      }
    }
  }

  /**
   * Returns the shared SyncRecordDaoImpl through the SyncRecordDao type, built on first call under
   * the instance lock.
   */
  @Override
  public SyncRecordDao getMsgDao() {
    if (msgDao != null) {
      return msgDao;
    } else {
      synchronized(this) {
        if(msgDao == null) {
          msgDao = new SyncRecordDaoImpl(this);
        }
        return msgDao;
      }
    }
  }

  /**
   * Returns the shared LogFootprintDaoImpl, created lazily with the double-checked lock used by
   * every getter here.
   */
  @Override
  public FootprintTracker.FootprintDao getLogFootprintDao() {
    if (logFootprintDao != null) {
      return logFootprintDao;
    } else {
      synchronized(this) {
        if(logFootprintDao == null) {
          logFootprintDao = new LogFootprintDaoImpl(this);
        }
        return logFootprintDao;
      }
    }
  }

  /**
   * Returns the shared ShopDao_Impl, built on first call and cached in shopDao for all later
   * callers.
   */
  @Override
  public ShopRepository.ShopDao getShopDao() {
    if (shopDao != null) {
      return shopDao;
    } else {
      synchronized(this) {
        if(shopDao == null) {
          shopDao = new ShopDao_Impl(this);
        }
        return shopDao;
      }
    }
  }

  /**
   * Returns the shared user DAO, built as a UserDao bound to this database the first time it is
   * asked for.
   */
  @Override
  public UserSync.UserDao getUserDao() {
    if (userDao != null) {
      return userDao;
    } else {
      synchronized(this) {
        if(userDao == null) {
          userDao = new UserDao(this);
        }
        return userDao;
      }
    }
  }

  /**
   * Empties every table in one transaction (not on the main thread), then checkpoints and
   * vacuums the file.
   */
  @Override
  public void clearAllTables() {
    // Room throws IllegalStateException here on the main thread unless main-thread queries were
    // allowed when the database was built, because the deletes, checkpoint and VACUUM below all
    // block on disk I/O.
    super.assertNotMainThread();
    // The writable handle is fetched before the try block so the finally block can still use it
    // for the checkpoint and VACUUM when a DELETE throws.
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // The transaction is opened through the database rather than through _db so Room's
      // invalidation tracker is brought up to date, and observers of these tables are told about
      // the emptied rows when endTransaction runs.
      super.beginTransaction();
      // A DELETE with no WHERE clause removes every row. validateMigration expects no foreign keys
      // on any table, so the order of these eleven statements has no effect on the result.
      _db.execSQL("DELETE FROM `Commodity`");
      _db.execSQL("DELETE FROM `MemberPocket`");
      _db.execSQL("DELETE FROM `Shop`");
      _db.execSQL("DELETE FROM `User`");
      _db.execSQL("DELETE FROM `Bill`");
      _db.execSQL("DELETE FROM `LogApi`");
      _db.execSQL("DELETE FROM `LogFootprint`");
      _db.execSQL("DELETE FROM `Msg`");
      _db.execSQL("DELETE FROM `IntegralGift`");
      _db.execSQL("DELETE FROM `BillPerformance`");
      _db.execSQL("DELETE FROM `LogEc`");
      // Success is marked only after all eleven deletes. If any one throws, this line is skipped,
      // endTransaction rolls back, and every table keeps its rows.
      super.setTransactionSuccessful();
    } finally {
      // Runs on success and on failure, so the transaction is always closed, either committed or
      // rolled back.
      super.endTransaction();
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // SQLite rejects VACUUM inside an open transaction. If the caller had its own outer
      // transaction open, the call above only ended the nested level, so the VACUUM is skipped and
      // only the deletes and checkpoint take effect.
      if (!_db.inTransaction()) {
        // VACUUM rebuilds the database file so the space freed by the deletes is given back,
        // rather than kept as free pages.
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // Names every table whose changes observers can watch. Room refuses observers for table names
    // missing from this list, so a new table must be added here as well as in the delegate.
    return new InvalidationTracker(this, "Commodity", "MemberPocket", "Shop", "User", "Bill", "LogApi", "LogFootprint", "Msg", "IntegralGift", "BillPerformance", "LogEc");
  }

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // The number passed to the delegate is the schema version, which Room compares with the
    // version stored in the file to decide whether migrations run. Raise it whenever any table
    // definition below changes.
    final RoomOpenHelper _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(14) {
        @Override
        public void createAllTables(SupportSQLiteDatabase _db) {
          // IF NOT EXISTS lets this run safely over a file where the table already exists. The NOT
          // NULL markers must match the notNull flags in validateMigration; for example,
          // unit_price is the only nullable Commodity column in both places.
          _db.execSQL("CREATE TABLE IF NOT EXISTS `Commodity` (`snid` INTEGER NOT NULL, `commodity` TEXT NOT NULL, `discount` REAL NOT NULL, `frequency` INTEGER NOT NULL, `sell_type_id` INTEGER NOT NULL, `sid` INTEGER NOT NULL, `unit_price` REAL, `update_at` INTEGER NOT NULL, `volume` INTEGER NOT NULL, `months` INTEGER NOT NULL, `dc_pay_range` TEXT NOT NULL, `name_index` TEXT NOT NULL, PRIMARY KEY(`snid`))");
          // In MemberPocket only discount and money_balance may be NULL, which matches the two
          // false flags in its validation map.
          _db.execSQL("CREATE TABLE IF NOT EXISTS `MemberPocket` (`mpid` INTEGER NOT NULL, `bid` INTEGER NOT NULL, `card_name` TEXT NOT NULL, `discount` REAL, `frequency` INTEGER NOT NULL, `frequency_balance` INTEGER NOT NULL, `money_balance` REAL, `sell_type_id` INTEGER NOT NULL, `sid` INTEGER NOT NULL, `uid` INTEGER NOT NULL, `update_at` INTEGER NOT NULL, `expire_at` INTEGER NOT NULL, `integral` INTEGER NOT NULL, `dc_pay_range` TEXT NOT NULL, PRIMARY KEY(`mpid`))");
          // Every one of Shop's 23 columns is NOT NULL, so inserts through the shop DAO must
          // supply a value for each.
          _db.execSQL("CREATE TABLE IF NOT EXISTS `Shop` (`sid` INTEGER NOT NULL, `shop_name` TEXT NOT NULL, `icon` TEXT NOT NULL, `role` INTEGER NOT NULL, `tel` TEXT NOT NULL, `province` TEXT NOT NULL, `district` TEXT NOT NULL, `device_id` TEXT NOT NULL, `coordinate` TEXT NOT NULL, `city` TEXT NOT NULL, `addr` TEXT NOT NULL, `expiration` INTEGER NOT NULL, `update_at` INTEGER NOT NULL, `menu` TEXT NOT NULL, `menu_index` TEXT NOT NULL, `plugin` TEXT NOT NULL, `plugin_index` TEXT NOT NULL, `businessTypes` TEXT NOT NULL, `openSid` TEXT NOT NULL, `album` TEXT NOT NULL, `bank_code` TEXT NOT NULL, `bank_no` TEXT NOT NULL, `true_name` TEXT NOT NULL, PRIMARY KEY(`sid`))");
          // In User, update_at and arrears are the nullable columns. Every other column, including
          // lastBuyTime, is NOT NULL.
          _db.execSQL("CREATE TABLE IF NOT EXISTS `User` (`uid` INTEGER NOT NULL, `role` INTEGER NOT NULL, `real_name` TEXT NOT NULL, `phone_number` TEXT NOT NULL, `nickname` TEXT NOT NULL, `headimgurl` TEXT NOT NULL, `sex` INTEGER NOT NULL, `sid` INTEGER NOT NULL, `unionid` TEXT NOT NULL, `device_id` TEXT NOT NULL, `update_at` INTEGER, `privilege_data` INTEGER NOT NULL, `arrears` REAL, `integral` INTEGER NOT NULL, `name_key` TEXT NOT NULL, `lastBuyTime` INTEGER NOT NULL, PRIMARY KEY(`uid`))");
          // Bill is keyed by the TEXT column uuid rather than by an integer id. pay_fees and
          // arrears are its nullable columns.
          _db.execSQL("CREATE TABLE IF NOT EXISTS `Bill` (`uuid` TEXT NOT NULL, `bid` INTEGER NOT NULL, `buyer_uid` INTEGER NOT NULL, `creator_uid` INTEGER NOT NULL, `member_card_id` INTEGER NOT NULL, `pay_fees` REAL, `sell_type_id` INTEGER NOT NULL, `sid` INTEGER NOT NULL, `create_at` INTEGER NOT NULL, `update_at` INTEGER NOT NULL, `seted` INTEGER NOT NULL, `arrears` REAL, `repayment_bid` INTEGER NOT NULL, `mark` TEXT NOT NULL, PRIMARY KEY(`uuid`))");
          // LogApi, LogFootprint and LogEc are all keyed by a TEXT column pk, so each row needs a
          // distinct string key supplied by the caller.
          _db.execSQL("CREATE TABLE IF NOT EXISTS `LogApi` (`pk` TEXT NOT NULL, `did` TEXT NOT NULL, `method` TEXT NOT NULL, `api` TEXT NOT NULL, `ip` TEXT NOT NULL, `status` INTEGER NOT NULL, `rtt` INTEGER NOT NULL, `stt` INTEGER NOT NULL, `startAt` INTEGER NOT NULL, PRIMARY KEY(`pk`))");
          _db.execSQL("CREATE TABLE IF NOT EXISTS `LogFootprint` (`pk` TEXT NOT NULL, `did` TEXT NOT NULL, `sid` INTEGER NOT NULL, `isVip` INTEGER NOT NULL, `role` INTEGER NOT NULL, `scene` TEXT NOT NULL, `beginAt` INTEGER NOT NULL, `endAt` INTEGER NOT NULL, PRIMARY KEY(`pk`))");
          // Msg is the only table with a generated key. AUTOINCREMENT on mid makes SQLite hand out
          // increasing ids that are never reused, and the DELETE in clearAllTables does not reset
          // that counter.
          _db.execSQL("CREATE TABLE IF NOT EXISTS `Msg` (`mid` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `msg_id` TEXT NOT NULL, `category` TEXT NOT NULL, `title` TEXT NOT NULL, `content` TEXT NOT NULL, `url` TEXT NOT NULL, `checked` INTEGER NOT NULL, `create_at` INTEGER NOT NULL, `expire_at` INTEGER NOT NULL)");
          _db.execSQL("CREATE TABLE IF NOT EXISTS `IntegralGift` (`ifid` INTEGER NOT NULL, `img` TEXT NOT NULL, `imgs` TEXT NOT NULL, `integral` INTEGER NOT NULL, `sid` INTEGER NOT NULL, `title` TEXT NOT NULL, `update_at` INTEGER NOT NULL, PRIMARY KEY(`ifid`))");
          // In BillPerformance, performance, commission and pay_fees are the nullable REAL
          // columns. The other ten columns are NOT NULL.
          _db.execSQL("CREATE TABLE IF NOT EXISTS `BillPerformance` (`bpid` INTEGER NOT NULL, `bid` INTEGER NOT NULL, `sid` INTEGER NOT NULL, `employee_uid` INTEGER NOT NULL, `performance` REAL, `commission` REAL, `create_at` INTEGER NOT NULL, `did_appoint` INTEGER NOT NULL, `update_at` INTEGER NOT NULL, `buyer_uid` INTEGER NOT NULL, `member_card_id` INTEGER NOT NULL, `pay_fees` REAL, `note` TEXT NOT NULL, PRIMARY KEY(`bpid`))");
          _db.execSQL("CREATE TABLE IF NOT EXISTS `LogEc` (`pk` TEXT NOT NULL, `deviceId` TEXT NOT NULL, `sid` INTEGER NOT NULL, `key` TEXT NOT NULL, `didJump` INTEGER NOT NULL, `didSearch` INTEGER NOT NULL, `numIId` INTEGER NOT NULL, `title` TEXT NOT NULL, `itemUrl` TEXT NOT NULL, `clickAt` INTEGER NOT NULL, `showAge` INTEGER NOT NULL, `showAt` INTEGER NOT NULL, PRIMARY KEY(`pk`))");
          // room_master_table holds a single row, whose identity_hash Room reads on open to check
          // that the file matches the schema this class describes.
          _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
          // INSERT OR REPLACE keeps exactly one row at this fixed id. The stored string equals the
          // first hash given to RoomOpenHelper below; if the two ever differ, opening the database
          // fails Room's identity check.
          _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"ce1379fa62e27f6e42c24f5f0c5f8d93\")");
        }

        @Override
        public void dropAllTables(SupportSQLiteDatabase _db) {
          // Drops each table created in createAllTables but leaves room_master_table in place.
          // Room uses this when an upgrade has no matching migration and destructive fallback is
          // allowed, then recreates the tables.
          _db.execSQL("DROP TABLE IF EXISTS `Commodity`");
          _db.execSQL("DROP TABLE IF EXISTS `MemberPocket`");
          _db.execSQL("DROP TABLE IF EXISTS `Shop`");
          _db.execSQL("DROP TABLE IF EXISTS `User`");
          _db.execSQL("DROP TABLE IF EXISTS `Bill`");
          _db.execSQL("DROP TABLE IF EXISTS `LogApi`");
          _db.execSQL("DROP TABLE IF EXISTS `LogFootprint`");
          _db.execSQL("DROP TABLE IF EXISTS `Msg`");
          _db.execSQL("DROP TABLE IF EXISTS `IntegralGift`");
          _db.execSQL("DROP TABLE IF EXISTS `BillPerformance`");
          _db.execSQL("DROP TABLE IF EXISTS `LogEc`");
        }

        @Override
        protected void onCreate(SupportSQLiteDatabase _db) {
          // mCallbacks is null when no callback was added to the builder, hence the check.
          // Callbacks run in the order they were registered, after the tables exist.
          if (mCallbacks != null) {
            for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
              mCallbacks.get(_i).onCreate(_db);
            }
          }
        }

        @Override
        public void onOpen(SupportSQLiteDatabase _db) {
          // The open handle is stored before tracker setup and the callbacks, so any code they run
          // can already reach the database through this instance.
          mDatabase = _db;
          // Sets up Room's change tracking on this connection. The tables named in
          // createInvalidationTracker depend on it for observer notifications.
          internalInitInvalidationTracker(_db);
          if (mCallbacks != null) {
            for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
              mCallbacks.get(_i).onOpen(_db);
            }
          }
        }

        @Override
        protected void validateMigration(SupportSQLiteDatabase _db) {
          // Runs after migrations. For each table it builds the expected shape and compares it
          // with what is actually in the file, throwing IllegalStateException on the first
          // mismatch, with both shapes in the message, so the database does not open with a schema
          // the DAOs do not expect.
          final HashMap<String, TableInfo.Column> _commodityColumns = new HashMap<String, TableInfo.Column>(12);
          // The Column arguments are name, declared type, notNull, and position in the primary
          // key, where 0 means not part of it. Here snid is NOT NULL and is the sole key column.
          _commodityColumns.put("snid", new TableInfo.Column("snid", "INTEGER", true, 1));
          _commodityColumns.put("commodity", new TableInfo.Column("commodity", "TEXT", true, 0));
          _commodityColumns.put("discount", new TableInfo.Column("discount", "REAL", true, 0));
          _commodityColumns.put("frequency", new TableInfo.Column("frequency", "INTEGER", true, 0));
          _commodityColumns.put("sell_type_id", new TableInfo.Column("sell_type_id", "INTEGER", true, 0));
          _commodityColumns.put("sid", new TableInfo.Column("sid", "INTEGER", true, 0));
          // notNull is false because the CREATE statement for unit_price has no NOT NULL, so a
          // migration that adds that constraint fails this check.
          _commodityColumns.put("unit_price", new TableInfo.Column("unit_price", "REAL", false, 0));
          _commodityColumns.put("update_at", new TableInfo.Column("update_at", "INTEGER", true, 0));
          _commodityColumns.put("volume", new TableInfo.Column("volume", "INTEGER", true, 0));
          _commodityColumns.put("months", new TableInfo.Column("months", "INTEGER", true, 0));
          _commodityColumns.put("dc_pay_range", new TableInfo.Column("dc_pay_range", "TEXT", true, 0));
          _commodityColumns.put("name_index", new TableInfo.Column("name_index", "TEXT", true, 0));
          // The expected schema has no foreign keys or indices, so these sets are empty.
          final HashSet<TableInfo.ForeignKey> _commodityForeignKeys = new HashSet<TableInfo.ForeignKey>(0);
          final HashSet<TableInfo.Index> _commodityIndices = new HashSet<TableInfo.Index>(0);
          final TableInfo _commodityInfo = new TableInfo("Commodity", _commodityColumns, _commodityForeignKeys, _commodityIndices);
          final TableInfo _existingCommodity = TableInfo.read(_db, "Commodity");
          // Any difference in column names, types, nullability or key positions makes the two
          // objects unequal and stops the open here.
          if (! _commodityInfo.equals(_existingCommodity)) {
            throw new IllegalStateException("Migration didn't properly handle Commodity(com.dortabex.cashier.data.CommodityObject.Commodity).\n"
                    + " Expected:\n" + _commodityInfo + "\n"
                    + " Found:\n" + _existingCommodity);
          }
          // Same check for MemberPocket: 14 columns, with discount and money_balance expected
          // nullable, as in its CREATE statement.
          final HashMap<String, TableInfo.Column> _memberPocketColumns = new HashMap<String, TableInfo.Column>(14);
          _memberPocketColumns.put("mpid", new TableInfo.Column("mpid", "INTEGER", true, 1));
          _memberPocketColumns.put("bid", new TableInfo.Column("bid", "INTEGER", true, 0));
          _memberPocketColumns.put("card_name", new TableInfo.Column("card_name", "TEXT", true, 0));
          _memberPocketColumns.put("discount", new TableInfo.Column("discount", "REAL", false, 0));
          _memberPocketColumns.put("frequency", new TableInfo.Column("frequency", "INTEGER", true, 0));
          _memberPocketColumns.put("frequency_balance", new TableInfo.Column("frequency_balance", "INTEGER", true, 0));
          _memberPocketColumns.put("money_balance", new TableInfo.Column("money_balance", "REAL", false, 0));
          _memberPocketColumns.put("sell_type_id", new TableInfo.Column("sell_type_id", "INTEGER", true, 0));
          _memberPocketColumns.put("sid", new TableInfo.Column("sid", "INTEGER", true, 0));
          _memberPocketColumns.put("uid", new TableInfo.Column("uid", "INTEGER", true, 0));
          _memberPocketColumns.put("update_at", new TableInfo.Column("update_at", "INTEGER", true, 0));
          _memberPocketColumns.put("expire_at", new TableInfo.Column("expire_at", "INTEGER", true, 0));
          _memberPocketColumns.put("integral", new TableInfo.Column("integral", "INTEGER", true, 0));
          _memberPocketColumns.put("dc_pay_range", new TableInfo.Column("dc_pay_range", "TEXT", true, 0));
          final HashSet<TableInfo.ForeignKey> _memberPocketForeignKeys = new HashSet<TableInfo.ForeignKey>(0);
          final HashSet<TableInfo.Index> _memberPocketIndices = new HashSet<TableInfo.Index>(0);
          final TableInfo _memberPocketInfo = new TableInfo("MemberPocket", _memberPocketColumns, _memberPocketForeignKeys, _memberPocketIndices);
          final TableInfo _existingMemberPocket = TableInfo.read(_db, "MemberPocket");
          if (! _memberPocketInfo.equals(_existingMemberPocket)) {
            throw new IllegalStateException("Migration didn't properly handle MemberPocket(com.dortabex.cashier.data.MemberPocketObject.MemberPocket).\n"
                    + " Expected:\n" + _memberPocketInfo + "\n"
                    + " Found:\n" + _existingMemberPocket);
          }
          // Shop's 23 entries all pass notNull true, because every Shop column was created NOT
          // NULL.
          final HashMap<String, TableInfo.Column> _shopColumns = new HashMap<String, TableInfo.Column>(23);
          _shopColumns.put("sid", new TableInfo.Column("sid", "INTEGER", true, 1));
          _shopColumns.put("shop_name", new TableInfo.Column("shop_name", "TEXT", true, 0));
          _shopColumns.put("icon", new TableInfo.Column("icon", "TEXT", true, 0));
          _shopColumns.put("role", new TableInfo.Column("role", "INTEGER", true, 0));
          _shopColumns.put("tel", new TableInfo.Column("tel", "TEXT", true, 0));
          _shopColumns.put("province", new TableInfo.Column("province", "TEXT", true, 0));
          _shopColumns.put("district", new TableInfo.Column("district", "TEXT", true, 0));
          _shopColumns.put("device_id", new TableInfo.Column("device_id", "TEXT", true, 0));
          _shopColumns.put("coordinate", new TableInfo.Column("coordinate", "TEXT", true, 0));
          _shopColumns.put("city", new TableInfo.Column("city", "TEXT", true, 0));
          _shopColumns.put("addr", new TableInfo.Column("addr", "TEXT", true, 0));
          _shopColumns.put("expiration", new TableInfo.Column("expiration", "INTEGER", true, 0));
          _shopColumns.put("update_at", new TableInfo.Column("update_at", "INTEGER", true, 0));
          _shopColumns.put("menu", new TableInfo.Column("menu", "TEXT", true, 0));
          _shopColumns.put("menu_index", new TableInfo.Column("menu_index", "TEXT", true, 0));
          _shopColumns.put("plugin", new TableInfo.Column("plugin", "TEXT", true, 0));
          _shopColumns.put("plugin_index", new TableInfo.Column("plugin_index", "TEXT", true, 0));
          _shopColumns.put("businessTypes", new TableInfo.Column("businessTypes", "TEXT", true, 0));
          _shopColumns.put("openSid", new TableInfo.Column("openSid", "TEXT", true, 0));
          _shopColumns.put("album", new TableInfo.Column("album", "TEXT", true, 0));
          _shopColumns.put("bank_code", new TableInfo.Column("bank_code", "TEXT", true, 0));
          _shopColumns.put("bank_no", new TableInfo.Column("bank_no", "TEXT", true, 0));
          _shopColumns.put("true_name", new TableInfo.Column("true_name", "TEXT", true, 0));
          final HashSet<TableInfo.ForeignKey> _shopForeignKeys = new HashSet<TableInfo.ForeignKey>(0);
          final HashSet<TableInfo.Index> _shopIndices = new HashSet<TableInfo.Index>(0);
          final TableInfo _shopInfo = new TableInfo("Shop", _shopColumns, _shopForeignKeys, _shopIndices);
          final TableInfo _existingShop = TableInfo.read(_db, "Shop");
          if (! _shopInfo.equals(_existingShop)) {
            throw new IllegalStateException("Migration didn't properly handle Shop(com.dortabex.cashier.data.ShopObject.Shop).\n"
                    + " Expected:\n" + _shopInfo + "\n"
                    + " Found:\n" + _existingShop);
          }
          // User expects 16 columns. Only update_at and arrears carry a false notNull flag.
          final HashMap<String, TableInfo.Column> _userColumns = new HashMap<String, TableInfo.Column>(16);
          _userColumns.put("uid", new TableInfo.Column("uid", "INTEGER", true, 1));
          _userColumns.put("role", new TableInfo.Column("role", "INTEGER", true, 0));
          _userColumns.put("real_name", new TableInfo.Column("real_name", "TEXT", true, 0));
          _userColumns.put("phone_number", new TableInfo.Column("phone_number", "TEXT", true, 0));
          _userColumns.put("nickname", new TableInfo.Column("nickname", "TEXT", true, 0));
          _userColumns.put("headimgurl", new TableInfo.Column("headimgurl", "TEXT", true, 0));
          _userColumns.put("sex", new TableInfo.Column("sex", "INTEGER", true, 0));
          _userColumns.put("sid", new TableInfo.Column("sid", "INTEGER", true, 0));
          _userColumns.put("unionid", new TableInfo.Column("unionid", "TEXT", true, 0));
          _userColumns.put("device_id", new TableInfo.Column("device_id", "TEXT", true, 0));
          _userColumns.put("update_at", new TableInfo.Column("update_at", "INTEGER", false, 0));
          _userColumns.put("privilege_data", new TableInfo.Column("privilege_data", "INTEGER", true, 0));
          _userColumns.put("arrears", new TableInfo.Column("arrears", "REAL", false, 0));
          _userColumns.put("integral", new TableInfo.Column("integral", "INTEGER", true, 0));
          _userColumns.put("name_key", new TableInfo.Column("name_key", "TEXT", true, 0));
          _userColumns.put("lastBuyTime", new TableInfo.Column("lastBuyTime", "INTEGER", true, 0));
          final HashSet<TableInfo.ForeignKey> _userForeignKeys = new HashSet<TableInfo.ForeignKey>(0);
          final HashSet<TableInfo.Index> _userIndices = new HashSet<TableInfo.Index>(0);
          final TableInfo _userInfo = new TableInfo("User", _userColumns, _userForeignKeys, _userIndices);
          final TableInfo _existingUser = TableInfo.read(_db, "User");
          if (! _userInfo.equals(_existingUser)) {
            throw new IllegalStateException("Migration didn't properly handle User(com.dortabex.cashier.data.UserObject.User).\n"
                    + " Expected:\n" + _userInfo + "\n"
                    + " Found:\n" + _existingUser);
          }
          // Bill's key is uuid, a TEXT column at key position 1. bid is an ordinary NOT NULL
          // integer, not part of the key.
          final HashMap<String, TableInfo.Column> _billColumns = new HashMap<String, TableInfo.Column>(14);
          _billColumns.put("uuid", new TableInfo.Column("uuid", "TEXT", true, 1));
          _billColumns.put("bid", new TableInfo.Column("bid", "INTEGER", true, 0));
          _billColumns.put("buyer_uid", new TableInfo.Column("buyer_uid", "INTEGER", true, 0));
          _billColumns.put("creator_uid", new TableInfo.Column("creator_uid", "INTEGER", true, 0));
          _billColumns.put("member_card_id", new TableInfo.Column("member_card_id", "INTEGER", true, 0));
          _billColumns.put("pay_fees", new TableInfo.Column("pay_fees", "REAL", false, 0));
          _billColumns.put("sell_type_id", new TableInfo.Column("sell_type_id", "INTEGER", true, 0));
          _billColumns.put("sid", new TableInfo.Column("sid", "INTEGER", true, 0));
          _billColumns.put("create_at", new TableInfo.Column("create_at", "INTEGER", true, 0));
          _billColumns.put("update_at", new TableInfo.Column("update_at", "INTEGER", true, 0));
          _billColumns.put("seted", new TableInfo.Column("seted", "INTEGER", true, 0));
          _billColumns.put("arrears", new TableInfo.Column("arrears", "REAL", false, 0));
          _billColumns.put("repayment_bid", new TableInfo.Column("repayment_bid", "INTEGER", true, 0));
          _billColumns.put("mark", new TableInfo.Column("mark", "TEXT", true, 0));
          final HashSet<TableInfo.ForeignKey> _billForeignKeys = new HashSet<TableInfo.ForeignKey>(0);
          final HashSet<TableInfo.Index> _billIndices = new HashSet<TableInfo.Index>(0);
          final TableInfo _billInfo = new TableInfo("Bill", _billColumns, _billForeignKeys, _billIndices);
          final TableInfo _existingBill = TableInfo.read(_db, "Bill");
          if (! _billInfo.equals(_existingBill)) {
            throw new IllegalStateException("Migration didn't properly handle Bill(com.dortabex.cashier.data.BillObject.Bill).\n"
                    + " Expected:\n" + _billInfo + "\n"
                    + " Found:\n" + _existingBill);
          }
          // LogApi expects 9 columns, all NOT NULL, keyed by the text column pk.
          final HashMap<String, TableInfo.Column> _logApiColumns = new HashMap<String, TableInfo.Column>(9);
          _logApiColumns.put("pk", new TableInfo.Column("pk", "TEXT", true, 1));
          _logApiColumns.put("did", new TableInfo.Column("did", "TEXT", true, 0));
          _logApiColumns.put("method", new TableInfo.Column("method", "TEXT", true, 0));
          _logApiColumns.put("api", new TableInfo.Column("api", "TEXT", true, 0));
          _logApiColumns.put("ip", new TableInfo.Column("ip", "TEXT", true, 0));
          _logApiColumns.put("status", new TableInfo.Column("status", "INTEGER", true, 0));
          _logApiColumns.put("rtt", new TableInfo.Column("rtt", "INTEGER", true, 0));
          _logApiColumns.put("stt", new TableInfo.Column("stt", "INTEGER", true, 0));
          _logApiColumns.put("startAt", new TableInfo.Column("startAt", "INTEGER", true, 0));
          final HashSet<TableInfo.ForeignKey> _logApiForeignKeys = new HashSet<TableInfo.ForeignKey>(0);
          final HashSet<TableInfo.Index> _logApiIndices = new HashSet<TableInfo.Index>(0);
          final TableInfo _logApiInfo = new TableInfo("LogApi", _logApiColumns, _logApiForeignKeys, _logApiIndices);
          final TableInfo _existingLogApi = TableInfo.read(_db, "LogApi");
          if (! _logApiInfo.equals(_existingLogApi)) {
            throw new IllegalStateException("Migration didn't properly handle LogApi(com.dortabex.cashier.data.LogApiObject.LogApi).\n"
                    + " Expected:\n" + _logApiInfo + "\n"
                    + " Found:\n" + _existingLogApi);
          }
          // LogFootprint expects 8 columns, all NOT NULL, with pk as the only key column.
          final HashMap<String, TableInfo.Column> _logFootprintColumns = new HashMap<String, TableInfo.Column>(8);
          _logFootprintColumns.put("pk", new TableInfo.Column("pk", "TEXT", true, 1));
          _logFootprintColumns.put("did", new TableInfo.Column("did", "TEXT", true, 0));
          _logFootprintColumns.put("sid", new TableInfo.Column("sid", "INTEGER", true, 0));
          _logFootprintColumns.put("isVip", new TableInfo.Column("isVip", "INTEGER", true, 0));
          _logFootprintColumns.put("role", new TableInfo.Column("role", "INTEGER", true, 0));
          _logFootprintColumns.put("scene", new TableInfo.Column("scene", "TEXT", true, 0));
          _logFootprintColumns.put("beginAt", new TableInfo.Column("beginAt", "INTEGER", true, 0));
          _logFootprintColumns.put("endAt", new TableInfo.Column("endAt", "INTEGER", true, 0));
          final HashSet<TableInfo.ForeignKey> _logFootprintForeignKeys = new HashSet<TableInfo.ForeignKey>(0);
          final HashSet<TableInfo.Index> _logFootprintIndices = new HashSet<TableInfo.Index>(0);
          final TableInfo _logFootprintInfo = new TableInfo("LogFootprint", _logFootprintColumns, _logFootprintForeignKeys, _logFootprintIndices);
          final TableInfo _existingLogFootprint = TableInfo.read(_db, "LogFootprint");
          if (! _logFootprintInfo.equals(_existingLogFootprint)) {
            throw new IllegalStateException("Migration didn't properly handle LogFootprint(com.dortabex.cashier.data.LogFootprintObject.LogFootprint).\n"
                    + " Expected:\n" + _logFootprintInfo + "\n"
                    + " Found:\n" + _existingLogFootprint);
          }
          // mid is checked as a NOT NULL INTEGER key at position 1. The column description has no
          // AUTOINCREMENT field, so that keyword is not part of this comparison.
          final HashMap<String, TableInfo.Column> _msgColumns = new HashMap<String, TableInfo.Column>(9);
          _msgColumns.put("mid", new TableInfo.Column("mid", "INTEGER", true, 1));
          _msgColumns.put("msg_id", new TableInfo.Column("msg_id", "TEXT", true, 0));
          _msgColumns.put("category", new TableInfo.Column("category", "TEXT", true, 0));
          _msgColumns.put("title", new TableInfo.Column("title", "TEXT", true, 0));
          _msgColumns.put("content", new TableInfo.Column("content", "TEXT", true, 0));
          _msgColumns.put("url", new TableInfo.Column("url", "TEXT", true, 0));
          _msgColumns.put("checked", new TableInfo.Column("checked", "INTEGER", true, 0));
          _msgColumns.put("create_at", new TableInfo.Column("create_at", "INTEGER", true, 0));
          _msgColumns.put("expire_at", new TableInfo.Column("expire_at", "INTEGER", true, 0));
          final HashSet<TableInfo.ForeignKey> _msgForeignKeys = new HashSet<TableInfo.ForeignKey>(0);
          final HashSet<TableInfo.Index> _msgIndices = new HashSet<TableInfo.Index>(0);
          final TableInfo _msgInfo = new TableInfo("Msg", _msgColumns, _msgForeignKeys, _msgIndices);
          final TableInfo _existingMsg = TableInfo.read(_db, "Msg");
          if (! _msgInfo.equals(_existingMsg)) {
            throw new IllegalStateException("Migration didn't properly handle Msg(com.dortabex.cashier.data.MsgObject.Msg).\n"
                    + " Expected:\n" + _msgInfo + "\n"
                    + " Found:\n" + _existingMsg);
          }
          // IntegralGift expects 7 columns, all NOT NULL, keyed by ifid.
          final HashMap<String, TableInfo.Column> _integralGiftColumns = new HashMap<String, TableInfo.Column>(7);
          _integralGiftColumns.put("ifid", new TableInfo.Column("ifid", "INTEGER", true, 1));
          _integralGiftColumns.put("img", new TableInfo.Column("img", "TEXT", true, 0));
          _integralGiftColumns.put("imgs", new TableInfo.Column("imgs", "TEXT", true, 0));
          _integralGiftColumns.put("integral", new TableInfo.Column("integral", "INTEGER", true, 0));
          _integralGiftColumns.put("sid", new TableInfo.Column("sid", "INTEGER", true, 0));
          _integralGiftColumns.put("title", new TableInfo.Column("title", "TEXT", true, 0));
          _integralGiftColumns.put("update_at", new TableInfo.Column("update_at", "INTEGER", true, 0));
          final HashSet<TableInfo.ForeignKey> _integralGiftForeignKeys = new HashSet<TableInfo.ForeignKey>(0);
          final HashSet<TableInfo.Index> _integralGiftIndices = new HashSet<TableInfo.Index>(0);
          final TableInfo _integralGiftInfo = new TableInfo("IntegralGift", _integralGiftColumns, _integralGiftForeignKeys, _integralGiftIndices);
          final TableInfo _existingIntegralGift = TableInfo.read(_db, "IntegralGift");
          if (! _integralGiftInfo.equals(_existingIntegralGift)) {
            throw new IllegalStateException("Migration didn't properly handle IntegralGift(com.dortabex.cashier.data.IntegralGiftObject.IntegralGift).\n"
                    + " Expected:\n" + _integralGiftInfo + "\n"
                    + " Found:\n" + _existingIntegralGift);
          }
          // BillPerformance expects 13 columns, with performance, commission and pay_fees
          // nullable, matching its CREATE statement.
          final HashMap<String, TableInfo.Column> _billPerformanceColumns = new HashMap<String, TableInfo.Column>(13);
          _billPerformanceColumns.put("bpid", new TableInfo.Column("bpid", "INTEGER", true, 1));
          _billPerformanceColumns.put("bid", new TableInfo.Column("bid", "INTEGER", true, 0));
          _billPerformanceColumns.put("sid", new TableInfo.Column("sid", "INTEGER", true, 0));
          _billPerformanceColumns.put("employee_uid", new TableInfo.Column("employee_uid", "INTEGER", true, 0));
          _billPerformanceColumns.put("performance", new TableInfo.Column("performance", "REAL", false, 0));
          _billPerformanceColumns.put("commission", new TableInfo.Column("commission", "REAL", false, 0));
          _billPerformanceColumns.put("create_at", new TableInfo.Column("create_at", "INTEGER", true, 0));
          _billPerformanceColumns.put("did_appoint", new TableInfo.Column("did_appoint", "INTEGER", true, 0));
          _billPerformanceColumns.put("update_at", new TableInfo.Column("update_at", "INTEGER", true, 0));
          _billPerformanceColumns.put("buyer_uid", new TableInfo.Column("buyer_uid", "INTEGER", true, 0));
          _billPerformanceColumns.put("member_card_id", new TableInfo.Column("member_card_id", "INTEGER", true, 0));
          _billPerformanceColumns.put("pay_fees", new TableInfo.Column("pay_fees", "REAL", false, 0));
          _billPerformanceColumns.put("note", new TableInfo.Column("note", "TEXT", true, 0));
          final HashSet<TableInfo.ForeignKey> _billPerformanceForeignKeys = new HashSet<TableInfo.ForeignKey>(0);
          final HashSet<TableInfo.Index> _billPerformanceIndices = new HashSet<TableInfo.Index>(0);
          final TableInfo _billPerformanceInfo = new TableInfo("BillPerformance", _billPerformanceColumns, _billPerformanceForeignKeys, _billPerformanceIndices);
          final TableInfo _existingBillPerformance = TableInfo.read(_db, "BillPerformance");
          if (! _billPerformanceInfo.equals(_existingBillPerformance)) {
            throw new IllegalStateException("Migration didn't properly handle BillPerformance(com.dortabex.cashier.data.BillPerformanceObject.BillPerformance).\n"
                    + " Expected:\n" + _billPerformanceInfo + "\n"
                    + " Found:\n" + _existingBillPerformance);
          }
          // LogEc is the last table checked. If it matches, the method returns normally and
          // opening continues.
          final HashMap<String, TableInfo.Column> _logEcColumns = new HashMap<String, TableInfo.Column>(12);
          _logEcColumns.put("pk", new TableInfo.Column("pk", "TEXT", true, 1));
          _logEcColumns.put("deviceId", new TableInfo.Column("deviceId", "TEXT", true, 0));
          _logEcColumns.put("sid", new TableInfo.Column("sid", "INTEGER", true, 0));
          _logEcColumns.put("key", new TableInfo.Column("key", "TEXT", true, 0));
          _logEcColumns.put("didJump", new TableInfo.Column("didJump", "INTEGER", true, 0));
          _logEcColumns.put("didSearch", new TableInfo.Column("didSearch", "INTEGER", true, 0));
          _logEcColumns.put("numIId", new TableInfo.Column("numIId", "INTEGER", true, 0));
          _logEcColumns.put("title", new TableInfo.Column("title", "TEXT", true, 0));
          _logEcColumns.put("itemUrl", new TableInfo.Column("itemUrl", "TEXT", true, 0));
          _logEcColumns.put("clickAt", new TableInfo.Column("clickAt", "INTEGER", true, 0));
          _logEcColumns.put("showAge", new TableInfo.Column("showAge", "INTEGER", true, 0));
          _logEcColumns.put("showAt", new TableInfo.Column("showAt", "INTEGER", true, 0));
          final HashSet<TableInfo.ForeignKey> _logEcForeignKeys = new HashSet<TableInfo.ForeignKey>(0);
          final HashSet<TableInfo.Index> _logEcIndices = new HashSet<TableInfo.Index>(0);
          final TableInfo _logEcInfo = new TableInfo("LogEc", _logEcColumns, _logEcForeignKeys, _logEcIndices);
          final TableInfo _existingLogEc = TableInfo.read(_db, "LogEc");
          if (! _logEcInfo.equals(_existingLogEc)) {
            throw new IllegalStateException("Migration didn't properly handle LogEc(com.dortabex.cashier.data.LogEcObject.LogEc).\n"
                    + " Expected:\n" + _logEcInfo + "\n"
                    + " Found:\n" + _existingLogEc);
          }
        }
      }, "ce1379fa62e27f6e42c24f5f0c5f8d93", "8df5857edab8fb6e53f9143143fec212");
    // The helper configuration carries the app context, the file name from the Room configuration
    // and the RoomOpenHelper as callback, so the schema work above runs when the helper first
    // opens the file. A null name gives an in-memory database.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    // The factory comes from the Room configuration, so the SQLite implementation can be swapped
    // without changing this class. The helper returned here is what getOpenHelper gives back
    // later, including in clearAllTables.
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }
}
