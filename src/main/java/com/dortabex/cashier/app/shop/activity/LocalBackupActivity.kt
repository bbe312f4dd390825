/*
 * Shows a cache-management screen with the total number of locally stored records for the current
 * shop and a button that starts a manual sync. Pressing the button shows a non-cancellable
 * progress HUD and calls SyncHelper.sync(true). When the "SyncHelperDidComplete" event arrives on
 * EventBus, the observer dismisses the HUD and rebuilds the list, which recounts the records.
 * Observers are registered against this activity and removed in onDestroy.
 */
package com.dortabex.cashier.app.shop.activity

import android.os.Bundle
import android.view.View
import com.dortabex.cashier.application.BaseActivity
import od.ButtonCell
import od.EmptyItem
import od.ItemAdapter
import od.SpacerItem
import com.kaopiz.kprogresshud.KProgressHUD
import com.dortabex.cashier.R
import com.dortabex.cashier.application.CApp
import com.dortabex.cashier.extension.ColorUtils
import com.dortabex.cashier.extension.ViewExtensions
import ld.ActivityAccountSettingBinding
import rd.EventBus
import helper.SyncHelper
import session.AppSession

class LocalBackupActivity : BaseActivity() {
    private lateinit var binding: ActivityAccountSettingBinding
    private val adapter = ItemAdapter()
    private lateinit var hud: KProgressHUD

    private fun addItems() {
        adapter.clear()

        adapter.add(
            EmptyItem(
                "会员结余", "共计${countRecords()}条"
            ).style {
                it.icon().visibility = View.VISIBLE
                it.icon().setImageResource(R.mipmap.cloud_download)
                it.icon().imageTintList = ColorUtils.colorList(R.color.mainGreen)
            }.build()
        )

        adapter.add(SpacerItem(" ").height(166f).build())
        adapter.add(SpacerItem().build())
        adapter.add(ButtonCell("手动同步").customize { btn ->
            ViewExtensions.applyBackground(btn, ColorUtils.colorList(R.color.mainGreen))
        }.onClick { onSyncClick(it) }.build())

        adapter.refresh()
    }

    private fun onSyncClick(view: View) {
        hud.setCancellable(false)
        hud.setLabel("同步中...")
        hud.show()
        SyncHelper.sync(true)
    }

    /**
     * Adds the per-shop counts from seven DAO tables for the current shop's sid, so the total
     * mixes every record kind; e.g. 10 members and 5 cards give 15 before the other five tables
     * add theirs.
     */
    private fun countRecords(): Int {
        val sid = AppSession.current().shop().sid()
        var count = 0
        count += CApp.db().memberDao().count(sid)
        count += CApp.db().cardDao().count(sid)
        count += CApp.db().cardItemDao().count(sid)
        count += CApp.db().rechargeDao().count(sid)
        count += CApp.db().consumeDao().count(sid)
        count += CApp.db().balanceDao().count(sid)
        count += CApp.db().pointDao().count(sid)
        return count
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityAccountSettingBinding.inflate(
            layoutInflater
        )
        setContentView(binding.root)
        this.title = ""
        intent.putExtra("title", "缓存管理")
        adapter.attach(binding.recycler);
        EventBus.observe(this, "SyncHelperDidBegin") { it ->
        }
        EventBus.observe(this, "SyncHelperDidComplete") { it ->
            if (this.isFinishing) return@observe
            hud.dismiss()
            addItems()
        }
        EventBus.observe(this, "SyncHelperStatusChange") { it ->
        }
        addItems()
        // hud is assigned after the list is built, and only onSyncClick and the completion
        // observer read it.
        hud = KProgressHUD(this).setCancellable(false)
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.removeObservers(this)
    }
}
