/*
 * Shows a plugin's web page in a WebView inside a pull-to-refresh layout and lets the user enable
 * that plugin. onCreate reads the "url" and "key" intent extras, and only sets up the WebView when
 * the url starts with "http" and the key is not empty. The url field is shared: configureWebView
 * loads it, the WebViewClient overwrites it on each followed http(s) link, and pull-to-refresh
 * reloads its current value. The menu's text button runs enablePlugin, which passes the key to
 * PluginManager and reports back to the calling screen through the activity result.
 */
package com.dortabex.cashier.app.plugin.main

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.app.AppCompatActivity
import android.transition.Slide
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button

import com.blankj.utilcode.util.AppUtils
import com.kaopiz.kprogresshud.KProgressHUD
import com.dortabex.cashier.R
import com.fenbenor.extension.getColor2
import com.dortabex.cashier.utils.DialogUtils
import com.dortabex.cashier.utils.ThemeManager

import kotlinx.android.synthetic.main.activity_plugin_info.*

import java.net.URL

class PluginInfoActivity : AppCompatActivity() {
    /**
     * Current page address: starts as the "url" extra and is replaced on every followed http(s)
     * link, so a refresh reloads the last page reached rather than the first one.
     */
    private var url = ""
    private var pluginKey=""
    private fun initViews(){
        var webview = plugin_info_web
        configureWebView(webview)
        plugin_info_swipe_refresh.setOnRefreshListener {
            plugin_info_web.loadUrl(url)
        }
        plugin_info_swipe_refresh.setColorSchemeColors(
            getColor2(R.color.pink),
            getColor2(R.color.blue)
        )
    }

    override fun onBackPressed() {
        // Back first steps through the WebView's own history and only leaves the activity when
        // there is no earlier page.
        if (plugin_info_web.canGoBack()) {
            plugin_info_web.goBack()
        } else {
            super.onBackPressed()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme is applied before super.onCreate so that everything inflated afterwards uses
        // it.
        setTheme(ThemeManager.themeStyle)
        super.onCreate(savedInstanceState)
        val explode = Slide(android.view.Gravity.BOTTOM)
        explode.setDuration(300)
        window.enterTransition = explode
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        supportActionBar?.setBackgroundDrawable(ColorDrawable(getColor2(R.color.white)))
        // Dark status bar icons need API 23, so older devices instead get the theme background as
        // the status bar colour.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        } else {
            window.statusBarColor = getColor2(ThemeManager.backgroundColor)
        }

        // The layout is set before the extras are checked because initViews and the dialog path
        // both reach the synthetic view properties from this layout.
        setContentView(R.layout.activity_plugin_info)
        url=intent.getStringExtra("url")
        pluginKey=intent.getStringExtra("key")
        if(!url.startsWith("http") || pluginKey==""){
            //打开的不是网址，或缺少插件标识
            DialogUtils.showConfirm(this,"该页面无法查看"){_,_ ->
                onBackPressed()
            }
        }else{
            initViews()
        }

    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_text_btn, menu)
        val item = menu?.findItem(R.id.action_text_btn)
        // The item uses a custom action view, so its button's click is forwarded by hand with the
        // same item; without this, tapping the text would never reach enablePlugin.
        val btn = item?.actionView?.findViewById<Button>(R.id.menu_text_btn)
        btn?.run {
            text = "开启"
            setOnClickListener {
                onOptionsItemSelected(item)
            }
        }
        return super.onCreateOptionsMenu(menu)

    }

    override fun onDestroy() {
        super.onDestroy()
        // The WebView is destroyed only after the activity's own teardown has run.
        plugin_info_web.destroy()
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when(item?.itemId){
            android.R.id.home ->onBackPressed()
            R.id.action_text_btn ->enablePlugin()

        }
        return super.onOptionsItemSelected(item)
    }

    override fun onPause() {
        super.onPause()
        // The WebView is paused and resumed together with the activity.
        plugin_info_web.onPause()
    }

    override fun onResume() {
        super.onResume()
        plugin_info_web.onResume()
    }

    private fun enablePlugin(){
        val progressHud = KProgressHUD(this)
        progressHud.show()
        // Code 0 shows a success dialog, then finishes with RESULT_OK and no data. Any other code
        // sends info back as the "info" extra with RESULT_OK only when it mentions cloud storage;
        // otherwise it is just toasted and the page stays open.
        PluginManager.enablePlugin(pluginKey){code,info->
            progressHud.dismiss()
            if(code==0){
                DialogUtils.showSuccessThen(this){
                    setResult(Activity.RESULT_OK)
                    onBackPressed()
                }
            }else{
                //云存储相关的信息带回上一页
                if(info.contains("云存储")){
                    val result = Intent()
                    result.putExtra("info",info)
                    setResult(Activity.RESULT_OK,result)
                    onBackPressed()
                }else{
                    DialogUtils.showGlobalToast(info)
                }
            }

        }
    }
    @SuppressLint("SetJavaScriptEnabled")
    private fun configureWebView(webView: WebView) {
        val webSettings = webView.settings
        // Content debugging and file and content access are enabled only when AppUtils.isAppDebug() is true.
        if (AppUtils.isAppDebug()) {
            WebView.setWebContentsDebuggingEnabled(true)
            webSettings.allowFileAccess = true
            webSettings.allowContentAccess = true
            webSettings.allowUniversalAccessFromFileURLs = true
        }
        val ver = AppUtils.getAppVersionCode()
        webSettings.javaScriptEnabled = true

        // 开启 DOM storage API 功能
        webSettings.domStorageEnabled = true
        //开启 database storage API 功能
        webSettings.databaseEnabled = true
        //开启 DOM storage API 功能

        webSettings.domStorageEnabled = true

        webSettings.useWideViewPort = true        //设定支持viewport
        webSettings.loadWithOverviewMode = true   // 缩放至屏幕的大小
        //允许自动播放音乐
        webSettings.mediaPlaybackRequiresUserGesture = false
        // Appends the app version code, e.g. " Cashier/42", to the default user agent sent with
        // every request from this WebView.
        webSettings.userAgentString = webSettings.userAgentString +" Cashier/"+ver
        val hostname = URL(url).host
        // Mixed content is allowed only when the starting url's host contains this string; the
        // mode then stays set for every later page.
        if(hostname.contains("shop-service.example")){
            webSettings.mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
        }
        webView.webViewClient = object : WebViewClient() {
            // Returning true for every request stops the WebView from navigating by itself:
            // http/https links are loaded here and recorded in url, and any other scheme goes to
            // the system as ACTION_VIEW, where a missing handler is only logged.
            override fun shouldOverrideUrlLoading(view: WebView?,request: WebResourceRequest?): Boolean {
                val scheme = request?.url?.scheme
                if (scheme == "http" || scheme == "https") {
                    url = request!!.url.toString()
                    view?.loadUrl(request!!.url.toString())
                }
                else if(request!=null){
                    val intent = Intent(Intent.ACTION_VIEW, request.url)
                    // NEW_TASK starts the external app in its own task instead of this activity's.
                    intent.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK)
                    try {
                        startActivity(intent)
                    } catch ( e: Exception) {
                        e.printStackTrace()

                    }
                }
                return true
            }
        }
        val layout = plugin_info_swipe_refresh
        webView.webChromeClient = ProgressChromeClient(this, layout)//设置进度条
        // The spinner is shown before the first load; ProgressChromeClient switches it off when
        // progress reaches 100.
        layout.isRefreshing=true
        webView.loadUrl(url)
    }

    /**
     * Mirrors page state onto the host screen: it clears the refresh spinner when loading
     * completes and copies the page title into the activity title.
     */
    private class ProgressChromeClient internal constructor(
        private val activity: AppCompatActivity,
        private val swipeLayout: SwipeRefreshLayout
    ) : WebChromeClient() {

        override fun onProgressChanged(view: WebView?, newProgress: Int) {
            super.onProgressChanged(view, newProgress)
            if (newProgress == 100 && view != null) {
                // A title starting with "http" is treated as a bare address and not shown, so the
                // activity keeps its previous title.
                if(!view.title.startsWith("http")) {
                    activity.title = view.title
                }
                swipeLayout.isRefreshing=false
            }
        }

        override fun onReceivedTitle(view: WebView?, title: String?) {
            //若网页中有 <Title></Title> 则会在这里获取到它的内容。
            super.onReceivedTitle(view, title)
            // Same rule as on completion: a null title or one starting with "http" leaves the
            // activity title unchanged.
            if(title!=null && !title.startsWith("http")) {
                activity.title = title
            }
        }
    }
}
