/*
 * Lets staff edit one stored-value card definition: its price or top-up and gift amounts, how many
 * months it stays valid, and a per-item discount or member price for the items it covers. onCreate
 * reads the card record from the intent, narrows the selectable item types, wraps the record in a
 * ServiceConfig and builds the list. Every edit follows one pattern: it snapshots the old value,
 * mutates cardModel, shows loading, then submits cardModel.saveRequest for the card record. On
 * failure the snapshot is written back and an error is shown. The fields cardModel,
 * selectedCommodity, selectedIndex and commodities are shared by all handlers, and rebuildItemList
 * redraws everything from them.
 */
package com.dortabex.cashier.app.manage.activity

import android.annotation.SuppressLint
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import com.blankj.utilcode.util.LogUtils
import com.dortabex.cashier.R
import com.dortabex.cashier.application.CApp
import com.dortabex.cashier.data.CommodityData.CardRecord
import com.dortabex.cashier.extension.abbreviate
import com.dortabex.cashier.extension.formatMoney
import com.dortabex.cashier.extension.formatPrice
import cc.ServiceConfig
import od.EmptyItem
import listitem.CardListItem
import listitem.SingleChoiceItem
import com.dortabex.cashier.application.BaseActivity
import ld.ActivityAccountSettingBinding
import nd.AlertDialogBuilder
import od.BalanceItemRow
import od.ItemAdapter
import od.SpacerItem
import rd.DialogHelper
import session.AppSession
import card.CardType

class SVCEditActivity : BaseActivity() {
    lateinit var binding: ActivityAccountSettingBinding
    /**
     * A single adapter is reused; rebuildItemList clears and refills it after each change instead
     * of patching rows.
     */
    private val adapter = ItemAdapter()
    /**
     * Holds a DiscountCard config until onCreate replaces it with one built from the passed
     * record; every dialog mutates this object and saves through it.
     */
    private var cardModel = ServiceConfig(CardType.DiscountCard)
    /**
     * The card record taken from the intent; while it is null, the dialog and rebuild methods
     * return at once.
     */
    private var selectedCommodity: CardRecord? = null
    /**
     * The item types offered in the type chooser. onCreate drops types the store does not allow,
     * and drops three of them for stores without the full feature plan.
     */
    private var cardTypes = listOf(
        CardType.Project,
        CardType.CountingCard,
        CardType.TimeCard,
        CardType.Product
    )
    /**
     * Index into cardTypes of the chosen type; it must stay below cardTypes.size, and
     * rebuildItemList only reads it after checking the list is not empty.
     */
    private var selectedIndex = 0
    /**
     * Queried once when the activity object is constructed, using the unfiltered first type;
     * rebuildItemList re-queries it for the current type, and the bulk actions act on whichever
     * list was loaded last.
     */
    private var commodities: List<CardRecord> = CApp.database().cardRecords().query(
        AppSession.current().store().id, cardTypes[selectedIndex].code, ""
    )

    /**
     * Accepts a discount strictly between 0 and 100, so 0 and 100 are rejected with a toast. The
     * list is rebuilt only after the server confirms the save.
     */
    @SuppressLint("SetTextI18n")
    private fun showDiscountDialog(btn: View, commodity: CardRecord) {
        val item = selectedCommodity ?: return
        DialogHelper.showConfirmInputDialog(
            this@SVCEditActivity,
            "设置折扣",
            "${commodity.name()}/${formatMoney(commodity.price())}",
            "0~100之间",
            ""
        ) { discount ->
            if (discount > 0.0 && discount < 100.0) {
                // The whole discount map is captured before the change, so a failed save can
                // restore every entry at once.
                val oldDiscounts = cardModel.discounts()
                cardModel.setDiscount(commodity, discount)
                showLoading()
                cardModel.saveRequest(item).submit(item) { ok ->
                    if (!ok) {
                        cardModel.restoreDiscounts(oldDiscounts)
                        showError()
                    } else {
                        rebuildItemList()
                        showSuccess()
                    }
                }
            } else {
                DialogHelper.showToast(this@SVCEditActivity, "折扣数值越界")
            }
        }
    }

    /**
     * Follows the discount flow, but accepts an amount in (0, 100000) and stores it through the
     * same setDiscount call into the discount map.
     */
    private fun showMemberPriceDialog(btn: View, commodity: CardRecord) {
        val item = selectedCommodity ?: return
        DialogHelper.showConfirmInputDialog(
            this@SVCEditActivity,
            "设置会员价",
            "${commodity.name()}/${formatMoney(commodity.price())}",
            "输入金额",
            ""
        ) { price ->
            if (price > 0.0 && price < 100000.0) {
                val oldDiscounts = cardModel.discounts()
                cardModel.setDiscount(commodity, price)
                showLoading()
                cardModel.saveRequest(item).submit(item) { ok ->
                    if (!ok) {
                        cardModel.restoreDiscounts(oldDiscounts)
                        showError()
                    } else {
                        rebuildItemList()
                        showSuccess()
                    }
                }
            } else {
                DialogHelper.showToast(this@SVCEditActivity, "金额越界")
            }
        }
    }

    /**
     * Builds a row title from the name passed through abbreviate(6), then formatted money. A
     * counting card with count 10 gets "10次卡" after the name, and a time card with 3 months gets
     * "-3个月"; other types get the name and price only.
     */
    private fun describeCommodity(commodity: CardRecord): String {
        return if (commodity.type() == CardType.CountingCard.code) commodity.name()
            .abbreviate(6) + "${commodity.count()}次卡" + "/" + formatMoney(commodity.price()) else if (commodity.type() == CardType.TimeCard.code) commodity.name()
            .abbreviate(6) + "-${commodity.months()}个月" + "/" + formatMoney(commodity.price()) else commodity.name()
            .abbreviate(6) + "/" + formatMoney(commodity.price())
    }

    /**
     * Clears the entry of every item in the currently loaded commodities list, not just the
     * visible type, then saves once for the whole card.
     */
    private fun removeAllDiscounts() {
        val item = selectedCommodity ?: return
        val oldDiscounts = cardModel.discounts()
        for (commodity in commodities)
            cardModel.removeDiscount(commodity)
        showLoading()
        cardModel.saveRequest(item).submit(item) { ok ->
            if (ok) {
                showSuccess()
            } else {
                cardModel.restoreDiscounts(oldDiscounts)
                rebuildItemList()
                showError()
            }
        }
        // Runs right after the request is sent, so the cleared values show while the save is
        // pending; on failure the callback restores the map and rebuilds again.
        rebuildItemList()
    }

    /**
     * Opened from the options menu; offers a bulk discount and a bulk removal.
     */
    private fun showDiscountMenu() {
        AlertDialogBuilder(this).addAction("一键设置折扣") { promptDiscountForAll() }
            .addAction("一键取消折扣") { removeAllDiscounts() }.create().show()
    }

    private fun promptDiscountForAll() {
        DialogHelper.showCheckedInputDialog(
            this@SVCEditActivity, "设置折扣", "0 ～ 100 之间"
        ) { confirmed, discount ->
            if (!confirmed) return@showCheckedInputDialog
            // A cancelled dialog returns before this point; a null card record skips everything,
            // including the rebuild.
            val item = selectedCommodity
            if (item != null) {
                if (discount > 0.0 && discount < 100.0) {
                    val oldDiscounts = cardModel.discounts()
                    // Applies the same discount to every loaded item, and the result is saved in
                    // one request.
                    for (commodity in commodities) cardModel.setDiscount(commodity, discount)
                    showLoading()
                    cardModel.saveRequest(item).submit(item) { ok ->
                        if (ok) {
                            showSuccess()
                        } else {
                            cardModel.restoreDiscounts(oldDiscounts)
                            rebuildItemList()
                            showError()
                        }
                    }
                }
                // Runs even when the discount is out of range, which only redraws the unchanged
                // list.
                rebuildItemList()
            }
        }
    }

    /**
     * Fills the list in a fixed order: the card name row, then the price row or the top-up, gift
     * and balance rows, then the validity row. If item types are available, a type chooser
     * follows, then one row per item of the chosen type.
     */
    @SuppressLint("SetTextI18n")
    private fun rebuildItemList() {
        val item = selectedCommodity ?: return
        adapter.clear()
        adapter.add(SpacerItem().build())
        val cellCardName =
            BalanceItemRow("卡名称", cardModel.cardName()).build()
        adapter.add(cellCardName)
        // Only a PrerogativeCard shows a single price row; any other type shows the top-up and
        // gift rows instead.
        if (cardModel.type() == CardType.PrerogativeCard) {
            val cellPrice = BalanceItemRow(
                "售价",
                if (cardModel.amount() <= 0.0) "填写价格" else formatPrice(cardModel.amount())
            ).onClick { btn -> promptCommodityPrice(item, btn) }.build()
            adapter.add(cellPrice)
        } else {
            val cellAmount = BalanceItemRow(
                "充值金额",
                if (cardModel.amount() <= 0.0) "填写" else formatPrice(cardModel.amount())
            ).onClick { btn -> promptTopUpAmount(item, btn) }.build()
            adapter.add(cellAmount)
            val cellGift =
                BalanceItemRow("赠送金额", if (cardModel.gift() <= 0.0) "填写" else formatPrice(cardModel.gift())).onClick { btn ->
                    promptGiftAmount(item, btn)
                }.build()
            adapter.add(cellGift)
            // The balance is computed, not stored: a top-up of 500 with a gift of 50 shows 550.
            val cellTotal = BalanceItemRow("卡内余额", formatPrice(cardModel.amount() + cardModel.gift())).build()
            adapter.add(cellTotal)
        }
        val cellValidDate =
            BalanceItemRow("售出后有效月数", if (cardModel.validMonths() <= 0) "填写有效月数" else "${cardModel.validMonths()}个月")
                .onClick { btn ->
                    promptValidMonths(item, btn)
                }.build()
        adapter.add(cellValidDate)
        // When filtering left no types, the chooser and item rows are skipped, since
        // cardTypes[selectedIndex] would throw on an empty list.
        if (cardTypes.isEmpty()) {
            adapter.add(EmptyItem("当前无储值卡可用", "").build())
            adapter.refresh()
            return
        }
        adapter.add(SpacerItem().build())
        val typeNames = cardTypes.map { it.label }
        val choice = SingleChoiceItem(typeNames, selectedIndex) { index ->
            if (selectedIndex != index) {
                selectedIndex = index
                // Posts the rebuild so the adapter is cleared after the chooser's callback has
                // returned, not while it is still running.
                Handler(Looper.getMainLooper()).post {
                    rebuildItemList()
                }
            }
        }
        adapter.add(choice.build())
        adapter.add(SpacerItem().build())
        // Re-queries the items for the newly chosen type, so bulk actions afterward act on that
        // type.
        this.commodities = CApp.database().cardRecords().query(
            AppSession.current().store().id, cardTypes[selectedIndex].code, ""
        )
        for (commodity in commodities) {
            val cell = CardListItem(describeCommodity(commodity), cardModel.valueLabel(commodity))
                .onClick { btn -> onCommodityClicked(commodity, btn) }.build()
            adapter.add(cell)
        }
        adapter.add(SpacerItem(" ").height(66.0f).build())
        adapter.refresh()
    }

    /**
     * Updates the row's detail TextView in place rather than rebuilding, and writes the old text
     * back if the save fails.
     */
    private fun promptCommodityPrice(commodity: CardRecord, btn: View) {
        DialogHelper.showPriceInputDialog(
            this@SVCEditActivity,
            "售价",
            "输入金额",
        ) { price ->
            if (price > 0.0 && price < 100000.0) {
                val oldVal = cardModel.amount()
                cardModel.setAmount(price)
                val tv = btn.findViewById<TextView>(R.id.cell_link_higher_detail)
                showLoading()
                cardModel.saveRequest(commodity).submit(commodity) { ok ->
                    if (!ok) {
                        cardModel.setAmount(oldVal)
                        tv.text = formatPrice(oldVal)
                        showError()
                    } else {
                        tv.text = formatPrice(price)
                        showSuccess()
                    }
                }
            } else {
                DialogHelper.showToast(this@SVCEditActivity, "售价不合理")
            }

        }
    }

    /**
     * A top-up must be in (0, 100000): 99999.99 is accepted, and 0 or 100000 is rejected. The list
     * is rebuilt after either outcome so the balance row follows the current value.
     */
    private fun promptTopUpAmount(commodity: CardRecord, btn: View) {
        DialogHelper.showPriceInputDialog(
            this@SVCEditActivity,
            "充值金额",
            "输入金额",
            { price ->
                if (price > 0.0 && price < 100000.0) {
                    val oldVal = cardModel.amount()
                    cardModel.setAmount(price)
                    showLoading()
                    cardModel.saveRequest(commodity).submit(commodity) { ok ->
                        if (!ok) {
                            cardModel.setAmount(oldVal)
                            showError()
                        } else {
                            showSuccess()
                        }
                        rebuildItemList()
                    }
                } else {
                    DialogHelper.showToast(this@SVCEditActivity, "充值金额不合理")
                }
            },
        )
    }

    /**
     * Unlike the top-up, the gift range includes 0, so a gift can be cleared. The upper bound
     * 100000 is still excluded.
     */
    private fun promptGiftAmount(commodity: CardRecord, btn: View) {
        DialogHelper.showPriceInputDialog(
            this@SVCEditActivity,
            "赠送金额",
            "输入金额"
        ) { price ->
            if (price in 0.0..<100000.0) {
                val oldVal = cardModel.gift()
                cardModel.setGift(price)
                showLoading()
                // Logs the request object built from the same cardModel state before it is built
                // again and submitted.
                LogUtils.i(cardModel.saveRequest(commodity))
                cardModel.saveRequest(commodity).submit(commodity) { ok ->
                    if (!ok) {
                        cardModel.setGift(oldVal)
                        showError()
                    } else {
                        showSuccess()
                    }
                    rebuildItemList()
                }
            } else {
                DialogHelper.showToast(this@SVCEditActivity, "赠送金额不合理")
            }
        }
    }

    /**
     * The input is truncated by toInt, so 12.7 becomes 12. Only 1 to 120 months are accepted; 0
     * and 121 are rejected.
     */
    private fun promptValidMonths(commodity: CardRecord, btn: View) {
        DialogHelper.showPriceInputDialog(
            this@SVCEditActivity,
            "售出后有效月数",
            "121以内",
            { months ->
                val iMonths = months.toInt()
                if (iMonths in 1..<121) {
                    val oldVal = cardModel.validMonths()
                    cardModel.setValidMonths(iMonths)
                    val tv = btn.findViewById<TextView>(com.dortabex.cashier.R.id.cell_link_higher_detail)
                    // The row shows the new month count before the save; if the save fails, the
                    // callback resets both the model and the text.
                    tv.text = "${cardModel.validMonths()}个月"
                    showLoading()
                    cardModel.saveRequest(commodity).submit(commodity) { ok ->
                        if (!ok) {
                            cardModel.setValidMonths(oldVal)
                            tv.text = "${cardModel.validMonths()}个月"
                            showError()
                        } else {
                            showSuccess()
                        }
                    }
                } else {
                    DialogHelper.showToast(this@SVCEditActivity, "有效月数不合理")
                }
            }
        )
    }

    /**
     * Which options an item row opens depends on the card model: discount options in discount
     * mode, member price options otherwise.
     */
    private fun onCommodityClicked(commodity: CardRecord, btn: View) {
        if (cardModel.isDiscountMode()) {
            showDiscountOptions(btn, commodity)
        } else {
            showMemberPriceOptions(btn, commodity)
        }
    }

    private fun showDiscountOptions(btn: View, commodity: CardRecord) {
        val item = selectedCommodity ?: return
        AlertDialogBuilder(this@SVCEditActivity).addAction("设置折扣") {
            showDiscountDialog(btn, commodity)
        }.addAction("无折扣") {
            // Only the first stored value for the item is kept, or 0.0 when there is none; that
            // value is what setDiscount writes back if the save fails.
            val oldDiscount = if (cardModel.discounts()[commodity.id()]?.isNotEmpty() == true)
                cardModel.discounts()[commodity.id()]!!.first()
            else 0.0
            cardModel.removeDiscount(commodity)
            showLoading()
            cardModel.saveRequest(item).submit(item) { ok ->
                if (!ok) {
                    cardModel.setDiscount(commodity, oldDiscount)
                    showError()
                } else {
                    showSuccess()
                    rebuildItemList()
                }
            }
        }.create().show()
    }

    /**
     * Mirrors showDiscountOptions, with member price wording; choosing the original price removes
     * the item's entry.
     */
    private fun showMemberPriceOptions(btn: View, commodity: CardRecord) {
        val item = selectedCommodity ?: return
        AlertDialogBuilder(this@SVCEditActivity).addAction("设置会员价") {
            showMemberPriceDialog(btn, commodity)
        }.addAction("原价") {
            val oldDiscount = if (cardModel.discounts()[commodity.id()]?.isNotEmpty() == true)
                cardModel.discounts()[commodity.id()]!!.first()
            else 0.0
            cardModel.removeDiscount(commodity)
            showLoading()
            cardModel.saveRequest(item).submit(item) { ok ->
                if (!ok) {
                    cardModel.setDiscount(commodity, oldDiscount)
                    showError()
                } else {
                    rebuildItemList()
                    showSuccess()
                }
            }
        }.create().show()
    }

    /**
     * Without a CardRecord extra the activity finishes at once, so every other path can rely on
     * cardModel being built from a real record.
     */
    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        binding = ActivityAccountSettingBinding.inflate(this.layoutInflater)
        setContentView(binding.root)
        val commodity = intent.getSerializableExtra("commodity") as? CardRecord
        selectedCommodity = commodity
        if (commodity != null) {
            title = commodity.name()
            // Filtering here happens before the first rebuild, so selectedIndex 0 refers to the
            // first allowed type.
            this.cardTypes = this.cardTypes.filter { cardType ->
                AppSession.current().store().allowedTypes().contains(cardType.code)
            }
            if (!AppSession.current().store().plan().isFullFeature()) {
                this.cardTypes = this.cardTypes.filterNot {
                    it == CardType.Project || it == CardType.TimeCard || it == CardType.CountingCard
                }
            }
            // Replaces the default config; the menu built later reads this model's type.
            cardModel = ServiceConfig(commodity)
            intent.putExtra("title", "修改" + cardModel.type().label)
            adapter.attachTo(binding.recycler)
            rebuildItemList()
        } else {
            finish()
        }
    }

    /**
     * The bulk discount menu entry is added only for DiscountCard and PrerogativeCard models.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        if (listOf(CardType.DiscountCard, CardType.PrerogativeCard).contains(cardModel.type())) {
            this.addMenuItem(menu, "一键折扣")
        }
        return super.onCreateOptionsMenu(menu)
    }

    /**
     * The bulk discount entry arrives under action_text_btn; any other item goes to the base
     * class.
     */
    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        return when (item?.itemId) {
            R.id.action_text_btn -> {
                showDiscountMenu()
                true
            }

            else -> super.onOptionsItemSelected(item)
        }
    }
}
