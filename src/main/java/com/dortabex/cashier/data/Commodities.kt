package com.dortabex.cashier.data

import com.fenbenor.data.CommoditySync
import java.io.Serializable
import java.math.BigDecimal

/**
 * The other version's commodities: the rows of the local Commodity table (CommoditySync.Commodity
 * extends CommodityData.CardRecord, which extends Commodity), so the commodity DAO's results are
 * these as they are.
 */
object Commodities {
    abstract class Commodity : Serializable {
        abstract var price: BigDecimal
        fun price() = price

        /** The letter the commodity is filed under in the indexed lists: its name key's first letter, "#" without one. */
        fun indexLetter(): String =
            (this as CommoditySync.Commodity).nk.firstOrNull()?.takeIf { it.isLetter() }?.uppercase() ?: "#"
    }
}
