package com.dortabex.cashier.application.business

import android.content.Intent
import com.blankj.utilcode.util.ActivityUtils
import com.dortabex.cashier.app.main.activity.LoginActivity
import com.dortabex.cashier.app.shop.activity.ShopActivity
import com.dortabex.cashier.application.CApp
import com.fenbenor.data.ShopRepository
import session.AppSession

/**
 * Where the app goes once the device is known: the shop home when a local shop is active (as
 * BootActivity does), the sign-in screen otherwise.
 */
object AppScene {
    /**
     * Loads the local shops into the session, then calls done.
     */
    fun setup(done: () -> Unit) {
        AppSession.restore()
        done()
    }

    fun enter() {
        val ctx = ActivityUtils.getTopActivity() ?: CApp.instance
        val next = if (ShopRepository.activeShop != null) ShopActivity::class.java else LoginActivity::class.java
        val intent = Intent(ctx, next)
        if (ctx !is android.app.Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        ctx.startActivity(intent)
    }
}
