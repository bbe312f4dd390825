/*
 * Shows one employee's bill performance for a one-month window. onCreate reads the start date, the
 * employee and the title from the Intent and attaches the adapter, and every onResume asks the
 * adapter to reload from the local database. loadBills builds a flat list of typed rows (employee
 * header, summary, a date divider for each new day, one row per bill) and sums the totals in the
 * same pass. onBindViewHolder chooses what to show from each row's type, looks up buyers through a
 * cache, and opens DistributionActivity when a bill row is tapped.
 */
package com.dortabex.cashier.app.manage.activity

import android.annotation.SuppressLint
import android.app.ActivityOptions
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.blankj.utilcode.util.SizeUtils
import com.blankj.utilcode.util.LogUtils
import com.fenbenor.data.BillPerformanceSync as BillPerformanceObject
import com.fenbenor.data.ShopRepository
import com.fenbenor.data.UserSync as UserObject
import com.fenbenor.extension.colorOf
import com.fenbenor.extension.colorStateListOf
import com.fenbenor.extension.dateFmt
import com.fenbenor.extension.formatIsoMillis
import com.fenbenor.extension.iso8601
import com.fenbenor.extension.loadCircleImg
import com.fenbenor.extension.toMoneyString
import com.dortabex.cashier.R
import com.dortabex.cashier.app.shop.model.Link
import com.dortabex.cashier.application.BaseActivity
import com.dortabex.cashier.application.CApp
import com.dortabex.cashier.utils.ThemeManager
import kotlinx.android.synthetic.main.activity_recycler.*
import app.adapter.MessageRecyclerAdapter
import app.adapter.MessageViewHolder
import java.math.BigDecimal
import java.util.Calendar
import java.util.Date
import java.util.Locale

class BillPerformanceBookActivity : BaseActivity() {
    /**
     * Replaced in onCreate by the "user" extra; the default instance only keeps the property
     * non-null until then.
     */
    private var user = UserObject.User()
    /**
     * Start of the month window; if the "beginDate" extra is missing its time is set to 0, the
     * epoch.
     */
    private var beginDate = Date()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_recycler)
        beginDate.time = intent.getLongExtra("beginDate", 0)
        // The cast to a non-null type throws if the "user" extra is missing or is not a
        // UserObject.User.
        user = intent.getSerializableExtra("user") as UserObject.User

        this.title = intent.getStringExtra("title")

        recycler.layoutManager = LinearLayoutManager(this)
        // The adapter property is initialised when the activity is constructed, so it already
        // exists here even though it is declared further down.
        recycler.adapter = adapter
    }

    override fun onResume() {
        super.onResume()
        // Each resume rebuilds the rows and totals from the database, so the list reflects data
        // that changed while another screen was in front.
        adapter.loadBills(user.uid, beginDate)
    }

    /**
     * Holds the rows and running totals between loads; loadBills must fill items before the rows
     * can show anything, and the summary row always reads the summary field.
     */
    private val adapter = object:MessageRecyclerAdapter() {
        private val items = mutableListOf<Item>()
        private var performance = BigDecimal.ZERO
        private var memberCardPerformance = BigDecimal.ZERO
        private var commission = BigDecimal.ZERO
        private var summary = ""

        @SuppressLint("SetTextI18n")
        fun loadBills(uid: Int, beginDate: Date) {
            LogUtils.d(uid, beginDate)
            val calendar = Calendar.getInstance(Locale.CHINA)
            calendar.time = beginDate
            LogUtils.d(calendar.time.formatIsoMillis())
            calendar.add(Calendar.MONTH, 1)
            LogUtils.d(calendar.time.formatIsoMillis())
            val endDate = calendar.time
            // Totals are reset because loadBills runs on every resume and would otherwise add to
            // the previous sums.
            performance = BigDecimal.ZERO
            memberCardPerformance = BigDecimal.ZERO
            commission = BigDecimal.ZERO
            items.clear()
            // The header uses the activity's user field, not the uid argument, so both must refer
            // to the same person.
            items.add(Item(ItemType.EMP, Link<Any>(user.headImgUrl, user.realName, "")))
            // This row stores the summary from the previous load (empty the first time), but
            // binding reads the summary field, so the newest totals are shown after
            // notifyDataSetChanged.
            items.add(Item(ItemType.TIP, Link<Any>("", summary, "")))
            val db = CApp.database.billPerformanceDao
            // Throws a NullPointerException if no active shop is set.
            val data = db.queryBillPerformances(ShopRepository.UserManager.getActiveShop()!!.sid, uid, beginDate, endDate)
            LogUtils.d(ShopRepository.UserManager.getActiveShop()!!.sid, uid, beginDate.formatIsoMillis(), endDate.formatIsoMillis())
            LogUtils.d(data.size)
            // A divider is added whenever a bill's date string differs from the one before it, so
            // one day gets a single divider only if the query returns bills sorted by date.
            var lastDate = ""
            for (bill in data) {
                // a divider row starts each new day
                if (bill.createAt.dateFmt() != lastDate) {
                    lastDate = bill.createAt.dateFmt()
                    items.add(Item(ItemType.DIVIDE, Link<Any>("", lastDate, "")))
                }
                items.add(Item(ItemType.BILL, Link<Any>(R.mipmap.ticket, "", "", bill)))
                // bills paid with a member card are summed separately
                if (bill.memberCardId > 0) {
                    memberCardPerformance = memberCardPerformance.plus(bill.performance ?: BigDecimal.ZERO)
                } else {
                    performance = performance.plus(bill.performance ?: BigDecimal.ZERO)
                }
                // Commission is summed for every bill, whether or not a card was used.
                commission = commission.plus(bill.commission ?: BigDecimal.ZERO)
            }
            summary = "业绩共计：${performance.toMoneyString()}\n" +
                    "划卡业绩共计：${memberCardPerformance.toMoneyString()}\n" +
                    "提成共计：${commission.toMoneyString()}"
            notifyDataSetChanged()
            LogUtils.d(summary, beginDate.iso8601(), endDate.iso8601())
        }

        override fun getItemCount(): Int {
            return items.size
        }

        override fun getItemViewType(position: Int): Int {
            return items[position].type.value
        }

        // EMP and BILL rows share the cell_link layout, and TIP and DIVIDE rows share
        // cell_section; any other view type gets a bare View, which no branch of onBindViewHolder
        // fills.
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MessageViewHolder {
            val contentView: View
            when (viewType) {
                ItemType.EMP.value -> {
                    contentView =
                        LayoutInflater.from(parent.context).inflate(R.layout.cell_link, parent, false)
                    return LinkViewHolder(contentView)
                }
                ItemType.TIP.value -> {
                    contentView =
                        LayoutInflater.from(parent.context).inflate(R.layout.cell_section, parent, false)
                    return SectionViewHolder(contentView)
                }
                ItemType.DIVIDE.value -> {
                    contentView =
                        LayoutInflater.from(parent.context).inflate(R.layout.cell_section, parent, false)
                    return SectionViewHolder(contentView)
                }
                ItemType.BILL.value -> {
                    contentView =
                        LayoutInflater.from(parent.context).inflate(R.layout.cell_link, parent, false)
                    return LinkViewHolder(contentView)
                }
            }
            return MessageViewHolder(View(this@BillPerformanceBookActivity))
        }

        // Maps buyer uid to user; only found users are stored, so missing buyers are looked up
        // again on each bind, and the map is never cleared between loads.
        private var cachedUsers = mutableMapOf<Int, UserObject.User>()

        @SuppressLint("SetTextI18n")
        override fun onBindViewHolder(holder: MessageViewHolder, position: Int) {
            val item = items[position]
            val link = item.link
            val viewType = holder.itemViewType
            if (viewType == ItemType.EMP.value) {
                holder as LinkViewHolder
                // EMP and BILL have different view types, so their holders are kept apart when
                // recycled and this 76dp row with a 50dp icon stays on the header.
                holder.linkIconView.visibility = View.GONE
                holder.itemView.layoutParams.height = SizeUtils.dp2px(76f)
                holder.iconView.layoutParams.width = SizeUtils.dp2px(50f)
                holder.iconView.layoutParams.height = SizeUtils.dp2px(50f)
                // An img string longer than 4 characters is loaded as a circular image with
                // main_icon as placeholder; otherwise a non-null icon resource is shown, tinted
                // with the theme's primary colour.
                holder.iconView.visibility =
                    if (link.icon != null || link.img != null) {
                        if ((link.img?.length ?: 0) > 4) {
                            holder.iconView.loadCircleImg(
                                this@BillPerformanceBookActivity,
                                link.img!!,
                                R.drawable.main_icon
                            )
                        } else if (link.icon != null) {
                            holder.iconView.setImageResource(link.icon!!)
                            holder.iconView.imageTintList =
                                colorStateListOf(ThemeManager.getPrimaryColor())
                        }
                        View.VISIBLE
                    } else View.GONE
                holder.titleView.text = link.title
                holder.titleView.textSize = 18f
                holder.detailView.text = ""
            } else if (viewType == ItemType.TIP.value) {
                holder as SectionViewHolder
                // Shows the live summary field rather than the title stored in this row.
                holder.titleView.text = summary
                holder.titleView.setTextColor(colorOf(ThemeManager.getPrimaryColor()))
            } else if (viewType == ItemType.DIVIDE.value) {
                holder as SectionViewHolder
                holder.titleView.text = link.title
            } else if (viewType == ItemType.BILL.value) {
                holder as LinkViewHolder
                // The cast holds because loadBills always puts the BillPerformance into the link
                // of BILL rows.
                val billPerformance = link.obj as BillPerformanceObject.BillPerformance
                //cache user
                if (cachedUsers[billPerformance.buyerUid] == null) {
                    val user = CApp.database.users[billPerformance.buyerUid]
                    if (user != null) {
                        cachedUsers[billPerformance.buyerUid] = user
                    }
                }
                // The bill is read on every bind; the icon takes the primary colour only when the
                // bill exists and isDeleted is true, and the muted colour otherwise, including
                // when no bill is found.
                val bill = CApp.database.bills[billPerformance.bid]
                holder.iconView.setImageResource(link.icon!!)
                holder.iconView.imageTintList =
                    if (bill!=null&&bill.isDeleted){
                        colorStateListOf(ThemeManager.getPrimaryColor())
                    }else{
                        colorStateListOf(R.color.muted)
                    }
                // A buyer who is neither in the cache nor in the database is shown with the fixed
                // walk-in title.
                val title = cachedUsers[billPerformance.buyerUid]?.realName ?: "散客"
                holder.titleView.text = title
                holder.detailView.text =
                    "业绩：${billPerformance.performance?.toMoneyString()} 提成：${billPerformance.commission?.toMoneyString()}"
                // A tap opens DistributionActivity for this bill's bid with a scene transition.
                holder.itemView.setOnClickListener {
                    startActivity(Intent(this@BillPerformanceBookActivity, DistributionActivity::class.java)
                        .putExtra("bid", billPerformance.bid),ActivityOptions.makeSceneTransitionAnimation(this@BillPerformanceBookActivity).toBundle())
                }
            }
        }

    }

    /**
     * Looks up the cell_link views once per holder so binding does not search the tree again.
     */
    class LinkViewHolder(itemView: View):MessageViewHolder(itemView){
        val iconView: ImageView = itemView.findViewById(R.id.cell_link_icon)
        val titleView: TextView = itemView.findViewById(R.id.cell_link_title)
        val detailView: TextView = itemView.findViewById(R.id.cell_link_detail)
        val linkIconView: ImageView = itemView.findViewById(R.id.cell_link_link_icon)
    }
    class SectionViewHolder(itemView: View):MessageViewHolder(itemView){
        val titleView: TextView = itemView.findViewById(R.id.cell_section_title)
    }

    /**
     * Each value is the RecyclerView view type for its row kind, so the values must stay distinct.
     */
    enum class ItemType(val value: Int) {
        EMP(1),
        TIP(2),
        BILL(3),
        DIVIDE(4)
    }

    /**
     * Pairs a row kind with its display data; for BILL rows the link's obj carries the
     * BillPerformance record.
     */
    data class Item(val type: ItemType, val link: Link<*>) {
    }
}
