package fragment

import android.os.Bundle
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import app.buy.bill.BuyItem
import base.BaseFragment
import card.CardType
import cc.ServiceConfig
import com.dortabex.cashier.R
import com.dortabex.cashier.application.CApp
import com.fenbenor.data.CommoditySync
import com.fenbenor.data.ShopRepository
import com.fenbenor.extension.toMoneyString
import kd.SessionManager
import od.BalanceItemRow
import od.EmptyItem
import od.ItemAdapter
import od.SpacerItem
import page.TabItem

/**
 * One tab of the checkout screens: the shop's commodities (or card templates) of one card type.
 * A tap puts the commodity in the current checkout's cart, or takes it out again; a ticked row shows
 * the check icon. When the checkout spends a member's stored-value card, each row also shows what
 * that card charges for it (its discount or member price).
 */
class CommodityFragment : CommodityPage()

/** A tab of counting or time cards (the page kind the one-click discount leaves out). */
class ServiceFragment : CommodityPage()

/** The page of one card type: the same list. */
open class CommodityPage : BaseFragment(), TabItem {
    private var type: CardType = CardType.Project
    var cardType: CardType
        get() = type
        @JvmName("putCardType") set(value) {
            type = value
        }
    private val adapter = ItemAdapter()
    private var commodities = listOf<CommoditySync.Commodity>()

    fun setType(type: CardType) {
        this.type = type
    }

    fun setCardType(type: CardType) = setType(type)

    override fun setTabTitle(title: String) {
        this.title = title
    }

    override fun tabTitle() = title

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.activity_account_setting, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        adapter.attach(view.findViewById<RecyclerView>(R.id.recycler))
    }

    override fun onResume() {
        super.onResume()
        refresh()
    }

    /** The commodities of this tab that are in the cart. */
    fun selectedItems(): List<CommoditySync.Commodity> {
        val cart = SessionManager.currentOrder()?.cartItems() ?: return listOf()
        return commodities.filter { cart.contains(BuyItem(it)) }
    }

    private fun toggle(c: CommoditySync.Commodity) {
        val cart = SessionManager.currentOrder()?.cartItems() ?: return
        val item = BuyItem(c)
        if (cart.contains(item)) cart.remove(item) else cart.add(item)
        refresh()
    }

    /** Lists the tab's commodities again, as the cart and the card's prices now stand. */
    fun refresh() {
        val order = SessionManager.currentOrder()
        val sid = ShopRepository.activeShop?.sid ?: 0
        commodities = CApp.database.commodityDao().findBySidSellTypeAndName(sid, type.code, "")
        val card = order?.card()?.let { ServiceConfig(it) }
        adapter.clear()
        adapter.add(SpacerItem().build())
        if (commodities.isEmpty()) {
            adapter.add(EmptyItem("暂无" + type.label, "请先在价目表中添加").build())
        }
        for (c in commodities) {
            val picked = order?.cartItems()?.contains(BuyItem(c)) == true
            val price = c.price.toMoneyString() + (card?.let { " / " + it.limitText(c) } ?: "")
            adapter.add(
                BalanceItemRow(c.commodity, price)
                    .icon(if (picked) R.mipmap.check else R.mipmap.check_alt)
                    .onClick { toggle(c) }
                    .build()
            )
        }
        adapter.refresh()
    }
}
