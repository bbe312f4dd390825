/*
 * Lists the current member's cards for the category chosen earlier and starts a card-paid purchase
 * with the tapped one. setupList reads the bill's shopCate and fetches cards from MemberCardSync
 * for stored-value categories, or from memberCardDao for counting and time cards. It hands them to
 * CardAdapter, which reads the activity's cards field directly. A tap stores the card as the
 * bill's promotion, and openCardBuy makes it the pay channel before opening DebitCardBuyActivity.
 * The menu button clears the card and opens BuyActivity instead.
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
import app.ui.ids.ViewIds
import app.cashier.member.ui.CardViewFactory
import app.bluetooth.printer.MemberCardRenderer
import app.adapter.MessageRecyclerAdapter
import app.adapter.MessageViewHolder
import app.shop.menu.state.PrepaidCard
import com.blankj.utilcode.util.ToastUtils
import com.dortabex.cashier.R
import com.dortabex.cashier.app.shop.model.ShopCate
import com.dortabex.cashier.app.shop.model.ShopMenu
import com.dortabex.cashier.application.BaseActivity
import com.dortabex.cashier.application.CApp
import com.fenbenor.data.MemberCardSync
import com.fenbenor.data.ShopRepository as ShopData

class UseDebitCardActivity : BaseActivity() {
    /**
     * Keeps the category the bill had when the list was built, because openCardBuy later
     * overwrites shopCate; Redeem is only the value before setupList runs.
     */
    private var selectedCate = ShopCate.Redeem
    private var cards = listOf<MemberCardSync.MemberCard>()

    private inner class CardAdapter : MessageRecyclerAdapter() {
        override fun getItemCount(): Int {
            return cards.size
        }

        // Tapping a row leaves the bill holding just that card, with items cleared and integral 0,
        // before openCardBuy, so nothing from an earlier card choice is carried into the purchase.
        override fun onBindViewHolder(vh: MessageViewHolder, position: Int) {
            CardViewFactory.instance.createHolder(vh.itemView)
                .bind(cards[position])
            vh.itemView.isClickable = true
            vh.itemView.setOnClickListener {
                ShopData.UserManager.currentBill()?.apply {
                    promotion = cards[position]
                }
                ShopData.UserManager.currentBill()?.apply {
                    items.clear()
                }
                ShopData.UserManager.currentBill()?.apply {
                    integral = 0
                }
                openCardBuy()
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, i: Int): MessageViewHolder {
            val v = LayoutInflater.from(parent.context)
                .inflate(R.layout.card_card, parent, false)

            return MessageViewHolder(v)
        }

    }

    private val adapter = CardAdapter()

    /**
     * Order matters: payChannel must be set from the promotion before saveCategorySettings reads
     * it, and shopCate becomes UseCountingCard before DebitCardBuyActivity starts.
     */
    private fun openCardBuy() {
        try {
            ShopData.UserManager.currentBill()?.apply {
                payChannel = PrepaidCard(ShopData.UserManager.currentBill()!!.promotion!!)
            }
            ShopMenu.saveCategorySettings(ShopData.UserManager.currentBill()!!.payChannel!!)
            ShopData.UserManager.currentBill()?.apply { shopCate = ShopCate.UseCountingCard }
            val intent = Intent(this, DebitCardBuyActivity::class.java)
            startActivity(
                intent,
                ActivityOptions.makeSceneTransitionAnimation(
                    this,
                    this.findViewById(ViewIds.udc_member),
                    "member"
                ).toBundle()
            )
        } catch (ex: Exception) {
            // Any failure, including a missing bill or promotion, is passed to ToastUtils.showShort rather than
            // crashing, and DebitCardBuyActivity is not opened.
            ToastUtils.showShort(ex.message)
        }
    }

    /**
     * Throws if the bill or its member is null; onCreate checks only the bill.
     */
    private fun setupList() {
        val cardView = findViewById<View>(ViewIds.udc_member) as CardView
        val user = ShopData.UserManager.currentBill()!!
        MemberCardRenderer.bindMemberInfo(
            cardView,
            user.member!!
        )

        selectedCate = user.shopCate

        // Stored-value categories are tested first and loaded by member uid and category.
        // CountingCard and TimeCard read the local database, and any other category yields an
        // empty list, so no rows appear.
        cards = when {
            ShopMenu.isStoredValueCard(user.shopCate) -> MemberCardSync.getCardsByCate(
                user.member!!.uid,
                selectedCate
            )
            selectedCate==ShopCate.CountingCard -> CApp.database.memberCardDao.getValidCards(user.member!!.uid)
            selectedCate==ShopCate.TimeCard -> CApp.database.memberCardDao.getMemberCard(user.member!!.uid)
            else -> listOf()
        }
        findViewById<RecyclerView>(ViewIds.udc_list).apply {
            layoutManager = LinearLayoutManager(this@UseDebitCardActivity)
            adapter = this@UseDebitCardActivity.adapter
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_use_debit_card_activity)
        title = "选择储值卡"
        intent.putExtra("title", title.toString())

        if (ShopData.UserManager.currentBill() == null) {
            this.navigateToBoot()
        } else {
            setupList()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        addTextMenuButton(menu, "开新卡")
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        return when (item?.itemId) {
            // Starts selling a new card instead. shopCate goes back to selectedCate, undoing
            // UseCountingCard if openCardBuy ran earlier, and promotion and items are cleared so
            // BuyActivity starts with no card attached.
            R.id.action_text_btn -> {
                ShopData.UserManager.currentBill()?.apply {
                    shopCate = selectedCate
                }
                ShopData.UserManager.currentBill()?.apply {
                    promotion = null
                }
                ShopData.UserManager.currentBill()?.apply {
                    items.clear()
                }

                startActivity(
                    Intent(this, BuyActivity::class.java),
                    ActivityOptionsCompat.makeSceneTransitionAnimation(this).toBundle()
                )
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }


}
