/*
 * Lets staff pick gifts to redeem with the points on the member card held in ShopData.album. The
 * screen opens only when album is set, and later steps dereference album with !!. The list adapter
 * reads the active shop's gifts from the local database, and pull-to-refresh fetches them from the
 * server before reading again. Each tap checks the running points total against the card's
 * integral. Submitting turns the selection into album items, and the menu opens the card's records
 * or deletes the card after a confirmation.
 */
package com.dortabex.cashier.app.cashier.activity

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.ActivityOptionsCompat
import android.support.v7.widget.CardView
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import app.adapter.BaseListAdapter
import app.bluetooth.printer.MemberCardRenderer
import app.buy.bill.BuyItem
import com.blankj.utilcode.util.SizeUtils
import com.blankj.utilcode.util.LogUtils
import com.kaopiz.kprogresshud.KProgressHUD
import com.scwang.smart.refresh.layout.api.RefreshLayout
import com.scwang.smart.refresh.layout.listener.OnRefreshListener
import com.dortabex.cashier.R
import com.dortabex.cashier.app.manage.activity.CardRecordActivity
import com.dortabex.cashier.application.BaseActivity
import com.dortabex.cashier.application.CApp
import com.fenbenor.data.IntegralGiftRepo as IntegralGiftObject
import com.fenbenor.data.IntegralGiftRepo.GiftItem
import com.fenbenor.data.MemberCardSync.MemberCard as MemberPocket
import com.fenbenor.data.ShopRepository as ShopData
import com.fenbenor.extension.getColor2
import com.fenbenor.extension.getColorStateList
import com.fenbenor.extension.loadImg
import com.dortabex.cashier.utils.ApiClient
import com.dortabex.cashier.utils.DialogUtils
import com.dortabex.cashier.utils.ThemeManager
import kotlinx.android.synthetic.main.activity_redeem.*
import java.math.BigDecimal

class RedeemActivity : BaseActivity() {

    /**
     * Gifts ticked so far; contains and remove depend on GiftItem equality, and the contains check
     * stops a gift being added twice.
     */
    private var selected_gifts = ArrayList<GiftItem>()
    private val adapter = object : BaseListAdapter() {
        fun load() {
            // Replaces the whole list from the local table for the active shop, so activeShop must
            // already be set.
            items = CApp.database.integralGiftDao().listGifts(ShopData.activeShop!!.sid).toMutableList()
            notifyDataSetChanged()
        }

        @SuppressLint("SetTextI18n")
        override fun getView(i: Int, convertView: View?, parent: ViewGroup): View {
            // Rows are recycled, so every view below, including the tick image, is reset on each
            // bind.
            val v = convertView ?: LayoutInflater.from(parent.context).inflate(R.layout.cell_sub_title_link, parent, false)
            val tick = v.findViewById<ImageView>(R.id.cell_sub_link_swipe)
            val data = items[i] as GiftItem
            val title = v.findViewById<TextView>(R.id.cell_sub_link_title)
            val detail = v.findViewById<TextView>(R.id.cell_sub_link_detail)
            val icon = v.findViewById<ImageView>(R.id.cell_sub_link_icon)
            icon.loadImg(this@RedeemActivity, data.imageUrl)
            title.text = data.title
            detail.text = "积分价值：${data.points}"
            tick.layoutParams.width = SizeUtils.dp2px(30f)
            tick.imageTintList = ThemeManager.primaryColor.getColorStateList()
            if (selected_gifts.contains(data))
                tick.setImageResource(R.mipmap.check)
            else
                tick.setImageResource(R.mipmap.check_alt)
            // The listener captures this row's gift and tick, so toggling updates only that row
            // without a full redraw.
            v.setOnClickListener {
                if (!selected_gifts.contains(data)) {
                    selected_gifts.add(data)
                    // The gift is added before the check and taken back out if the total is too
                    // high. With integral 100 and 60 already selected, a 50-point gift gives 110 >
                    // 100, so it is removed after the alert; a total of exactly 100 is kept.
                    val score = sum_of_selected()
                    val total = ShopData.album!!.promotion!!.integral
                    LogUtils.d(score, total)
                    if (score > total) {
                        DialogUtils.showAlert(this@RedeemActivity, "积分不足以兑换此礼品")
                        selected_gifts.remove(data)
                    } else {
                        tick.setImageResource(R.mipmap.check)
                        redeem_tip.text = "已选礼品的积分价值：${score}"
                    }
                } else {
                    selected_gifts.remove(data)
                    tick.setImageResource(R.mipmap.check_alt)
                    redeem_tip.text = "已选礼品的积分价值：${sum_of_selected()}"
                }
                // Deduct the value of the selected gifts from the card's points
                ShopData.album!!.integral = -sum_of_selected()
            }
            return v
        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_redeem)
        title = "积分兑换"
        // Returning before setupViews prevents the album!! dereferences there when no card is
        // loaded.
        if (ShopData.album == null) {
            navigateToBoot()
            return
        }
        setupViews()
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        // Item id 1 opens the card's records; id 2, delete, is added only for role 1.
        menu?.add(Menu.NONE, 1, Menu.NONE, "消费记录")
        if (ShopData.activeShop!!.role == 1)
            menu?.add(1, 2, 1, "删除")
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when (item?.itemId) {
            1 -> {
                val card = ShopData.album!!.promotion!!
                showUnsavedDialog(card)
                return true
            }
            2 -> {
                showDeleteDialog()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Stores the card in ShopData before the records screen starts, so that screen can read it.
     */
    private fun showUnsavedDialog(card: MemberPocket) {
        ShopData.setMemberCard(card)
        startActivity(
                Intent(this, CardRecordActivity::class.java),
                ActivityOptionsCompat.makeSceneTransitionAnimation(this).toBundle()
        )
    }

    private fun deleteMemberPocket() {
        val hud = KProgressHUD(this)
        hud.show()
        ApiClient.instance.delete("member_pocket", mapOf(
                "mpid" to ShopData.album!!.promotion!!.mpid.toString()
        ), fun(stat: Int, msg: String, _: Any) {
            hud.dismiss()
            if (stat == 0) {
                CApp.database.memberPocketDao().delete(ShopData.album!!.promotion!!)
                DialogUtils.showSuccessThen(this) { onBackPressed() }
            } else {
                DialogUtils.showAlert(this, msg)
            }
        })
    }

    private fun sum_of_selected(): Int {
        // An empty selection sums to 0.
        return selected_gifts.sumBy { x -> x.points }
    }

    private fun showDeleteDialog() {
        val dialog = AlertDialog.Builder(this)
                .setTitle("警告")
                .setMessage("删除后，此卡片上的【结余】和【消费记录】也会一并删除，无法恢复！确定删除么？")
                .setNegativeButton("以后再说", null)
                .setPositiveButton("确定并删除") { _, _ ->
                    deleteMemberPocket()
                }
                .show()
        // The buttons only exist once show() has run, so the colours are applied after it.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(getColor2(R.color.warnColor))
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(getColor2(R.color.muted))

    }

    private fun setupViews() {
        val memberBlock = redeem_member as CardView
        // Fills the same card view twice: member details first, then the card itself.
        MemberCardRenderer.bindMemberInfo(memberBlock, ShopData.album!!.member!!)
        MemberCardRenderer.bindMemberCard(memberBlock, ShopData.album!!)
        redeem_tip.text = "已选礼品的积分价值：0"
        redeem_next_btn.text = "出票"
        redeem_next_btn.setOnClickListener {
            submitRedeemOrder()
        }
        // A rate of 0 stops the footer from being dragged, leaving only pull-down refresh.
        redeem_refresh.setFooterMaxDragRate(0f)
        redeem_refresh.setOnRefreshListener(object : OnRefreshListener {
            override fun onRefresh(it: RefreshLayout) {
                // The list is reloaded and the spinner stopped whatever result the fetch reports,
                // so a failed fetch shows the cached gifts.
                IntegralGiftObject.fetchGifts(ShopData.activeShop!!.sid) { a, b, c ->
                    LogUtils.d(a, b, c)
                    adapter.load()
                    redeem_refresh.finishRefresh()
                }
            }

        })
        // Loads before attaching the adapter, so the first draw already has rows.
        adapter.load()
        redeem_list.adapter = adapter
    }

    private fun submitRedeemOrder() {
        // Overwrites any previous album items with one BuyItem per selected gift, carrying its
        // shop id, gift id, title and points; the other arguments are fixed values. An empty
        // selection submits an empty list.
        ShopData.album!!.items = selected_gifts.map { x ->
            BuyItem(ShopData.activeShop!!.sid, x.giftId, x.title, 1, 10, BigDecimal.ZERO, 0, BigDecimal.ZERO, 0, x.points)
        }.toMutableList()
        ShopData.album!!.submit(this)
    }

}
