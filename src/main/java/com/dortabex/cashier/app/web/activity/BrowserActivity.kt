/*
 * Shows a web page inside a WebView wrapped in a pull-to-refresh layout. onCreate reads the "url"
 * extra and, if it starts with "http", calls setupRefresh, which calls configureWebView to set up
 * the view, its clients and the script bridge, then loads the page. The url field is shared state:
 * in-view navigation overwrites it, updateHeaderHost reads it to label the refresh header, and the
 * refresh listener falls back to it. A close menu item appears once the page has back history, and
 * selecting it makes the back key leave the screen.
 */
package com.dortabex.cashier.app.web.activity

import android.annotation.SuppressLint
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import com.blankj.utilcode.util.AppUtils
import com.blankj.utilcode.util.LogUtils
import com.scwang.smart.refresh.header.ClassicsHeader
import com.dortabex.cashier.R
import com.dortabex.cashier.application.BaseActivity
import com.dortabex.cashier.utils.DialogUtils
import com.dortabex.cashier.utils.JsBridge
import com.dortabex.cashier.utils.ThemeManager
import kotlinx.android.synthetic.main.activity_browser.*
import java.net.URL

class BrowserActivity : BaseActivity() {
    /**
     * Saved in onCreateOptionsMenu so onPageFinished can add or clear the close item later; it
     * stays null until the system builds the menu.
     */
    private var optionsMenu: Menu? = null
    private var url: String = ""
    /**
     * Only the close item clears this; once it is false, back presses leave the screen instead of
     * stepping through web history.
     */
    private var backEnabled = true

    // 处理后退键被按下事件
    override fun onBackPressed() {
        // For example, after two in-page navigations the first back press returns one page, and
        // only an empty history closes the activity.
        if (browser_web.canGoBack() && backEnabled) {
            browser_web.goBack()
        } else {
            super.onBackPressed()
        }
    }

    // Activity创建时的回调方法
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_browser)
        supportActionBar?.elevation = 5.0f
        intent.putExtra("title", "H5")
        title = "加载中..."

        // 获取传来的链接
        url = intent.getStringExtra("url")
        // Any value not starting with "http" gets a confirm dialog that backs out of the screen
        // instead of a load; "https" also passes this prefix test.
        if (!url.startsWith("http")) {
            DialogUtils.showConfirm(this, "该页面无法查看") { _, _ ->
                onBackPressed()
            }
        } else {
            setupRefresh()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        optionsMenu = menu
        return super.onCreateOptionsMenu(menu)
    }

    override fun onDestroy() {
        super.onDestroy()
        // The WebView must not be used after this call.
        browser_web.destroy()
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {

        return when (item?.itemId) {
            R.id.action_close_icon -> {
                // Clearing the flag first makes the following onBackPressed fall through to super,
                // so the activity closes even when the page could go back.
                backEnabled = false
                onBackPressed()
                return true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onPause() {
        super.onPause()
        // Keeps the WebView's pause and resume state in step with the activity lifecycle.
        browser_web.onPause()
    }

    override fun onResume() {
        super.onResume()
        browser_web.onResume()
    }

    private fun updateHeaderHost() {
        val src = URL(url)
        // Every header state shows the same "provided by host" text, so the text changes only when
        // url changes; these are static fields, so they apply to every ClassicsHeader in the
        // process.
        ClassicsHeader.REFRESH_HEADER_PULLING = "此网页由${src.host}提供"
        ClassicsHeader.REFRESH_HEADER_REFRESHING = "此网页由${src.host}提供"
        ClassicsHeader.REFRESH_HEADER_RELEASE = "此网页由${src.host}提供"
        ClassicsHeader.REFRESH_HEADER_FINISH = "此网页由${src.host}提供"
        ClassicsHeader.REFRESH_HEADER_FAILED = "此网页由${src.host}提供"
    }

    private fun setupRefresh() {
        browser_swipe_refresh_header.setEnableLastTime(false)
        val wt = browser_web
        configureWebView(wt)
        // 刷新支持
        browser_swipe_refresh.setOnRefreshListener {
            // Reloads the page currently shown, or the url field if the WebView has no URL yet.
            browser_web.loadUrl(browser_web.url ?: url)
        }
    }

    @SuppressLint("SetJavaScriptEnabled", "JavascriptInterface")
    private fun configureWebView(webView: WebView) {
        // Remote debugging and the extra file and content access settings apply only to debug
        // builds.
        if (AppUtils.isAppDebug()) {
            WebView.setWebContentsDebuggingEnabled(true)
            webView.settings.apply {
                allowFileAccess = true
                allowContentAccess = true
                allowUniversalAccessFromFileURLs = true
            }
        } // 开发模式，允许webview远程调试

        // 获取版本
        val version = AppUtils.getAppVersionCode()

        // 配置WebView
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        webView.settings.databaseEnabled = true
        webView.settings.domStorageEnabled = true
        webView.settings.setUseWideViewPort(true)
        webView.settings.setLoadWithOverviewMode(true)
        // For example, version code 42 adds " Cashier/42" to the default agent, so pages can
        // detect the app.
        webView.settings.userAgentString = webView.settings.userAgentString + " Cashier/$version"

        val parsedUrl = URL(this.url)
        val urlHost = parsedUrl.host

        // Mixed content is allowed only when the host contains this substring; other hosts keep
        // the default mode.
        if (urlHost.contains("cashier.example")) {
            webView.settings.mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
        }

        // 配置WebViewClient
        webView.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView?, url: String?) {
                if (view != null && view.canGoBack()) {
                    val menu = optionsMenu
                    // The size check means the close item is inflated only once; a null menu fails
                    // the check, so nothing is added before the menu exists.
                    if (menu?.size() == 0) {
                        menuInflater.inflate(R.menu.menu_close, menu)
                        val item = menu.findItem(R.id.action_close_icon)
                        val closeIcon = item?.actionView?.findViewById<ImageView>(R.id.menu_close_icon_btn)
                        closeIcon?.imageTintList = com.fenbenor.extension.getColorStateList(ThemeManager.primaryColor)
                        closeIcon?.setOnClickListener {
                            onOptionsItemSelected(item)
                        }
                    }
                } else {
                    val menu = optionsMenu
                    // A page with no back history removes the close item.
                    menu?.clear()
                }
                super.onPageFinished(view, url)
            }

            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                val scheme = request?.url?.scheme
                when (scheme) {
                    "http", "https" -> {
                        LogUtils.d(webView.canGoBack())
                        url = request!!.url.toString()
                        updateHeaderHost()
                        view?.loadUrl(request.url.toString())
                        return true
                    }
                }
                // Any other scheme is handed to the system with ACTION_VIEW; if no app can handle
                // it, the exception is printed and the page stays open.
                if (request != null) {
                    Intent(Intent.ACTION_VIEW, request.url).apply {
                        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        try {
                            startActivity(this)
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                }
                return true
            }
        }
        // Downloads are opened through ACTION_VIEW on the download URL rather than fetched by the
        // WebView; failures are only printed.
        webView.setDownloadListener { s, _, _, _, _ ->
            // s = download url
            // s1 = http user agent string
            // s2 = content disposition
            // s3 = mimeType
            // l = size of file
            try {
                startActivity(Intent(Intent.ACTION_VIEW).apply {
                    data = Uri.parse(s)
                })
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        // 增加JavaScript接口
        webView.addJavascriptInterface(JsBridge(webView), "gdb")

        // 配置WebChromeClient
        webView.webChromeClient = object : WebChromeClient() {

            override fun onProgressChanged(view: WebView?, newProgress: Int) {
                super.onProgressChanged(view, newProgress)
                // At full progress this ends the refresh animation started by autoRefresh or a
                // pull, and sets the title unless it looks like an address.
                if (newProgress == 100 && view != null) {
                    val webTitle = view.title
                    if (!webTitle.startsWith("http")) {
                        title = view.title
                    }
                    browser_swipe_refresh.finishRefresh()
                }
            }

            override fun onReceivedTitle(view: WebView?, title: String?) {
                super.onReceivedTitle(view, title)
                // A null title or one starting with "http" is ignored, so the bar keeps "加载中..."
                // or the last real title.
                if ((title?.startsWith("http")) == false) {
                    this@BrowserActivity.title = title
                }
            }

        }
        // Sets the header text for the starting host before the first load.
        updateHeaderHost()
        // A drag rate of zero disables pulling up from the bottom.
        browser_swipe_refresh.setFooterMaxDragRate(0.0f)
        // 自动刷新
        browser_swipe_refresh.autoRefresh()

        webView.loadUrl(url)
    }
}
