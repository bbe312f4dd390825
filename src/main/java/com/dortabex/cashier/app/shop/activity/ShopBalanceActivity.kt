/*
 * Shows a read-only summary of the active shop's outstanding member-card balances, unpaid arrears
 * and a card count as one list. Every figure is queried once, while the activity object is
 * constructed, through the initializers of merchant, cardRepository and the adapter's links list,
 * so the numbers are not refreshed while the screen stays open. The adapter turns each Link into
 * one row. An entry with an empty title becomes a thin spacer row, and any other entry becomes a
 * label/value row whose value is drawn bold in the theme's primary color. onCreate only inflates
 * the layout, sets the title and attaches the adapter.
 */
package com.dortabex.cashier.app.shop.activity

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import app.adapter.MessageRecyclerAdapter
import app.adapter.MessageViewHolder

import com.dortabex.cashier.R
import com.dortabex.cashier.app.shop.model.Link
import com.dortabex.cashier.app.shop.model.ShopCate
import com.dortabex.cashier.application.BaseActivity
import com.dortabex.cashier.application.CApp
import com.fenbenor.data.MemberCardSync.MemberCardDao
import com.fenbenor.data.ShopRepository
import com.fenbenor.extension.getColor2
import com.fenbenor.extension.toMoneyString
import com.dortabex.cashier.utils.ThemeManager

class ShopBalanceActivity : BaseActivity() {
    /**
     * The `!!` throws at construction if there is no active shop, before onCreate runs.
     */
    private val merchant = ShopRepository.activeShop!!
    /**
     * This must stay declared before adapter, because Kotlin runs property initializers in order
     * and links reads both merchant and cardRepository while the adapter is being built.
     */
    private val cardRepository: MemberCardDao = CApp.database.memberCardDao()
    private val adapter = object : MessageRecyclerAdapter() {

        // There are ten fixed entries. The two with empty titles, at positions 2 and 7, separate
        // the count-card rows, the stored-value rows and the arrears/card-count rows.
        private val links = ArrayList<Link<*>>().apply {
            add(Link<Any>("", title = "次卡项目总次数", detail = "${cardRepository.getNumberCardBalanceBy(merchant.sid)}次"))
            add(Link<Any>("", title = "有效时段卡", detail = "${cardRepository.getNumberCards(merchant.sid)}张"))
            add(Link<Any>("", title = "", detail = ""))
            // The three stored-value rows differ only in the ShopCate raw value passed, and each
            // shows the summed balance formatted by toMoneyString.
            add(Link<Any>("", title = "折扣储值卡", detail = cardRepository.getDebitCardBalanceBy(merchant.sid, ShopCate.DiscountCard.raw).toMoneyString()))
            add(Link<Any>("", title = "会员价储值卡", detail = cardRepository.getDebitCardBalanceBy(merchant.sid, ShopCate.SpecialPriceCard.raw).toMoneyString()))
            add(Link<Any>("", title = "返额储值卡", detail = cardRepository.getDebitCardBalanceBy(merchant.sid, ShopCate.CashBackCard.raw).toMoneyString()))
            add(Link<Any>("", title = "有效折扣特权卡", detail = "${cardRepository.getPrerogativeCardNumBy(merchant.sid)}张"))
            add(Link<Any>("", title = "", detail = ""))
            add(Link<Any>("", title = "未还款", detail = CApp.database.userDao().sumArrears(merchant.sid).toMoneyString()))
            add(Link<Any>("", title = "未兑换积分", detail = cardRepository.countCards(merchant.sid).toString()))
        }

        override fun onBindViewHolder(holder: MessageViewHolder, position: Int) {
            val item = links[position]
            when (holder.itemViewType) {
                // A spacer row reuses the section layout with empty text, a tiny font and a fixed
                // height of 12 raw pixels (not dp), so it reads as a gap.
                0 -> {
                    holder.itemView.run {
                        val content = findViewById<TextView>(R.id.cell_section_title)
                        content.text = ""
                        content.textSize = 4F
                        content.layoutParams.height = 12
                    }
                }
                1 -> {
                    holder.itemView.run {

                        // View.setForeground exists only from API 23, hence the version check; on
                        // older devices the layout's own foreground stays.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            foreground = ColorDrawable(Color.TRANSPARENT)
                        }
                        val icon = findViewById<ImageView>(R.id.cell_link_higher_icon)
                        val title = findViewById<TextView>(R.id.cell_link_higher_title)
                        val detail = findViewById<TextView>(R.id.cell_link_higher_detail)
                        findViewById<ImageView>(R.id.cell_link_link_higher_icon).apply {
                            visibility = View.INVISIBLE
                        }
                        // Shrinking the leading icon to 1 px wide and hiding it, together with
                        // hiding cell_link_link_higher_icon, leaves only the title and the value
                        // visible.
                        icon.layoutParams.width = 1
                        icon.visibility = View.INVISIBLE
                        title.text = item.title
                        detail.apply {
                            text = item.detail
                            textSize = 18F
                            paint.apply {
                                isFakeBoldText = true
                            }
                            setTextColor(getColor2(ThemeManager.primaryColor))
                        }
                    }
                }

            }
        }

        override fun getItemCount(): Int = links.size

        // Entries without a title are rendered as spacer sections
        override fun getItemViewType(position: Int): Int =
                if (links[position].title == "") 0 else 1

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MessageViewHolder {
            return when (viewType) {
                0 -> MessageViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.cell_section, parent, false))
                1 -> MessageViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.cell_link_higher, parent, false))
                else -> MessageViewHolder(View(this@ShopBalanceActivity))
            }
        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_recycler)
        title = "未消耗"
        // Also stores the title in this activity's own intent extras under "title", the same step
        // ShopEditActivity takes.
        intent.putExtra("title", title.toString())
        findViewById<RecyclerView>(R.id.recycler).layoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.recycler).adapter = this.adapter
    }

}
