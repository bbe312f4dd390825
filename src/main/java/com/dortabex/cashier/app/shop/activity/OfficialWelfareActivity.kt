/*
 * Shows the list of welfare offers through a WelfareAdapter and opens a chosen offer's link once
 * an application succeeds. The adapter stores the tapped offer in the shared Welfare.current and
 * starts the detail screen with request code 1. When that screen returns RESULT_OK,
 * onActivityResult reads the link from that same shared field.
 */
package com.dortabex.cashier.app.shop.activity

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.support.v4.app.ActivityOptionsCompat
import android.widget.ListView
import app.ui.ids.ViewIds
import com.blankj.utilcode.util.LogUtils
import com.kaopiz.kprogresshud.KProgressHUD
import com.dortabex.cashier.R
import com.dortabex.cashier.app.shop.model.Welfare
import com.dortabex.cashier.app.web.activity.BrowserActivity
import com.dortabex.cashier.application.BaseActivity

class OfficialWelfareActivity : BaseActivity() {
    private val adapter = WelfareAdapter(this)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_official_welfare)
        title = "官方福利"
        intent.putExtra("title", title.toString())
        //初始化列表
        findViewById<ListView>(ViewIds.official_welfare_list).adapter = adapter
        // Header rows appear at once; the offers are appended when the list request answers.
        adapter.loadWelfare()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        LogUtils.d(requestCode, resultCode, RESULT_OK)
        if (resultCode == RESULT_OK) {
            // Request code 1 is the one WelfareAdapter uses to open OfficialWelfareDetailActivity,
            // which returns RESULT_OK only after a successful application.
            if (requestCode == 1) {
                val hud = KProgressHUD(this)
                hud.show()
                // The browser starts 500 ms later under a progress HUD, with the link of whichever
                // offer Welfare.current holds at that moment.
                Handler().postDelayed({
                    startActivity(
                        Intent(this, BrowserActivity::class.java).putExtra("url", Welfare.current?.link),
                        ActivityOptionsCompat.makeSceneTransitionAnimation(this).toBundle()
                    )
                    hud.dismiss()
                }, 500)
            }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }
}
