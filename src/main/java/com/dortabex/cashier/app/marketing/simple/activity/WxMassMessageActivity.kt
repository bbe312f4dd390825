/*
 * Shows WxMassMessageFragment in a toolbar screen, setting fragment and page type before the base
 * onCreate and the title after it.
 */
package com.dortabex.cashier.app.marketing.simple.activity

import android.os.Bundle
import gc.ToolbarActivity
import id.Pages
import nc.WxMassMessageFragment

class WxMassMessageActivity : ToolbarActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        setFragment(WxMassMessageFragment())
        setPageType(Pages.Page.WxMassMessage)
        super.onCreate(savedInstanceState)

        title = "微信群发"
    }
}
