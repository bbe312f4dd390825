/*
 * Shows one red-pack group activity as a web page inside a pull-to-refresh layout, with buttons to
 * share it to WeChat or delete it. onCreate asks RPGMan.fetchOpenLink for the open activity. An
 * empty id opens RPGroupAddActivity and finishes this screen a second later. Otherwise the id, url
 * and RPG are stored, a progress HUD is shown and initViews wires the views. configureWebView
 * loads rpgUrl and starts an automatic refresh, and RefreshWebChromeClient stops the refresh
 * animation and dismisses the HUD when loading reaches 100 percent.
 */
package com.dortabex.cashier.app.plugin.redPackGroup.activity

import android.annotation.SuppressLint
import android.app.ActivityOptions
import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.Menu
import android.view.MenuItem
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView

import com.blankj.utilcode.util.AppUtils
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.ToastUtils
import com.fenbenor.extension.getColor2
import com.kaopiz.kprogresshud.KProgressHUD
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.scwang.smart.refresh.header.ClassicsHeader
import com.dortabex.cashier.R
import com.dortabex.cashier.application.BaseActivity
import com.dortabex.cashier.utils.DialogUtils
import com.dortabex.cashier.utils.WeChatHelper
import app.plugin.redpackgroup.RedPackGroupManager as RPGMan
import app.plugin.redpackgroup.RedPackGroupManager.CopyWriting
import app.plugin.redpackgroup.RedPackGroupManager.RPG
import app.ui.ids.ViewIds

import java.net.URL
import java.util.ArrayList
import java.util.Date

class PluginRedPackGroupActivity : BaseActivity() {
    /**
     * Placeholder until RPGMan.fetchOpenLink replaces it.
     */
    var rpg = RPG(Date(), 0.0, 0.0, ArrayList(), CopyWriting("", "", ""))
    /**
     * Empty until fetchOpenLink supplies an id; initViews returns at once while it stays empty.
     */
    var rpgId = ""

    /**
     * Null until the activity data arrives; RefreshWebChromeClient dismisses it through a
     * null-safe call when the page finishes loading.
     */
    var hud: KProgressHUD? = null

    /**
     * Replaced by the url from RPGMan.fetchOpenLink. The id is already part of it.
     */
    private var rpgUrl: String = "https://www.shop.example/rpg.html?id="

    // 删除红包拼团
    private fun showDeleteDialog() {
        // show() returns the dialog, which is needed to recolor its buttons; getButton only
        // returns the buttons once the dialog is shown.
        val dialog = AlertDialog.Builder(this)
            .setTitle("警告")
            .setMessage("确定删除本活动吗？")
            .setNegativeButton("取消", null)
            .setPositiveButton("删除") { _, _ ->
                RPGMan.deleteRpg {
                    // Only a result of 0 shows the success dialog and leaves the screen; any other
                    // value leaves the activity open with no message.
                    if (it == 0) {
                        DialogUtils.showSuccessThen(this) {
                            this@PluginRedPackGroupActivity.onBackPressed()
                        }
                    }
                }
            }.show()
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(getColor2(R.color.warnColor))
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(getColor2(R.color.muted))
    }

    private fun initViews() {
        // Views are wired only after fetchOpenLink has supplied an id, so a call before that
        // leaves the screen unwired.
        if (rpgId == "")
            return


        // URL() throws MalformedURLException if rpgUrl is not an absolute URL; its host is shown
        // in every header state below.
        val uri = URL(this.rpgUrl)
        // These are static fields of ClassicsHeader, so the text applies to every ClassicsHeader
        // in the process, not only this screen.
        ClassicsHeader.REFRESH_HEADER_FAILED = "此网页由${uri.host}提供"
        ClassicsHeader.REFRESH_HEADER_FINISH = "此网页由${uri.host}提供"
        ClassicsHeader.REFRESH_HEADER_PULLING = "此网页由${uri.host}提供"
        ClassicsHeader.REFRESH_HEADER_REFRESHING = "此网页由${uri.host}提供"
        ClassicsHeader.REFRESH_HEADER_RELEASE = "此网页由${uri.host}提供"

        findViewById<ImageView>(ViewIds.rpg_share_app)
            .setOnClickListener {
                // The 0 or 1 is passed unchanged by shareRedPack as the last argument of
                // WeChatHelper.shareWebpageFromUrl.
                this.shareRedPack(0)
            }
        findViewById<ImageView>(ViewIds.rpg_share_timeline)
            .setOnClickListener {
                this.shareRedPack(1)
            }


        findViewById<ClassicsHeader>(ViewIds.rpg_refresh_header)
            .setEnableLastTime(false)
        val wv = findViewById<WebView>(ViewIds.rpg_web)
        configureWebView(wv)
        // Pulling down reloads rpgUrl in the same WebView; RefreshWebChromeClient ends the
        // animation at 100 percent progress.
        findViewById<SmartRefreshLayout>(ViewIds.rpg_refresh)
                .setOnRefreshListener {
                    findViewById<WebView>(ViewIds.rpg_web).loadUrl(this.rpgUrl)
                }

    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_rpg)

        setTitle("红包拼团活动")
        // Copies the title set just above into the intent's "title" extra.
        intent.putExtra("title", title.toString())

        // The callback delivers id, url and rpg together; an empty id means there is no activity
        // to show.
        RPGMan.fetchOpenLink { id, url, rpg ->
            if (id == "") {
                startActivity(
                    Intent(this, RPGroupAddActivity::class.java),
                    ActivityOptions.makeSceneTransitionAnimation(this).toBundle()
                )
                // finish() runs 1000 ms after the add screen is started rather than at once.
                Handler().postDelayed({
                    finish()
                }, 1000)
                // Returns from the lambda only; rpgUrl, rpgId and rpg keep their initial values.
                return@fetchOpenLink
            }
            this.rpgUrl = url
            rpgId = id
            this.rpg = rpg

            // The HUD must exist before initViews, because configureWebView starts the load whose
            // completion dismisses it.
            hud = KProgressHUD(this).apply {
                this.show()
            }


            this.initViews()

        }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        // onOptionsItemSelected matches this button by R.id.action_text_btn to open the delete
        // dialog.
        addWarnTextMenuButton(menu, "删除")
        return super.onCreateOptionsMenu(menu)
    }

    override fun onDestroy() {
        super.onDestroy()
        findViewById<WebView>(ViewIds.rpg_web)?.destroy()
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        val id = item?.itemId
        if (id == R.id.action_text_btn) {
            showDeleteDialog()
        }

        return super.onOptionsItemSelected(item)
    }

    override fun onPause() {
        super.onPause()
        // The WebView is paused with the activity and resumed in onResume.
        findViewById<WebView>(ViewIds.rpg_web)?.onPause()
    }

    override fun onResume() {
        super.onResume()
        findViewById<WebView>(ViewIds.rpg_web)?.onResume()
    }

    private fun shareRedPack(i: Int) {
        // Without WeChat installed only a toast is shown and no share is attempted.
        if (WeChatHelper.isWXAppInstalled()) {
            // This local hud shadows the field, so it is dismissed only by the share callback and
            // not by the page load.
            val hud = KProgressHUD(this).apply { show() }
            WeChatHelper.shareWebpageFromUrl(
                this.rpgUrl,
                this@PluginRedPackGroupActivity.rpg.copyWriting.title,
                this@PluginRedPackGroupActivity.rpg.copyWriting.desc,
                this@PluginRedPackGroupActivity.rpg.copyWriting.img,
                i
            ) {
                hud.dismiss()
                LogUtils.d(it)
            }
        } else {
            ToastUtils.showShort("未安装微信App，无法开展活动！")
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun configureWebView(wv: WebView) {
        // 启用WebView调试（仅在调试模式下）
        if (AppUtils.isAppDebug()) {
            // Debug builds only: remote debugging plus file and content access; release builds
            // skip this block.
            WebView.setWebContentsDebuggingEnabled(true)
            wv.settings.apply {
                allowFileAccess = true // 设置是否允许WebView使用File协议
                allowContentAccess = true
                allowUniversalAccessFromFileURLs = true //允许JS读取其他文件
            }
        }

        val versionCode = AppUtils.getAppVersionCode()
        wv.settings.apply {
            javaScriptEnabled = true // 设置是否允许执行JS脚本
            domStorageEnabled = true // 支持localStorage的存储
            databaseEnabled = true // 存储数据库
            domStorageEnabled = true // 不明白这两个有什么区别
            useWideViewPort = true // 页面适应屏幕缩放
            loadWithOverviewMode = true // 页面屏适应屏幕大小
            mediaPlaybackRequiresUserGesture = false // 是否需要手势来播放媒体，如果不需要，则媒体会自动播放。音频和视频播放是否需要用户手势
            // Appends " Cashier/" and the version code to the default User-Agent, e.g. version
            // code 42 gives "... Cashier/42".
            userAgentString += " Cashier/" + versionCode
        }

        wv.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                // http 和 https 链接在当前 WebView 中加载
                if (request?.url?.scheme == "http" || request?.url?.scheme == "https") {
                    // Returning true after loadUrl keeps http and https navigation inside this
                    // WebView.
                    view?.loadUrl(request!!.url.toString())
                    return true
                }
                // 其他协议交给系统处理
                if (request != null) {
                    try {
                        // Other schemes go to ACTION_VIEW. If no app handles them, the exception
                        // is printed and the navigation is still cancelled by returning true.
                        val intent = Intent(Intent.ACTION_VIEW, request.url)
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        this@PluginRedPackGroupActivity.startActivity(intent)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
                return true
            }
        }
        wv.webChromeClient = RefreshWebChromeClient(this, findViewById(ViewIds.rpg_refresh))
        // A footer drag rate of 0 stops pull-up, leaving only pull-down refresh.
        findViewById<SmartRefreshLayout>(ViewIds.rpg_refresh).setFooterMaxDragRate(0f)
        // autoRefresh shows the refresh animation while the first load started below runs.
        findViewById<SmartRefreshLayout>(ViewIds.rpg_refresh).autoRefresh()
        wv.loadUrl(this.rpgUrl)
    }

    /**
     * Keeps the activity to reach its hud field when loading ends.
     */
    private class RefreshWebChromeClient(
        private val activity: PluginRedPackGroupActivity,
        private val refreshLayout: SmartRefreshLayout
    ) : WebChromeClient() {
        override fun onProgressChanged(view: WebView?, newProgress: Int) {
            super.onProgressChanged(view, newProgress)
            // Progress hits 100 at the end of both the first load and each pull refresh, so
            // dismiss is called on the same HUD each time.
            if (newProgress == 100) {
                view?.let {
                    refreshLayout.finishRefresh()
                    activity.hud?.dismiss()
                }
            }
        }
    }


}
