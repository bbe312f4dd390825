/*
 * Builds Card holders by looking up a card row's child views by id, and switches a page's
 * empty-state icon and text on or off.
 */
package app.cashier.member.ui

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.dortabex.cashier.R

object CardViewFactory {
    /**
     * Returns the object itself, so callers may use either form.
     */
    val instance get() = this

    /**
     * Every call runs all eight lookups and returns a new holder. Nothing is cached on the view,
     * so getView and the click listener each pay for the lookups.
     */
    fun createHolder(v: View): Card {
        val card: View = v.findViewById(R.id.card_card)
        val type: TextView = v.findViewById(R.id.card_card_type_text)
        val title: TextView = v.findViewById(R.id.card_card_title_text)
        val info: TextView = v.findViewById(R.id.card_card_info_text)
        val strip: View = v.findViewById(R.id.card_card_strip)
        val origin: TextView = v.findViewById(R.id.card_card_origin)
        val tip: TextView = v.findViewById(R.id.card_card_click_tip)
        val mask: ImageView = v.findViewById(R.id.card_card_pick_mask)

        return Card(card, type, title, info, strip, origin, tip,mask)
    }

    /**
     * Uses safe calls, so a layout without either empty view is left unchanged instead of
     * throwing.
     */
    fun setEmptyVisible(v: View, hasData: Boolean) {
        v.findViewById<View>(R.id.m_detail_empty_icon)?.visibility =
            if (hasData) View.GONE else View.VISIBLE

        v.findViewById<View>(R.id.m_detail_empty_text)?.visibility =
            if (hasData) View.GONE else View.VISIBLE
    }
}
