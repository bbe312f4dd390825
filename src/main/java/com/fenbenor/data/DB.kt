package com.fenbenor.data

import android.arch.persistence.room.RoomDatabase
import com.dortabex.cashier.data.Bills
import com.dortabex.cashier.data.CommodityData
import com.dortabex.cashier.data.MemberData
import com.dortabex.cashier.data.Performances
import com.dortabex.cashier.data.ShopAccounts

/**
 * Room supplies each accessor's implementation; the sync objects reach their DAOs through
 * CApp.database. DB_Impl implements the properties (schema "shop" v14); the functions and the
 * other property names below are the names callers use for the same DAOs.
 */
abstract class DB : RoomDatabase() {
    abstract val shopDao: ShopRepository.ShopDao
    abstract val userDao: UserSync.UserDao
    abstract val logFootprintDao: FootprintTracker.FootprintDao
    abstract val logApiDao: ApiLogger.ApiLogDao
    abstract val logEcDao: EcClickLogger.EcClickDao
    abstract val integralGiftDao: IntegralGiftRepo.GiftDao
    abstract val commodityDao: CommoditySync.CommodityDao
    abstract val billDao: BillSync.BillDao
    abstract val billPerformanceDao: BillPerformanceSync.BillPerformanceDao
    abstract val memberPocketDao: MemberCardSync.MemberCardDao
    abstract val msgDao: SyncRecordDao

    fun shopDao() = shopDao
    fun userDao() = userDao
    fun userDataSource() = userDao
    val userDataSource get() = userDao
    fun memberDao() = userDao
    fun debtDao() = userDao
    fun users() = userDao
    fun updateShopAccount(user: UserSync.User) = userDao.save(user)
    val users get() = userDao
    fun footprintDao() = logFootprintDao
    val footprintDao get() = logFootprintDao
    fun logApiDao() = logApiDao
    val apiLogDao get() = logApiDao
    fun ecClickDao() = logEcDao
    val ecClickDao get() = logEcDao
    fun giftDao() = integralGiftDao
    val giftDao get() = integralGiftDao
    fun integralGiftDao() = integralGiftDao
    fun commodityDao() = commodityDao
    fun commoditySyncDao() = commodityDao
    fun billDao() = billDao
    val bills get() = billDao
    fun billPerformanceDao() = billPerformanceDao
    fun memberPocketDao() = memberPocketDao
    fun memberCardDao() = memberPocketDao
    fun cardDao() = memberPocketDao
    val memberCardDao get() = memberPocketDao
    fun syncRecordDao() = msgDao
    fun messageDao() = msgDao
    val messageDao get() = msgDao

    // The other version's stores over the same tables (com.dortabex.cashier.data).
    fun bills() = Bills
    fun performances() = Performances
    fun accounts() = ShopAccounts
    fun shopAccounts() = ShopAccounts
    fun ShopAccountDao() = ShopAccounts
    fun cards() = MemberData
    fun cardRecords() = CommodityData
    // The bill kinds the cache screen counts (count(sid)).
    fun rechargeDao() = Bills.recharges
    fun consumeDao() = Bills.consumptions
    fun pointDao() = Bills.points
    fun cardItemDao() = MemberData.items
    fun balanceDao() = MemberData.balances
}
