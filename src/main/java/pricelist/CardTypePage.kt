package pricelist

import android.os.Bundle
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import base.BaseFragment
import card.CardType
import com.dortabex.cashier.application.CApp
import com.fenbenor.data.ShopRepository
import com.fenbenor.extension.toMoneyString
import od.BalanceItemRow
import od.EmptyItem
import od.ItemAdapter
import od.SpacerItem
import tab.TabPage

/**
 * A tab of the price list (manage/commodity/ShopPriceListActivity): the shop's commodities of one
 * sell type (cardType) with their prices, as the local database holds them.
 */
open class CardTypePage : BaseFragment(), TabPage {
    var cardType: CardType = CardType.Product
    override var title: String = ""
    private val adapter = ItemAdapter()

    /** The sell types this tab lists. */
    protected open fun types(): List<CardType> = listOf(cardType)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        RecyclerView(inflater.context).also { adapter.attachTo(it) }

    override fun onResume() {
        super.onResume()
        val sid = ShopRepository.activeShop?.sid ?: 0
        val commodities = types().flatMap { CApp.database.commodityDao().findBySidSellTypeAndName(sid, it.code, "") }
        adapter.clear()
        adapter.add(SpacerItem().build())
        if (commodities.isEmpty()) adapter.add(EmptyItem("暂无$title", "").build())
        for (c in commodities) adapter.add(BalanceItemRow(c.commodity, c.price.toMoneyString()).build())
        adapter.refresh()
    }
}

/** The price list's tab of member cards (the stored-value card types), or with isMemberCard false of counting and time cards. */
class MemberCardPage : CardTypePage() {
    var isMemberCard = true

    override fun types(): List<CardType> =
        if (isMemberCard) listOf(CardType.DiscountCard, CardType.SpecialPriceCard, CardType.CashBackCard, CardType.PrerogativeCard)
        else listOf(CardType.CountingCard, CardType.TimeCard)
}
