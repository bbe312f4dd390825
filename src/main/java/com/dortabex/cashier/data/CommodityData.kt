package com.dortabex.cashier.data

import com.dortabex.cashier.application.CApp
import com.fenbenor.data.CommoditySync

/**
 * The other version's card templates (the stored-value, counting and time cards a shop sells):
 * commodities of the local Commodity table, which CommoditySync.Commodity rows are.
 */
object CommodityData {
    abstract class CardRecord : Commodities.Commodity() {
        abstract var name: String
        abstract val type: Int
        abstract val times: Int
        abstract var months: Int

        fun id() = (this as CommoditySync.Commodity).snid
        fun name() = name
        fun type() = type
        fun typeCode() = type
        fun times() = times
        fun count() = times
        fun months() = months
    }

    /** A shop's card templates of one sell type whose name contains the key, best sellers first. */
    fun query(sid: Int, sellType: Int, key: String): List<CardRecord> =
        CApp.db.commodityDao().findBySidSellTypeAndName(sid, sellType, key)
}
