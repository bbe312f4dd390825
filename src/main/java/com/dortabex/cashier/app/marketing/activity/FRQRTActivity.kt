/*
 * Shows the profit-sharing thousand-person group as an item list built from RPGHelper data, loaded
 * with the flag true. onCreate clears the list and shows a progress HUD while loading. When the
 * load returns index 0, it stores RPGHelper.current() in record and renders it; any other index
 * leaves the screen. showItems shows a single notice item when FRNoticeItem is enabled, the cached
 * one-item dated list when the record has a date, or else the cached four-step list. Observers
 * exist only between onResume and onPause: a step change reloads and replaces record, and an
 * update re-renders record.
 */
package com.dortabex.cashier.app.marketing.activity

import android.os.Bundle
import com.blankj.utilcode.util.LogUtils
import com.kaopiz.kprogresshud.KProgressHUD
import lib.cashier.core.feature.marketing.item.FRDatedItem
import lib.cashier.core.feature.marketing.item.FRNoticeItem
import lib.cashier.core.feature.marketing.item.FRRecommendItem
import lib.cashier.core.feature.marketing.item.FRStepFourItem
import lib.cashier.core.feature.marketing.item.FRStepThreeItem
import lib.cashier.core.feature.marketing.item.FRStepTwoItem
import lib.cashier.core.feature.marketing.item.MarketingItem
import lib.cashier.core.feature.marketing.rpg.RPGHelper
import lib.cashier.core.feature.marketing.rpg.RPGRecord
import lib.cashier.core.util.NotificationCenter

class FRQRTActivity : ItemListActivity() {
    /**
     * Set by the load in onCreate and by each step-change reload; null until a load returns index 0.
     */
    private var record: RPGRecord? = null

    private fun showItems(record: RPGRecord) {
        LogUtils.d(record.date())
        // A dated record shows a single item; otherwise the step list opens at the current step
        val items = if (FRNoticeItem.isEnabled())
            (FRNoticeItem().apply {
                this.bind(record.info().content())
            })
                .let { listOf(it) }
        else (if (record.date() != null) getAlternateItems() else getDefaultItems())
        // The start position is record.currentStep() whenever the date is null, and 0 otherwise.
        this.setItems(items, if (record.date() == null) record.currentStep() else 0)
    }

    private var defaultItems: List<MarketingItem> = listOf()
    /**
     * Builds the four step items on first use and returns that same list on later calls, so
     * re-renders reuse the same item instances.
     */
    private fun getDefaultItems(): List<MarketingItem> {
        if (defaultItems.isEmpty()) {
            defaultItems = listOf(
                FRRecommendItem(),
                FRStepTwoItem(),
                FRStepThreeItem(),
                FRStepFourItem()
            )
        }
        return defaultItems

    }

    private var alternateItems: List<MarketingItem> = listOf()
    private fun getAlternateItems(): List<MarketingItem> {
        if (alternateItems.isEmpty()) {
            alternateItems = listOf(
                FRDatedItem()
            )
        }
        return alternateItems
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        title = "分润千人团"
        // The title is also written into the intent extras under the key "title".
        intent.putExtra("title", "$title")
        this.setItems(listOf(), 0)

        val progressDialog = KProgressHUD(this)
        progressDialog.show()
        RPGHelper.load(this.host(), true) { index, error ->
            progressDialog.dismiss()
            // A non-zero index closes the screen through onBackPressed; with index 0 but no
            // current record, the list stays empty.
            if (index == 0) {
                this.record = RPGHelper.current()
                record?.let {
                    showItems(it)
                }
            } else {
                onBackPressed()
            }
        }

    }

    override fun onPause() {
        super.onPause()
        NotificationCenter.removeObserver(this)
    }

    override fun onResume() {
        super.onResume()
        NotificationCenter.addObserver(this, "RPGHelperStepDidChange") {
            // Reload shows the new current record and stores it in the record field.
            RPGHelper.load(this.host(), true) { index, error ->
                if (index == 0 && RPGHelper.current() != null) {
                    this.record = RPGHelper.current()
                    showItems(RPGHelper.current()!!)
                }
            }
        }
        NotificationCenter.addObserver(this, "RPGHelperDidUpdate") {
            // Re-renders the most recently loaded record, not RPGHelper.current().
            record?.let { showItems(it) }
        }
    }
}
