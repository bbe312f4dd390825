/*
 * Empties the current order's cart whenever a tab becomes selected. Reselecting the current tab
 * does nothing, so the cart is kept.
 */
package com.dortabex.cashier.app.cashier.activity

import com.google.android.material.tabs.TabLayout
import kd.SessionManager

class TabSelectionClearer : TabLayout.OnTabSelectedListener {
    override fun onTabSelected(tab: TabLayout.Tab?) {
        SessionManager.currentOrder()!!.cartItems().clear()
    }

    override fun onTabUnselected(tab: TabLayout.Tab?) {
    }

    override fun onTabReselected(tab: TabLayout.Tab?) {
    }
}
