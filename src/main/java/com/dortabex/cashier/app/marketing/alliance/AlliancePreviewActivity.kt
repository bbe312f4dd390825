/*
 * Shows one banner's web page inside a pull-to-refresh layout, with a rounded label and a close
 * bar underneath. onCreate reads the banner as JSON from the "nb" extra, sets the screen title
 * from its name, configures the WebView and then loads the banner URL. Pulling to refresh reloads
 * the same URL, and the chrome client ends the refresh once progress reaches 100. The close bar,
 * the home arrow and any setup failure all leave through onBackPressed. The WebView's pause,
 * resume and destroy calls follow the activity lifecycle, so binding must already be set when
 * those callbacks run.
 */
package com.dortabex.cashier.app.marketing.alliance

import android.annotation.SuppressLint
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Bundle
import android.transition.Slide
import android.view.Gravity
import android.view.MenuItem
import android.view.View
import android.webkit.JsResult
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.support.v7.app.AppCompatActivity
import android.support.v4.content.ContextCompat
import com.blankj.utilcode.util.AppUtils
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.SizeUtils
import com.dortabex.cashier.R
import com.dortabex.cashier.extension.ColorUtils
import databinding.ActivityAlliancePreviewBinding
import entity.Models.Alliance.Banner
import rd.ApiJson
import rd.DialogHelper
import rd.Theme

class AlliancePreviewActivity : AppCompatActivity() {
    private lateinit var binding: ActivityAlliancePreviewBinding

    /**
     * Must run before loadUrl so the settings and clients apply to the first load. Debug builds
     * also allow remote debugging and file or content access. The user agent gets the app version
     * code appended: for version code 42 it ends with " Cashier/42".
     */
    @SuppressLint("SetJavaScriptEnabled", "JavascriptInterface")
    private fun configureWebView(webView: WebView) {
        if (AppUtils.isAppDebug()) {
            WebView.setWebContentsDebuggingEnabled(true)
            webView.settings.allowFileAccess = true
            webView.settings.allowContentAccess = true
            webView.settings.allowUniversalAccessFromFileURLs = true
        }
        val ver = AppUtils.getAppVersionCode()
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        webView.settings.databaseEnabled = true
        webView.settings.domStorageEnabled = true
        webView.settings.useWideViewPort = true
        webView.settings.loadWithOverviewMode = true
        webView.settings.mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
        webView.settings.mediaPlaybackRequiresUserGesture = false
        webView.settings.userAgentString += " Cashier/${ver}"
        // Hands downloads to whatever app handles ACTION_VIEW for the URL. If no app can handle
        // it, the error is only logged and the page stays open.
        webView.setDownloadListener { url, userAgent, contentDisposition, mimeType, contentLength ->
            LogUtils.i(userAgent, contentDisposition, mimeType, contentLength)
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            try {
                startActivity(intent)
            } catch (e: ActivityNotFoundException) {
                LogUtils.e(e)
            }
        }
        webView.webChromeClient = object : WebChromeClient() {

            // Shows the alert text in the app's own dialog, or "-" when the text is null.
            // Cancelling the JsResult lets the page script continue. Returning true stops the
            // WebView from showing its default dialog.
            override fun onJsAlert(
                view: WebView?,
                url: String?,
                message: String?,
                result: JsResult?
            ): Boolean {
                DialogHelper.showMessage(this@AlliancePreviewActivity, message ?: "-")
                result?.cancel()
                return true
            }

            override fun onProgressChanged(view: WebView?, newProgress: Int) {
                super.onProgressChanged(view, newProgress)
                // This ends the refresh indicator for the first load and for every pull-to-refresh
                // reload.
                if (newProgress == 100 && view != null) {
                    binding.refreshLayout.finishRefresh()
                }
            }
        }
    }

    override fun onBackPressed() {
        // Hides the web content before the default back handling finishes the activity.
        binding.activityAlliancePreviewWeb.visibility = View.GONE
        super.onBackPressed()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme has to be set before super.onCreate so the views created afterwards use it.
        setTheme(Theme.getThemeRes())
        super.onCreate(savedInstanceState)
        window.enterTransition = Slide(Gravity.BOTTOM).setDuration(300)
        window.statusBarColor = ColorUtils.getColor(R.color.white)

        // 设置ActionBar
        this.supportActionBar?.setDisplayHomeAsUpEnabled(true)
        this.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        this.supportActionBar?.setBackgroundDrawable(ColorDrawable(ColorUtils.getColor(R.color.white)))
        this.supportActionBar?.elevation = 0f

        // The !! throws if the drawable is missing. This line is outside the try below, so the
        // back-out path does not handle it.
        val upArrow =
            ContextCompat.getDrawable(this, R.drawable.ic_close_black_24dp)!!
        // Replaces the up arrow with a close icon; a tap on it reaches onOptionsItemSelected as
        // android.R.id.home.
        supportActionBar?.setHomeAsUpIndicator(upArrow)

        // Inflated before the try so that onPause, onResume and onDestroy can use binding even if
        // setup fails.
        binding = ActivityAlliancePreviewBinding.inflate(layoutInflater)
        setContentView(binding.root)
        this.title = "载入中..."

        // The added extra goes onto the activity's own intent, which is the same intent handed
        // back with setResult on close.
        this.intent.putExtra("title", "商圈拓客同盟浏览")

        try {
            // A missing "nb" extra is parsed as "{}". Any parse exception falls into the catch
            // below, which closes the screen.
            val banner =
                ApiJson.fromJson<Banner>(
                    Banner.type,
                    intent.getStringExtra("nb") ?: "{}"
                )
            LogUtils.i(banner)
            // For a banner named "X" the title becomes "X活动".
            this.title= banner.name+"活动"

            // Rounded 16dp background filled with the theme's primary color and edged with a 2dp
            // white stroke.
            val dr = GradientDrawable().apply {
                cornerRadius = SizeUtils.dp2px(16f).toFloat()
                setColor(ColorUtils.getColorStateList(Theme.getPrimaryColorRes()))
                setStroke(
                    SizeUtils.dp2px(2f),
                    ColorUtils.getColorStateList(R.color.white)
                )
            }
            binding.titleView.background = dr
            binding.titleView.text = banner.label
            binding.titleView.elevation = 10.0f

            configureWebView(binding.activityAlliancePreviewWeb)
            binding.activityAlliancePreviewWeb.loadUrl(banner.url)

            // Uses the primary color when the banner is enabled and gray otherwise. The bar stays
            // clickable in both cases.
            binding.closeView.background =
                ColorDrawable(
                    if (banner.enabled) ColorUtils.getColor(Theme.getPrimaryColorRes()) else ColorUtils.getColor(
                        R.color.gray
                    )
                )
            binding.closeView.isClickable = true
            binding.closeView.setOnClickListener {
                setResult(RESULT_OK, intent)
                onBackPressed()
            }
            binding.refreshLayout.setDragRate(0f)
            binding.refreshLayout.setOnRefreshListener {
                binding.activityAlliancePreviewWeb.loadUrl(banner.url)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            onBackPressed()
        }
    }

    /**
     * The WebView is destroyed after the activity's own teardown.
     */
    override fun onDestroy() {
        super.onDestroy()
        binding.activityAlliancePreviewWeb.destroy()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                this.onBackPressed()
                return true
            }

            else -> return super.onOptionsItemSelected(item)
        }
    }

    override fun onPause() {
        super.onPause()
        binding.activityAlliancePreviewWeb.onPause()
    }

    override fun onResume() {
        super.onResume()
        binding.activityAlliancePreviewWeb.onResume()
    }
}
