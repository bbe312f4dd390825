/*
 * Lists the current member's cards for the shared ShopRepository.album's category, lets the user
 * pick some, and turns the picks into purchase items on that album. initViews reads the album's
 * member and category, loads matching cards, and wires the list and the submit button. Tapping a
 * row adds or removes its card in selectedItems and recolours the button. submitSelection replaces
 * the album's items and clears its promotion, then opens WaiterActivity, submits at once, or opens
 * DiscountActivity, depending on category and hasMember. The options-menu button instead empties
 * the album and opens BuyActivity to sell a new card.
 */
package com.dortabex.cashier.app.cashier.activity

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
import android.widget.Button
import app.adapter.MessageRecyclerAdapter
import app.adapter.MessageViewHolder
import app.buy.bill.BuyItem
import app.bluetooth.printer.MemberCardRenderer
import app.cashier.member.ui.CardViewFactory
import com.dortabex.cashier.R
import com.dortabex.cashier.app.shop.model.ShopCate
import com.dortabex.cashier.app.shop.model.ShopMenu
import com.dortabex.cashier.application.BaseActivity
import com.dortabex.cashier.application.CApp
import com.fenbenor.data.MemberCardSync
import com.fenbenor.data.MemberCardSync.MemberCard
import com.fenbenor.data.ShopRepository
import com.fenbenor.extension.getColorStateList
import com.dortabex.cashier.utils.DialogUtils
import com.dortabex.cashier.utils.ThemeManager
import java.math.BigDecimal

class UseProjectCardActivity : BaseActivity() {
    private var items: List<MemberCard> = emptyList()
    /**
     * Keeps cards in tap order, which becomes the BuyItem order; contains and remove rely on
     * MemberCard equality.
     */
    private var selectedItems = arrayListOf<MemberCard>()
    /**
     * Stays Redeem until initViews copies the album's category; the options menu writes it back to
     * the album.
     */
    private var category: ShopCate = ShopCate.Redeem
    private val hasMember: Boolean
    /**
     * Runs at construction, before onCreate; if ShopRepository.activeShop is not set yet, hasMember
     * is false. hasMember is true when any user is listed for the active shop.
     */
    init {
        val seller = ShopRepository.activeShop?.let { CApp.database.userDao().listUsersByRole(it.sid) }
        hasMember = seller?.isNotEmpty() == true
    }

    /**
     * Selection lives in selectedItems rather than in the views, so a recycled row is redrawn from
     * that list by holder.bind on every bind.
     */
    private val adapter = object : MessageRecyclerAdapter() {
        override fun onBindViewHolder(vh: MessageViewHolder, i: Int) {
            val c = items[i]
            val holder = CardViewFactory.createHolder(vh.itemView)
            holder.bind(c, selectedItems.contains(c))
            vh.itemView.isClickable = true
            // A tap updates tip and mask directly without notifying the adapter; a rebind later
            // gives the same look through bind.
            vh.itemView.setOnClickListener {
                if (selectedItems.contains(c)){
                    selectedItems.remove(c)
                    holder.tip.visibility = View.VISIBLE
                    holder.mask.visibility = View.GONE
                }else {
                    selectedItems.add(c)
                    holder.tip.visibility = View.GONE
                    holder.mask.imageTintList = R.color.white.getColorStateList()
                    holder.mask.visibility = View.VISIBLE
                }
                // The button tint tracks the selection: with nothing selected it returns to the
                // background colour set in initViews, otherwise it uses the primary colour.
                this@UseProjectCardActivity.findViewById<Button>(R.id.upc_btn).backgroundTintList = (
                        if (selectedItems.size == 0) ThemeManager.backgroundColor
                        else ThemeManager.primaryColor
                ).getColorStateList()
            }
        }

        override fun getItemCount(): Int {
            return items.size
        }

        override fun onCreateViewHolder(parent: ViewGroup, i: Int): MessageViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.card_card, parent, false)
            return MessageViewHolder(view)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_use_project_card)
        title = "划卡"
        intent.putExtra("title", title.toString())
        // Returning here skips initViews, so its album!! reads only run when an album exists;
        // member is still force-unwrapped there.
        if (ShopRepository.album == null) return navigateToBoot()

        initViews()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        addTextMenuButton(menu, "开新卡")
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        return when (item?.itemId) {
            R.id.action_text_btn -> {
                // Keeps the category but drops promotion and items, so BuyActivity starts from an
                // empty album of the same kind.
                ShopRepository.album?.shopCate = category
                ShopRepository.album?.promotion = null
                ShopRepository.album?.items?.clear()
                startActivity(
                    Intent(this, BuyActivity::class.java),
                    ActivityOptionsCompat.makeSceneTransitionAnimation(this).toBundle()
                )
                true
            }
            else -> {
                super.onOptionsItemSelected(item)
            }
        }
    }

    private fun submitSelection() {
        // With an empty selection, only the alert is shown and the album is left unchanged.
        if (selectedItems.size == 0) {
            DialogUtils.showAlert(this, "请先点击选择要划的卡")
            return
        }
        ShopRepository.album!!.promotion = null
        // Each selected card becomes one BuyItem built from the active shop's sid and the card's
        // mpid, cardName, frequency, frequencyBalance and expireAt; the remaining arguments are
        // fixed constants. The result replaces any earlier items.
        ShopRepository.album!!.items = selectedItems.map {
            BuyItem(
                ShopRepository.activeShop!!.sid,
                it.mpid,
                it.cardName,
                it.frequency,
                6,
                BigDecimal.ZERO,
                it.frequencyBalance,
                BigDecimal(10),
                0,
                it.expireAt
            )
        }.toMutableList()

        // Three outcomes: TimeCard with shop users opens WaiterActivity, TimeCard without users
        // submits the album here, and every other category opens DiscountActivity. Both screens
        // animate the upc_member card as the shared "member" element.
        if (category == ShopCate.TimeCard) {
            if (hasMember) {
                this@UseProjectCardActivity.startActivity(
                    Intent(this, WaiterActivity::class.java),
                    ActivityOptions.makeSceneTransitionAnimation(
                        this@UseProjectCardActivity,
                        this@UseProjectCardActivity.findViewById(R.id.upc_member),
                        "member"
                    ).toBundle()
                )
                return
            } else {
                ShopRepository.album!!.submit(this)
            }
        } else {
            startActivity(
                Intent(this, DiscountActivity::class.java),
                ActivityOptions.makeSceneTransitionAnimation(
                    this@UseProjectCardActivity,
                    this@UseProjectCardActivity.findViewById(R.id.upc_member),
                    "member"
                ).toBundle()
            )
        }
    }



    private fun initViews() {
        val c = findViewById<CardView>(R.id.upc_member)
        // Bind member info via renderer
        MemberCardRenderer.bindMemberInfo(c, ShopRepository.album!!.member!!)

        category = ShopRepository.album!!.shopCate
        // Stored-value categories are fetched through MemberCardSync by member uid and category.
        // CountingCard and TimeCard read from the card DAO. Any other category yields an empty
        // list, so submitting can only show the alert.
        items = when {
            ShopMenu.isStoredValueCard(ShopRepository.album!!.shopCate) ->
                MemberCardSync.instance.getCardsByCate(ShopRepository.album!!.member!!.uid, category)
            category == ShopCate.CountingCard -> CApp.database.cardDao().getValidCards(ShopRepository.album!!.member!!.uid)
            category == ShopCate.TimeCard -> CApp.database.cardDao().getMemberCard(ShopRepository.album!!.member!!.uid)
            else -> emptyList()
        }
        findViewById<RecyclerView>(R.id.upc_list).layoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.upc_list).adapter = adapter
        // The label matches submitSelection's branches: "关联员工" leads to WaiterActivity, "出票"
        // submits directly, and "划卡" goes to DiscountActivity.
        findViewById<Button>(R.id.upc_btn).text = if (category == ShopCate.TimeCard) if (hasMember) "关联员工" else "出票" else "划卡"
        findViewById<Button>(R.id.upc_btn).backgroundTintList = ThemeManager.backgroundColor.getColorStateList()
        findViewById<Button>(R.id.upc_btn).setOnClickListener {
            submitSelection()
        }
    }
}
