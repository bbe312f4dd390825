package kd

import app.buy.bill.Bill
import app.buy.bill.BuyItem
import card.CardType
import com.dortabex.cashier.app.shop.model.ShopCate
import com.dortabex.cashier.app.shop.model.ShopMenu
import com.dortabex.cashier.application.CApp
import com.dortabex.cashier.data.MemberData
import com.fenbenor.data.MemberCardSync.MemberCard
import com.fenbenor.data.ShopRepository
import com.fenbenor.data.UserSync.User
import java.math.BigDecimal

/**
 * The checkout in progress, as the other-version cashier screens reach it. It is the app's own
 * current bill (ShopRepository.cachedAlbum, the Bill the member screens and 散客 cards start and
 * SettlementActivity submits), seen through a Checkout: the cart is the bill's items, the card in use
 * its pocket, the customer its member. Without a current bill every accessor gives null.
 */
object SessionManager {

    /** The person a checkout is for: a member, or the walk-in placeholder (uid 0) whose sex is picked. */
    class Customer(private val bill: Bill) {
        val user: User get() = bill.member!!
        val id: Int get() = user.uid
        fun id() = id
        fun sex() = user.sex
        fun setSex(sex: Int) {
            user.sex = sex
            bill.memberInfo.level = sex
        }
        fun setName(name: String) {
            user.realName = name
            bill.memberInfo.name = name
        }
        var sexCode: Int
            get() = sex()
            set(value) = setSex(value)
        var sexName: String
            get() = user.realName
            set(value) = setName(value)
    }

    /** The shop the checkout runs in. */
    class ShopInfo {
        fun id() = ShopRepository.activeShop?.sid ?: 0
        fun shopId() = id()
        /** Above 0 when the shop sells member cards (a stored-value card category is switched on). */
        fun memberLevel(): Int = listOf(ShopCate.DiscountCard, ShopCate.SpecialPriceCard, ShopCate.CashBackCard, ShopCate.PrerogativeCard)
            .count { ShopMenu.isCateEnabled(it) }
    }

    class Checkout(val bill: Bill) {
        /** A checkout for a member (a new bill of theirs); BalanceActions.update makes it the current one. */
        constructor(member: User) : this(Bill(member))
        // --- who and where
        fun customer(): Customer? = bill.member?.let { Customer(bill) }
        fun ticket() = customer()
        fun details() = customer()
        fun user() = customer()
        val shopAccount: Customer? get() = customer()
        fun shopAccount() = shopAccount
        fun memberAccount() = shopAccount
        fun member(): User? = bill.member
        val user: User? get() = bill.member
        val member: MemberCard? get() = card()
        fun shop() = ShopInfo()
        fun info() = ShopInfo()
        fun shopId() = ShopRepository.activeShop?.sid ?: 0
        /** The signed-in cashier running the checkout. */
        fun operatorId(): Int = ShopRepository.activeShop?.let {
            CApp.database.userDataSource().findUser(it.sid, it.role)?.uid
        } ?: 0
        fun orderNo() = bill.ticketId
        fun setUuid(uuid: String) {
            bill.ticketId = uuid
        }

        // --- the member's cards
        /** The member's card this checkout spends or recharges. */
        fun card(): MemberCard? = bill.pocket
        val card: MemberCard? get() = card()
        fun updateCard(card: MemberData.Card?) {
            bill.pocket = card as MemberCard?
        }
        /** The member's usable cards. */
        val cards: List<MemberCard> get() =
            bill.member?.uid?.takeIf { it > 0 }?.let { CApp.database.memberCardDao().getValidCards(it) } ?: listOf()

        // --- what is sold
        var cardType: CardType
            get() = CardType.fromCode(bill.shopCate.raw) ?: CardType.Project
            @JvmName("putCardType") set(value) {
                bill.shopCate = ShopCate.fromValue(value.code) ?: ShopCate.Project
            }
        fun cardType() = cardType
        fun setCardType(type: CardType) {
            cardType = type
        }
        fun setType(type: CardType) = setCardType(type)

        /** The cart: the bill's lines (CartItem, CardDraft, OrderItem and AccountRecord are lines too). */
        fun cartItems(): MutableList<BuyItem> = bill.items
        fun cart(): MutableList<BuyItem> = bill.items
        fun items(): MutableList<BuyItem> = bill.items
        fun records(): MutableList<BuyItem> = bill.items
        var cart: List<BuyItem>
            get() = bill.items
            set(value) {
                bill.items = value.toMutableList()
            }

        /** The points the sale earns: the whole yuan of a card's price or a recharge. */
        var cardPrice: Int
            get() = bill.integral
            set(value) {
                bill.integral = value
            }
        fun setAmount(amount: Int) {
            cardPrice = amount
        }
        /** What is paid in for a card or recharge. */
        var payAmount: BigDecimal
            get() = bill.deposit
            set(value) {
                bill.deposit = value
            }
        fun setTotal(total: BigDecimal) {
            payAmount = total
        }
        fun setPrice(price: BigDecimal) = setTotal(price)
        /** The gift on top of a card's price or a recharge (赠送金额). */
        fun setGiftAmount(gift: BigDecimal) {
            bill.cashBack = gift
        }

        /**
         * Sum of the cart at the lines' prices and amounts (before the checkout's discount).
         */
        fun cartTotal(): BigDecimal = bill.items.fold(BigDecimal.ZERO) { sum, it ->
            sum + it.unitPrice.multiply(BigDecimal(it.amount))
        }
    }

    private fun checkout(): Checkout? = ShopRepository.cachedAlbum?.let { Checkout(it) }

    fun currentOrder() = checkout()
    fun currentAccount() = checkout()
    fun current() = checkout()
    val current: Checkout? get() = checkout()

    /** Starts a checkout for a member, or for a walk-in customer (member null) of the current shop. */
    fun start(member: User?): Checkout? {
        val sid = ShopRepository.activeShop?.sid ?: return null
        ShopRepository.cachedAlbum = if (member != null) Bill(member) else Bill(sid)
        return checkout()
    }

    /** Makes a member card the current one: the card screens (CardRecord ...) read it. */
    fun setCurrentPocket(card: MemberData.Card?) {
        ShopRepository.setCurrentPocket(card as MemberCard?)
    }
    fun selectCard(card: MemberData.Card?) = setCurrentPocket(card)

    /** The same under the names of the card-balance screens. */
    object BalanceActions {
        fun currentAccount() = checkout()
        fun account() = checkout()
        fun current() = checkout()
        fun select(card: MemberData.Card?) = setCurrentPocket(card)
        fun update(checkout: Checkout) {
            ShopRepository.cachedAlbum = checkout.bill
        }
    }
}
