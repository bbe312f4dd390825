/*
 * Shows a settings list for the card passed in the launching intent, and lets the user edit its
 * name, expiry date and limit percentage. onCreate reads the "mp" extra, wraps it in the
 * ServiceConfig held in `card`, attaches the adapter and builds the rows. Each edit handler checks
 * the input, writes the new value onto `card` and calls saveCard. saveCard blocks the screen with
 * a progress HUD while saving and rebuilds the list only after a successful save.
 */
package com.dortabex.cashier.app.manage.activity

import android.os.Bundle
import android.view.View
import cc.ServiceConfig
import com.kaopiz.kprogresshud.KProgressHUD
import com.dortabex.cashier.data.MemberData
import com.dortabex.cashier.extension.toDateText
import com.dortabex.cashier.extension.toMoneyText
import picker.DatePickerBuilder
import com.dortabex.cashier.application.BaseActivity
import java.util.Calendar
import java.util.Date
import java.util.Locale
import ld.ActivityAccountSettingBinding
import od.BalanceItemRow
import od.ItemAdapter
import od.SpacerItem
import rd.DialogHelper
import com.fenbenor.data.MemberCardSync.MemberCard
import card.CardType

class DCSpeedEditActivity : BaseActivity() {
    private lateinit var binding: ActivityAccountSettingBinding
    /**
     * Set only in onCreate from the "mp" extra; saveCard does nothing while it is null.
     */
    private var member: MemberData.Card? = null
    /**
     * Starts as a DiscountCard config so the field is never null; onCreate replaces it with one
     * built from the member.
     */
    private var card = ServiceConfig(CardType.DiscountCard)

    private val adapter = ItemAdapter()
    private fun saveCard() {
        member ?: return
        // The HUD cannot be cancelled, so it blocks further taps until the save callback dismisses
        // it.
        val ld = KProgressHUD(this).setCancellable(false).show()
        card.save { success ->
            ld.dismiss()
            // The rows are rebuilt from `card` only inside the success dialog's callback.
            if (success) {
                DialogHelper.showSuccess(this) {
                    buildList()
                }
            }
        }
    }

    /**
     * Clears and re-adds every row from the current `card` values, so the same method serves both
     * the first display and the refresh after a save.
     */
    private fun buildList() {
        adapter.clear()
        adapter.add(SpacerItem().build())

        adapter.add(BalanceItemRow("卡名称", card.name()).onClick { editName(it) }.build())
        adapter.add(BalanceItemRow("余额", card.balance.toMoneyText()).build())
        adapter.add(BalanceItemRow("有效期",card.expiry.toDateText()).onClick { editExpiry(it)}.build())
        adapter.add(SpacerItem().build())
        // A limitPercent of zero or less shows the "填写" prompt instead of a value; for example, 30
        // shows "30%".
        adapter.add(BalanceItemRow("限制划卡百分比", if (card.limitPercent > 0) "${card.limitPercent}%" else "填写").onClick{editLimitPercent(it)}.build())

        adapter.add(SpacerItem(" ").height(66f).build())
        adapter.reload()
    }

    private fun editName(itemView: View) {
        DialogHelper.inputText(this, "卡名称", "1 ~ 21个字之间") { str ->
            if (str.length in 2..20) {
                card.name = str
                saveCard()
            } else DialogHelper.showMessage(this, "名称限 1 ~ 21 个字之间")
        }
    }
    private fun editExpiry(itemView: View) {
        // The picker opens on the card's current expiry, with the upper bound set to now plus ten
        // years.
        val cur = Calendar.getInstance(Locale.CHINA).apply {
            this.time = card.expiry
        }
        val end = Calendar.getInstance(Locale.CHINA).apply {
            add(Calendar.YEAR, 10)
        }
        // Selectable range: from today up to ten years ahead
        DatePickerBuilder(this) { date: Date, view: View? ->
            card.expiry = date
            saveCard()
        }.selected(cur).range(Calendar.getInstance(Locale.CHINA), end).build().show()
    }
    private fun editLimitPercent(itemView: View){
        DialogHelper.inputNumber(this, "限制划卡百分比", "1～100之间") { m ->
            if (m > 1.0 && m <= 100.0) {
                card.limitPercent = m.toInt()
                saveCard()
            } else DialogHelper.showMessage(this, "限制划卡百分比不合理")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityAccountSettingBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // A missing extra, or one that is not a MemberData.Card, leaves the screen at once.
        member = intent.getSerializableExtra("mp") as? MemberData.Card
        if (member == null) {
            onBackPressed()
            return
        }
        card = ServiceConfig(member as MemberCard)
        title = card.title()
        intent.putExtra("title", "储值卡设置（精简）")

        adapter.attach(binding.recycler)
        buildList()
    }
}
