/*
 * Shop roles, each paired with the numeric raw code it maps to.
 */
package com.dortabex.cashier.app.shop.model

enum class ShopRole(val raw: Int) {
    // 1为老板，2为技师，3为会员，4为收银，5为助理
    Boss(1),
    Technician(2),
    Member(3),
    Cashier(4),
    Assistant(5)
}
