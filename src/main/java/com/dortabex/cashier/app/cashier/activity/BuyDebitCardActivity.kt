/*
 * Lets staff set up and sell a new card of the current account's card type, then hands the sale to
 * SettlementActivity. Price and gift edits rebuild the whole list so the total stays current,
 * while name, month and sale-price edits only rewrite the tapped row's text. The limit row opens
 * DebitCardSetLimitActivity, and its result copies types and code back before a rebuild.
 * submitCard checks months and price, then replaces the account's cart with a single item built
 * from the card.
 */
package com.dortabex.cashier.app.cashier.activity

import android.annotation.SuppressLint
import android.app.Activity
import android.app.ActivityOptions
import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import cc.ServiceConfig as StoreValueCard
import com.blankj.utilcode.util.LogUtils
import com.dortabex.cashier.R
import com.dortabex.cashier.app.cashier.debitcard.DebitCardSetLimitActivity
import com.dortabex.cashier.extension.Money2Format
import com.dortabex.cashier.extension.isActive
import com.dortabex.cashier.extension.ColorUtils
import com.dortabex.cashier.extension.registerForActivityResult
import ab.MemberCardBinder
import db.CartItem
import com.dortabex.cashier.application.BaseActivity
import kd.SessionManager
import ld.ActivityBuyDebitCardBinding
import od.BalanceItemRow
import od.ItemAdapter
import od.SpacerItem
import od.TotalItem
import rd.DialogHelper
import rd.Theme
import session.AppSession
import card.CardType
import card.CardTypeChecker
import java.math.BigDecimal

class BuyDebitCardActivity : BaseActivity() {
    lateinit var binding: ActivityBuyDebitCardBinding
    private val adapter = ItemAdapter()

    /**
     * Evaluated during construction, before onCreate, so it reads the account that is current when
     * the activity object is created.
     */
    private val card = StoreValueCard(SessionManager.BalanceActions.currentAccount()!!.cardType())

    private val resultLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { r ->
        if (r.resultCode == Activity.RESULT_OK) {
            // Only a StoreValueCard under "svc" is applied; a missing or differently typed extra
            // leaves the card as it was.
            when (r.data?.getSerializableExtra("svc")) {
                is StoreValueCard -> {
                    val scr = r.data!!.getSerializableExtra("svc") as StoreValueCard
                    // Only the type selection and code are taken over; name, months, price and
                    // gift keep the values entered on this screen.
                    card.types = scr.types
                    card.code = scr.code
                    buildItems()
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityBuyDebitCardBinding.inflate(layoutInflater)
        setContentView(binding.root)
        title = SessionManager.BalanceActions.currentAccount()!!.cardType().label() + "开卡"
        intent.putExtra("title", title.toString())
        card.name = SessionManager.BalanceActions.currentAccount()!!.cardType().label()
        // With months at 0, submitCard rejects the card until a month count is entered through its
        // row.
        if (card.type == CardType.PrerogativeCard) {
            card.months = 0
        }

        if (SessionManager.BalanceActions.currentAccount() == null) {
            onBackPressed()
            return
        }
        MemberCardBinder.bind(
            binding.crMember.cardMember,
            SessionManager.BalanceActions.currentAccount()!!.memberAccount()!!
        )
        adapter.attach(binding.crRecycler)
        binding.crButton.isActive = true
        binding.crButton.text = "开卡"
        binding.crButton.setOnClickListener {
            card.clearState()
            submitCard()
        }
    }

    override fun onResume() {
        super.onResume()
        // Rebuilding on every resume keeps the rows in step with the card after returning from
        // another screen.
        buildItems()
    }

    @SuppressLint("SetTextI18n")
    private fun submitCard() {
        // Valid month counts are 1 through 120, the same range the months row accepts.
        if (card.months <= 0 || card.months > 120) {
            DialogHelper.showToast("有效月数不合理")
            return
        }
        // The message names the field as it is labelled on screen: sale price for PrerogativeCard,
        // card-opening amount otherwise.
        if (card.price <= 0) {
            DialogHelper.showToast(if (card.type == CardType.PrerogativeCard) "售价不合理" else "开卡金额不合理")
            return
        }

        val currentAccount = SessionManager.BalanceActions.currentAccount()!!
        currentAccount.cardPrice = card.price.toInt()
        // Amounts pass through toString into BigDecimal, so the BigDecimal holds the digits as
        // printed rather than a binary floating expansion.
        currentAccount.setGiftAmount(BigDecimal(card.gift.toString()))
        // Clearing first leaves this card as the cart's only item when SettlementActivity opens.
        currentAccount.cart().clear()
        currentAccount.payAmount = BigDecimal(card.price.toString())
        val cartItem = CartItem(
            AppSession.current().account().id(),
            0,
            card.name,
            1,
            card.type.code(),
            BigDecimal(card.price.toString()),
            1,
            BigDecimal.TEN,
            card.months,
            card.typeCodes,
            currentAccount.orderNo()
        )
        cartItem.operatorId = currentAccount.operatorId()
        cartItem.shopId = currentAccount.shopId()
        cartItem.cardNo = card.cardNo
        LogUtils.i(card.code, card.cardNo)
        currentAccount.cart().add(cartItem)
        val i = Intent(this, SettlementActivity::class.java)
        // The member card view is passed as the shared element named "member", so it is animated
        // across the transition under that name.
        val options: ActivityOptions = ActivityOptions.makeSceneTransitionAnimation(
            this, binding.crMember.cardMember, "member"
        )
        startActivity(i, options.toBundle())

    }

    @SuppressLint("SetTextI18n")
    private fun buildItems() {
        // Every call rebuilds the whole list from the card's current fields, so it can be called
        // again after any change.
        adapter.clear()
        adapter.add(SpacerItem().build())
        adapter.add(
            BalanceItemRow(
                "卡名称",
                if (card.name.isBlank()) "填写名称" else card.name
            ).onClick { v ->
                DialogHelper.showTextInput(this, "卡名称", "1～10个字之间") {
                    // Accepts names of 2 to 9 characters; a 10-character name fails the length <
                    // 10 check and shows an error instead.
                    if (it.length >= 2 && it.length < 10) {
                        card.name = it
                        v.findViewById<TextView>(R.id.cell_link_higher_detail).text = it
                    } else {
                        DialogHelper.showMessage(this, "名称字数不合理")
                    }
                }
            }.build()
        )
        adapter.add(
            BalanceItemRow(
                "售出后有效月数",
                if (card.months <= 0) "填写有效月数" else card.months.toString() + "个月"
            ).onClick { v ->
                DialogHelper.showNumberInput(
                    this,
                    "售出后有效月数",
                    "121以内"
                ) {
                    // Accepts 1 to 120, and the new value is written straight into the tapped
                    // row's detail text without a rebuild.
                    if (it > 0 && it < 121) {
                        card.months = it.toInt()
                        v.findViewById<TextView>(R.id.cell_link_higher_detail).text =
                            card.months.toString() + "个月"
                    } else {
                        DialogHelper.showMessage(this, "有效月数不合理")
                    }
                }
            }.build()
        )

        adapter.add(SpacerItem().build())
        // Built once per rebuild with the card as it stands, and launched through resultLauncher
        // so the edited limits come back in the "svc" result extra.
        val intent = Intent(this, DebitCardSetLimitActivity::class.java).putExtra("svc", card)
            .putExtra("auto_save", true)
        // Labels follow this fixed order rather than the order in card.types, and a type appears
        // only if it is both selected and supported. For example, selected TimeCard and Project
        // show as the Project label, then the TimeCard label, separated by a comma; with none, the
        // detail is empty.
        listOf(
            CardType.Project, CardType.CountingCard, CardType.TimeCard, CardType.Product
        ).filter {
            card.types.contains(it)
        }.filter {
            CardTypeChecker.isSupported(it)
        }.joinToString {
            it.label()
        }.let {
            adapter.add(
                BalanceItemRow(
                    when (card.type) {
                        CardType.SpecialPriceCard -> "划卡时的会员价"
                        CardType.DiscountCard -> "划卡时的折扣"
                        CardType.PrerogativeCard -> "设置折扣特权"
                        else -> ""
                    }, it
                ).onClick { v ->
                    resultLauncher.launch(intent)
                }.build()
            )

        }
        adapter.add(SpacerItem().build())
        // PrerogativeCard shows a single sale-price row with no gift or total; other types show
        // amount, gift and total rows.
        if (card.type == CardType.PrerogativeCard) {
            Money2Format(card.price).let {
                adapter.add(BalanceItemRow("售价", it)
                    .styler { ids ->
                        with(ids) {
                            view.textSize = 28f
                            view.setTextColor(ColorUtils.resolve(Theme.primaryColor()))
                            view.paint.isFakeBoldText = true
                        }
                    }
                    .onClick { v ->
                        DialogHelper.showNumberInput(this, "售价", "输入金额") {
                            // Prices must be above 0 and below 100000. Unlike the amount row
                            // below, this updates the row text in place instead of rebuilding.
                            if (it > 0 && it < 100000) {
                                card.price = it
                                v.findViewById<TextView>(R.id.cell_link_higher_detail).text =
                                    Money2Format(it)
                            } else {
                                DialogHelper.showMessage(this, "金额不合理")
                            }
                        }
                    }.build())
            }

        } else {
            Money2Format(card.price).let {
                adapter.add(BalanceItemRow("开卡金额", it).styler { ids ->
                    with(ids) {
                        view.textSize = 28f
                        view.setTextColor(ColorUtils.resolve(Theme.primaryColor()))
                        view.paint.isFakeBoldText = true
                    }
                }.onClick { v ->
                    DialogHelper.showNumberInput(this, "开卡金额", "输入金额") {
                        if (it > 0 && it < 100000) {
                            card.price = it
                            // Rebuilding here, rather than editing the row, refreshes the total
                            // row as well.
                            buildItems()
                        } else {
                            DialogHelper.showMessage(this, "金额不合理")
                        }
                    }
                }.build()
                )
            }
            (if (card.gift < 0) "填写" else Money2Format(card.gift)).let {
                adapter.add(BalanceItemRow("赠送金额", it)
                    .onClick { v ->
                        DialogHelper.showNumberInput(this, "赠送金额", "输入金额") { it ->
                            if (it >= 0 && it < 100000) {
                                card.gift = it
                                buildItems()
                            } else {
                                DialogHelper.showMessage(this, "赠送金额不合理")
                            }

                        }
                    }.build())
            }

            (card.price + card.gift).let {
                adapter.add(TotalItem("合计", Money2Format(it)).build())
            }
        }


        adapter.add(SpacerItem(" ").height(66f).build())

        adapter.commit()
    }
}
