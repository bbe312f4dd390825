/*
 * Shows the device account screen: a list with a phone-number header, a section title, one card
 * per locally stored shop and a logout button, all built by the inner adapter from the local shop
 * table. The adapter rebuilds its rows when it is created and again on every onResume, so changes
 * made in screens opened from here appear on return. Tapping a card makes that shop active, starts
 * its sync, broadcasts the change and closes the screen; a long press may delete the shop on the
 * server and then in the local table. Phone binding and logout both start with a PhoneAuthHelper
 * SMS request, and logout passes its result to LogoutCallback.
 */
package com.dortabex.cashier.app.main.activity

import android.annotation.SuppressLint
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.Bundle
import android.os.VibrationEffect
import android.os.Vibrator
import android.support.v4.app.ActivityOptionsCompat
import android.support.v4.content.ContextCompat
import android.support.v4.graphics.drawable.DrawableCompat
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.CardView
import android.support.v7.widget.LinearLayoutManager
import android.transition.Slide
import android.view.Gravity
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import app.adapter.MessageRecyclerAdapter
import app.adapter.MessageViewHolder as ViewHolder

import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.SizeUtils
import com.kaopiz.kprogresshud.KProgressHUD
import com.dortabex.cashier.R
import com.dortabex.cashier.app.main.activity.RegFastActivity as ShopAddActivity
import com.dortabex.cashier.app.shop.model.Link
import com.dortabex.cashier.application.CApp
import com.fenbenor.data.ShopRepository
import com.fenbenor.extension.formatDate
import com.fenbenor.extension.getColor2
import com.fenbenor.extension.loadCircleImg
import com.fenbenor.extension.getColorStateList
import com.dortabex.cashier.service.sync.SyncService
import com.dortabex.cashier.utils.AccountPrefs
import com.dortabex.cashier.utils.ApiClient
import com.dortabex.cashier.utils.BroadcastHelper
import com.dortabex.cashier.utils.DialogUtils
import com.dortabex.cashier.utils.PhoneAuthHelper
import com.dortabex.cashier.utils.ThemeManager

import kotlinx.android.synthetic.main.activity_recycler.*

import java.util.ArrayList
import java.util.Date

class AccountActivity : AppCompatActivity() {
    /**
     * Built together with the activity object, so the adapter's init block queries the shop table
     * before onCreate runs.
     */
    private val adapter = AccountListAdapter()
    private inner class AccountListAdapter : MessageRecyclerAdapter() {
        // Rows in display order: the account header first, then the section title, then one row
        // per shop, with the logout button last; with two shops the size is 5.
        private val links = ArrayList<Link<*>>()

        init {
            loadLinks()
        }

        // Clears and rebuilds every row, and also overwrites the shared ShopRepository.shops with
        // the fresh query, so that list and the adapter show the same shops.
        private fun loadLinks() {
            links.clear()
            links.add(
                Link<Any>(
                    R.mipmap.account,
                    AccountPrefs.devicePhoneNumber,
                    "",
                    null as (() -> Unit)?
                )
            )
            // -1 marks the section title row
            links.add(Link<Any>(-1, "", null as (() -> Unit)?))
            // The DAO is read directly on the calling thread, which is the main thread here
            // because init, onResume and the click handlers all call in from the UI.
            ShopRepository.shops = CApp.database.shopDao().listShops()
            ShopRepository.shops.forEach {
                links.add(
                    Link<Any>(
                        img = it.icon,
                        title = it.shopName,
                        detail = it.sid.toString(),
                        obj = it
                    )
                )
            }
            // -2 marks the logout button row
            links.add(Link<Any>(-2, "", null as (() -> Unit)?))
        }

        // Rebuilds the rows and then redraws the whole list with notifyDataSetChanged, with no
        // per-row change notifications.
        fun refresh() {
            loadLinks()
            notifyDataSetChanged()
        }

        override fun getItemCount(): Int {
            return links.size
        }

        // The view type is chosen from each row's icon value: the account mipmap gives 1, the -1
        // and -2 markers give 2 and 3, and any other value gives the shop card type 4.
        override fun getItemViewType(position: Int): Int {
            return when (links[position].icon) {
                R.mipmap.account -> 1
                -1 -> 2
                -2 -> 3
                else -> 4
            }
        }

        // The header and the shop card get typed holders that find their child views once; the
        // section and button rows use a plain ViewHolder and look up their single view while
        // binding, and an unknown type gets an empty View.
        override fun onCreateViewHolder(vp: ViewGroup, viewType: Int): ViewHolder {
            return when (viewType) {
                1 -> {
                    val v = LayoutInflater.from(vp.context)
                        .inflate(R.layout.cell_account_header, vp, false)
                    AccountHeaderHolder(v)
                }
                2 -> {
                    val v = LayoutInflater.from(vp.context)
                        .inflate(R.layout.cell_section, vp, false)
                    ViewHolder(v)
                }
                3 -> {
                    val v = LayoutInflater.from(vp.context)
                        .inflate(R.layout.row_btn, vp, false)
                    ViewHolder(v)
                }
                4 -> {
                    val v = LayoutInflater.from(vp.context)
                        .inflate(R.layout.card_shop, vp, false)
                    ShopCardHolder(v)
                }
                else -> ViewHolder(View(this@AccountActivity))
            }
        }

        @SuppressLint("SetTextI18n")
        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val item = links[position]
            when (holder.itemViewType) {
                1 -> {
                    // This cast holds because onCreateViewHolder creates an AccountHeaderHolder
                    // for every type 1 row.
                    holder as AccountHeaderHolder
                    holder.icon.setImageResource(R.mipmap.account)
                    holder.icon.imageTintList = getColorStateList(R.color.text)
                    // An empty number is the unbound case; it uses the same test as bindPhone, so
                    // the button label matches the dialog that bindPhone opens (register versus
                    // change).
                    holder.title.text = if (AccountPrefs.devicePhoneNumber == "") {
                        "未绑定"
                    } else AccountPrefs.devicePhoneNumber
                    holder.button.text =
                        if (AccountPrefs.devicePhoneNumber == "") "绑定手机号" else "更换手机号"
                    // Listeners are set again on every bind because recycled holders keep whatever
                    // listener the previous bind set.
                    holder.button.setOnClickListener { bindPhone() }
                }
                2 -> {
                    val section = holder.itemView.findViewById<TextView>(R.id.cell_section_title)
                    section.text = "账号下的门店："
                }
                3 -> {
                    val btn = holder.itemView.findViewById<Button>(R.id.row_btn_btn)
                    btn.text = "退出此账号"
                    btn.backgroundTintList = getColorStateList(R.color.warnColor)
                    btn.setOnClickListener {
                        confirmLogout()
                    }
                }
                4 -> {
                    // obj is the Shop that loadLinks stored for this row; type 4 is reached only
                    // for rows whose icon is not one of the three markers.
                    val shop = item.obj as ShopRepository.Shop
                    holder as ShopCardHolder
                    holder.icon.loadCircleImg(holder.itemView.context, item.img ?: "", R.mipmap.cover)
                    // A new rounded background with 4dp corners is built on every bind and filled
                    // with the theme's light color.
                    val badgeBg = GradientDrawable()
                    badgeBg.cornerRadius = SizeUtils.dp2px(4f).toFloat()
                    badgeBg.setColor(getColor2(ThemeManager.lightColor))
                    holder.badge.background = badgeBg
                    // Role 1 is shown as owner. Otherwise the user record for this sid and role
                    // decides: privilege_data 1 means shareholder, anything else or a missing
                    // record means cashier.
                    val role = if (shop.role == 1) {
                        "老板"
                    } else {
                        // Looks up the user for this shop's sid and the shop's own role number.
                        val user =
                            CApp.database.userDao().findUser(shop.sid, shop.role)
                        if ((user?.privilegeData ?: 0) == 1) {
                            "股东"
                        } else {
                            "收银员"
                        }
                    }
                    holder.badge.text = role
                    holder.shopName.text = item.title
                    holder.sidText.text = "SID:${shop.sid}"
                    // An expiration earlier than the current time leaves the text blank; for
                    // example, a shop that expired yesterday shows nothing, and one expiring next
                    // year shows its formatted date.
                    holder.expireText.text = if (shop.expiration.time < Date().time) {
                        ""
                    } else {
                        shop.expiration.formatDate("云存储：yyyy年MM月dd日")
                    }
                    // With no active shop the comparison is against null, so no card is
                    // highlighted.
                    val isActive: Boolean = shop.sid == ShopRepository.activeShop?.sid
                    // Both branches set the background and the icon visibility, so a recycled card
                    // does not keep the highlight from an earlier bind.
                    if (isActive) {
                        (holder.itemView as CardView).setCardBackgroundColor(
                            getColor2(ThemeManager.primaryColor)
                        )
                        holder.rightIcon.imageTintList = getColorStateList(R.color.white)
                        holder.rightIcon.visibility = View.VISIBLE
                    } else {
                        (holder.itemView as CardView).setCardBackgroundColor(
                            getColor2(ThemeManager.backgroundColor)
                        )
                        holder.rightIcon.visibility = View.GONE
                    }
                    holder.itemView.setOnClickListener {
                        switchShop(shop)
                    }
                    // Returning true consumes the long press, so the click listener does not fire
                    // after it.
                    holder.itemView.setOnLongClickListener {
                        confirmDeleteShop(shop)
                        true
                    }
                    // Sets 8dp of horizontal padding and 3dp of vertical padding on every bind.
                    holder.itemView.setPadding(SizeUtils.dp2px(8f), SizeUtils.dp2px(3f), SizeUtils.dp2px(8f), SizeUtils.dp2px(3f))
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme must be set before super.onCreate so that the window and its views are created
        // with it.
        setTheme(ThemeManager.themeStyle)
        super.onCreate(savedInstanceState)
        window.enterTransition = Slide(Gravity.BOTTOM).setDuration(300)
        window.statusBarColor = getColor2(R.color.white)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        supportActionBar?.setBackgroundDrawable(ColorDrawable(getColor2(R.color.white)))
        supportActionBar?.elevation = 0f
        // The light status bar flag, which darkens the status bar icons, exists only from API 23;
        // below that the white bar set above is replaced by the theme background color.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            window.decorView.systemUiVisibility =
                View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        } else {
            window.statusBarColor = getColor2(ThemeManager.backgroundColor)
        }
        setContentView(R.layout.activity_recycler)
        // The close icon replaces the default up arrow and is tinted with the theme's primary
        // color; the !! throws if the drawable cannot be loaded.
        val icon = ContextCompat.getDrawable(this, R.drawable.ic_close_black_24dp)!!
        DrawableCompat.setTintList(icon, getColorStateList(ThemeManager.primaryColor))
        supportActionBar?.setHomeAsUpIndicator(icon)
        title = "账号"
        // Copies the title into this activity's launching intent under "title", so later reads of
        // the intent see it.
        intent.putExtra("title", title.toString())
        recycler.layoutManager = LinearLayoutManager(this)
        recycler.adapter = adapter
    }

    /**
     * A custom action view does not route its clicks through the menu, so its button forwards them
     * to onOptionsItemSelected with the menu item, which reaches the action_text_btn branch.
     */
    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_text_btn, menu)
        val item = menu?.findItem(R.id.action_text_btn)
        val btn = item?.actionView?.findViewById<Button>(R.id.menu_text_btn)
        btn?.text = "添加"
        btn?.setOnClickListener {
            onOptionsItemSelected(item)
        }
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        return when (item?.itemId) {
            android.R.id.home -> {
                onBackPressed()
                true
            }
            R.id.action_text_btn -> {
                // 添加门店
                openAddShop()
                true
            }
            else -> {
                super.onOptionsItemSelected(item)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // This covers returning from the add-shop and phone-verify screens; the first call after
        // onCreate repeats the query the adapter's init already made.
        adapter.refresh()
    }

    /**
     * An empty stored number selects the REG action and the bind title, and any other number
     * selects CHANGE. After the user enters a number, an SMS code is requested, and only on
     * success is PhoneVerifyActivity opened with the number and action as extras.
     */
    private fun bindPhone() {
        val title: String
        val action: PhoneAuthHelper.AuthAction
        if (AccountPrefs.devicePhoneNumber == "") {
            title = "绑定手机号"
            action = PhoneAuthHelper.AuthAction.REG
        } else {
            title = "更换手机号"
            action = PhoneAuthHelper.AuthAction.CHANGE
        }
        DialogUtils.showNumberInputDialog(this, title, "填写11位手机号", "") { pn ->
            PhoneAuthHelper.sendSmsCode(this, action, pn) { success, _ ->
                if (success && !this.isDestroyed) {
                    LogUtils.d(pn, action.value())
                    startActivity(
                        Intent(this, PhoneVerifyActivity::class.java).putExtra("pn", pn)
                            .putExtra("action", action),
                        ActivityOptionsCompat.makeSceneTransitionAnimation(
                            this
                        ).toBundle()
                    )
                }
            }
        }
    }

    /**
     * A progress HUD covers the server delete request and is dismissed before either result branch
     * runs. Code 0 is treated as success: the local row is removed, the shop list is reloaded, the
     * list is redrawn and a success HUD is shown. Any other code shows the returned info in an
     * alert.
     */
    private fun deleteShop(shop: ShopRepository.Shop) {
        val d = KProgressHUD(this)
        d.show()
        ApiClient.delete(
            "shop",
            mapOf("sid" to shop.sid.toString())
        ) { code: Int, info: String, _: Any ->
            d.dismiss()
            if (code == 0) {
                CApp.database.shopDao().deleteShop(shop)
                ShopRepository.shops = CApp.database.shopDao().listShops()
                adapter.refresh()
                DialogUtils.showSuccessHud(this)
            } else {
                DialogUtils.showAlert(this, info)
            }
        }
    }

    /**
     * loadActiveShop runs before refresh because binding highlights the card whose sid matches
     * ShopRepository.activeShop. Sync is then started for the chosen shop, other receivers are
     * told about the switch by broadcast, and the screen closes.
     */
    private fun switchShop(shop: ShopRepository.Shop) {
        ShopRepository.setActiveSid(shop.sid)
        ShopRepository.loadActiveShop()
        adapter.refresh()
        SyncService.start(this, shop)
        BroadcastHelper.sendBroadcast2(BroadcastHelper.BroadcastActions.shopSwapAction, null)
        onBackPressed()
    }

    private fun confirmDeleteShop(shop: ShopRepository.Shop) {
        // The active shop is never offered for deletion.
        if (ShopRepository.activeShop != null && shop.sid == ShopRepository.activeShop?.sid) return
        // The deletion dialog appears only for an expired shop whose role is 1; for any other shop
        // the long press does nothing.
        if (shop.expiration < Date()) {
            if (shop.role == 1) {
                // From API 26 the vibration uses a one-shot VibrationEffect of 500 ms; older
                // versions use the plain 500 ms overload.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    (getSystemService(VIBRATOR_SERVICE) as Vibrator).vibrate(
                        VibrationEffect.createOneShot(
                            500,
                            VibrationEffect.DEFAULT_AMPLITUDE
                        )
                    )
                } else {
                    (getSystemService(VIBRATOR_SERVICE) as Vibrator).vibrate(500)
                }
                val b = AlertDialog.Builder(this)
                b.setTitle("警告")
                b.setMessage("删除后将丢失此店的员工、会员、票据等所有数据！\n易收银官方也无法找回！\n确定删除么？")
                b.setPositiveButton("删除") { _, _ ->
                    deleteShop(shop)
                }
                b.setNegativeButton("取消", null)
                val dialog = b.show()
                // The buttons are recolored only after show(), because AlertDialog returns its
                // buttons only once the dialog exists.
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(getColor2(R.color.warnColor))
                dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(getColor2(R.color.muted))
            }
        }
    }

    /**
     * The HUD stays up until LogoutCallback receives the result of the LOGOUT SMS request for the
     * stored number.
     */
    private fun logout() {
        val d = KProgressHUD(this)
        d.show()
        PhoneAuthHelper.sendSmsCode(
            this,
            PhoneAuthHelper.AuthAction.LOGOUT,
            AccountPrefs.devicePhoneNumber,
            LogoutCallback(d)
        )
    }

    private fun openAddShop() {
        startActivity(
            Intent(this, ShopAddActivity::class.java),
            ActivityOptionsCompat.makeSceneTransitionAnimation(this).toBundle()
        )
    }

    /**
     * Logout is offered only for an 11-digit stored number; any other value leads to a bind
     * prompt. A stored number that is not empty but is not 11 digits long reaches bindPhone with
     * the CHANGE action.
     */
    private fun confirmLogout() {
        if (AccountPrefs.devicePhoneNumber.length == 11) {
            val b = AlertDialog.Builder(this)
            b.setTitle("警告")
            b.setMessage("确定退出登录此设备么？")
            b.setPositiveButton("退出登录") { _, _ ->
                logout()
            }
            b.setNegativeButton("取消", null)
            val dialog = b.show()
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(getColor2(R.color.warnColor))
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(getColor2(R.color.muted))
        } else {
            val b = AlertDialog.Builder(this)
            b.setTitle("提示")
            b.setMessage("必须先绑定手机号才能安全退出，是否绑定？")
            b.setPositiveButton("绑定") { _, _ ->
                bindPhone()
            }
            b.setNegativeButton("取消", null)
            val dialog = b.show()
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(getColor2(R.color.okColor))
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(getColor2(R.color.muted))
        }
    }

    /**
     * Child views are found once when the holder is created, so binding does not search the card's
     * view tree again.
     */
    private class ShopCardHolder(itemView: View) : ViewHolder(itemView) {
        val icon: ImageView = itemView.findViewById(R.id.card_shop_head_icon)
        val badge: TextView = itemView.findViewById(R.id.card_shop_badge)
        val shopName: TextView = itemView.findViewById(R.id.card_shop_shop_name_text)
        val sidText: TextView = itemView.findViewById(R.id.card_shop_sid_text)
        val expireText: TextView = itemView.findViewById(R.id.card_shop_expire_text)
        val rightIcon: ImageView = itemView.findViewById(R.id.card_shop_right_icon)
    }

    /**
     * Holds the header's icon, number text and bind button, found once when the holder is created.
     */
    private class AccountHeaderHolder(itemView: View) : ViewHolder(itemView) {
        val icon: ImageView = itemView.findViewById(R.id.cell_account_header_icon)
        val title: TextView = itemView.findViewById(R.id.cell_account_header_title)
        val button: Button = itemView.findViewById(R.id.cell_account_header_btn)
    }
}
