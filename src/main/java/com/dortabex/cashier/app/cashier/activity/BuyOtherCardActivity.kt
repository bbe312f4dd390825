/*
 * Lets a cashier set up a new counting card or time card for the session's current balance account
 * and send it to settlement. onCreate binds the layout, copies the account's card type into the
 * draft and wires the button. onResume and every accepted dialog edit call rebuildItems, which
 * clears the adapter and re-adds one clickable row per draft field for that card type. Each row
 * opens an input dialog that checks the value and writes one field of the shared draft.
 * goToSettlement checks the draft, makes it the account's whole cart and opens SettlementActivity.
 */
package com.dortabex.cashier.app.cashier.activity

import android.app.ActivityOptions
import ab.MemberCardBinder as MemberCardRenderer
import com.dortabex.cashier.extension.MoneyFormat
import com.dortabex.cashier.extension.ViewExtensions
import db.CardDraft
import com.dortabex.cashier.application.BaseActivity
import java.math.BigDecimal
import kd.SessionManager
import ld.ActivityBuyOtherCardBinding
import od.BalanceItemRow
import od.ItemAdapter
import od.SpacerItem
import rd.DialogHelper
import session.AppSession
import ue.isEmptyText
import card.CardType

class BuyOtherCardActivity : BaseActivity() {
    lateinit var binding: ActivityBuyOtherCardBinding

    private val adapter = ItemAdapter()
    /**
     * The type given here is replaced in onCreate by the current account's card type code before
     * any row is built.
     */
    private val draft = CardDraft(type = 1)

    private fun goToSettlement() {
        // Name, a positive price and positive valid months are required for every card type; the
        // same toast is shown for any missing field.
        if (draft.name.isEmptyText() || draft.price.toFloat() <= 0 || draft.validMonths <= 0) {
            DialogHelper.showToast(this, "请先完成设置")
            return
        }
        // Only counting cards also need a positive count; time cards have no count row and skip
        // this check.
        if (draft.type == CardType.CountingCard.code && draft.count <= 0) {
            DialogHelper.showToast(this, "请先完成设置")
            return
        }

        val balanceAccount = SessionManager.BalanceActions.currentAccount()!!
        // Assigns a one-item list, so the account's cart holds only this draft when settlement
        // opens.
        balanceAccount.cart = listOf(draft)
        val intent = android.content.Intent(this, SettlementActivity::class.java)
        // The member card view is the shared element of the transition, under the name "member".
        val options = ActivityOptions.makeSceneTransitionAnimation(
            this,
            binding.crMember.cardMember,
            "member"
        )
        startActivity(intent, options.toBundle())
    }

    /**
     * Each row shows "填写" while its field is unset (empty name, count 0, price 0). Valid months
     * shows "填写有效月数" while it is zero or less.
     */
    private fun buildCountingItems() {
        adapter.add(
            BalanceItemRow(
                "项目名",
                if (draft.name.isEmptyText()) "填写" else draft.name
            ).onClick { editItemName(it) }.build()
        )
        adapter.add(
            BalanceItemRow(
                "项目次数",
                if (draft.count == 0) "填写" else "${draft.count}次"
            ).onClick { editItemCount(it) }.build()
        )
        adapter.add(
            BalanceItemRow(
                "售价",
                if (draft.price.toDouble() == 0.0) "填写" else MoneyFormat.format(draft.price)
            ).onClick { editItemPrice(it) }.build()
        )
        adapter.add(
            BalanceItemRow(
                "售出后有效月数",
                if (draft.validMonths <= 0) "填写有效月数" else "${draft.validMonths}个月"
            ).onClick { editItemValidMonths(it) }.build()
        )
    }

    private fun editItemName(_view: android.view.View) {
        DialogHelper.showInput(this, "项目名", "1～10个字之间") { name ->
            if (name.length in 2..9) {
                draft.name = name
                rebuildItems()
            } else {
                DialogHelper.showToast(this, "项目名字数不合理")
            }
        }
    }

    private fun editItemCount(_view: android.view.View) {
        DialogHelper.showNumberInput(this, "项目次数", "1～1000之间") { count ->
            if (count > 0 && count < 1000) {
                draft.count = count.toInt()
                rebuildItems()
            } else {
                DialogHelper.showToast(this, "项目次数越界")
            }
        }
    }

    private fun editItemPrice(_view: android.view.View) {
        DialogHelper.showNumberInput(this, "售价", "1～100000之间") { price ->
            if (price > 0 && price < 100000) {
                // Building from the string form keeps the entered digits, so 19.9 stays exactly
                // 19.9 instead of a binary floating expansion.
                draft.price = BigDecimal(price.toString())
                rebuildItems()
            } else {
                DialogHelper.showToast(this, "售价越界")
            }
        }
    }

    private fun editItemValidMonths(_view: android.view.View) {
        DialogHelper.showNumberInput(this, "售出后有效月数", "121以内") { i ->
            if (i > 0 && i < 121) {
                draft.validMonths = i.toInt()
                rebuildItems()
            } else {
                DialogHelper.showToast(this, "有效月数不合理")
            }
        }
    }

    /**
     * Time cards get the same rows as counting cards except the count row, with the same
     * placeholders.
     */
    private fun buildTimeItems() {
        adapter.add(
            BalanceItemRow(
                "卡名称",
                if (draft.name.isEmptyText()) "填写" else draft.name
            ).onClick { editCardName(it) }.build()
        )
        adapter.add(
            BalanceItemRow(
                "售价",
                if (draft.price.toDouble() == 0.0) "填写" else MoneyFormat.format(draft.price)
            ).onClick { editTimePrice(it) }.build()
        )
        adapter.add(
            BalanceItemRow(
                "售出后有效月数",
                if (draft.validMonths <= 0) "填写有效月数" else "${draft.validMonths}个月"
            ).onClick { editTimeValidMonths(it) }.build()
        )
    }

    private fun editCardName(_view: android.view.View) {
        DialogHelper.showInput(this, "卡名称", "1～10个字之间") { name ->
            if (name.length in 2..9) {
                draft.name = name
                rebuildItems()
            } else {
                DialogHelper.showToast(this, "卡名称字数不合理")
            }
        }
    }

    private fun editTimePrice(_view: android.view.View) {
        DialogHelper.showNumberInput(this, "售价", "1～100000之间") { price ->
            if (price > 0 && price < 100000) {
                draft.price = BigDecimal(price.toString())
                rebuildItems()
            } else {
                DialogHelper.showToast(this, "售价越界")
            }
        }
    }

    private fun editTimeValidMonths(_view: android.view.View) {
        DialogHelper.showNumberInput(this, "售出后有效月数", "121以内") { i ->
            if (i > 0 && i < 121) {
                draft.validMonths = i.toInt()
                rebuildItems()
            } else {
                DialogHelper.showToast(this, "有效月数不合理")
            }
        }
    }

    /**
     * Rows follow the account's current card type. Any type other than counting or time leaves
     * only the two spacers.
     */
    private fun rebuildItems() {
        adapter.clear()
        adapter.add(SpacerItem().build())
        val balanceAccount = SessionManager.BalanceActions.currentAccount()!!
        when (balanceAccount.cardType) {
            CardType.CountingCard -> buildCountingItems()
            CardType.TimeCard -> buildTimeItems()
            else -> {}
        }

        adapter.add(SpacerItem(" ").height(66f).build())
        // Redraws the whole list, because the adapter was cleared and refilled rather than changed
        // row by row.
        adapter.notifyDataSetChanged()
    }

    override fun onCreate(savedInstanceState: android.os.Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityBuyOtherCardBinding.inflate(layoutInflater)
        setContentView(binding.root)

        val balanceAccount = SessionManager.BalanceActions.currentAccount()!!
        title = "${balanceAccount.cardType.displayName}开卡"
        intent.putExtra("title", title.toString())

        // Takes the card type from the session account, so the checks in goToSettlement and the
        // rows in rebuildItems agree on it.
        draft.type = SessionManager.BalanceActions.currentAccount()!!.cardType.code
        // Counting cards start at 120 months, so their months row is already filled and passes the
        // validity check. Time cards keep the draft's initial value.
        if (draft.type == CardType.CountingCard.code) {
            draft.validMonths = 120
        }
        // The draft is owned by the logged-in user's id.
        draft.ownerId = AppSession.current().user.id
        MemberCardRenderer.bind(
            binding.crMember.cardMember,
            SessionManager.BalanceActions.currentAccount()!!.shopAccount!!
        )
        adapter.attach(binding.crRecycler)
        // The button is always enabled. Incomplete drafts are caught by the checks in
        // goToSettlement, which show a toast.
        ViewExtensions.setEnabledState(binding.crButton, true)
        binding.crButton.text = "开卡"
        binding.crButton.setOnClickListener { goToSettlement() }
    }

    override fun onResume() {
        super.onResume()
        // Rebuilding here shows the draft's current values whenever the screen comes back to the
        // front.
        rebuildItems()
    }
}
