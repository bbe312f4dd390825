/*
 * Lists the cashiers and shareholders stored for the active shop and opens the add or edit screen
 * for them. onResume calls reloadCashiers on the adapter, which refills its items from the user
 * DAO, so the list also picks up changes made on those screens. Each row shows a round avatar or a
 * sex-based icon, the real name, and a bound or pending status that comes from the device id.
 */
package com.dortabex.cashier.app.setting.activity

import android.content.Intent
import android.os.Bundle
import android.support.v4.app.ActivityOptionsCompat
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import app.ui.ids.ViewIds
import app.bluetooth.printer.MemberCardRenderer
import app.adapter.BaseListAdapter
import com.dortabex.cashier.R
import com.dortabex.cashier.application.BaseActivity
import com.dortabex.cashier.application.CApp
import com.fenbenor.data.ShopRepository
import com.fenbenor.data.UserSync as UserObject
import com.fenbenor.extension.getColor2
import com.fenbenor.extension.loadCircleImg

class CashiersActivity : BaseActivity() {
    private val adapter = CashierListAdapter()
    private fun initView() {
        title = "收银员、股东管理"
        val list = findViewById<ListView>(ViewIds.cashiers_list)
        list.adapter = adapter
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_cashiers)
        initView()
        // Runs after initView, so it stores the title set there rather than the default title.
        intent.putExtra("title", title.toString())
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        addTextMenuButton(menu, "添加")

        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        return when (item?.itemId) {
            R.id.action_text_btn -> {
                // R.id.action_text_btn is the id of the text button added in onCreateOptionsMenu;
                // tapping it opens CashierAddActivity with a scene transition.
                startActivity(Intent(this, CashierAddActivity::class.java), ActivityOptionsCompat.makeSceneTransitionAnimation(this).toBundle())
                return true
            }
            else -> {
                super.onOptionsItemSelected(item)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Reloading here rather than only in onCreate means a cashier added or edited on another
        // screen shows up when the user comes back.
        adapter.reloadCashiers()
    }

    inner class CashierListAdapter : BaseListAdapter() {
        // Loads the users of the active shop, or of shop 0 when none is active
        fun reloadCashiers() {
            // Clearing first keeps repeated resumes from listing the same users twice; a null DAO
            // result leaves the list empty.
            items.clear()
            val shop = ShopRepository.activeShop
            val cashiers = CApp.database.userDao().listUsersBySid(shop?.sid ?: 0)?.toMutableList() ?: mutableListOf()
            items.addAll(cashiers)
            notifyDataSetChanged()
        }

        override fun getView(i: Int, v: View?, vg: ViewGroup): View {
            val item = items[i] as UserObject.User
            // A recycled row view is reused, so every field and the click listener below must be
            // set again on each call, or the row would show the previous user.
            val view = v ?: LayoutInflater.from(vg.context).inflate(R.layout.cell_link, vg, false)
            val detailText = view.findViewById<TextView>(R.id.cell_link_detail)
            val iconImage = view.findViewById<ImageView>(R.id.cell_link_icon)
            // Only a head image URL longer than four characters is loaded; a value of four
            // characters or fewer falls back to the icon for the user's sex.
            if (item.headImgUrl.length > 4) {
                iconImage.loadCircleImg(vg.context, item.headImgUrl, R.mipmap.sex_unkown)
            } else {
                iconImage.setImageResource(MemberCardRenderer.styleForSex(item.sex).icon)
            }

            view.findViewById<TextView>(R.id.cell_link_title).text = item.realName
            // A deviceId longer than ten characters counts as bound and is shown in okColor; an
            // eight-character id, for example, shows the pending text in warnColor.
            detailText.text = "" + if (item.deviceId.length > 10) {
                detailText.setTextColor(getColor2(R.color.okColor))
                "已绑定"
            } else {
                detailText.setTextColor(getColor2(R.color.warnColor))
                "待邀请"
            }
            view.setOnClickListener { openEditor(it, item.uid) }
            return view
        }

        /**
         * Passes the uid as the "uid" extra so that CashierEditActivity can tell which user to
         * edit.
         */
        private fun openEditor(view: View, uid: Int) {
            view.context.startActivity(
                Intent(view.context, CashierEditActivity::class.java).putExtra("uid", uid),
                ActivityOptionsCompat.makeSceneTransitionAnimation(this@CashiersActivity).toBundle()
            )
        }
    }
}
