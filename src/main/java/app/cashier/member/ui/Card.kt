/*
 * Holds the eight views of one member-card row and fills them from a member card record. bind
 * switches on sellTypeId to pick the background tint, the strip color, the type label and the
 * balance line, then sets the shop name, the origin label and the selected state. Instances come
 * from CardViewFactory.createHolder. In MemberDetailPage, the adapter calls bind for each row, and
 * the click listener flips tip and mask directly on the clicked cell.
 */
package app.cashier.member.ui

import android.annotation.SuppressLint
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.fenbenor.data.MemberCardSync.MemberCard as MemberPocket
import com.fenbenor.data.ShopRepository
import com.fenbenor.extension.formatDate
import com.fenbenor.extension.getColor2
import com.fenbenor.extension.getColorStateList
import com.fenbenor.extension.toMoneyString
import com.dortabex.cashier.R
import com.dortabex.cashier.utils.ThemeManager
import java.math.BigDecimal
import java.util.Date

data class Card(
    val card: View,
    val type: TextView,
    val title: TextView,
    val info: TextView,
    val strip: View,
    val origin: TextView,
    val tip: TextView,
    val mask:ImageView
) {
    /**
     * Each sellTypeId picks the balance that decides the color, the strip and the texts. A selected
     * card shows the white mask instead of the hint.
     */
    @SuppressLint("SetTextI18n")
    fun bind(memberCard: MemberPocket, selected: Boolean = false) {
        // A card with something left on it (money, validity, uses or points) gets the primary color
        card.backgroundTintList =
            if (memberCard.sellTypeId in arrayOf(3, 12, 13))
                // For types 3, 12 and 13, a null moneyBalance counts as zero, so such a card gets
                // the background color rather than failing.
                getColorStateList(if ((memberCard.moneyBalance ?: BigDecimal.ZERO) > BigDecimal.ZERO) ThemeManager.primaryColor else ThemeManager.backgroundColor)
            else if (memberCard.sellTypeId in arrayOf(7, 15))
                // Compared with the clock at bind time, so a card whose expireAt has passed turns
                // to the background color the next time its row is bound.
                getColorStateList(if (memberCard.expireAt > Date()) ThemeManager.primaryColor else ThemeManager.backgroundColor)
            else if (memberCard.sellTypeId == 1)
                // Any sellTypeId not matched above, such as 9, falls through to the integral test
                // on the next line.
                getColorStateList(if (memberCard.frequencyBalance > 0) ThemeManager.primaryColor else ThemeManager.backgroundColor)
            else getColorStateList(if (memberCard.integral > 0) ThemeManager.primaryColor else ThemeManager.backgroundColor)
        // Type 15 gets gold here even though its tint follows expireAt; types 1, 7, 9 and any
        // other type get silver.
        if (memberCard.sellTypeId in arrayOf(3, 12, 13, 15)) {
            strip.setBackgroundColor(getColor2(R.color.gold))
        } else {
            strip.setBackgroundColor(getColor2(R.color.silver))
        }
        // Types without a case here, such as 9, get an empty label, because rows are reused and
        // old text must be cleared.
        type.text =
            when (memberCard.sellTypeId) {
                // For example, cardName "A" with frequency 10 gives "A 10 次卡".
                1 -> "${memberCard.cardName} ${memberCard.frequency} 次卡"
                3 -> "【折扣】${memberCard.cardName}"
                7 -> memberCard.cardName
                15 -> "【特权】${memberCard.cardName}"
                12 -> "【特价】${memberCard.cardName}"
                13 -> memberCard.cardName
                else -> ""
            }
        // Type 9 gets a balance line here but no type label above; type 13 is the reverse of
        // nothing, with both a label and a money line.
        title.text =
            when (memberCard.sellTypeId) {
                1 -> "剩余：${memberCard.frequencyBalance} 次"
                7 -> "有效期：${formatDate(memberCard.expireAt, "yyyy-MM-dd")}"
                9 -> "当前积分：${memberCard.integral}"
                15 -> "有效期：${formatDate(memberCard.expireAt, "yyyy-MM-dd")}"
                3, 12, 13 -> "剩余：${memberCard.moneyBalance?.toMoneyString()}"
                else -> ""
            }
        // Every row shows the same active shop name, or no text when there is no active shop.
        info.text =
            ShopRepository.activeShop?.shopName
        // Only a bid of 0 gets the origin label; any other value clears it, so a reused row keeps
        // no stale text.
        origin.text = if(memberCard.bid == 0) "源自：结余导入" else ""
        tip.text="点\n击\n使\n用"
        // tip and mask always show opposite states, so exactly one of them is visible after bind.
        tip.visibility = if (selected) View.GONE else View.VISIBLE
        mask.visibility = if (selected) View.VISIBLE else View.GONE
        // The tint is set only when selected, because the mask is hidden otherwise.
        if (selected) mask.imageTintList = getColorStateList(R.color.white)
    }
}
