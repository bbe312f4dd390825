/*
 * Starts a fresh Bill for the active shop in ShopRepository.album, tags it with the tapped item's
 * category, records the item as ShopMenu.currentMenu, then opens a screen over the top activity;
 * activeShop must be set or the !! throws.
 */
package com.dortabex.cashier.app.shop.activity

import android.app.ActivityOptions
import android.content.Intent
import com.blankj.utilcode.util.ActivityUtils
import com.dortabex.cashier.app.manage.activity.CommoditysActivity
import com.dortabex.cashier.app.shop.model.ShopCate
import com.dortabex.cashier.app.shop.model.ShopMenu
import com.fenbenor.data.ShopRepository
import app.buy.bill.Bill

object CashBackItemClick : (ShopMenu.MenuItem)->Unit {
    override fun invoke(it: ShopMenu.MenuItem) {
        ShopRepository.album = Bill(ShopRepository.activeShop!!.sid)
        ShopRepository.album!!.shopCate = it.cate
        ShopMenu.currentMenu = it
        val c = ActivityUtils.getTopActivity()
        // CashBackCard items open ShopMenuInfoActivity; every other category opens
        // CommoditysActivity.
        c.startActivity(Intent(c, if (it.cate!=ShopCate.CashBackCard) { CommoditysActivity::class.java } else { ShopMenuInfoActivity::class.java }),
                ActivityOptions.makeSceneTransitionAnimation(c).toBundle())
    }
}
