/*
 * Edits one member card's stored-value settings: name, expiry, swipe limit percentage and the card
 * types it applies to. Each change is saved as soon as it is made. onCreate needs both a session
 * account and a card passed under "mp", then wraps the card in storeValueCard and renders rows
 * through buildItems. Every row handler changes one field, shows its new text, calls
 * prepareSave(...).save(...), and on failure puts back the old value. Card-type changes go to
 * DebitCardSetLimitActivity and come back through launcher.
 */
package com.dortabex.cashier.app.manage.activity

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import cc.ServiceConfig
import com.dortabex.cashier.R
import com.dortabex.cashier.app.cashier.debitcard.DebitCardSetLimitActivity
import com.dortabex.cashier.data.MemberData
import com.dortabex.cashier.extension.DateFormatter
import com.dortabex.cashier.extension.MoneyFormat2
import com.dortabex.cashier.extension.registerForActivityResult
import kd.SessionManager.Checkout as Account
import eb.SwitchItem
import com.dortabex.cashier.application.BaseActivity
import kd.SessionManager
import ld.ActivityAccountSettingBinding
import od.BalanceItemRow
import od.ItemAdapter
import od.SpacerItem
import rd.DialogHelper
import session.AppSession
import card.CardType
import card.CardTypeChecker

class MSVCEditActivity : BaseActivity() {
    private val adapter = ItemAdapter()
    private var member: MemberData.Card? = null
    /**
     * This default only lasts until onCreate replaces it with a config built from the member card.
     */
    private var storeValueCard: ServiceConfig = ServiceConfig(CardType.DiscountCard)
    private var currentAccount: Account? = null
    /**
     * onCreate narrows this list by the session's allowed type codes and by admin permission.
     */
    private var cardTypes = listOf(CardType.Project, CardType.CountingCard, CardType.TimeCard, CardType.Product)

    lateinit var binding: ActivityAccountSettingBinding
    private val launcher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == Activity.RESULT_OK) {
                // Only a RESULT_OK result carrying a ServiceConfig under "svc" is applied. Any
                // other result leaves the card unchanged.
                val extra = result.data?.getSerializableExtra("svc")
                if (extra is ServiceConfig) {
                    // The previous types and extras are kept so a failed save can restore both.
                    val old = storeValueCard.cardTypes
                    val oe = storeValueCard.extras
                    storeValueCard.cardTypes = extra.cardTypes
                    storeValueCard.extras = extra.extras
                    showLoading()
                    // member!! assumes onCreate already set member, which it does before any row
                    // that can launch this is built.
                    storeValueCard.prepareSave(AppSession.query(), member!!).save(member!!) { success ->
                        if (!success) {
                            storeValueCard.cardTypes = old
                            storeValueCard.extras = oe
                            onSaveFailed()
                        } else {
                            onSaveSuccess()
                            // The rows are rebuilt because the card-type row's text is derived
                            // from cardTypes.
                            buildItems()
                        }
                    }
                }
            }
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityAccountSettingBinding.inflate(layoutInflater)
        setContentView(binding.root)
        currentAccount = SessionManager.BalanceActions.account()
        member = intent.getSerializableExtra("mp") as? MemberData.Card
        // The screen closes at once without a cached account or a card, so later code can treat
        // both as present.
        if (currentAccount == null || member == null) {
            finish()
            return
        } else {
            title = member!!.title
            storeValueCard = ServiceConfig(member!!)
            // A header title is written into this activity's own intent, built from the card
            // type's label.
            intent.putExtra("title", "修改" + storeValueCard.type.label + "结余")
        }
        // This keeps only types whose code the session allows. For example, if only Product's code
        // is allowed, the list becomes [Product].
        cardTypes = cardTypes.filter {
            AppSession.query().session().allowedTypes.contains(it.code)
        }
        // Non-admins also lose Project, TimeCard and CountingCard, which leaves at most Product.
        if (!AppSession.query().session().permissions.isAdmin) {
            cardTypes = cardTypes.filterNot {
                listOf(
                    CardType.Project,
                    CardType.TimeCard,
                    CardType.CountingCard
                ).contains(it)
            }
        }

        // The adapter must be attached before buildItems, which ends by submitting to it.
        adapter.attachTo(binding.recycler)
        buildItems()
    }

    @SuppressLint("SetTextI18n")
    private fun buildItems() {
        // If either value is null, no rows are built.
        val c = member ?: return
        val account = currentAccount ?: return
        // 同步当前缓存账户的卡片
        val selectAccount = SessionManager.BalanceActions.account()
        // When the cached session account currently holds this same card, it is updated with c so
        // the cache and this screen agree.
        if (selectAccount?.card?.id == c.id) {
            SessionManager.BalanceActions.account()?.updateCard(c)
        }

        // The whole list is cleared and rebuilt on every call. Nothing is shown until submit at
        // the end.
        adapter.clear()
        adapter.add(SpacerItem().build())

        adapter.add(SwitchItem(this, account).build())

        adapter.add(SpacerItem().build())

        adapter.add(
            BalanceItemRow(
                "卡名称",
                storeValueCard.name.ifEmpty { "填写名称" }
            ).onClick { v -> onNameClick(c, v) }.build()
        )
        // For PrerogativeCard the balance is shown under a price label. Every other type shows it
        // under a balance label.
        if (storeValueCard.type == CardType.PrerogativeCard) {
            adapter.add(
                BalanceItemRow(
                    "售价",
                    MoneyFormat2.format(storeValueCard.balance)
                ).build()
            )
        } else {
            adapter.add(BalanceItemRow("余额", MoneyFormat2.format(storeValueCard.balance)).build())
        }
        adapter.add(
            BalanceItemRow(
                "有效期",
                DateFormatter.format(storeValueCard.expiry)
            ).onClick { v -> onExpiryClick(c, v) }.build()
        )

        adapter.add(SpacerItem().build())
        // This lists the labels of the four types that are both in cardTypes and available, always
        // in the order Project, CountingCard, TimeCard, Product. For example, stored [Product,
        // Project] gives Project's label, then Product's, joined with ", ".
        val name = listOf(
            CardType.Project,
            CardType.CountingCard,
            CardType.TimeCard,
            CardType.Product
        ).filter { storeValueCard.cardTypes.contains(it) }.filter {
            CardTypeChecker.isAvailable(it)
        }.joinToString { s -> s.label }

        // The row title depends on the card type. Types not listed get an empty title.
        val btnTitle = when (storeValueCard.type) {
            CardType.SpecialPriceCard -> "划卡时的会员价"
            CardType.DiscountCard -> "划卡时的折扣"
            CardType.PrerogativeCard -> "设置折扣特权"
            else -> ""
        }
        adapter.add(
            BalanceItemRow(
                btnTitle,
                name.let {
                    // When nothing is selected, an admin sees Product's label. This only affects
                    // the display; storeValueCard is not changed.
                    if (it.isBlank() && AppSession.query().session().permissions.isAdmin)
                        listOf(CardType.Product).joinToString { s -> s.label }
                    else it
                }
            ).onClick { v -> onSetLimitClick(v) }.build()
        )
        adapter.add(SpacerItem().build())
        // A limit of zero or less shows a placeholder. A limit of 30 shows "30%".
        adapter.add(
            BalanceItemRow(
                "限制划卡百分比",
                if (storeValueCard.limitPercent <= 0) "填写" else "${storeValueCard.limitPercent}%"
            ).onClick { v -> onLimitPercentClick(c, v) }.build()
        )
        adapter.add(SpacerItem(" ").withHeight(66f).build())
        adapter.submit()

    }

    private fun onNameClick(c: MemberData.Card, v: View) {
        // The detail TextView is found inside the clicked row so its text can change before the
        // save finishes.
        val detail = v.findViewById<TextView>(R.id.cell_link_higher_detail)
        DialogHelper.showInputDialog(this, "卡名称", "1～10个字之间") { name ->
            if (name.length !in 2..9) {
                DialogHelper.showToast(this, "名称字数不合理")
            } else {
                val oldName = storeValueCard.name
                // The field and its text are updated first. The callback reverts both if the save
                // fails.
                storeValueCard.name = name
                detail.text = name
                showLoading()
                storeValueCard.prepareSave(AppSession.query(), c).save(c) { success ->
                    if (!success) {
                        storeValueCard.name = oldName
                        detail.text = storeValueCard.name
                        onSaveFailed()
                    } else onSaveSuccess()
                }
            }
        }
    }

    private fun onExpiryClick(c: MemberData.Card, b: View) {
        DialogHelper.showDatePicker(this, storeValueCard.expiry, 1, 10) { date ->
            val oldDate = storeValueCard.expiry
            storeValueCard.expiry = date
            val v = b.findViewById<TextView>(R.id.cell_link_higher_detail)
            v.text = DateFormatter.format(storeValueCard.expiry)
            showLoading()
            storeValueCard.prepareSave(AppSession.query(), c).save(c) { success ->
                if (success) {
                    onSaveSuccess()
                } else {
                    storeValueCard.expiry = oldDate
                    v.text = DateFormatter.format(storeValueCard.expiry)
                    onSaveFailed()
                }
            }
        }
    }

    private fun onSetLimitClick(b: View) {
        // The current config is passed under "svc", the same key launcher reads back from the
        // result.
        launcher.launch(
            Intent(this, DebitCardSetLimitActivity::class.java).putExtra("svc", storeValueCard)
        )
    }

    private fun onLimitPercentClick(c: MemberData.Card, b: View) {
        val detail = b.findViewById<TextView>(R.id.cell_link_higher_detail)
        DialogHelper.showNumberInputDialog(this, "限制划卡百分比", "1～100之间") { p ->
            if (!(p > 1 && p <= 100)) {
                DialogHelper.showToast(this, "限制划卡百分比不合理")
            } else {
                val oldLimit = storeValueCard.limitPercent
                // toInt drops any fractional part, so 50.7 would be stored as 50.
                storeValueCard.limitPercent = p.toInt()
                detail.text = "${storeValueCard.limitPercent}%"
                showLoading()
                // A failed save restores the old percentage and its displayed text.
                storeValueCard.prepareSave(AppSession.query(), c).save(c){ success ->
                    if (success) {
                        onSaveSuccess()
                    } else {
                        storeValueCard.limitPercent = oldLimit
                        detail.text = "${storeValueCard.limitPercent}%"
                        onSaveFailed()
                    }
                }
            }
        }
    }

}
