/*
 * Lists the current shop's members in a searchable list. Tapping a member stores a Bill for them
 * with ShopData.setAlbum and opens the repayment, member record or purchase-type screen.
 * MemberListAdapter rebuilds its rows on each filterMembers call: one card row (view type 1) per
 * matching user, then a footer row (type 2) with the shop's member count. onCreate (empty key),
 * every search text change and onResume (with lastKey) all go through that same call. Leaving with
 * Back clears the stored album.
 */
package com.dortabex.cashier.app.cashier.activity

import android.annotation.SuppressLint
import android.app.ActivityOptions
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.CardView
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.SearchView
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.TextView

import app.adapter.MessageRecyclerAdapter
import app.adapter.MessageViewHolder
import app.bluetooth.printer.MemberCardRenderer
import app.buy.bill.Bill

import com.blankj.utilcode.util.SizeUtils
import com.blankj.utilcode.util.LogUtils
import com.dortabex.cashier.R
import com.dortabex.cashier.app.manage.activity.AddMemberActivity
import com.dortabex.cashier.app.shop.model.Link
import com.dortabex.cashier.app.shop.model.ShopRole
import com.dortabex.cashier.application.BaseActivity
import com.dortabex.cashier.application.CApp
import com.fenbenor.data.ShopRepository as ShopData
import com.fenbenor.data.UserSync.User
import com.fenbenor.extension.getColor2
import com.dortabex.cashier.utils.ThemeManager

import kotlinx.android.synthetic.main.activity_recycler.*

import java.util.Calendar
import java.util.Locale

class PickMemberActivity : BaseActivity() {
    override fun onBackPressed() {
        super.onBackPressed()
        // Clears the same album slot that openMember fills, after the default Back handling has
        // run.
        ShopData.setAlbum(null)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_recycler)
        title = "会员"
        intent.putExtra("title", title.toString())
        recycler.layoutManager = LinearLayoutManager(this)


        // adapter is a property built when the activity is constructed, so it already exists here
        // even though it is declared further down.
        recycler.adapter = adapter
        adapter.filterMembers("")
    }


    /**
     * Each row is a Link whose icon doubles as its view type, and whose obj carries the User for
     * card rows.
     */
    private inner class MemberListAdapter : MessageRecyclerAdapter() {
        private val items: MutableList<Link<Any>> = mutableListOf()
        /**
         * Read once, when the adapter is created. If it is null, filterMembers returns right after
         * clearing items, so no rows are added, not even the footer.
         */
        private val shop = ShopData.currentShop()
        /**
         * Remembers the latest query so onResume can run the same search again.
         */
        var lastKey: String = ""
        fun filterMembers(key: String) {
            lastKey = key
            items.clear()
            val shopData = shop ?: return
            // Shop role 1 sees every match, other roles only the first six
            if (shopData.role == 1) {
                for (u in CApp.database.userDao().search(shopData.sid, key)) {
                    items.add(Link(1, u.phoneNumber, u.realName, u))
                }
            } else {
                // The full search result is fetched and only indices 0 to 5 are kept. For example,
                // 10 matches give six card rows.
                CApp.database.userDao().search(shopData.sid, key).forEachIndexed { index, user ->
                    if (index < 6)
                        items.add(Link(1, user.phoneNumber, user.realName, user))
                }
            }
            // The footer counts members by ShopRole.Member.raw and ignores the key, so it shows
            // the shop's total even while a search is active.
            items.add(Link(2, "本店共有：${CApp.database.userDao().countByRole(shopData.sid, ShopRole.Member.raw)}位会员", "", null))
            notifyDataSetChanged()
        }

        override fun getItemCount(): Int {
            return items.size
        }

        override fun getItemViewType(position: Int): Int {
            // A null icon falls back to 0, the plain section layout.
            return items[position].icon ?: 0
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MessageViewHolder {
            return when (viewType) {
                0 -> {
                    MessageViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.cell_section, parent, false))
                }
                1 -> {
                    MessageViewHolder(
                        LayoutInflater.from(parent.context).inflate(
                            R.layout.card_member_4_ticketing,
                            parent,
                            false
                        )
                    )
                }
                2 -> {
                    MessageViewHolder(
                        LayoutInflater.from(parent.context).inflate(R.layout.cell_section_2, parent, false)
                    )
                }
                else -> {
                    // Unknown view types get an empty View, so binding them does nothing.
                    MessageViewHolder(View(parent.context))
                }
            }
        }

        @SuppressLint("SetTextI18n")
        override fun onBindViewHolder(vh: MessageViewHolder, position: Int) {
            val item = items[position]
            when (vh.itemViewType) {
                0 -> {

                }
                2 -> {
                    vh.itemView.findViewById<TextView>(R.id.cell_section_2_title).text = item.title
                }
                1 -> {
                    // Rows whose obj is not a User are left as bound by default.
                    val user = item.obj as? User ?: return
                    val cardView = vh.itemView.findViewById<CardView>(R.id.card_member)
                    MemberCardRenderer.bindMemberInfo(cardView, user)
                    val phoneText = cardView.findViewById<TextView>(R.id.card_member_phone_text)
                    // The Calendar first yields the current time, then is set to lastBuyTime, so
                    // one instance gives both timestamps.
                    val currentTime = Calendar.getInstance(Locale.CHINA)
                    val currentTimeTimeStamp = currentTime.timeInMillis
                    currentTime.time = user.lastBuyTime
                    val lastBuyTimeTimeStamp = currentTime.timeInMillis
                    val dayLong = currentTimeTimeStamp - lastBuyTimeTimeStamp
                    // Integer division by 86,400,000 ms truncates toward zero. For example, 36
                    // hours since the last purchase shows 1 day.
                    val day = dayLong / (60 * 60 * 24 * 1000)
                    // Appends the day count to the text bindMemberInfo left in the phone view,
                    // e.g. "<phone> 【3天】".
                    phoneText.text = "${phoneText.text} 【${day}天】"
                    LogUtils.d(currentTimeTimeStamp, lastBuyTimeTimeStamp, day, user.realName)
                    cardView.cardElevation = SizeUtils.dp2px(2F).toFloat()
                    vh.itemView.setOnClickListener {
                        // The card view is passed as the shared element for the transition in
                        // openMember.
                        openMember(cardView, (item.obj as User))
                    }
                }
            }
        }
    }

    /**
     * Must be an inner-class instance, because MemberListAdapter calls the activity's openMember.
     */
    private val adapter = MemberListAdapter()

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_pick_member, menu)
        val searchItem = menu?.findItem(R.id.action_search)
        val searchView = searchItem?.actionView as? SearchView
        if (searchView != null) {
            setupSearch(searchView)
        }
        // Tints the add icon with the theme's primary color.
        menu?.findItem(R.id.action_add)?.icon?.setTint(ThemeManager.primaryColor.getColor2())
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        return when (item?.itemId) {
            R.id.action_add -> {
                val options = ActivityOptions.makeSceneTransitionAnimation(this)
                startActivity(Intent(this, AddMemberActivity::class.java), options.toBundle())
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onResume() {
        super.onResume()
        // This searches again with the last search text, so newly added members appear.
        adapter.filterMembers(adapter.lastKey)
    }

    private fun setupSearch(searchView: SearchView) {
        // Passing the "open" extra as true shows the search box already expanded; otherwise it
        // starts as an icon.
        searchView.isIconified = !intent.getBooleanExtra("open", false)
        searchView.imeOptions = EditorInfo.IME_ACTION_SEARCH
        searchView.queryHint = getString(R.string.search)
        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            // Submitting does nothing extra, because filtering already happens on every text
            // change.
            override fun onQueryTextSubmit(query: String?): Boolean = false
            override fun onQueryTextChange(query: String?): Boolean {
                LogUtils.d(query)
                if (query != null)
                    adapter.filterMembers(query)
                // Reports the change as handled only when there was text to filter with.
                return query != null
            }
        })
    }

    /**
     * Routing checks arrears first. For example, uid 5 with arrears 12.5 goes to
     * RepaymentActivity, uid 5 with no arrears goes to MemberRecordActivity, and uid 0 goes to
     * ChooseBuyTypeActivity. A null arrears counts as 0.
     */
    private fun openMember(view: View, user: User) {
        // Stored before any branch, so it is set whichever screen opens.
        ShopData.setAlbum(Bill(user))
        if ((user.arrears?.toDouble() ?: 0.0) > 0) {
            val opt = ActivityOptions.makeSceneTransitionAnimation(this, view, "member")
            startActivity(Intent(this@PickMemberActivity, RepaymentActivity::class.java), opt.toBundle())
        } else {
            // Only members with a positive uid and no debt reach the record screen.
            if (user.uid > 0) {
                val opt = ActivityOptions.makeSceneTransitionAnimation(this, view, "member")
                startActivity(
                    Intent(
                        this,
                        MemberRecordActivity::class.java
                    ), opt.toBundle()
                )
            } else {
                // Every branch uses the same "member" shared-element name with the tapped card.
                val opt = ActivityOptions.makeSceneTransitionAnimation(this, view, "member")
                startActivity(
                    Intent(
                        this,
                        ChooseBuyTypeActivity::class.java
                    ), opt.toBundle()
                )
            }

        }
    }
}
