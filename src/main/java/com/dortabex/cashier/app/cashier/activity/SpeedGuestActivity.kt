/*
 * Builds a tabbed screen of SpeedCardFragment pages, one per CardType, plus a male/female
 * selector, all driven by SessionManager.current, which onCreate requires before anything else
 * runs. onCreate fills titles and fragments in the same order, so the adapter and bindTab index
 * both lists by the same position. Choosing a sex writes sexCode and sexName on the shared shop
 * account, and then updateSexSelection repaints both boxes from that state. When the session has a
 * member, the options menu offers its records, an edit screen and, for role 1, deletion behind a
 * confirmation dialog.
 */
package com.dortabex.cashier.app.cashier.activity

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import androidx.core.app.ActivityOptionsCompat
import android.support.v4.app.Fragment
import com.dortabex.cashier.extension.FragmentStateAdapter
import fragment.CommodityFragment as SpeedCardFragment
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import com.kaopiz.kprogresshud.KProgressHUD
import com.dortabex.cashier.R
import com.dortabex.cashier.app.manage.activity.CardRecordActivity
import com.dortabex.cashier.app.manage.activity.DCSpeedEditActivity
import com.dortabex.cashier.application.CApp
import com.dortabex.cashier.data.MemberData
import com.dortabex.cashier.extension.ColorUtils
import com.dortabex.cashier.extension.launch
import com.dortabex.cashier.extension.setBackgroundTint
import com.dortabex.cashier.application.BaseActivity
import kd.SessionManager
import databinding.ActivitySpeedGuestBinding
import rd.ApiRequest
import rd.DialogHelper
import session.AppSession
import card.CardType

class SpeedGuestActivity: BaseActivity() {
    private lateinit var binding: ActivitySpeedGuestBinding

    // 标签页及其标题
    private var fragments = mutableListOf<SpeedCardFragment>()
    private var titles = mutableListOf<String>()


    // 删除当前会员卡
    private fun deleteMemberPocket(){
        // The progress HUD is dismissed first in the callback, so it closes whether or not the
        // request returned a result.
        val hud = KProgressHUD(this).show()
        ApiRequest("member_pocket")
            .param("mpid", SessionManager.current?.member?.id.toString())
            .delete {
                hud.dismiss()
                // A null result stops here, so the local card row is kept and no success dialog
                // appears.
                it ?: return@delete
                // The local row is removed only after the server call returns a result.
                CApp.database.cardDao().delete(SessionManager.current!!.member!!)
                // The screen is left only after the success dialog calls back.
                DialogHelper.showSuccess(this){onBackPressed() }
            }
    }

    // 删除确认对话框
    private fun showDeleteDialog() {
        val alert = AlertDialog.Builder(this)
            .setTitle("警告")
            .setMessage("删除后，此卡片上的【结余】和【消费记录】也会一并删除，无法恢复！确定删除么？")
            .setNegativeButton("以后再说", null)
            .setPositiveButton("确定并删除") {
                    // Only the positive button deletes; the negative button has a null listener,
                    // so it just closes the dialog.
                    dialog, which ->
                // 删除
                deleteMemberPocket()
            }
            .show()
        // The buttons are looked up after show(), because the dialog creates them only when it is
        // shown.
        alert.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ColorUtils.getColor(R.color.dangerColor))
        alert.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(ColorUtils.getColor(R.color.muted))
    }

    // 根据当前性别刷新男/女散客选项
    private fun updateSexSelection(){
        // This throws if the session or its shop account is missing.
        val account = SessionManager.current!!.shopAccount!!
        // 男士背景框
        if(account.sexCode == 1)
            binding.speedBuyCard.box0.setBackgroundTint(ColorUtils.getTintList(R.color.sexManBackground))
        else
            binding.speedBuyCard.box0.setBackgroundTint(ColorUtils.getTintList(R.color.white))
        // 男士框选择操作
        binding.speedBuyCard.manImage.setImageResource(R.mipmap.sex_man)
        binding.speedBuyCard.manLabel.text = "男"
        binding.speedBuyCard.manDesc.text = "散客"
        // The listener is set again on every repaint and replaces the one set before.
        binding.speedBuyCard.box0.setOnClickListener{onManSelected(it)}

        // 女士背景框
        if(account.sexCode == 2)
            binding.speedBuyCard.box1.setBackgroundTint(ColorUtils.getTintList(R.color.sexWomanBackground))
        else
            binding.speedBuyCard.box1.setBackgroundTint(ColorUtils.getTintList(R.color.white))
        // 女士框选择操作
        binding.speedBuyCard.womanImage.setImageResource(R.mipmap.sex_woman)
        binding.speedBuyCard.womanLabel.text = "女"
        binding.speedBuyCard.womanDesc.text = "散客"
        binding.speedBuyCard.box1.setOnClickListener{onWomanSelected(it)}
    }
    private fun onManSelected(view: View) {
        SessionManager.current?.shopAccount?.sexCode = 1
        SessionManager.current?.shopAccount?.sexName = "男"
        updateSexSelection()
    }
    private fun onWomanSelected(view: View) {
        SessionManager.current?.shopAccount?.sexCode = 2
        SessionManager.current?.shopAccount?.sexName = "女"
        updateSexSelection()
    }

    /**
     * TabLayoutMediator passes each page position here, and titles holds the same order as
     * fragments.
     */
    private fun bindTab(tab: TabLayout.Tab, position: Int) {
        tab.text = titles[position]
    }
    // SHOW CARD RECORD
    private fun openCardRecord(card:MemberData.Card){
        // The chosen card is stored in SessionManager before the record screen opens.
        SessionManager.setCurrentPocket(card)
        startActivity(Intent(this, CardRecordActivity::class.java),
            ActivityOptionsCompat.makeSceneTransitionAnimation(this).toBundle())
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Inflate the layout for this activity
        binding = ActivitySpeedGuestBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // Without a session the screen closes and returns before any tab or selector is built.
        if(SessionManager.current == null){
            onBackPressed()
            return
        }

        // Without cards, only the project and product tabs are offered.
        var tabs = listOf<CardType>(
            CardType.Project,
            CardType.Product
        )
        // Any card in the session switches to all five card types.
        if(SessionManager.current!!.cards.size > 0){
            tabs = listOf<CardType>(
                CardType.Project,
                CardType.DiscountCard,
                CardType.CountingCard,
                CardType.TimeCard,
                CardType.Product
            )
        }
        // 未开启时不显示项目、计时卡、计次卡标签
        tabs = tabs.filter { AppSession.state.shop.options.enabled || !listOf(
                            CardType.Project,
                            CardType.TimeCard,
                            CardType.CountingCard
                        ).contains(it) }
        // 标签
        tabs.forEach {

            // Each title and its fragment are appended together, which keeps both lists aligned by
            // index.
            titles.add(it.title)
            val fragment = SpeedCardFragment()
            fragment.setCardType(it)
            fragments.add(fragment)

        }

        title = "开散客票"
        // This writes the extra into the intent that started this activity.
        intent.putExtra("title", "精简开散客票")

        binding.viewPager.adapter = object : FragmentStateAdapter(this@SpeedGuestActivity) {
            override fun createFragment(position: Int): Fragment {
                // The adapter hands back the instance already built in onCreate instead of
                // creating a new one.
                return fragments[position]
            }
            override fun getItemCount(): Int = fragments.size
        }
        // 绑定标签与页面
        TabLayoutMediator(binding.tabLayout,
            binding.viewPager,
            this::bindTab).attach()

        // This first paint reflects whatever sexCode the shop account already holds.
        updateSexSelection()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Item ids 1 to 3 match the cases in onOptionsItemSelected, and the items exist only when
        // a member is set.
        if(SessionManager.current?.member != null) {
            menu.add(0, 1, 0, "消费记录")
            menu.add(0, 2, 1, "修改")
            if(AppSession.state.user.role == 1)
                // Delete sits in its own group 1 and is added only for role 1.
                menu.add(1, 3, 2, "删除")
        }
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        return when(item?.itemId) { // 获取id
            1 -> {
                // The member is present here because this item is added only when it is non-null.
                openCardRecord(SessionManager.current!!.member!!)
                true
            }
            2 -> {
                // The member is passed to the edit screen as the "mp" extra.
                val mpReal = SessionManager.current!!.member!!
                launch(this,
                    Intent(this, DCSpeedEditActivity::class.java).putExtra("mp", mpReal))
                true
            }
            3 -> { // 删除
                showDeleteDialog()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }

    }

}
