/*
 * Shows an electronic ticket for the bill whose id arrives in the "tid" intent extra. A WebView
 * loads the ticket page, and a swipe-refresh layout both reloads it and shows a spinner until the
 * chrome client reports full progress. The print button fetches the bill as JSON and hands it to a
 * newly created BluetoothPrinter; a result for request code 2 with RESULT_OK asks that printer to
 * connect to a bonded device. The menu action cancels the bill after confirmation, flags a sync in
 * preferences and closes every listed activity except shop, ticket and boot screens. The WebView
 * follows the activity's pause, resume and destroy.
 */
package com.dortabex.cashier.app.cashier.activity

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.app.AppCompatActivity
import android.view.Menu
import android.view.MenuItem
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.Button

import app.bluetooth.printer.BluetoothPrinter
import app.ui.ids.ViewIds

import com.blankj.utilcode.util.ActivityUtils
import com.blankj.utilcode.util.AppUtils
import com.kaopiz.kprogresshud.KProgressHUD
import com.dortabex.cashier.R
import com.dortabex.cashier.app.main.activity.BootActivity
import com.dortabex.cashier.app.setting.activity.PrinterSettingActivity
import com.dortabex.cashier.app.shop.activity.ShopActivity
import com.dortabex.cashier.application.BaseActivity
import com.dortabex.cashier.application.CApp
import com.dortabex.cashier.utils.ApiClient
import com.dortabex.cashier.utils.DialogUtils
import com.fenbenor.extension.getColor2

import org.json.JSONObject

class TicketActivity : BaseActivity() {

        /**
         * tid is filled in setupViews and builds the "bill/<id>" path in loadTicket; ticketUrl is
         * the page loaded at start and on every refresh.
         */
        private var tid = ""
        private var ticketUrl =""

        /**
         * Holds at most one printer: loadTicket releases the old one before replacing it, and
         * onDestroy releases the last. It stays null until the first print, so the connect call in
         * onActivityResult does nothing before then.
         */
        private var helper = null as BluetoothPrinter?

        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            setContentView(R.layout.activity_ticket)

            title = "加载中..."
            // This local id only gates setup. A missing id or one shorter than 5 characters shows
            // a dialog whose button leaves the screen, and the return skips setupViews. For
            // example, "1234" is rejected and "12345" goes on.
            val tid = intent.getStringExtra("tid")

            if (tid == null || tid.length < 5){
                DialogUtils.showConfirm(this, "无法查看此票据"){_, _ ->
                    this.onBackPressed()
                }
                return
            }

            // Writes a "title" extra back into this activity's own intent, picking the label by
            // the isNew flag. The window title starts as the loading text and is later replaced by
            // the page title.
            intent.putExtra("title", if (intent.getBooleanExtra("isNew", false)) "新电子小票" else "电子小票")
            setupViews()
            if (intent.getBooleanExtra("isNew", false)) {
                finishUnrelatedActivitiesOnLoad()
            }
        }

        override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
            super.onActivityResult(requestCode, resultCode, data)
            when (requestCode) {
                // Only request code 2 with RESULT_OK acts; any other code or result is ignored.
                2 ->
                    when (resultCode) {
                        android.app.Activity.RESULT_OK -> {
                            helper?.connectToBondedDevice()
                        }
                    }
            }
        }

        override fun onCreateOptionsMenu(menu: Menu?): Boolean {
            addTextMenuButton(menu, "撤单")
            return super.onCreateOptionsMenu(menu)
        }

        override fun onOptionsItemSelected(item: MenuItem?): Boolean {
            return when (item?.itemId) {
                R.id.action_text_btn -> {
                    // Only the positive button runs cancelBill. Both buttons are recoloured after
                    // show(), because AlertDialog.getButton returns null before the dialog is
                    // shown.
                    val dialog = AlertDialog.Builder(this)
                            .setTitle("警告")
                            .setMessage("确定将此票撤销掉么？")
                            .setNegativeButton("取消", null)
                            .setPositiveButton("撤单") { _, _ ->
                                cancelBill()
                            }.show()

                    dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(getColor2(R.color.warnColor))
                    dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(getColor2(R.color.muted))
                    return true
                }
                else -> super.onOptionsItemSelected(item)
            }
        }

        override fun onDestroy() {
            super.onDestroy()
            // Destroys the WebView and releases the printer; helper may still be null if nothing
            // was printed.
            findViewById<WebView>(ViewIds.ticket_web).destroy()
            helper?.release()
        }

        override fun onPause() {
            super.onPause()
            findViewById<WebView>(ViewIds.ticket_web).onPause()
        }

        override fun onResume() {
            super.onResume()
            findViewById<WebView>(ViewIds.ticket_web).onResume()
        }

        private fun finishUnrelatedActivities() {
            // Each listed activity whose exact runtime class is not one of the three kept classes
            // gets onBackPressed and then finish. Because the check compares classes exactly,
            // subclasses of those three are closed too.
            for (i in ActivityUtils.getActivityList())
                if (i.javaClass != ShopActivity::class.java &&
                        i.javaClass != TicketActivity::class.java &&
                        i.javaClass != BootActivity::class.java) {
                    i.onBackPressed()
                    i.finish()
                }
        }

        private fun finishUnrelatedActivitiesOnLoad() {
            for (i in ActivityUtils.getActivityList())
                if (i.javaClass != ShopActivity::class.java &&
                        i.javaClass != TicketActivity::class.java &&
                        i.javaClass != BootActivity::class.java) {
                    i.onBackPressed()
                    i.finish()
                }
        }

        private fun cancelBill() {
            val hud = KProgressHUD(this)
            hud.show()
            // Deletes the bill keyed by "uuid" from the intent extra. The progress HUD is
            // dismissed in the callback whatever the outcome.
            ApiClient.instance.delete("bill",
                    mapOf("uuid" to intent.getStringExtra("tid"))) { i, s, _ ->
                hud.dismiss()
                // Status 0 means success: the isNeedSync preference is set to true, unrelated
                // screens are closed, and the screen goes back after the success dialog. Any other
                // status shows the message s.
                if (i == 0) {
                    CApp.preferences.edit().putBoolean("isNeedSync", true).apply()
                    finishUnrelatedActivities()
                    DialogUtils.showSuccessThen(this) {
                        onBackPressed()
                    }
                } else
                    DialogUtils.showAlert(this, s)
            }
        }

        private fun loadTicket() {

            val f = KProgressHUD.create(this)
            f.show()

            // Printing uses freshly fetched bill JSON rather than the page shown in the WebView.
            ApiClient.instance.get("bill/$tid", null) { i, s, p ->
                f.dismiss()
                // A status of 0 with a payload that is not a JSONObject falls to the alert branch
                // as well.
                if (i == 0 && p is JSONObject) {
                    helper?.release()
                    helper = BluetoothPrinter(this)
                    helper?.print(p)
                } else
                    DialogUtils.showAlert(this, s)
            }
        }

        @SuppressLint("SetJavaScriptEnabled")
        private fun configureWebView(wv: WebView) {
            // Debug builds turn on remote WebView debugging plus file, content and universal
            // file-URL access. Release builds set all three access flags to false explicitly.
            if (AppUtils.isAppDebug()) {
                WebView.setWebContentsDebuggingEnabled(true)
                wv.settings.allowFileAccess = true
                wv.settings.allowContentAccess = true
                wv.settings.allowUniversalAccessFromFileURLs = true
            } else {
                wv.settings.allowFileAccess = false
                wv.settings.allowContentAccess = false
                wv.settings.allowUniversalAccessFromFileURLs = false
            }

            val versionCode = AppUtils.getAppVersionCode()

            wv.settings.javaScriptEnabled = true
            wv.settings.domStorageEnabled = true
            wv.settings.databaseEnabled = true
            wv.settings.domStorageEnabled = true
            wv.settings.useWideViewPort = true
            wv.settings.loadWithOverviewMode = true
            // Appends " Cashier/<versionCode>" to the default user agent; version code 42 gives
            // "... Cashier/42".
            wv.settings.userAgentString = wv.settings.userAgentString + " Cashier/$versionCode"
            wv.webChromeClient = TicketActivity.TicketWebChromeClient(this, findViewById(ViewIds.ticket_swipe_refresh) as SwipeRefreshLayout)
            (findViewById(ViewIds.ticket_swipe_refresh) as SwipeRefreshLayout).isRefreshing = true
            wv.loadUrl(ticketUrl)
        }

        private class TicketWebChromeClient(private val activity: AppCompatActivity, private val swipeLayout: SwipeRefreshLayout) : WebChromeClient() {

            override fun onProgressChanged(view: WebView?, newProgress: Int) {
                super.onProgressChanged(view, newProgress)
                // At progress 100 the page title becomes the activity title and the spinner stops.
                // onReceivedTitle may already have set the title earlier; a null title leaves it
                // unchanged.
                if (newProgress == 100 && view != null) {
                    activity.title = view.title
                    swipeLayout.isRefreshing = false
                }
            }

            override fun onReceivedTitle(view: WebView?, title: String?) {
                super.onReceivedTitle(view, title)
                if (title != null)
                    activity.title = title
            }
        }

        private fun setupViews() {
            tid = intent.getStringExtra("tid")
            // The URL is built once from the extra; the refresh listener below reloads this same
            // URL.
            ticketUrl = "https://cashier.example/ticket/${intent.getStringExtra("tid")}"
            configureWebView(findViewById(ViewIds.ticket_web) as WebView)

            (findViewById(ViewIds.ticket_swipe_refresh) as SwipeRefreshLayout).setOnRefreshListener {
                (findViewById(ViewIds.ticket_web) as WebView).loadUrl(ticketUrl)
            }

            (findViewById(ViewIds.ticket_swipe_refresh) as SwipeRefreshLayout).setColorSchemeColors(getColor2(R.color.pink), getColor2(R.color.blue))

            findViewById<Button>(ViewIds.ticket_printer_setting_btn).setOnClickListener {
                // Opens printer settings with a scene transition; the print button is wired
                // separately.
                startActivity(Intent(this, PrinterSettingActivity::class.java), android.app.ActivityOptions.makeSceneTransitionAnimation(this).toBundle())
            }

            findViewById<Button>(ViewIds.ticket_print_btn).setOnClickListener {
                loadTicket()
            }
        }
    }
