package od

import android.graphics.Color

/** The total row under an amount list: its title, and the sum in large bold figures. */
class TotalItem(private val title: String, private val value: String) {
    fun build(): Item = BalanceItemRow(title, value).bind { h ->
        h.value.textSize = 22f
        h.value.paint.isFakeBoldText = true
        h.value.setTextColor(Color.BLACK)
    }.build()
}
