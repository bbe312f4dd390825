/*
 * Renders a list of BuyType entries as clickable cards, each showing a name and an icon tinted
 * with ThemeManager.primaryColor. Clicking a card passes that entry's ShopCate to the entry's own
 * action lambda.
 */
package app.bluetooth.printer

import android.support.v7.app.AppCompatActivity
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView
import com.fenbenor.extension.getColorStateList
import com.dortabex.cashier.R
import com.dortabex.cashier.app.shop.model.ShopCate
import com.dortabex.cashier.utils.ThemeManager

class BuyTypeAdapter(private val context: AppCompatActivity, private val list: List<BuyType>) : BaseAdapter() {
    override fun getCount(): Int = list.size
    override fun getItem(position: Int): Any = position
    override fun getItemId(position: Int): Long = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val type = list[position]
        // Reuses convertView when the list view supplies one, so every bind must reset the text,
        // icon, tint and listener.
        val view = convertView ?: context.layoutInflater.inflate(R.layout.card_buy_type, parent, false)
        val icon = view.findViewById<ImageView>(R.id.card_buy_type_icon)
        val title = view.findViewById<TextView>(R.id.card_buy_type_text)
        title.text = type.name
        icon.setImageResource(type.icon)
        icon.imageTintList = ThemeManager.primaryColor.getColorStateList()
        // The listener is replaced on each bind, so a recycled card always runs the action of the
        // position it currently shows.
        view.setOnClickListener { type.action(type.cate) }
        return view
    }

    data class BuyType(val cate: ShopCate, val icon: Int, val name: String, val action: (ShopCate) -> Unit) {
        override fun toString(): String {
            return "SType(cate=$cate, icon=$icon, name=$name, action=$action)"
        }
    }
}
