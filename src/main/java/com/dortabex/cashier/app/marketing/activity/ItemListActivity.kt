package com.dortabex.cashier.app.marketing.activity

import android.app.Activity
import android.os.Bundle
import android.support.v7.widget.RecyclerView
import com.dortabex.cashier.R
import com.dortabex.cashier.application.BaseActivity
import lib.cashier.core.feature.marketing.item.MarketingItem
import od.ItemAdapter

/**
 * A marketing flow shown as a list of cards (MarketingItem), opened at the card of the current step.
 */
open class ItemListActivity : BaseActivity() {
    private val adapter = ItemAdapter()
    private lateinit var recycler: RecyclerView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_recycler)
        recycler = findViewById(R.id.recycler)
        adapter.attach(recycler)
    }

    fun host(): Activity = this

    fun setItems(items: List<MarketingItem>, startIndex: Int) {
        adapter.clear()
        items.forEachIndexed { i, item -> adapter.add(item.build(this, i, startIndex)) }
        adapter.refresh()
        if (startIndex in items.indices) recycler.scrollToPosition(startIndex)
    }
}
