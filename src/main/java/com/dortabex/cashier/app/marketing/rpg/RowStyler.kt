/*
 * Clears an action row's background and sets its title's textAlignment to 2.
 */
package com.dortabex.cashier.app.marketing.rpg

import lc.ActionItem

object RowStyler {
    fun styleRow(it: ActionItem.ItemViewHolder) {
        it.itemView.background = null
        it.titleView.textAlignment = 2
    }
}
