/*
 * Lists the active shop's settled bills from midnight seven days ago onward, as found by
 * `findSettledBySidAndCreator` for the current user. Bills are grouped under date headers. The
 * adapter flattens headers and bills into one list whose item type picks the view holder, and it
 * reuses the holders and item types of `BillPerformanceBookActivity`. Loading happens once when
 * the adapter is constructed and again on every `onResume`. Tapping a bill opens
 * `DistributionActivity` with its bill id.
 */
package com.dortabex.cashier.app.shop.activity

import android.annotation.SuppressLint
import android.app.ActivityOptions
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import app.adapter.MessageRecyclerAdapter
import app.adapter.MessageViewHolder
import com.dortabex.cashier.R
import com.dortabex.cashier.app.manage.activity.BillPerformanceBookActivity
import com.dortabex.cashier.app.manage.activity.DistributionActivity
import com.dortabex.cashier.app.shop.model.Link
import com.dortabex.cashier.app.shop.model.ShopCate
import com.dortabex.cashier.application.BaseActivity
import com.dortabex.cashier.application.CApp
import com.fenbenor.data.BillSync
import com.fenbenor.data.ShopRepository
import com.fenbenor.data.UserSync
import com.fenbenor.extension.dateFmt
import com.fenbenor.extension.toMoneyString
import kotlinx.android.synthetic.main.activity_recycler.*
import java.math.BigDecimal
import java.util.Calendar
import java.util.Locale

class CommissionToSetListActivity : BaseActivity() {

    /**
     * `items` mixes DIVIDE headers and BILL rows in display order. Each row's `type.value` is both
     * its view type and the key for creating and binding its holder.
     */
    private val adapter = object : MessageRecyclerAdapter() {
        // Caches buyers by uid across reloads. Entries are added during binding and never removed.
        private var users = mutableMapOf<Int, UserSync.User>()
        private var items = mutableListOf<BillPerformanceBookActivity.Item>()
        var totalFees: BigDecimal = BigDecimal.ZERO

        // Runs when the property is initialised, before `onCreate`, so the first `onResume`
        // queries the database a second time.
        init {
            loadItems()
        }

        private fun loadItems() {
            totalFees = BigDecimal.ZERO
            items.clear()
            // The start is today minus seven days at 00:00:00.000 local time. For example, at
            // 14:30 on the 10th it is 00:00 on the 3rd.
            val calendar = Calendar.getInstance(Locale.CHINA)
            calendar.add(Calendar.DATE, -7)
            calendar.set(
                calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DATE), 0, 0, 0
            )
            calendar.set(Calendar.MILLISECOND, 0)
            // Both `!!` throw if there is no active shop or no user matches the shop's sid and
            // role.
            val sp = ShopRepository.activeShop!!
            val bills = CApp.database.billDao()
                .findSettledBySidAndCreator(
                    calendar.time
                    , sp.sid, CApp.database.userDao().findUser(sp.sid, sp.role)!!.uid, false
                )
            // A header is added whenever a bill's formatted date differs from the previous bill's.
            // Dates A, A, B give header A, bill, bill, header B, bill. This only yields one header
            // per date if the query returns bills grouped by date.
            var lastDate = ""
            for (bill in bills) {
                if (bill.createAt.dateFmt() != lastDate) {
                    lastDate = bill.createAt.dateFmt()
                    items.add(
                        BillPerformanceBookActivity.Item(
                            type = BillPerformanceBookActivity.ItemType.DIVIDE,
                            link = Link<Any>("", lastDate, "")
                        )
                    )
                }
                items.add(
                    BillPerformanceBookActivity.Item(
                        type = BillPerformanceBookActivity.ItemType.BILL,
                        link = Link<Any>(R.mipmap.ticket, "", "", bill)
                    )
                )
            }
        }

        // The whole list is rebuilt from the database and the whole adapter is notified, with no
        // diffing.
        fun reload() {
            loadItems()
            notifyDataSetChanged()
        }

        override fun getItemCount(): Int {
            return items.size
        }

        override fun getItemViewType(position: Int): Int {
            return items[position].type.value
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MessageViewHolder {
            return when (viewType) {
                BillPerformanceBookActivity.ItemType.DIVIDE.value ->
                    BillPerformanceBookActivity.SectionViewHolder(
                        LayoutInflater.from(parent.context)
                            .inflate(R.layout.cell_section, parent, false)
                    )
                BillPerformanceBookActivity.ItemType.BILL.value -> BillPerformanceBookActivity.LinkViewHolder(
                    LayoutInflater.from(parent.context).inflate(R.layout.cell_link, parent, false)
                )
                else -> {
                    // Unknown view types get an empty view.
                    MessageViewHolder(View(this@CommissionToSetListActivity))
                }
            }
        }


        @SuppressLint("SetTextI18n")
        override fun onBindViewHolder(holder: MessageViewHolder, position: Int) {
            val link = items[position].link
            when (holder.itemViewType) {
                BillPerformanceBookActivity.ItemType.DIVIDE.value -> {
                    val vh = holder as BillPerformanceBookActivity.SectionViewHolder
                    vh.titleView.text = link.title
                }
                BillPerformanceBookActivity.ItemType.BILL.value -> {
                    val hd = holder as BillPerformanceBookActivity.LinkViewHolder
                    val bill = link.obj as BillSync.Bill
                    hd.iconView.setImageResource(link.icon!!)
                    // A lookup runs only for positive uids not yet cached. If the DAO returns
                    // null, nothing is stored and the lookup repeats on the next bind.
                    if (users[bill.buyerUid] == null && bill.buyerUid > 0) {
                        CApp.database.userDao().get(bill.buyerUid)?.let {
                            users[bill.buyerUid] = it
                        }

                    }
                    // The walk-in label covers uid 0 or below as well as uids with no stored user.
                    hd.titleView.text = users[bill.buyerUid]?.realName ?: "散客"
                    // Member-card bills get the card label; others use the category name.
                    // `fromValue(...)!!` throws for an unknown `sellTypeId`, as does a null
                    // `payFees`.
                    hd.detailView.text =
                        ((if (bill.memberCardId > 0) "💳 消费" else ShopCate.fromValue(bill.sellTypeId)!!.displayName)
                                + " " + bill.payFees!!.toMoneyString())
                    hd.itemView.setOnClickListener {
                        startActivity(
                            Intent(
                                this@CommissionToSetListActivity, DistributionActivity::class.java
                            ).putExtra("bid", bill.billId),
                            ActivityOptions.makeSceneTransitionAnimation(this@CommissionToSetListActivity)
                                .toBundle()
                        )
                    }
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_recycler)
        title = "业绩与提成"
        intent.putExtra("title", title.toString())
        recycler.layoutManager = LinearLayoutManager(this)
        recycler.adapter = adapter
    }

    /**
     * Reloading on each resume means changes made in `DistributionActivity` show up after
     * returning.
     */
    override fun onResume() {
        super.onResume()
        adapter.reload()
    }

}
