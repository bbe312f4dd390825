/*
 * Records the tapped item as ShopMenu.currentMenu and opens ShopMenuInfoActivity over the top
 * activity; unlike CashBackItemClick it leaves ShopRepository.album untouched.
 */
package com.dortabex.cashier.app.shop.activity

import android.app.ActivityOptions
import android.content.Intent
import com.blankj.utilcode.util.ActivityUtils
import com.dortabex.cashier.app.shop.model.ShopMenu

object ShopMenuInfoItemClick : (ShopMenu.MenuItem)->Unit {
    override fun invoke(it: ShopMenu.MenuItem) {
        ShopMenu.currentMenu = it
        val c = ActivityUtils.getTopActivity()
        c.startActivity(Intent(c, ShopMenuInfoActivity::class.java),
                ActivityOptions.makeSceneTransitionAnimation(c).toBundle())
    }
}
