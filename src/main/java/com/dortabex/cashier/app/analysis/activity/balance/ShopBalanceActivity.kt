/*
 * Builds a summary screen of the current shop's unconsumed balances. It totals punch-card counts,
 * time cards, discount and member-price stored value, privilege cards, unpaid amounts and points,
 * and adds one row for each category whose total is above zero. Tapping a row opens the list
 * screen with that card category as the "category" extra, or the separate arrears screen for
 * unpaid amounts. onCreate attaches the adapter to the recycler before buildItems fills it, and
 * stateless style objects enlarge, recolor and bold each row's value text.
 */
package com.dortabex.cashier.app.analysis.activity.balance

import android.content.Intent
import android.graphics.Paint
import android.os.Bundle
import android.view.View
import com.dortabex.cashier.application.CApp
import com.dortabex.cashier.extension.formatMoney
import com.dortabex.cashier.extension.resolveColor
import com.dortabex.cashier.extension.start
import com.dortabex.cashier.application.BaseActivity
import ld.ActivityAccountSettingBinding
import od.BalanceItemRow
import od.ItemAdapter
import od.SpacerItem
import lc.ActionItem
import rd.Theme
import session.AppSession
import com.dortabex.cashier.app.shop.model.ShopCate as CardType
import java.math.BigDecimal

class ShopBalanceActivity:BaseActivity() {
    /* 当前环境 */
    private val session = AppSession.get().currentShop()
    /**
     * Both session and cardStore are read when the activity object is constructed, before onCreate
     * runs, and every query in buildItems uses that same session object's shopId().
     */
    private val cardStore = CApp.instance.cardStore()
    /* 列表适配器 */
    private val adapter = ItemAdapter()
    /* Binding */
    private lateinit var binding: ActivityAccountSettingBinding

    /**
     * Clears the adapter first, so calling it again replaces rows instead of duplicating them.
     * Rows with a zero total are left out, but the spacers and the note are always added, so a
     * shop with nothing outstanding still shows three spacers, the note and the bottom spacer.
     */
    private fun buildItems() {
        adapter.clear()
        adapter.add(SpacerItem().build())

        //计次总数
        val counts = cardStore.find(session.shopId())
        // Example: three cards with counts 5, 0 and 2 give 7, shown as "7次"; a total of 0 hides
        // the row.
        val countTotal = counts.sumOf { it.count() }
        if (countTotal > 0) {
            adapter.add(BalanceItemRow("次卡项目总次数", "${countTotal}次").style(CountHeader)
                .onClick { this@ShopBalanceActivity.openCountingList(this) }.build())
        }
        //有效时段卡
        val timeCards = this.cardStore.timeCards(this.session.shopId())
        // The row shows how many time cards there are, not any amount on them.
        if (timeCards.size > 0) {
            adapter.add(BalanceItemRow("有效时段卡", "${timeCards.size}张").style(TimeCardHeader)
                .onClick { this@ShopBalanceActivity.openTimeList(this) }.build())
        }
        adapter.add(SpacerItem().build())
        // The balances are summed from zero. The > operator uses compareTo, so a total of 0.00
        // counts as zero and hides the row, as does a negative total; cards of 100.00 and 50.50
        // show 150.50.
        var discount = BigDecimal.valueOf(0)
        for (card in cardStore.ofType(session.shopId(), CardType.DiscountCard.raw)) {
            discount += card.balance()
        }
        if (discount > BigDecimal.ZERO) {
            adapter.add(BalanceItemRow("折扣储值卡", discount.formatMoney()).style(DiscountHeader)
                .onClick { openDiscountList(this) }.build())
        }
        //会员价储值
        var memberPriceBalance = BigDecimal.valueOf(0)
        for (card in cardStore.ofType(session.shopId(), CardType.SpecialPriceCard.raw)) {
            memberPriceBalance += card.balance()
        }
        if (memberPriceBalance > BigDecimal.ZERO) {
            adapter.add(BalanceItemRow("会员价储值卡", memberPriceBalance.formatMoney())
                .style(MemberPriceHeader)
                .onClick { openSpecialPriceList(this) }.build())
        }
        //特权卡
        val privileges = cardStore.privileges(session.shopId())
        // As with time cards, the row shows a count of privilege cards.
        if (privileges.size > 0) {
            adapter.add(BalanceItemRow("有效特权卡", "${privileges.size}张").style(PrivilegeHeader)
                .onClick { openPrivilegeList(this) }.build())
        }

        //分割
        adapter.add(SpacerItem().build())

        //欠款
        val arrears = CApp.instance.shopAccounts()
            .list(session.shopId()).sumOf { it.amount() }
        if (arrears > BigDecimal.ZERO) {
            adapter.add(BalanceItemRow("未还款", "${arrears.formatMoney()}").style(ArrearsHeader)
                .onClick { openArrearsList(this) }.build())
        }
        //积分
        val points = this.cardStore.points(this.session.shopId()).sumOf { it.points() }
        // Points are summed over every entry returned for the shop; only a positive sum adds a
        // row.
        if (points > 0) {
            adapter.add(BalanceItemRow("未兑换积分", "${points}").style(PointsHeader)
                .onClick { openIntegralList(this) }.build())
        }
        // The note is always added at the end of the rows, and NoteStyle changes its look.
        adapter.add(
            ActionItem("不包含(商圈拓客同盟、特价引流、卡拓全城)发出的次卡、储值卡，及亲友卡", 120)
                .style(NoteStyle).build()
        )
        // A bottom spacer with a blank label and a height of 66F ends the list.
        adapter.add(SpacerItem(" ").height(66F).build())
        // Must run after every add so the attached recycler redraws with the new rows.
        adapter.notifyChanged()

    }

    /* 计次卡列表 */
    private fun openCountingList(activity: ShopBalanceActivity) {
        // All six category rows open the same ShopBalanceNormalListActivity; only the "category"
        // extra, a CardType raw value, tells it which kind of card to list.
        start(
            activity, Intent(activity, ShopBalanceNormalListActivity::class.java)
                .putExtra("category", CardType.CountingCard.raw)
        )
    }

    /* 积分列表 */
    private fun openIntegralList(activity: ShopBalanceActivity) {
        start(
            activity, Intent(activity, ShopBalanceNormalListActivity::class.java)
                .putExtra("category", CardType.IntegralCard.raw)
        )
    }

    /* 时间卡列表 */
    private fun openTimeList(activity: ShopBalanceActivity) {
        start(
            activity, Intent(activity, ShopBalanceNormalListActivity::class.java)
                .putExtra("category", CardType.TimeCard.raw)
        )
    }

    /* 折扣储值卡列表 */
    private fun openDiscountList(activity: ShopBalanceActivity) {
        start(
            activity, Intent(activity, ShopBalanceNormalListActivity::class.java)
                .putExtra("category", CardType.DiscountCard.raw)
        )
    }

    /* 会员价储值卡列表 */
    private fun openSpecialPriceList(activity: ShopBalanceActivity) {
        start(
            activity, Intent(activity, ShopBalanceNormalListActivity::class.java)
                .putExtra("category", CardType.SpecialPriceCard.raw)
        )
    }

    /* 特权卡列表 */
    private fun openPrivilegeList(activity: ShopBalanceActivity) {
        // The privilege row maps to the PrerogativeCard category.
        start(
            activity, Intent(activity, ShopBalanceNormalListActivity::class.java)
                .putExtra("category", CardType.PrerogativeCard.raw)
        )
    }

    /* 欠款列表 */
    private fun openArrearsList(activity: ShopBalanceActivity) {
        // No extras are passed; the arrears screen reads the current shop from the session itself.
        start(activity, ShopBalanceArrearsActivity::class.java)
    }

    override fun onCreate(bundle: Bundle?) {

        super.onCreate(bundle)
        // The binding must be inflated and set as content before the adapter is attached to
        // binding.recycler, and the adapter must be attached before buildItems fills it.
        binding = ActivityAccountSettingBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setTitle("未消耗")
        // Runs after setTitle, so the "title" extra holds the text just set.
        intent.putExtra("title", title.toString())
        adapter.attach(binding.recycler)
        buildItems()
    }

    private object CountHeader : (BalanceItemRow.ListItemHolder) -> Unit {
        override fun invoke(it: BalanceItemRow.ListItemHolder) {
            it.valueView.setTextColor(Theme.primary().resolveColor())
            it.valueView.textSize = 18f
            // Or-ing the flag keeps every existing paint flag and adds fake bold to them.
            // textSize here is in sp, so 18f means 18sp.
            it.valueView.paint.flags = it.valueView.paint.flags or Paint.FAKE_BOLD_TEXT_FLAG
        }
    }

    /**
     * All seven header objects apply the same style. Since the fake-bold flag is added with or,
     * applying a style again to a reused holder leaves the flags unchanged.
     */
    private object TimeCardHeader : (BalanceItemRow.ListItemHolder) -> Unit {
        override fun invoke(holder: BalanceItemRow.ListItemHolder) {
            holder.valueView.setTextColor(Theme.primary().resolveColor())
            holder.valueView.textSize = 18f
            holder.valueView.paint.flags = holder.valueView.paint.flags or Paint.FAKE_BOLD_TEXT_FLAG
        }
    }

    private object DiscountHeader : (BalanceItemRow.ListItemHolder) -> Unit {
        override fun invoke(it: BalanceItemRow.ListItemHolder) {
            it.valueView.setTextColor(Theme.primary().resolveColor())
            it.valueView.textSize = 18f
            it.valueView.paint.flags = it.valueView.paint.flags or Paint.FAKE_BOLD_TEXT_FLAG
        }
    }

    private object MemberPriceHeader : (BalanceItemRow.ListItemHolder) -> Unit {
        override fun invoke(holder: BalanceItemRow.ListItemHolder) {
            holder.valueView.setTextColor(Theme.primary().resolveColor())
            holder.valueView.textSize = 18f
            holder.valueView.paint.flags = holder.valueView.paint.flags or Paint.FAKE_BOLD_TEXT_FLAG
        }
    }

    private object PrivilegeHeader : (BalanceItemRow.ListItemHolder) -> Unit {
        override fun invoke(holder: BalanceItemRow.ListItemHolder) {
            holder.valueView.setTextColor(Theme.primary().resolveColor())
            holder.valueView.textSize = 18f
            holder.valueView.paint.flags = holder.valueView.paint.flags or Paint.FAKE_BOLD_TEXT_FLAG
        }
    }

    private object ArrearsHeader : (BalanceItemRow.ListItemHolder) -> Unit {
        override fun invoke(holder: BalanceItemRow.ListItemHolder) {
            holder.valueView.setTextColor(Theme.primary().resolveColor())
            holder.valueView.textSize = 18f
            holder.valueView.paint.flags = holder.valueView.paint.flags or Paint.FAKE_BOLD_TEXT_FLAG
        }
    }

    private object PointsHeader : (BalanceItemRow.ListItemHolder) -> Unit {
        override fun invoke(holder: BalanceItemRow.ListItemHolder) {
            holder.valueView.setTextColor(Theme.primary().resolveColor())
            holder.valueView.textSize = 18f
            holder.valueView.paint.flags = holder.valueView.paint.flags or Paint.FAKE_BOLD_TEXT_FLAG
        }
    }

    /**
     * Removes the row background and aligns the text to the start of its text direction, so the
     * note does not look like the clickable rows above it.
     */
    private object NoteStyle : (ActionItem.ItemViewHolder) -> Unit {
        override fun invoke(holder: ActionItem.ItemViewHolder) {
            holder.itemView.background = null
            holder.textView.textAlignment = View.TEXT_ALIGNMENT_TEXT_START
        }
    }
}
