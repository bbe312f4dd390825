/*
 * Edits the per-card limits (discounts or member prices) of a serializable stored-value card
 * config passed in through the "svc" extra. onCreate reads that config and the "auto_save" flag,
 * sets the title by card type, attaches the adapter and builds the list with refreshList.
 * refreshList chooses which card types can be shown, queries the database for cards of the
 * selected type and adds one row per card. Tapping a row or the batch menu opens dialogs that call
 * setLimit or removeLimit on svc, call svc.save() only when autoSave is set, and rebuild the list.
 */
package com.dortabex.cashier.app.cashier.debitcard

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Menu
import android.view.MenuItem
import android.view.View
import androidx.activity.result.contract.ActivityResultContracts
import com.blankj.utilcode.util.LogUtils
import com.dortabex.cashier.R
import cc.ServiceConfig as StoreValueCard
import com.dortabex.cashier.application.CApp
import com.dortabex.cashier.data.CommodityData
import com.dortabex.cashier.extension.ellipsize
import com.dortabex.cashier.extension.registerForActivityResult
import com.fenbenor.extension.toMoneyString
import listitem.CardListItem
import listitem.CardSetLimitDialogBuilder
import com.dortabex.cashier.application.BaseActivity
import ld.ActivityAccountSettingBinding
import od.ItemAdapter
import od.SpacerItem
import rd.DialogHelper
import nd.AlertDialogBuilder
import session.AppSession
import card.CardType
import card.CardTypeChecker

class DebitCardSetLimitActivity : BaseActivity() {
    private lateinit var binding: ActivityAccountSettingBinding
    private lateinit var svc: StoreValueCard
    /**
     * Index into the filtered type list built in refreshList, not into cardTypes, so the same
     * number can point to a different type after the filter changes.
     */
    private var selectedIndex = 0
    /**
     * When true, every change is saved at once through svc.save(); otherwise changes stay only on
     * the in-memory svc.
     */
    private var autoSave = false
    private val adapter = ItemAdapter()
    private var cardTypes = listOf(CardType.Project, CardType.Product)
    /**
     * Runs while the activity is constructed, before onCreate, and queries with the first type
     * (Project); refreshList replaces it with cards of the type actually shown.
     */
    private var cards = CApp.database.commodityDao().findBySidSellTypeAndName(
        AppSession.current().user().shopId(),
        cardTypes[selectedIndex].code(), ""
    )

    // Takes over the card types chosen in DebitCardSetTypeActivity
    private val resultLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == RESULT_OK) {
            // The type check comes before the cast, so a missing or foreign extra is ignored; only
            // cardTypes is copied from the returned config and the rest of svc stays as it is.
            if (result.data?.getSerializableExtra("svc") is StoreValueCard) {
                val updated = result.data!!.getSerializableExtra("svc") as StoreValueCard
                svc.setCardTypes(updated.cardTypes())
                refreshList()
            }
        }
    }

    @SuppressLint("SetTextI18n")
    private fun showDiscountDialog(sender: View, card: CommodityData.CardRecord) {
        // Only values strictly between 0 and 100 are accepted; 0 and 100 both show the
        // out-of-range message and leave svc unchanged.
        DialogHelper.inputNumber(this,
            "设置折扣", card.name() + "/" + card.price().toMoneyString(), "0~100之间", "",
            { disc ->
                if (disc > 0 && disc < 100) {
                    svc.setLimit(card, disc)
                    if (autoSave) {
                        svc.save()
                    }
                    refreshList()
                } else {
                    DialogHelper.showMessage(this, "折扣数值越界")
                }
            })
    }

    private fun showMemberPriceDialog(sender: View, card: CommodityData.CardRecord) {
        DialogHelper.inputNumber(this,
            "设置会员价", card.name() + "/" + card.price().toMoneyString(), "输入金额", "",
            { disc ->
                if (disc > 0 && disc < 100000) {
                    svc.setLimit(card, disc)
                    if (autoSave) {
                        svc.save()
                    }
                    refreshList()
                } else {
                    DialogHelper.showMessage(this, "金额越界")
                }
            })
    }

    /**
     * Names go through ellipsize with 6; counting cards also get their times count and time cards
     * their month count before the price.
     */
    private fun formatCardLabel(card: CommodityData.CardRecord) = when (card.typeCode()) {
        CardType.CountingCard.code() -> ellipsize(card.name(), 6) + card.times() + "次卡/" + card.price().toMoneyString()
        CardType.TimeCard.code() -> ellipsize(card.name(), 6) + "-" + card.months() + "个月/" + card.price()
            .toMoneyString()

        else -> ellipsize(card.name(), 6) + "/" + card.price().toMoneyString()
    }

    /**
     * Clears limits only for the cards currently listed, meaning those of the selected type;
     * limits on cards of other types stay.
     */
    private fun saveChanges() {
        cards.forEach {
            svc.removeLimit(it)
        }
        if (autoSave) {
            svc.save()
        }
        refreshList()
    }

    private fun showBatchMenu() {
        AlertDialogBuilder(this)
            .addAction("一键设置折扣") {
                showBulkDiscountDialog()
            }
            .addAction("一键取消折扣") {
                saveChanges()
            }.build().show()
    }

    /**
     * A value outside (0, 100) is silently skipped, but the save and refresh still run, so a bad
     * entry only reloads the list.
     */
    private fun showBulkDiscountDialog() {
        DialogHelper.inputNumberWithConfirm(this, "设置折扣", "0 ～ 100 之间", { ok, disc ->
            if (ok) {
                if (disc > 0 && disc < 100) {
                    cards.forEach {
                        svc.setLimit(it, disc)
                    }
                }
                if (autoSave) {
                    svc.save()
                }
                refreshList()
            }
        })
    }

    /**
     * Rebuilds the whole list from scratch and refreshes the cards field, so any action that
     * changes svc calls it afterwards to show the new limit texts.
     */
    private fun refreshList() {
        adapter.clear()
        // When projects are enabled, the shown types are those in cardTypes that svc also contains
        // and CardTypeChecker reports available, in cardTypes order, with a header row for
        // switching type.
        val list = if (AppSession.current().user().settings().isProjectEnabled()) {
            val hasSvc = mutableListOf<CardType>()
            cardTypes.forEach {
                if (svc.cardTypes().contains(it)) {
                    hasSvc.add(it)
                }
            }
            val validList = mutableListOf<CardType>()
            hasSvc.forEach {
                if (CardTypeChecker.isAvailable(it)) {
                    validList.add(it)
                }
            }
            // Guards against a shrunken list: if index 1 was selected and the type editor removes
            // Product, the index falls back to 0.
            if (selectedIndex >= validList.size) {
                selectedIndex = 0
            }
            adapter.add(
                CardSetLimitDialogBuilder(
                    validList.map { t -> t.title() },
                    selectedIndex,
                    { i ->
                        if (selectedIndex != i) {
                            selectedIndex = i
                            // Posting defers the rebuild until the header's click callback has
                            // returned, instead of clearing the adapter while that callback is
                            // still running.
                            Handler(Looper.getMainLooper()).post {
                                refreshList()
                            }
                        }
                        LogUtils.i(i)
                    },
                    {
                        // Opens the type editor with the current svc; its result comes back
                        // through resultLauncher, which updates cardTypes and refreshes.
                        resultLauncher.launch(
                            Intent(
                                this, DebitCardSetTypeActivity::class.java
                            ).putExtra("svc", svc)
                        )
                    }
                ).build()
            )
            adapter.add(SpacerItem().build())
            validList
        } else {
            // Without projects, only Product is considered; svc's own type list is not checked and
            // no header is added.
            val validList = mutableListOf<CardType>()
            listOf(CardType.Product).forEach {
                if (CardTypeChecker.isAvailable(it)) {
                    validList.add(it)
                }
            }
            validList
        }
        // With no usable type, the empty message is shown and the method returns before any cards
        // are queried or the adapter is committed.
        if (list.isEmpty()) {
            binding.emptyText.visibility = View.VISIBLE
            binding.emptyText.text = "暂无可用数据"
            return
        }
        adapter.add(SpacerItem().build())
        // Reassigning cards keeps the batch actions aimed at exactly the rows being displayed.
        cards = CApp.database.commodityDao().findBySidSellTypeAndName(
            AppSession.current().user().shopId(),
            list[selectedIndex].code(), ""
        )
        cards.forEach { card ->
            adapter.add(
                CardListItem(
                    formatCardLabel(card),
                    svc.limitText(card) + " \u270d\ufe0f"
                ).onClick { src ->
                    if (svc.type() == CardType.SpecialPriceCard) {
                        showSpecialPriceActions(src, card)
                    } else {
                        showCardActions(src, card)
                    }
                }.build()
            )
        }
        // Taller spacer at the end of the list.
        adapter.add(SpacerItem(" ").height(66f).build())
        adapter.commit()
    }

    private fun showCardActions(source: View, card: CommodityData.CardRecord) {
        AlertDialogBuilder(this)
            .title(formatCardLabel(card))
            .addAction("设置折扣") {
                showDiscountDialog(source, card)
            }
            .addAction("无折扣") {
                svc.removeLimit(card)
                if (autoSave) {
                    svc.save()
                }
                refreshList()
            }
            .build().show()
    }

    private fun showSpecialPriceActions(source: View, card: CommodityData.CardRecord) {
        AlertDialogBuilder(this)
            .title(formatCardLabel(card))
            .addAction("设置会员价") {
                showMemberPriceDialog(source, card)
            }
            .addAction("原价") {
                svc.removeLimit(card)
                if (autoSave) {
                    svc.save()
                }
                refreshList()
            }
            .build().show()
    }

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        binding = ActivityAccountSettingBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // If the extra is missing or of another type, onCreate stops here, svc stays uninitialized
        // and no list is built; onCreateOptionsMenu checks for that case.
        svc = intent.getSerializableExtra("svc") as? StoreValueCard ?: return
        autoSave = intent.getBooleanExtra("auto_save", false)
        setTitle(
            when (svc.type()) {
                CardType.SpecialPriceCard -> {
                    "设置划卡时的会员价"
                }

                CardType.DiscountCard -> {
                    "设置划卡时的折扣"
                }

                CardType.PrerogativeCard -> {
                    "设置设置折扣特权"
                }

                else ->
                    ""
            }
        )
        supportActionBar?.subtitle =
            svc.name()

        // Stores the title in the intent, which is then returned as this activity's result
        // together with svc.
        intent.putExtra("title", getTitle())
        adapter.attach(binding.recycler)
        refreshList()
        // The result is set only here, with the same svc instance that later edits change.
        setResult(RESULT_OK, intent.putExtra("svc", svc))
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // The batch discount button appears only for discount and privilege card types;
        // special-price cards never get it.
        if (::svc.isInitialized && listOf(
                CardType.DiscountCard,
                CardType.PrerogativeCard
            ).contains(svc.type())
        ) {
            addTextButton(menu, "一键折扣")
        }
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when (item?.itemId) {
            // Opens the batch menu for the text button added in onCreateOptionsMenu.
            R.id.action_text_btn -> {
                showBatchMenu()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }
}
