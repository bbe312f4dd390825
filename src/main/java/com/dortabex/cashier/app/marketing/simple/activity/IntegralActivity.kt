/*
 * Shows IntegralFragment in a toolbar screen, setting fragment and page type before the base
 * onCreate and the title after it.
 */
package com.dortabex.cashier.app.marketing.simple.activity

import android.os.Bundle
import gc.ToolbarActivity
import id.Pages
import nc.IntegralFragment

class IntegralActivity : ToolbarActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        setFragment(IntegralFragment())
        setPageType(Pages.Page.Integral)
        super.onCreate(savedInstanceState)

        title = "积分兑换"
    }
}
