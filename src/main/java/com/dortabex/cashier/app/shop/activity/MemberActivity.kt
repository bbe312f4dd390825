/*
 * Lists the members of the active shop. initViews attaches MemberListAdapter, shows a member count
 * read from the local database, and wires a search bar whose query reloads the adapter. onResume
 * reloads with the current search text, so the list is refreshed when returning from
 * AddMemberActivity, which the text menu button opens. When fewer than five members are loaded, a
 * button appears that opens BrowserActivity on a balance-import page.
 */
package com.dortabex.cashier.app.shop.activity

import android.annotation.SuppressLint
import android.app.ActivityOptions
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.ActivityOptionsCompat
import android.view.Menu
import android.view.MenuItem
import android.view.View
import com.dortabex.cashier.R
import com.dortabex.cashier.app.manage.activity.AddMemberActivity
import com.dortabex.cashier.app.web.activity.BrowserActivity
import com.dortabex.cashier.application.BaseActivity
import com.dortabex.cashier.application.CApp
import com.fenbenor.data.ShopRepository as ShopData
import app.shop.menu.MemberListAdapter
import app.bluetooth.printer.SearchBarController
import kotlinx.android.synthetic.main.activity_member.*

class MemberActivity : BaseActivity() {
    private val adapter = MemberListAdapter(this)

    @SuppressLint("SetTextI18n")
    private fun initViews() {
        title = "会员"
        member_list.adapter = adapter
        // With no active shop, the count is queried for sid 0.
        val sid = ShopData.activeShop?.sid ?: 0
        val number = CApp.database.memberDao().countUsers(sid,3)
        member_tip.text = "会员总数：$number"
        SearchBarController(this) {
            adapter.loadMembers(it)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_member)
        initViews()
        // This follows initViews so the extra holds the title set there.
        intent.putExtra("title", title.toString())
    }

    /**
     * 创建菜单项目
     */
    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        addTextMenuButton(menu, "添加")
        return super.onCreateOptionsMenu(menu)
    }

    /**
     * 菜单项目点击事件
     */
    override fun onOptionsItemSelected(item: MenuItem?): Boolean = when(item?.itemId){
        R.id.action_text_btn -> {
            // The scene-transition bundle animates the move to AddMemberActivity.
            val bundle = ActivityOptions.makeSceneTransitionAnimation(this).toBundle()
            startActivity(Intent(this,AddMemberActivity::class.java),bundle)
            true
        }
        else -> super.onOptionsItemSelected(item)
    }

    override fun onResume() {
        super.onResume()
        // Reusing the search view's current text keeps the user's filter when the screen comes
        // back into view.
        val query = card_search.query.toString()
        adapter.loadMembers(query)
        // The threshold checks adapter.count as it stands once loadMembers returns, so it reflects
        // the filtered list rather than the total shown in member_tip.
        if (adapter.count<5){
            member_load_btn.text = "申请批量导入会员结余"
            member_load_btn.setOnClickListener {
                startActivity(Intent(this,BrowserActivity::class.java).putExtra("url","https://app.example/url/balance_import"),ActivityOptionsCompat.makeSceneTransitionAnimation(this).toBundle())
            }
            member_load_btn.visibility = View.VISIBLE
        }else{
            member_load_btn.visibility = View.GONE
        }
    }
}
