package com.dortabex.cashier.data

import com.dortabex.cashier.application.CApp
import com.fenbenor.data.UserSync.User
import java.io.Serializable
import java.math.BigDecimal
import java.util.Date

/**
 * The other version's shop accounts: the people of a shop (members and staff), read from the local
 * User table. The object is the account store (CApp.shopAccounts(), CApp.db().accounts()).
 */
object ShopAccounts {
    /** One account, over its User row: changes go to the row. */
    class ShopAccount(val user: User = User()) : Serializable {
        val uid: Int get() = user.uid
        var name: String
            get() = user.realName
            set(value) { user.realName = value }
        val phone: String get() = user.phoneNumber
        /** The last time the account bought something. */
        val lastConsume: Date get() = user.lastBuyTime
        /** The name the shop's lists head the account's rows with. */
        fun shopName() = name
        /** What the account still owes the shop. */
        fun amount(): BigDecimal = user.arrears ?: BigDecimal.ZERO
    }

    operator fun get(uid: Int): ShopAccount? = CApp.db.userDao[uid]?.let(::ShopAccount)

    /** A shop's members. */
    fun list(sid: Int): List<ShopAccount> = CApp.db.userDao.findUsers(sid, "").map(::ShopAccount)

    fun findByShop(sid: Int) = list(sid)
}
