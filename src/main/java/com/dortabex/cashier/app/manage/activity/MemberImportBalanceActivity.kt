/*
 * Shows the current album's member card above a list of prepaid-card commodities, grouped by
 * enabled category, so one can be picked for import. onCreate checks ShopData.album, then
 * bindContent renders the member info, fills links through buildLinks and attaches the adapter.
 * The adapter reads the shared links list: entries without an icon become section headers, and the
 * others become clickable rows whose action calls showUnsavedDialog. That method sends counting
 * and time cards to BalanceAddActivity; other kinds are saved as a PrepaidCard before
 * DebitCardActivity opens, and both paths close this screen afterwards.
 */
package com.dortabex.cashier.app.manage.activity

import android.app.ActivityOptions
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.ActivityOptionsCompat
import android.support.v7.widget.CardView
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import app.ui.ids.ViewIds
import app.adapter.MessageRecyclerAdapter
import app.adapter.MessageViewHolder
import app.buy.bill.Bill
import app.bluetooth.printer.MemberCardRenderer
import app.shop.menu.state.PrepaidCard
import com.blankj.utilcode.util.ToastUtils
import com.fenbenor.data.CommoditySync
import com.fenbenor.data.ShopRepository as ShopData
import com.fenbenor.extension.colorOf
import com.fenbenor.extension.tintListOf
import com.dortabex.cashier.R
import com.dortabex.cashier.app.shop.model.Link
import com.dortabex.cashier.app.shop.model.ShopCate
import com.dortabex.cashier.app.shop.model.ShopMenu
import com.dortabex.cashier.app.web.activity.BrowserActivity
import com.dortabex.cashier.application.BaseActivity
import com.dortabex.cashier.application.CApp
import com.dortabex.cashier.utils.DialogUtils
import com.dortabex.cashier.utils.ThemeManager

class MemberImportBalanceActivity : BaseActivity() {
    /**
     * Holds headers and commodity rows in display order. The adapter reads it by position, so list
     * order is screen order. It is filled only by buildLinks.
     */
    private var links = mutableListOf<Link<*>>()
    private val adapter = object : MessageRecyclerAdapter() {
        override fun onBindViewHolder(vh: MessageViewHolder, i: Int) {
            // Type 0 comes from getItemViewType for icon-less entries, so headers only need their
            // title bound.
            if (vh.itemViewType == 0) {
                val sectionTitle: TextView = vh.itemView.findViewById(R.id.cell_section_title)
                sectionTitle.text = links[i].title
            } else {
                val model = links[i]
                val icon: ImageView = vh.itemView.findViewById(R.id.cell_link_icon)
                val title: TextView = vh.itemView.findViewById(R.id.cell_link_title)
                val detail: TextView = vh.itemView.findViewById(R.id.cell_link_detail)
                // Rows only reach this branch when getItemViewType saw a non-null icon, so the
                // throw is not hit for them.
                icon.setImageResource(model.icon ?: throw NullPointerException())
                icon.imageTintList = tintListOf(ThemeManager.primaryColor)
                title.text = model.title
                detail.text = model.detail
                detail.setTextColor(colorOf(ThemeManager.primaryColor))
                // The listener is set again on every bind, so a recycled view runs the action of
                // the model now at this position. A null action makes the tap do nothing.
                vh.itemView.setOnClickListener {
                    model.action?.invoke()
                }
            }
        }

        override fun getItemCount(): Int {
            return links.size
        }

        // Links without an icon are section headers
        override fun getItemViewType(position: Int): Int {
            return if (links[position].icon != null) 1 else 0
        }

        // Layout follows the type from getItemViewType: 0 inflates cell_section and anything else
        // inflates cell_link.
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MessageViewHolder {
            return MessageViewHolder(if (viewType == 0) {
                LayoutInflater.from(parent.context).inflate(R.layout.cell_section, parent, false)
            } else {
                LayoutInflater.from(parent.context).inflate(R.layout.cell_link, parent, false)
            })
        }
    }

    /**
     * Checks five categories in a fixed order. For each one enabled in ShopMenu, it appends a
     * header built from the category's displayName, then one row per commodity the DAO returns.
     * Each row's action captures its own commodity for showUnsavedDialog.
     */
    private fun buildLinks() {
        // Throws if no shop is active. Its sid scopes every commodity query below.
        val shopId = (ShopData.activeShop
                ?: throw NullPointerException()).sid
        if (ShopMenu.isCateEnabled(ShopCate.CountingCard)) {
            links.add(Link<Any>("", ShopCate.CountingCard.displayName, ""))

            CApp.database.commodityDao().query(shopId, ShopCate.CountingCard.raw, "").forEach {
                // Title joins name, frequency and a suffix; commodity "Yoga" with frequency 10
                // gives "Yoga10次卡".
                links.add(Link<Any>(R.mipmap.type_member_card, "${it.commodity}${it.frequency}次卡", "点击导入") { showUnsavedDialog(it) })
            }
        }
        if (ShopMenu.isCateEnabled(ShopCate.TimeCard)) {
            links.add(Link<Any>("", ShopCate.TimeCard.displayName, ""))

            CApp.database.commodityDao().query(shopId, ShopCate.TimeCard.raw, "").forEach {
                // Months are shown in brackets; "Yoga" with months 3 gives "Yoga【3个月】".
                links.add(Link<Any>(R.mipmap.type_unlimit_card, "${it.commodity}【${it.months}个月】", "点击导入") { showUnsavedDialog(it) })
            }
        }
        if (ShopMenu.isCateEnabled(ShopCate.DiscountCard)) {
            links.add(Link<Any>("", ShopCate.DiscountCard.displayName, ""))

            CApp.database.commodityDao().query(shopId, ShopCate.DiscountCard.raw, "").forEach {
                // Discount, special-price and prerogative rows show only the commodity name.
                links.add(Link<Any>(R.mipmap.type_member_card, it.commodity, "点击导入") { showUnsavedDialog(it) })
            }
        }
        if (ShopMenu.isCateEnabled(ShopCate.SpecialPriceCard)) {
            links.add(Link<Any>("", ShopCate.SpecialPriceCard.displayName, ""))

            CApp.database.commodityDao().query(shopId, ShopCate.SpecialPriceCard.raw, "").forEach {
                links.add(Link<Any>(R.mipmap.type_member_card, it.commodity, "点击导入") { showUnsavedDialog(it) })
            }
        }
        if (ShopMenu.isCateEnabled(ShopCate.PrerogativeCard)) {
            links.add(Link<Any>("", ShopCate.PrerogativeCard.displayName, ""))

            CApp.database.commodityDao().query(shopId, ShopCate.PrerogativeCard.raw, "").forEach {
                links.add(Link<Any>(R.mipmap.type_member_card, it.commodity, "点击导入") { showUnsavedDialog(it) })
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_member_recycler)
        // Without an album there is no member to show, so the screen closes before the title or
        // list are set.
        if (ShopData.album == null) {
            onBackPressed()
            return
        }

        title = "选择导入类型"
        if (ShopData.album == null) {
            DialogUtils.showConfirm(this, "参数错误") { _, _ -> this.onBackPressed() }
        } else {
            // Copies the title just set into this activity's own intent under "title".
            intent.putExtra("title", title.toString())
            bindContent(ShopData.album ?: throw NullPointerException())
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        addTextMenuButton(menu, "批量导入")
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        return when (item?.itemId) {
            R.id.action_text_btn -> {
                startActivity(Intent(this, BrowserActivity::class.java).putExtra("url", "https://shop.example/url/batch_import_balance"), ActivityOptionsCompat.makeSceneTransitionAnimation(this).toBundle())
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    private fun bindContent(bill: Bill) {
        // The member card requires bill.member; a bill without a member throws here.
        val cardView = findViewById<View>(ViewIds.ml_member) as CardView
        MemberCardRenderer.bindMemberInfo(cardView, bill.member ?: throw NullPointerException())

        val rv = findViewById<RecyclerView>(ViewIds.ml_list)
        rv.layoutManager = LinearLayoutManager(this)

        // Runs before the adapter is attached, so the first layout already sees the full list. It
        // appends rather than replaces, so a second bindContent call would add the entries again.
        buildLinks()

        rv.adapter = adapter
    }

    private fun showUnsavedDialog(commodity: CommoditySync.Commodity) {
        if (commodity.sellTypeId == ShopCate.CountingCard.raw || commodity.sellTypeId == ShopCate.TimeCard.raw) {
            // Counting and time cards pass the commodity itself as the "commodity" extra and skip
            // the saved-settings step.
            startActivity(Intent(this, BalanceAddActivity::class.java).putExtra("commodity", commodity), ActivityOptions.makeSceneTransitionAnimation(this).toBundle())
            // Finishing after the start means returning from the next screen skips this picker.
            onBackPressed()

            return
        }

        // If saving or starting the next screen throws, the message goes to ToastUtils.showShort and onBackPressed
        // is skipped, so the picker stays open.
        try {
            // Stores the commodity paired with the current album. The Intent below carries no
            // extras, so this saved setting is the only data handed on.
            ShopMenu.saveCategorySettings(PrepaidCard(commodity, ShopData.album
                    ?: throw NullPointerException()))

            startActivity(Intent(this, DebitCardActivity::class.java), ActivityOptions.makeSceneTransitionAnimation(this).toBundle())
            onBackPressed()
        } catch (ex: Exception) {
            ToastUtils.showShort(ex.message)
        }
    }
}
