/*
 * Hosts the special-offer marketing flow as a StepActivity whose step list follows the current
 * campaign in MarketingRepository. onCreate runs createListener once, which refreshes the
 * repository and, on success, runs refreshListener. The same two lambdas are registered on
 * EventBus so events can trigger them again, and onDestroy drops every registration for this
 * activity. refreshListener sets type and header at once, then posts the menu, title and step list
 * changes to the main looper.
 */
package com.dortabex.cashier.app.marketing.rpg

import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.core.view.WindowInsetsControllerCompat
import com.kaopiz.kprogresshud.KProgressHUD
import com.dortabex.cashier.extension.toImageUrl
import gc.AppState
import gc.PreviewStep
import gc.StepActivity
import id.Feature
import jc.PreviewCard
import mc.AlbumPage
import mc.BaseInfoPage
import mc.InfoPage
import mc.IntroStep
import mc.ItemsPage
import mc.MarketingRepository
import mc.RulePage
import mc.ShareInfoPage
import rd.EventBus

class FRActivity : StepActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = "特价引流"
        intent.putExtra("title", "特价引流")
        supportActionBar?.l()
        AppState.setReady(false)
        createListener(null)
        // This event reruns the screen setup from the repository's current campaign without
        // refreshing the repository first.
        EventBus.register(this, "com.dortabex.cashier.animation") { refreshListener(null) }
        EventBus.register(this, "MarketingActivityRefresh", refreshListener)
        EventBus.register(this, "MarketingActivityCreate", createListener)
        AppState.start()
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.unregister(this)
    }

    private val createListener: (Bundle?) -> Unit = { _: Bundle? ->
        val hud = KProgressHUD(this).p()
        MarketingRepository.refresh { success ->
            hud.i()
            // On failure refreshListener is not run, so the step list stays as it was.
            if (success) refreshListener(null)
        }
    }
    /**
     * With no current campaign the header is empty and the intro or creation steps are shown.
     */
    private val refreshListener: (Bundle?) -> Unit = { _: Bundle? ->
        type = Feature.Type.Fr
        header = MarketingRepository.current()?.title ?: ""

        Handler(Looper.getMainLooper()).post loop@{
            // Cleared on every run so menu entries from an earlier branch do not linger.
            menu?.clear()
            // The intro alone is shown only when both checks hold; a configured app with no
            // campaign name falls through to the creation pages below.
            if (!AppState.isConfigured() && MarketingRepository.current()?.name == null) {
                this@FRActivity.title = ""
                supportActionBar?.l()
                WindowInsetsControllerCompat(window, window.decorView).b(false)
                items = listOf(
                    IntroStep()
                )
                return@loop
            }
            if (MarketingRepository.current()?.name == null) {
                this@FRActivity.title = "创建特价引流"
                supportActionBar?.C()
                WindowInsetsControllerCompat(window, window.decorView).b(true)
                window.statusBarColor = Color.WHITE
                items = listOf(
                    BaseInfoPage(),
                    ItemsPage(),
                    AlbumPage(),
                    ShareInfoPage()
                )
            } else {
                this@FRActivity.title = "特价引流"
                supportActionBar?.C()
                WindowInsetsControllerCompat(window, window.decorView).b(true)
                window.statusBarColor = Color.WHITE
                // current() is read again here, and if it has become null since the name check the
                // step list is left unchanged.
                val c = MarketingRepository.current() ?: return@loop
                // The preview text starts with one comma per configured item. CommaJoiner turns
                // each element into a comma and joinToString's default separator is a comma and a
                // space, so three items give ",, ,, ," before the title and suffix.
                items = listOf(
                    PreviewStep(
                        PreviewCard.PreviewData(
                            c.config.items.joinToString(transform = CommaJoiner) + c.config.title + c.config.suffix,
                            c.config.product.count,
                            c.config.product.unit,
                            c.id,
                            "https://worker.service.example/rpg/preview/${c.slug}",
                            c.config.product.image.toImageUrl(),
                            c.note ?: ""
                        ),
                        pages = arrayOf(InfoPage(), RulePage())
                    )
                )
            }
        }

    }
}
