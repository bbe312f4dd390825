/*
 * Deferred call that passes the menu cell's data to its callback, skipping silently when either is
 * null.
 */
package com.dortabex.cashier.app.shop.activity

import app.shop.menu.MenuCell

class LinkItemAction(private val menu: MenuCell) : ()->Unit {
    override fun invoke() {
        val item = menu
        if (item.data == null || item.callback == null) return
        item.callback!!.invoke(item.data!!)
    }

}
