package listitem

import android.view.View
import od.BalanceItemRow
import od.Item

/** A row of a card's commodity list: the commodity with its price, and what the card charges for it. */
class CardListItem(title: String, value: String) {
    private val row = BalanceItemRow(title, value)

    fun onClick(click: (View) -> Unit): CardListItem {
        row.onClick(click)
        return this
    }

    fun build(): Item = row.build()
}
