package com.dortabex.cashier.app.shop.activity

import android.annotation.SuppressLint
import android.app.ActivityOptions
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.support.design.widget.BottomNavigationView
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentPagerAdapter
import android.support.v4.view.ViewPager
import android.support.v7.app.AppCompatActivity
import android.transition.Slide
import android.view.Gravity
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import app.discover.AccountFragment
import app.discover.DiscoverFragment
import app.discover.MenuFragment
import app.discover.TicketingFragment

import com.blankj.utilcode.util.LogUtils
import com.dortabex.cashier.R
import com.dortabex.cashier.app.cashier.activity.PickMemberActivity
import com.dortabex.cashier.app.main.activity.AccountActivity
import com.dortabex.cashier.app.main.activity.MsgBoxActivity
import com.dortabex.cashier.application.CApp
import com.fenbenor.data.ShopRepository as ShopData
import com.fenbenor.extension.getColor2
import com.fenbenor.extension.getColorStateList
import com.dortabex.cashier.utils.AccountPrefs
import com.dortabex.cashier.utils.BroadcastHelper
import com.dortabex.cashier.utils.InstalledAppCache
import com.dortabex.cashier.utils.NotificationHelper
import com.dortabex.cashier.utils.ThemeManager

import java.util.ArrayList
import java.util.Date

class ShopActivity : AppCompatActivity() {
    private var badgeView: TextView? = null
    private var unreadCount = 0
    private var skipResume = false

    private var currentFragments: List<Fragment> = emptyList()

    private val allFragments: List<Fragment> = listOf(
            TicketingFragment.create(),
            MenuFragment.create(),
            DiscoverFragment.createFragment(),
            AccountFragment.newInstance()
    )

    private var currentNavIds: List<Int> = listOf(R.id.shop_nav_index)

    private val allNavIds: List<Int> = listOf(
            R.id.shop_nav_index,
            R.id.shop_nav_manage,
            R.id.shop_nav_plugin,
            R.id.shop_nav_shop
    )

    private val noPluginNavIds: List<Int> = listOf(
            R.id.shop_nav_index,
            R.id.shop_nav_manage,
            R.id.shop_nav_shop
    )

    @SuppressLint("RtlHardcoded")
    override fun onCreate(savedInstanceState: Bundle?) {
        setTheme(ThemeManager.themeStyle)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_shop)

        // Custom animation
        val slide = Slide(Gravity.RIGHT)
        slide.duration = 300.toLong()
        window.enterTransition = slide

        window.statusBarColor = getColor2(R.color.white)

        supportActionBar?.setBackgroundDrawable(ColorDrawable(getColor2(R.color.white)))
        supportActionBar?.elevation = 0f

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val decor = window.decorView
            decor.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        } else {
            window.statusBarColor = getColor2(ThemeManager.backgroundColor)
        }

        if (ShopData.activeShop == null) {
            InstalledAppCache.restartApp()
            return
        } else {
            title = "首页"
            this.intent.putExtra("title", title.toString())
        }

        CApp.preferences.edit().putBoolean("isNeedSync", true).apply()

        updateNavigation()
        LogUtils.d(currentNavIds)

        findViewById<ViewPager>(R.id.shop_view_pager).adapter = pagerAdapter
        findViewById<ViewPager>(R.id.shop_view_pager).addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) {
                findViewById<BottomNavigationView>(R.id.shop_nav).selectedItemId = currentNavIds[position]
                this@ShopActivity.invalidateOptionsMenu()
            }
        })
        val colorStateList = ColorStateList(
                arrayOf(
                        intArrayOf(-android.R.attr.state_selected),
                        intArrayOf(android.R.attr.state_selected)
                ),
                intArrayOf(
                        getColor2(R.color.text),
                        getColor2(ThemeManager.primaryColor)
                )
        )
        findViewById<BottomNavigationView>(R.id.shop_nav).itemIconTintList = colorStateList
        findViewById<BottomNavigationView>(R.id.shop_nav).itemTextColor = colorStateList

        findViewById<BottomNavigationView>(R.id.shop_nav).setOnNavigationItemSelectedListener(object : BottomNavigationView.OnNavigationItemSelectedListener {
            override fun onNavigationItemSelected(item: MenuItem): Boolean {
                LogUtils.d(item.itemId, currentNavIds, currentFragments.size)
                if (currentNavIds.contains(item.itemId)) findViewById<ViewPager>(R.id.shop_view_pager).currentItem = currentNavIds.indexOf(item.itemId)
                return true
            }
        })

        BroadcastHelper.instance.registerReceiver(
            this,
            BroadcastHelper.BroadcastActions.instance.msgReadAction,
            { _ ->
                // 从数据库读取未读消息数量
                val unreadCount = CApp.database.messageDao().countUnread(Date())
                if (unreadCount > 0) {
                    badgeView?.text = unreadCount.toString()
                    badgeView?.visibility = View.VISIBLE
                } else {
                    badgeView?.visibility = View.GONE
                }
            })

        findViewById<View?>(R.id.action_bar)?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                if (title == "首页") startActivity(
                    Intent(
                        this@ShopActivity,
                        PickMemberActivity::class.java
                    ).putExtra("open", true),
                    ActivityOptions.makeSceneTransitionAnimation(this@ShopActivity).toBundle()
                )
            }
        })

        BroadcastHelper.instance.registerReceiver(
            this,
            BroadcastHelper.BroadcastActions.instance.shopSwapAction,
            { _ ->
                skipResume = true
                Handler().postDelayed({
                    startActivity(
                        Intent(baseContext, ShopActivity::class.java),
                        ActivityOptions.makeSceneTransitionAnimation(this@ShopActivity).toBundle()
                    )
                    this@ShopActivity.onBackPressed()
                }, 300);
            })
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        val accountItem: MenuItem?
        when (findViewById<ViewPager>(R.id.shop_view_pager).currentItem) {
            0 -> {
                menuInflater.inflate(R.menu.menu_shop, menu)
                menu?.findItem(R.id.action_clean)?.isVisible = false
                menu?.findItem(R.id.action_account)?.isVisible = false
                menu?.findItem(R.id.action_theme)?.actionView?.findViewById<ImageView>(R.id.menu_shop_theme)
                    ?.imageTintList = getColorStateList(ThemeManager.alternatePrimaryColor)

                val themeItem = menu?.findItem(R.id.action_theme)
                themeItem?.actionView?.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        onOptionsItemSelected(themeItem)
                    }
                })

                val msgItem = menu?.findItem(R.id.action_msg)
                msgItem?.actionView?.findViewById<ImageView>(R.id.menu_shop_msg)
                    ?.imageTintList = getColorStateList(ThemeManager.primaryColor)
                badgeView = msgItem?.actionView?.findViewById<TextView>(R.id.menu_shop_msg_badge)
                msgItem?.actionView?.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        onOptionsItemSelected(msgItem)
                    }
                })
                
                if (unreadCount > 0) {
                    badgeView?.text = unreadCount.toString()
                    badgeView?.visibility = View.VISIBLE
                } else {
                    badgeView?.visibility = View.GONE
                }
            }

            2 -> {
                val shop = ShopData.activeShop!!
                if (shop.role == 1) {
                    // 不显示任何按钮
                } else {
                    menuInflater.inflate(R.menu.menu_shop, menu)
                    // 隐藏其他按钮
                    menu?.findItem(R.id.action_theme)?.isVisible = false
                    menu?.findItem(R.id.action_msg)?.isVisible = false
                    menu?.findItem(R.id.action_clean)?.isVisible = false
                    // 显示账号按钮
                    accountItem = menu?.findItem(R.id.action_account)
                    val accountButton = accountItem?.actionView?.findViewById<Button>(R.id.menu_shop_account)
                    accountButton?.text = getString(R.string.account)
                    accountButton?.setOnClickListener {
                        // 触发账号菜单项
                        onOptionsItemSelected(accountItem)
                    }
                    if (AccountPrefs.instance.devicePhoneNumber.isEmpty()) {
                        val badge = accountItem?.actionView?.findViewById<TextView>(R.id.menu_shop_account_badge)
                        badge?.visibility = View.VISIBLE
                        badge?.text = " "
                    }
                }
            }

            3 -> {
                menuInflater.inflate(R.menu.menu_shop, menu)
                // 隐藏其他按钮
                menu?.findItem(R.id.action_theme)?.isVisible = false
                menu?.findItem(R.id.action_msg)?.isVisible = false
                menu?.findItem(R.id.action_clean)?.isVisible = false
                // 显示账号按钮
                accountItem = menu?.findItem(R.id.action_account)
                val accountButton = accountItem?.actionView?.findViewById<Button>(R.id.menu_shop_account)
                accountButton?.text = getString(R.string.account)
                accountButton?.setOnClickListener {
                    // 触发账号菜单项
                    onOptionsItemSelected(accountItem)
                }
                if (AccountPrefs.instance.devicePhoneNumber.isEmpty()) {
                    val badge = accountItem?.actionView?.findViewById<TextView>(R.id.menu_shop_account_badge)
                    badge?.visibility = View.VISIBLE
                    badge?.text = " "
                }
            }
        }
        return super.onCreateOptionsMenu(menu)
    }

    override fun onDestroy() {
        super.onDestroy()
        BroadcastHelper.instance.unregisterReceiver(this)
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when (item?.itemId) {
            R.id.action_theme -> {
                ThemeManager.toggleTheme()
                startActivity(
                    Intent(baseContext, ShopActivity::class.java),
                    ActivityOptions.makeSceneTransitionAnimation(this@ShopActivity).toBundle()
                )
                onBackPressed()
            }

            R.id.action_msg -> {
                startActivity(
                    Intent(baseContext, MsgBoxActivity::class.java),
                    ActivityOptions.makeSceneTransitionAnimation(this@ShopActivity).toBundle()
                )
            }

            R.id.action_account -> {
                startActivity(
                    Intent(baseContext, AccountActivity::class.java),
                    ActivityOptions.makeSceneTransitionAnimation(this@ShopActivity).toBundle()
                )
            }

            else -> {
                return super.onOptionsItemSelected(item)
            }
        }
        return true
    }

    @SuppressLint("MissingPermission")
    override fun onResume() {
        super.onResume()
        if (skipResume) return

        // 检查当前店铺
        if (ShopData.activeShop == null) {
            InstalledAppCache.restartApp()
        }

        NotificationHelper.instance.checkNotificationPermission(this)
        
        // 从数据库读取未读消息数量
        unreadCount = CApp.database.messageDao().countUnread(Date())
        
        // 延迟更新角标
        Handler().postDelayed({
            if (unreadCount > 0) {
                badgeView?.text = unreadCount.toString()
                badgeView?.visibility = View.VISIBLE
            } else {
                badgeView?.visibility = View.GONE
            }
        }, 500)
    }

    private fun updateNavigation() {
        LogUtils.d(ShopData.activeShop?.role)
        if (ShopData.activeShop != null && ShopData.activeShop!!.role == 1) {
            if (currentNavIds.size == 3) {
                findViewById<BottomNavigationView>(R.id.shop_nav).menu.clear()
                findViewById<BottomNavigationView>(R.id.shop_nav).inflateMenu(R.menu.menu_shop_nav)
            }
            currentFragments = allFragments
            currentNavIds = allNavIds
        } else {
            findViewById<BottomNavigationView>(R.id.shop_nav).menu.removeItem(R.id.shop_nav_plugin)
            val fragments = ArrayList<Fragment>()
            for (fragment in allFragments) {
                if (fragment.javaClass != DiscoverFragment::class.java) fragments.add(fragment)
            }
            currentFragments = fragments
            currentNavIds = noPluginNavIds
        }
    }

    private val pagerAdapter = object : FragmentPagerAdapter(supportFragmentManager) {
        override fun getCount(): Int {
            return currentFragments.size
        }

        override fun getItem(position: Int): Fragment {
            return currentFragments[position]
        }

        override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
            // 页面不销毁
        }
    }
}
