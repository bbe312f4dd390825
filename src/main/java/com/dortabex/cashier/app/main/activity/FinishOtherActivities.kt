/*
 * Finishes each listed activity except ShopActivity and BootActivity; as a Runnable it can be
 * posted to a Handler with a delay.
 */
package com.dortabex.cashier.app.main.activity

import com.blankj.utilcode.util.ActivityUtils
import com.dortabex.cashier.app.shop.activity.ShopActivity

internal object FinishOtherActivities: Runnable {
    override fun run() {
        val acts = ActivityUtils.getActivityList()
        for (a in acts) {
            if (a.javaClass != ShopActivity::class.java && a.javaClass != BootActivity::class.java) {
                a.finish()
            }
        }
    }
}
