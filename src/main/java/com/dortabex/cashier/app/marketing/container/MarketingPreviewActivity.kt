/*
 * Shows the web page named by the "url" extra in a WebView inside a pull-to-refresh layout, but
 * only while the shop's basic info is complete. onCreate checks the address and builds the WebView
 * when the shop check passes. Otherwise onResume hides the WebView and shows a dialog that leads
 * to MarketingShopCheckActivity, and it builds the WebView once the user returns with complete
 * info. The url field is shared with PreviewWebViewClient, which rewrites it on each in-app
 * navigation, so refresh and the host notice follow the current page.
 */
package com.dortabex.cashier.app.marketing.container

import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.webkit.JsResult
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.support.v4.content.ContextCompat
import com.dortabex.cashier.application.BaseActivity
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.AppUtils
import com.scwang.smart.refresh.header.ClassicsHeader
import com.dortabex.cashier.R
import com.dortabex.cashier.extension.ColorUtils
import com.dortabex.cashier.extension.launch
import databinding.ActivityMarketingPreviewBinding
import rd.DialogHelper
import com.dortabex.cashier.utils.JsBridge
import helper.Analytics as Router
import java.net.URL

class MarketingPreviewActivity : BaseActivity() {
    lateinit var binding: ActivityMarketingPreviewBinding
    /**
     * Current page address: empty at first, set from the intent in onCreate, and replaced by
     * PreviewWebViewClient on every http/https navigation.
     */
    private var url = ""
    private var canGoBackInWeb = true
    private var webInitialized = false

    /**
     * Puts the current host into every text of the refresh header, so any pull state shows who
     * serves the page. These are class-level fields of ClassicsHeader, so the change is not
     * limited to this screen. URL(url) throws on a malformed address, and both callers only get
     * here with an http-prefixed url.
     */
    private fun setHostNotice() {
        val url = URL(url)
        ClassicsHeader.REFRESH_HEADER_PULLING = "此网页由${url.host}提供"
        ClassicsHeader.REFRESH_HEADER_REFRESHING = "此网页由${url.host}提供"
        ClassicsHeader.REFRESH_HEADER_RELEASE = "此网页由${url.host}提供"
        ClassicsHeader.REFRESH_HEADER_FINISH = "此网页由${url.host}提供"
        ClassicsHeader.REFRESH_HEADER_FAILED = "此网页由${url.host}提供"
    }

    private fun initWebView() {
        // Set first so that onResume, which runs right after onCreate, does not configure and load
        // the page a second time.
        webInitialized = true
        val webView = binding.browserWeb
        intent.putExtra("title", "H5")
        // Hides the last-refresh time line, so only the host notice text shows in the header.
        binding.headerLayout.setEnableLastTime(false)
        // 配置
        configureWebView(webView)
        // 下拉刷新
        binding.refreshLayout.setOnRefreshListener {
            // Reloads whatever url holds now, which after in-page navigation is the latest page,
            // not the one the screen opened with.
            webView.loadUrl(url)
        }
    }

    @SuppressLint("SetJavaScriptEnabled", "JavascriptInterface")
    private fun configureWebView(webView: WebView) {
        // Debug builds only: turns on remote inspection and file and content access for the
        // WebView.
        if (AppUtils.isAppDebug()) {
            WebView.setWebContentsDebuggingEnabled(true)
            webView.settings.apply {
                allowFileAccess = true
                allowContentAccess = true
                allowUniversalAccessFromFileURLs = true
            }
        }
        // The version code is appended to the user agent below, e.g. version 42 gives "...
        // Cashier/42".
        val version = AppUtils.getAppVersionCode()
        webView.settings.javaScriptEnabled = true  // 支持js
        webView.settings.domStorageEnabled = true
        webView.settings.databaseEnabled = true
        webView.settings.domStorageEnabled = true
        webView.settings.useWideViewPort = true
        webView.settings.loadWithOverviewMode = true
        // 混合模式
        webView.settings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
        webView.settings.mediaPlaybackRequiresUserGesture = false
        webView.settings.userAgentString += " Cashier/$version"
        // runCatching swallows a malformed-URL exception, so a bad url only skips the host check
        // instead of breaking the rest of the configuration.
        runCatching {
            val url = URL(url)
            when {
                url.host.contains("mywsy.cn") -> {
                    webView.settings.mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
                }
            }
        }
        // 外链
        webView.webViewClient = PreviewWebViewClient(webView, this)
        // 下载
        webView.setDownloadListener { url, userAgent, contentDisposition, mimetype, contentLength ->
            downloadFile(url, userAgent, contentDisposition, mimetype, contentLength)
        }
        // 桥接
        webView.addJavascriptInterface(JsBridge(webView), "gdb")
        // js弹窗
        webView.webChromeClient = object : WebChromeClient() {
            override fun onJsAlert(
                view: WebView?,
                url: String?,
                message: String?,
                result: JsResult?
            ): Boolean {
                // Shows the message in a native dialog ("-" when null) and cancels the JS result
                // at once, so the page's alert() returns without waiting for the user. Returning
                // true stops WebView from showing its own dialog.
                DialogHelper.alert(this@MarketingPreviewActivity, message ?: "-")
                result?.cancel()
                return true
            }

            override fun onProgressChanged(
                view: WebView?,
                newProgress: Int
            ) {
                super.onProgressChanged(view, newProgress)
                // Stops the refresh spinner once loading reaches 100 percent, whether it was
                // started by autoRefresh or by a pull.
                if (newProgress == 100 && view != null) {
                    binding.refreshLayout.finishRefresh()
                }
            }

            override fun onReceivedTitle(view: WebView?, title: String?) {
                super.onReceivedTitle(view, title)
                if (title.isNullOrBlank()) {
                    return
                }
                // 更新标题
                this@MarketingPreviewActivity.title =
                    if (title.startsWith("http")) "无标题" else title
                // Titles starting with "http" are treated as a bare address: they are shown as 无标题
                // and not tracked.
                if (!title.startsWith("http")) {
                    Router.track(
                        this@MarketingPreviewActivity, mapOf(
                            "标题" to title,
                            "网址" to this@MarketingPreviewActivity.url
                        )
                    )
                }
            }
        }
        // The host notice is set before autoRefresh, so the header shows it from the first refresh
        // state.
        setHostNotice()
        binding.refreshLayout.setHeaderInsetStart(0f)
        binding.refreshLayout.autoRefresh()//第一次进入触发自动刷新
        webView.loadUrl(this.url) // load
    }

    /**
     * Keeps http/https links inside this screen and hands every other scheme to the system. It
     * writes activity.url directly, which is why it takes the activity.
     */
    class PreviewWebViewClient(
        private val webView: WebView,
        private val activity: MarketingPreviewActivity
    ) : WebViewClient() {
        override fun onPageFinished(view: WebView?, url: String?) {
            // 更新标题
            super.onPageFinished(view, url)
            // Falls back to the WebView's own title only when no title is set yet; a null or
            // http-prefixed title becomes 无标题.
            if (activity.title.isNullOrBlank()) {
                LogUtils.i(view?.title)
                activity.title =
                    if (view?.title?.startsWith("http") == true) "无标题" else view?.title
                        ?: "无标题"
            }
        }

        override fun shouldOverrideUrlLoading(view: WebView?, req: WebResourceRequest?): Boolean {
            // 重定向的时候判断一下协议，如果是https和http协议还是ook
            when (req?.url?.scheme) {
                "http", "https", -> {
                    LogUtils.i(webView.canGoBack())
                    // The new address is recorded first, so pull-to-refresh reloads this page and
                    // setHostNotice shows its host.
                    activity.url = req.url.toString()
                    activity.setHostNotice()
                    // Loading the link here and returning true keeps the page in this WebView.
                    view?.loadUrl(req.url.toString())
                    return true
                }

                else -> {
                    // Otherwise allow the OS to handle them such as mailto: schemed URIs
                    if (req != null) {
                        // The intent opens in a new task, and a scheme with no handler is only
                        // logged.
                        val intent = Intent(Intent.ACTION_VIEW, req.url)
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        try {
                            activity.startActivity(intent)
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                    // Returning true even when req is null means WebView never tries to load a
                    // non-web scheme itself.
                    return true
                }
            }
        }
    }

    /**
     * 使用系统方式下载文件
     */
    private fun downloadFile(
        url: String?, userAgent: String?, contentDisposition: String?, mimetype: String?,
        contentLength: Long
    ) {
        LogUtils.i(userAgent, contentDisposition, mimetype, contentLength)
        // The download is handed to whichever app handles a VIEW intent for the URL; the other
        // arguments are only logged.
        val intent = Intent(Intent.ACTION_VIEW)
        intent.data = Uri.parse(url)
        try {
            startActivity(intent)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onBackPressed() {
        // Back steps through the WebView history first and leaves the screen only when there is
        // none.
        if (binding.browserWeb.canGoBack() && canGoBackInWeb) {
            binding.browserWeb.goBack() // goBack()表示返回WebView的上一页面
        } else {
            super.onBackPressed()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMarketingPreviewBinding.inflate(layoutInflater)
        setContentView(binding.root)
        supportActionBar?.elevation = 5f
        intent.putExtra("title", "H5")
        title = "加载中..."
        // !! throws if the icon is missing; the icon replaces the up arrow, so the home button
        // reads as close.
        val drawable = ContextCompat.getDrawable(
            this,
            R.drawable.ic_close_black_24dp
        )!!
        supportActionBar
            ?.setHomeAsUpIndicator(drawable)
        // 加载条网址
        url = intent.getStringExtra("url") ?: ""
        // 判断协议
        if (!url.startsWith("http")) {
            // Any url not starting with http, including the empty default when the extra is
            // absent, gets an alert whose button backs out of the screen.
            DialogHelper.alertThen(this, "该页面无法查看") { _, _ ->
                // 返回
                onBackPressed()
            }
        } else {
            // With incomplete info the WebView stays unconfigured here, and onResume takes over.
            if (!MarketingShopCheckActivity.isShopInfoIncomplete()) {
                initWebView()
            }
            Router.track(this, mapOf("浏览" to url))
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Destroys the WebView after the activity teardown so it frees its resources.
        binding.browserWeb.destroy()
    }

    override fun onPause() {
        super.onPause()
        // Lets the WebView pause page activity while the screen is hidden; onResume below undoes
        // this.
        binding.browserWeb.onPause()
    }

    override fun onResume() {
        super.onResume()
        // The if expression yields the WebView visibility: GONE while the dialog asks for shop
        // info, VISIBLE otherwise. A fresh dialog appears on every resume while info is still
        // incomplete.
        binding.browserWeb.visibility = if (MarketingShopCheckActivity.isShopInfoIncomplete()) {
            val dialog = AlertDialog.Builder(this)
                .setTitle("门店基础信息缺失")
                .setMessage("预览前请先完善门店基础信息！")
                .setPositiveButton("完善") { dialog1: DialogInterface, which: Int ->
                    openShopCheck(
                        dialog1,
                        which
                    )
                }
                .setNegativeButton("取消") { dialog1: DialogInterface, which: Int ->
                    exitOnCancel(
                        dialog1,
                        which
                    )
                }
                .create()
            dialog.show()
            // Buttons exist only after show(), so their colours are set afterwards.
            val positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
            positiveButton.setTextColor(ColorUtils.getColor(R.color.okColor))
            val negativeButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE)
            negativeButton.setTextColor(ColorUtils.getColor(R.color.muted))
            View.GONE
        } else {
            // Covers the case where onCreate skipped initWebView because info was incomplete. The
            // http check matches onCreate's rule, so a bad url never loads.
            if (!webInitialized && url.startsWith("http")) {
                initWebView()
            }
            setResult(Activity.RESULT_OK)
            View.VISIBLE
        }
        binding.browserWeb.onResume()
    }

    private fun exitOnCancel(dialog1: DialogInterface, which: Int) {
        // Cancel leaves through onBackPressed; with no WebView history this finishes the screen.
        onBackPressed()
    }

    private fun openShopCheck(dialog1: DialogInterface, which: Int) {
        // When the user comes back from the form, onResume runs the completeness check again.
        launch(MarketingShopCheckActivity::class.java)
    }
}
