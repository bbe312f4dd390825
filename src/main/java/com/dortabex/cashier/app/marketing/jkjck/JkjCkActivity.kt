/*
 * Shows the card screen for the current entry in CkRepository, in one of three layouts. onCreate
 * clears ApplymentStore state, registers two event-bus handlers and runs the create action. The
 * create action shows a progress HUD while CkRepository refreshes and, on success, runs the
 * refresh action. The refresh action sets page type and subtitle, then posts a render that picks
 * the layout from the busy flag and whether a merchant exists. Both handlers are dropped in
 * onDestroy.
 */
package com.dortabex.cashier.app.marketing.jkjck

import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.core.view.WindowInsetsControllerCompat
import com.blankj.utilcode.util.LogUtils
import com.kaopiz.kprogresshud.KProgressHUD
import gc.ApplymentStore
import gc.CardItem
import gc.ItemListActivity
import id.Pages
import jc.CardLayout
import kc.AlbumStep
import kc.BaseInfoStep
import kc.CardLogoPage
import kc.CardQrPage
import kc.CkRepository
import kc.EmptyStorePage
import kc.QrStep
import kc.ShareStep
import rd.EventBus

public class JkjCkActivity public constructor() : ItemListActivity() {
    private val onCreateAction: Function1<Bundle?, Unit> =
        f@{
            val progress = KProgressHUD(this@JkjCkActivity).show()
            // The HUD is dismissed whatever the result; on failure nothing is rendered and the
            // previous layout stays.
            CkRepository.refresh refresh@{ success ->
                progress.dismiss()
                if (!success) {
                    return@refresh
                }
                this@JkjCkActivity.onRefreshAction.invoke(null)
            }
            return@f Unit
        }

    private val onRefreshAction: Function1<Bundle?, Unit> =
        f@{
            setPageType(Pages.PageType.JkjCk)
            // The `!!` requires a current entry once refresh has run, and throws if there is none.
            val ck = CkRepository.current()!!
            setSubtitle(ck.title)
            LogUtils.i(this@JkjCkActivity.pageView(), this@JkjCkActivity.bottomView())
            val handler = Handler(Looper.getMainLooper())
            // Rendering is posted to the main looper, so all view and window changes run on the
            // main thread as a later message.
            handler.post(render@ {
                // Menu items from the previous layout are cleared on every render.
                this@JkjCkActivity.menu?.clear()
                val busy = ApplymentStore.isBusy()
                // Not busy and no merchant gives the empty-store page with the action bar hidden;
                // for example busy=false, merchant=null lands here, while busy=true, merchant=null
                // falls to the creation steps below.
                if (!busy && CkRepository.current()?.merchant == null) {
                    this@JkjCkActivity.setTitle("")
                    this@JkjCkActivity.supportActionBar?.hide()
                    WindowInsetsControllerCompat(this@JkjCkActivity.window, this@JkjCkActivity.window.decorView).isAppearanceLightStatusBars = false
                    this@JkjCkActivity.showItems(listOf(EmptyStorePage()))
                    return@render
                }
                // With merchant still null here, the busy flag must be set, so the four creation
                // steps are shown.
                if (CkRepository.current()?.merchant == null) {
                    this@JkjCkActivity.setTitle("创建卡拓全城")
                    this@JkjCkActivity.supportActionBar?.show()
                    WindowInsetsControllerCompat(this@JkjCkActivity.window, this@JkjCkActivity.window.decorView).isAppearanceLightStatusBars = true
                    this@JkjCkActivity.window.statusBarColor = Color.WHITE
                    this@JkjCkActivity.showItems(
                        listOf(
                            BaseInfoStep(),
                            AlbumStep(),
                            QrStep(),
                            ShareStep()
                        )
                    )
                } else {
                    this@JkjCkActivity.setTitle("卡拓全城")
                    this@JkjCkActivity.supportActionBar?.show()
                    WindowInsetsControllerCompat(this@JkjCkActivity.window, this@JkjCkActivity.window.decorView).isAppearanceLightStatusBars = true
                    this@JkjCkActivity.window.statusBarColor = Color.WHITE
                    // The entry is read again because it may have changed between posting and
                    // running; a missing one skips rendering.
                    val currentCk = CkRepository.current() ?: return@render
                    val cardItem =
                        CardItem(
                            CardLayout.Header(
                                currentCk.items.joinToString(transform = CommaJoiner),
                                currentCk.settings.titleColor,
                                currentCk.settings.backgroundColor,
                                currentCk.settings.textColor,
                                "https://worker.shop.example/jkjck/preview/" + currentCk.code,
                                currentCk.settings.backgroundUrl,
                                currentCk.settings.borderColor
                            ),
                            arrayOf(CardLogoPage(), CardQrPage())
                        )
                    this@JkjCkActivity.showItems(listOf(cardItem))
                }
            })
            return@f Unit
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        getSupportActionBar()?.hide()
        // The busy flag is cleared and the store reset before the first load, so the first render
        // starts in the not-busy state.
        ApplymentStore.setBusy(false)
        setTitle("卡拓全城")
        getIntent().putExtra("title", getTitle().toString())
        // A "MarketingActivityRefresh" event re-renders from cached data; a
        // "MarketingActivityCreate" event reloads with the HUD.
        EventBus.register(this, "MarketingActivityRefresh", this.onRefreshAction)
        EventBus.register(this, "MarketingActivityCreate", this.onCreateAction)
        ApplymentStore.reset()
        this.onCreateAction.invoke(null)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Removes both handlers registered in onCreate, so events posted after destruction do not
        // reach this activity.
        EventBus.unregister(this)
    }
}
