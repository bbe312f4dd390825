/*
 * Edits a stored-value card configuration passed in through the "svc" intent extra: its name, its
 * sale price or its top-up and bonus amounts, its validity in months, and per-commodity discounts
 * or member prices. onCreate reads the config, narrows the selectable commodity types to the
 * shop's allowed set, wires the save button and calls refresh. refresh rebuilds every row from the
 * `card` field each time it runs. Dialogs change `card` and then either call refresh again or
 * patch the tapped row's text directly. `cards` holds the records of the currently selected type,
 * and the per-item and bulk actions work on that list.
 */
package com.dortabex.cashier.app.manage.activity

import nd.AlertDialogBuilder
import android.annotation.SuppressLint
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import com.dortabex.cashier.application.BaseActivity
import listitem.CardListItem
import listitem.SingleChoiceItem
import com.blankj.utilcode.util.LogUtils
import com.kaopiz.kprogresshud.KProgressHUD
import com.dortabex.cashier.R
import com.dortabex.cashier.application.CApp
import com.dortabex.cashier.data.CommodityData
import com.dortabex.cashier.extension.MoneyFormat
import com.dortabex.cashier.extension.MoneyFormat2
import com.dortabex.cashier.extension.ViewExtensions
import com.dortabex.cashier.extension.ellipsize as truncate
import ld.RpgAddItemBinding as ActivitySvcAddBinding
import rd.DialogHelper
import cc.ServiceConfig
import od.EmptyItem
import od.BalanceItemRow
import od.ItemAdapter
import od.SpacerItem
import session.AppSession
import card.CardType

class SVCAddActivity : BaseActivity() {
    /**
     * Assigned in onCreate before any view is used.
     */
    lateinit var binding: ActivitySvcAddBinding

    private val adapter = ItemAdapter()

    /**
     * Candidate commodity types for the selection list; onCreate may shrink this list, possibly to
     * empty, which refresh and showBulkMenu both check.
     */
    private var cardTypes = listOf(
        CardType.Project,
        CardType.CountingCard,
        CardType.TimeCard,
        CardType.Product,
    )
    /**
     * Index into cardTypes; it is not re-clamped when onCreate filters the list.
     */
    private var selectedIndex = 0

    /**
     * Placeholder until onCreate replaces it with the config from the intent.
     */
    private var card = ServiceConfig(CardType.DiscountCard)
    /**
     * Queried at construction with the unfiltered first type; refresh reloads it for the selected
     * type.
     */
    private var cards =
        CApp.db.commodityDao()
            .query(AppSession.current.shop.id, cardTypes[selectedIndex].code, "")

    @SuppressLint("SetTextI18n")
    private fun setDiscount(view: View, card: CommodityData.CardRecord) {
        // Accepts only values strictly between 0 and 100, so 0 and 100 are rejected. For example,
        // 85 is stored through setValue, and refresh redraws the row from valueText.
        DialogHelper.inputNumberWithMessage(
            this,
            "设置折扣",
            (card.name + "/" + MoneyFormat.format(card.price)),
            "0~100之间",
            "",
        ) { discount: Double ->
            if (discount > 0.0 && discount < 100.0) {
                this.card.setValue(card, discount)
                refresh()
            } else {
                DialogHelper.showMessage(this, "折扣数值越界");
            }
        }
    }

    /**
     * The member price must lie strictly between 0 and 100000.
     */
    private fun setMemberPrice(view: View, card: CommodityData.CardRecord) {
        DialogHelper.inputNumberWithMessage(
            this,
            "设置会员价",
            card.name + "/" + MoneyFormat.format(card.price),
            "输入金额",
            "",
        ) { m: Double ->
            if (m > 0.0 && m < 100000.0) {
                this.card.setValue(card, m)
                refresh()
            } else {
                DialogHelper.showMessage(this, "金额越界");
            }
        }
    }

    /**
     * Counting cards append the times count, time cards append the months, and other types show
     * only the name and price; the name always goes through truncate with a limit of 6.
     */
    private fun describeCard(card: CommodityData.CardRecord): String {
        return if (card.type == CardType.CountingCard.code) truncate(card.name, 6) + card.times + "次卡/" + MoneyFormat.format(
            card.price
        )
        else if (card.type == CardType.TimeCard.code) truncate(
            card.name,
            6
        ) + "-" + card.months + "个月/" + MoneyFormat.format(card.price)
        else truncate(card.name, 6) + "/" + MoneyFormat.format(card.price)
    }

    /**
     * Clears entries only for the records of the selected type; configured values of other types
     * stay.
     */
    private fun deleteCards() {
        for (c in cards) {
            this.card.removeValue(c)
        }
        refresh()
    }

    private fun showBulkMenu() {
        // With no types, refresh returns before reloading `cards`, so `cards` would still hold the
        // construction-time query; this guard keeps bulk actions away from that list.
        if (cardTypes.isEmpty()) return
        AlertDialogBuilder(this).addAction(
            "一键设置折扣"
        ) { applyBulkDiscount() }.addAction("一键取消折扣") { deleteCards() }.create().show()
    }

    /**
     * On cancel nothing happens. On confirm, a value outside (0, 100) is ignored, but the screen
     * still refreshes.
     */
    private fun applyBulkDiscount() {
        DialogHelper.inputNumberWithConfirm(this, "设置折扣", "0 ～ 100 之间") { isConfirm: Boolean, discount: Double ->
            if (isConfirm) {
                if (discount > 0.0 && discount < 100.0) {
                    for (c in cards) {
                        this.card.setValue(c, discount)
                    }
                }
                refresh()
            }
        }
    }

    private fun saveCard() {
        // The name must be 2 to 9 characters, the amount positive, and the months 1 to 120. These
        // are the same bounds the edit dialogs enforce.
        if (card.name.length in 2..9 && card.amount > 0 && card.months in 1..120) {
            // The non-cancellable HUD blocks input until save reports back. On failure it is
            // dismissed and the screen stays open.
            val hud = KProgressHUD(this).setCancellable(false).show()
            card.save().onResult { success: Boolean ->
                hud.dismiss()
                if (success) onBackPressed()
            }
        } else {
            DialogHelper.showMessage(this, "设置不完整");
        }
    }

    private fun showDiscountMenu(view: View, card: CommodityData.CardRecord) {
        AlertDialogBuilder(this).addAction(
            "设置折扣"
        ) { setDiscount(view, card) }.addAction("无折扣") {
            // Removes the record's entry rather than storing a zero discount.
            this.card.removeValue(card)
            refresh()
        }.create().show()
    }

    private fun showMemberPriceMenu(
        view: View, card: CommodityData.CardRecord
    ) {
        AlertDialogBuilder(this).addAction(
            "设置会员价"
        ) { setMemberPrice(view, card) }.addAction("原价") {
            // Removes the record's entry, so the item falls back to its original price.
            this.card.removeValue(card)
            refresh()
        }.create().show()
    }

    @SuppressLint("SetTextI18n")
    fun refresh() {
        adapter.clear()
        adapter.add(SpacerItem().height(8F).build())

        // 设置名称
        adapter.add(
            BalanceItemRow(
                "卡名称",
                if (card.name.isBlank()) "填写名称" else card.name,
            ).onClick { view ->
                DialogHelper.inputText(
                    this,
                    "卡名称",
                    "1～10个字之间",
                ) { name: String ->
                    if (name.length in 2..9) {
                        // Name bounds match saveCard. Only the tapped row's text is patched; this
                        // relies on the row layout containing cell_link_higher_detail.
                        card.name =
                            name
                        view.findViewById<TextView>(R.id.cell_link_higher_detail).text = name
                    } else {
                        DialogHelper.showMessage(this, "名称字数不合理");
                    }
                }
            }.build()
        )

        // 设置卖价
        if (card.type == CardType.PrerogativeCard) adapter.add(
            BalanceItemRow(
                "售价",
                if (card.amount <= 0) "填写价格"
                else MoneyFormat2.format(card.amount)
            ).onClick { view ->
                DialogHelper.inputNumber(
                    this,
                    "售价",
                    "输入金额",
                ) { amount: Double ->
                    if (amount > 0.0 && amount < 100000.0) {
                        // For PrerogativeCard the amount is the sale price, and no bonus or
                        // balance rows are shown.
                        card.amount = amount
                        view.findViewById<TextView>(R.id.cell_link_higher_detail).text =
                            MoneyFormat2.format(amount)
                    } else {
                        DialogHelper.showMessage(this, "金额不合理");
                    }
                }
            }.build()
        )  // 设置充值金额
        else {
            adapter.add(
                BalanceItemRow(
                    "充值金额",
                    if (card.amount <= 0) "填写"
                    else MoneyFormat2.format(card.amount),
                ).onClick {
                    DialogHelper.inputNumber(
                        this,
                        "充值金额",
                        "输入金额",
                    ) { amount: Double ->
                        if (amount > 0.0 && amount < 100000.0) {
                            // A full refresh is used here instead of patching the row, because the
                            // balance row (amount + bonus) must change too. For example, 500 plus
                            // a bonus of 50 shows 550.
                            card.amount = amount
                            refresh()
                        } else {
                            DialogHelper.showMessage(this, "金额不合理");
                        }
                    }
                }.build()
            )

            // 设置赠送价格
            adapter.add(
                BalanceItemRow(
                    "赠送金额",
                    if (card.bonus < 0) "填写"
                    else MoneyFormat2.format(card.bonus),
                ).onClick {
                    DialogHelper.inputNumber(
                        this,
                        "赠送金额",
                        "输入金额",
                    ) { amount: Double ->
                        if (amount >= 0.0 && amount < 100000.0) {
                            // The bonus may be 0, unlike the amount. Since the placeholder appears
                            // only when the bonus is below 0, a bonus of 0 shows a formatted zero.
                            card.bonus = amount
                            refresh()
                        } else {
                            DialogHelper.showMessage(this, "赠送金额不合理");
                        }
                    }
                }.build()
            )

            // 卡余额
            adapter.add(
                BalanceItemRow(
                    "卡内余额",
                    MoneyFormat2.format(card.amount + card.bonus),
                ).build()
            )
        }

        // 设置有效月数
        adapter.add(
            BalanceItemRow(
                "售出后有效月数",
                if (card.months <= 0) "填写有效月数"
                else card.months.toString() + "个月"
            ).onClick { view ->
                DialogHelper.inputNumber(
                    this,
                    "售出后有效月数",
                    "121以内",
                ) { month: Double ->
                    if (month >= 1.0 && month < 121.0) {
                        // toInt truncates the value. For example, 120.5 passes the check and
                        // becomes 120, which stays within saveCard's 1 to 120 range.
                        card.months = month.toInt()
                        view.findViewById<TextView>(R.id.cell_link_higher_detail).text =
                            card.months.toString() + "个月"
                    } else {
                        DialogHelper.showMessage(this, "有效月数不合理");
                    }
                }
            }.build()
        )

        // Stops before the selection list and before `cards` is reloaded.
        if (cardTypes.isEmpty()) {
            adapter.add(EmptyItem("", "当前无储值卡可用的").build())
            adapter.update()
            return
        }

        adapter.add(
            SpacerItem(
                when (card.type) {
                    // The section hint depends on the card type; any other type gets an empty
                    // header.
                    CardType.DiscountCard -> "设置划卡时的折扣"
                    CardType.SpecialPriceCard -> "设置划卡时的会员价"
                    CardType.PrerogativeCard -> "设置折扣特权"
                    else -> ""
                }
            ).build()
        )

        // 单选列表
        adapter.add(
            SingleChoiceItem(
                cardTypes.map { c: CardType -> c.title },
                selectedIndex,
                object : SingleChoiceItem.OnChoiceListener {
                    // Reselecting the current index does nothing but log.
                    override fun onSelected(index: Int) {
                        if (selectedIndex != index) {
                            selectedIndex = index
                            // Posting defers the rebuild to a later main-loop turn, so the adapter
                            // is not cleared while the choice item's callback is still running.
                            val handler = Handler(Looper.getMainLooper())
                            handler.post { refresh() }
                        }
                        LogUtils.i(index)
                    }
                }).build()
        )

        // 插入条目
        adapter.add(SpacerItem().build())
        // Reloaded on every refresh for the current shop and the selected type.
        cards = CApp.db.commodityDao()
            .query(AppSession.current.shop.id, cardTypes[selectedIndex].code, "")
        for (c in cards) {
            // valueText shows the value configured for this record. SpecialPriceCard rows open the
            // member-price menu, and every other type opens the discount menu.
            adapter.add(CardListItem(describeCard(c), card.valueText(c)).onClick { view ->
                if (card.type == CardType.SpecialPriceCard) showMemberPriceMenu(view, c)
                else showDiscountMenu(view, c)
            }.build())
        }

        // 底部加上填充
        adapter.add(SpacerItem(" ").height(66F).build())

        // 刷新
        adapter.update()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivitySvcAddBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // The extra's type is checked before the cast below; a missing or wrong extra closes the
        // screen.
        val t = intent.getSerializableExtra("svc")
        if (t !is ServiceConfig) {
            finish()
            return
        }

        card = intent.getSerializableExtra("svc") as ServiceConfig
        title = "添加" + card.type.title
        // Stores the computed title back into the intent under "title".
        intent.putExtra("title", title.toString())

        // 根据当前设置，只显示部分可售卖的
        val tmp = ArrayList<CardType>()
        // Keeps only the types whose code appears in the shop's typeCodes, preserving their order.
        for (t1 in cardTypes) {
            if (AppSession.current.shop.typeCodes.contains(t1.code)) tmp.add(t1)
        }
        cardTypes = tmp

        // 未开启时不显示项目、计时卡和计次卡
        if (!AppSession.current.shop.settings.allowsServiceItems) {
            // When service items are off, Project, TimeCard and CountingCard are dropped, so at
            // most Product remains.
            val tmp1 = ArrayList<CardType>()
            for (t1 in cardTypes) {
                if (!listOf(
                        CardType.Project,
                        CardType.TimeCard,
                        CardType.CountingCard
                    ).contains(t1)
                ) {
                    tmp1.add(t1)
                }
            }
            cardTypes = tmp1
        }

        // add buttons
        ViewExtensions.visible(binding.recyclerButtonButton, true)
        binding.recyclerButtonButton.text = "保存"
        binding.recyclerButtonButton.setOnClickListener { saveCard() }

        // Attach the adapter to the list
        adapter.attach(binding.recyclerButtonRecycler)
        // Runs after the adapter is attached, so the first build is displayed.
        refresh()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // The bulk menu is offered only for DiscountCard and PrerogativeCard, because bulk actions
        // set percentage discounts.
        if (listOf(
                CardType.DiscountCard,
                CardType.PrerogativeCard,
            ).contains(card.type)
        )
            addTextMenu(menu, "一键折扣")
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        // A null item falls through to the superclass.
        return if (item?.itemId == R.id.action_text_btn) {
            showBulkMenu()
            true
        } else super.onOptionsItemSelected(item)
    }
}
