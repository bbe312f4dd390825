package com.dortabex.cashier.data

import com.dortabex.cashier.application.AppConstants
import com.fenbenor.data.ShopRepository

/**
 * The signed-in shop as the other version's models read and write it: the active shop of
 * ShopRepository, with the QR code and cashier version it does not hold kept beside it.
 */
object ShopStore {
    class SessionUser(val shop: ShopRepository.Shop) {
        var sid: Int by shop::sid
        var shopName: String by shop::shopName
        var icon: String by shop::icon
        var qr: String = ""
        var role: Int by shop::role
        var tel: String by shop::tel
        var province: String by shop::province
        var district: String by shop::district
        var deviceId: String by shop::deviceId
        var coordinate: String by shop::coordinate
        var city: String by shop::city
        var addr: String by shop::addr
        var expiration by shop::expiration
        var cashierVersion: String = AppConstants.Setting.CashierVersionSpeed.value
        var menu: String by shop::menu
        var menuIndex: String by shop::menuIndex
        var plugin: String by shop::plugin
        var businessTypes: String by shop::businessTypes
        var openSid: String by shop::openSid

        /** The shop's address as its details are filled in (shop editing). */
        fun details(): String = province + city + district + addr
    }

    object ShopHolder {
        private var session: SessionUser? = null

        /**
         * The session of the active shop, or null when no shop is active.
         */
        fun current(): SessionUser? {
            val shop = ShopRepository.activeShop ?: return null
            if (session?.shop !== shop) session = SessionUser(shop)
            return session
        }

        fun currentShop(): SessionUser? = current()

        /** The shop's paid service (cloud storage) has not expired. */
        fun hasTechService(): Boolean = ShopRepository.isActive
    }
}
