package com.fenbenor.data

import android.arch.persistence.room.RoomDatabase

/**
 * Room supplies each accessor's implementation; the sync objects reach their DAOs through
 * CApp.database.
 */
abstract class DB : RoomDatabase() {
    abstract fun shopDao(): ShopData.ShopDao
    abstract fun userDataSource(): UserSync.UserDataSource
    abstract fun footprintDao(): FootprintTracker.LogFootprintDao
    abstract fun logApiDao(): ApiLogger.LogApiDao
    abstract fun ecClickDao(): EcClickLogger.LogEcDao
    abstract fun  giftDao() : IntegralGiftRepo.GiftDao
    abstract fun commodityDao(): CommoditySync.CommodityDao
    abstract fun billDao(): BillSync.BillDao
    abstract fun billPerformanceDao(): BillPerformanceSync.BillPerformanceDao
    abstract fun memberPocketDao(): MemberCardSync.MemberPocketDao
    abstract fun syncRecordDao(): SyncRecordDao

}
