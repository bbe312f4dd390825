package card

import com.dortabex.cashier.app.shop.model.ShopMenu

/**
 * Whether the current shop sells a card type: a type is offered (in the checkout tabs, a stored-value
 * card's pay range, the card editors) only while the shop has its category switched on in the price
 * list (ShopMenu, loaded from the shop's menu).
 */
object CardTypeChecker {
    fun isAvailable(type: CardType): Boolean = ShopMenu.isCateEnabled(type.code)

    // The same rule under the names the screens call.
    fun isSupported(type: CardType) = isAvailable(type)
    fun isEnabled(type: CardType) = isAvailable(type)
    fun isSchemeSupported(type: CardType) = isAvailable(type)
}
