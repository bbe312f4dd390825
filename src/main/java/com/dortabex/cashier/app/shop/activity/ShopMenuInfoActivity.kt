/*
 * Shows the web page for the category in ShopMenu.currentMenu and lets the user switch that
 * category on or off from a text button in the action bar. onCreate goes back at once when no
 * current menu is set; otherwise loadMenuPage builds the page URL and configureWebView sets up the
 * WebView and pull-to-refresh, then starts the load. currentUrl is shared state: it is set at
 * load, replaced on each followed http or https link, and reused by pull-to-refresh and
 * applyHostNotice. ProgressChromeClient closes the refresh header when a page reaches 100 percent.
 */
package com.dortabex.cashier.app.shop.activity

import android.annotation.SuppressLint
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.view.Menu
import android.view.MenuItem
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import com.blankj.utilcode.util.AppUtils
import com.blankj.utilcode.util.LogUtils
import com.kaopiz.kprogresshud.KProgressHUD
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.scwang.smart.refresh.layout.api.RefreshLayout
import com.scwang.smart.refresh.layout.listener.OnRefreshListener
import com.scwang.smart.refresh.header.ClassicsHeader
import com.dortabex.cashier.R
import com.dortabex.cashier.app.shop.model.ShopMenu
import com.dortabex.cashier.application.BaseActivity
import com.fenbenor.extension.getColor2
import com.fenbenor.extension.getColorStateList
import com.dortabex.cashier.utils.DialogUtils
import java.net.URL

class ShopMenuInfoActivity : BaseActivity() {

    /**
     * Stays empty until loadMenuPage sets it, and applyHostNotice can only parse it after that.
     */
    private var currentUrl = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_browser)

        // With no current menu the page is never loaded and the activity backs out.
        if (ShopMenu.currentMenu == null) {
            onBackPressed()
        } else {
            loadMenuPage()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        // The button label follows the current state: an enabled menu gets "停用" (disable) with a
        // warning tint, and a disabled one gets "开启" (enable).
        if (ShopMenu.isMenuEnabled(ShopMenu.currentMenu!!)) {
            addTextMenuButton(menu, "停用")
            menu?.findItem(R.id.action_text_btn)?.actionView?.findViewById<Button>(R.id.menu_text_btn)?.setBackgroundTintList(getColorStateList(R.color.warnColor))
        } else {
            addTextMenuButton(menu, "开启")
        }
        return super.onCreateOptionsMenu(menu)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Releases the WebView's resources once the activity itself is torn down.
        findViewById<WebView>(R.id.browser_web).destroy()
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        return when (item?.itemId) {
            R.id.action_text_btn -> {
                LogUtils.d(ShopMenu.isMenuEnabled(ShopMenu.currentMenu!!))

                // The state is read again at tap time. Disabling asks for confirmation first,
                // while enabling runs straight away.
                when (ShopMenu.isMenuEnabled(ShopMenu.currentMenu!!)) {
                    true -> { // 停用
                        val dialog = AlertDialog.Builder(this)
                        dialog.setTitle("提示")
                        dialog.setMessage("停用【${ShopMenu.currentMenu!!.name}】后，开票时将没有这个类型。确定停用么？")
                        dialog.setNegativeButton("取消", null)
                        dialog.setPositiveButton("停用") { _, _ ->
                            val hud = KProgressHUD(this)

                            hud.show()
                            // The HUD is dismissed for every result code, but only code 0 shows
                            // success and leaves the screen. Any other code keeps the page open
                            // with no message.
                            ShopMenu.disableMenuCate { code, result ->
                                hud.dismiss()
                                if (code == 0) {
                                    DialogUtils.showSuccessThen(this) {
                                        onBackPressed()
                                    }
                                }
                            }
                        }
                        // The buttons exist only after show(), so they are tinted here rather than
                        // on the builder.
                        val d = dialog.show()
                        d.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(getColor2(R.color.warnColor))
                        d.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(getColor2(R.color.muted))
                    }
                    else -> { // 开启
                        val hud = KProgressHUD(this)

                        hud.show()
                        // Enabling goes through syncMenuModel and handles its code exactly as the
                        // disable path does.
                        ShopMenu.syncMenuModel { i, s ->
                            hud.dismiss()

                            if (i == 0) {
                                DialogUtils.showSuccessThen(this) {
                                    onBackPressed()
                                }
                            }
                        }
                    }
                }
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }


    override fun onPause() {
        super.onPause()
        // Passes the activity's pause and resume on to the WebView.
        findViewById<WebView>(R.id.browser_web).onPause()
    }

    override fun onResume() {
        super.onResume()
        findViewById<WebView>(R.id.browser_web).onResume()
    }

    // Shows the current page's host in the pull-to-refresh header texts
    private fun applyHostNotice() {
        // URL throws MalformedURLException for an empty or invalid string, so currentUrl must be
        // set before this runs.
        val u = URL(currentUrl)
        ClassicsHeader.REFRESH_HEADER_PULLING = "此网页由${u.host}提供"
        ClassicsHeader.REFRESH_HEADER_REFRESHING = "此网页由${u.host}提供"
        ClassicsHeader.REFRESH_HEADER_RELEASE = "此网页由${u.host}提供"
        ClassicsHeader.REFRESH_HEADER_FINISH = "此网页由${u.host}提供"
        ClassicsHeader.REFRESH_HEADER_FAILED = "此网页由${u.host}提供"
    }

    private fun loadMenuPage() {
        val isEnabled = ShopMenu.isMenuEnabled(ShopMenu.currentMenu!!)

        setTitle("")
        // Puts the title text in the intent's "title" extra, and the text depends on whether the
        // menu is enabled.
        intent.putExtra("title", if (isEnabled) "价目类型" else "开启新价目类型")
        // The page is picked by the category's raw value appended to a fixed prefix.
        currentUrl = "https://shop.example/url/shop_cate_info_${ShopMenu.currentMenu!!.cate.raw}"

        findViewById<ClassicsHeader>(R.id.browser_swipe_refresh_header).setEnableLastTime(false)
        val wv = findViewById<WebView>(R.id.browser_web)
        configureWebView(wv)

        // Pull-to-refresh reloads currentUrl, which may be the last link followed rather than the
        // first page.
        findViewById<SmartRefreshLayout>(R.id.browser_swipe_refresh).setOnRefreshListener(object : OnRefreshListener {
            override fun onRefresh(refreshlayout: RefreshLayout) {
                findViewById<WebView>(R.id.browser_web).loadUrl(currentUrl)
            }
        })
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun configureWebView(v: WebView) {
        val set = v.settings
        // Remote debugging and file or content access are turned on only in debug builds.
        if (AppUtils.isAppDebug()) {
            WebView.setWebContentsDebuggingEnabled(true)
            set.setAllowFileAccess(true)
            set.setAllowContentAccess(true)
            set.setAllowUniversalAccessFromFileURLs(true)
        }
        val version = AppUtils.getAppVersionCode()
        set.javaScriptEnabled = true
        set.domStorageEnabled = true
        set.databaseEnabled = true
        set.domStorageEnabled = true
        // Appends the version code to the user agent, so version 42 adds " Cashier/42".
        set.userAgentString = set.userAgentString + " Cashier/$version"
        set.useWideViewPort = true // 适配移动屏幕
        set.loadWithOverviewMode = true // 适配移动屏幕
        v.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                // http and https links stay in this WebView after updating currentUrl and the
                // header notice. Returning true stops the WebView's own load because loadUrl
                // already started it.
                when (request?.url?.scheme) {
                    "http", "https" -> {
                        currentUrl = request?.url.toString()
                        applyHostNotice()
                        view?.loadUrl(request?.url.toString())
                        return true
                    }
                    else -> {
                        // Other schemes are handed to the system as ACTION_VIEW. If no app handles
                        // one, the exception is printed and ignored.
                        if (request != null) {
                            val intent = Intent(Intent.ACTION_VIEW, request.url)
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            try {
                                startActivity(intent)
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                        }
                        return true
                    }
                }
            }
        }
        val layout = findViewById<SmartRefreshLayout>(R.id.browser_swipe_refresh)
        v.webChromeClient = ProgressChromeClient(layout)

        // Runs after loadMenuPage has set currentUrl, so the URL parses.
        applyHostNotice()
        // A drag rate of 0 means the footer cannot be pulled up.
        findViewById<SmartRefreshLayout>(R.id.browser_swipe_refresh).setFooterMaxDragRate(0f)
        // Shows the refresh header while the first page loads, until ProgressChromeClient finishes
        // it.
        findViewById<SmartRefreshLayout>(R.id.browser_swipe_refresh).autoRefresh()

        v.loadUrl(currentUrl)
    }

    private class ProgressChromeClient(private val refreshLayout: SmartRefreshLayout) : WebChromeClient() {

        override fun onProgressChanged(view: WebView?, newProgress: Int) {
            super.onProgressChanged(view, newProgress)

            // Progress below 100 is ignored. At 100 the header is closed, which can happen more
            // than once per page.
            if (newProgress != 100) {
            } else if (view != null) {
                refreshLayout.finishRefresh()
            }
        }
    }


}
