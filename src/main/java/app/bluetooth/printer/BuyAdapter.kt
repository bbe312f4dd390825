/*
 * Fills a list with one row per item of ShopRepository.album, reading that shared album on every
 * count and row request instead of keeping its own copy. getView reuses or inflates a cell_buy row
 * and picks the title and info text by the item's sellTypeId. It takes the price from the album's
 * payChannel when one is set, and from unitPrice otherwise. The add and reduce buttons are hidden
 * and given the member's font color, and describe turns sellTypeId and amount into the quantity
 * text.
 */
package app.bluetooth.printer

import android.annotation.SuppressLint
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.TextView
import com.dortabex.cashier.R
import com.fenbenor.data.ShopRepository
import com.fenbenor.extension.getColor2
import com.fenbenor.extension.getColorStateList
import com.fenbenor.extension.toMoneyString

/**
 * The album and its member must be set in ShopRepository before the list asks for a count or a
 * view, or the !! calls throw.
 */
class BuyAdapter(private val activity: AppCompatActivity) : BaseAdapter() {
    /**
     * Changes enabled state and tint together: white when enabled, the disabled color otherwise.
     */
    private fun styleButton(btn: Button, enabled: Boolean) {
        if (enabled) {
            btn.isEnabled = true
            btn.backgroundTintList = getColorStateList(R.color.white)
        } else {
            btn.isEnabled = false
            btn.backgroundTintList = getColorStateList(R.color.disabled)
        }
    }

    override fun getCount(): Int = ShopRepository.album!!.items.size

    /**
     * Returns the position itself, so callers of getItem receive an Int rather than an album item.
     */
    override fun getItem(position: Int): Any = position

    override fun getItemId(position: Int): Long = position.toLong()

    @SuppressLint("SetTextI18n")
    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val album = ShopRepository.album!!
        // This style is used only for the button text colors set further down.
        val sexStyle = MemberCardRenderer.styleForSex(album.member!!.sex)
        val item = ShopRepository.album!!.items[position]
        val view = convertView
                ?: activity.layoutInflater.inflate(R.layout.cell_buy, parent, false)
        val titleText: TextView = view.findViewById(R.id.cell_buy_title_text)
        val infoText: TextView = view.findViewById(R.id.cell_buy_info_text)
        val numText: TextView = view.findViewById(R.id.cell_buy_num_text)
        val addBtn: Button = view.findViewById(R.id.cell_buy_btn_add)
        val reduceBtn: Button = view.findViewById(R.id.cell_buy_btn_reduce)
        addBtn.visibility = View.GONE
        reduceBtn.visibility = View.GONE
        val payChannel = ShopRepository.album!!.payChannel
        // With no payChannel, the price is item.unitPrice formatted; with a payChannel,
        // priceFor(item) supplies the amount.
        val price = if (payChannel == null) item.unitPrice.toMoneyString() else {
            payChannel.priceFor(item).toMoneyString()
        }
        // 按商品类型显示标题和说明
        when (item.sellTypeId) {
            1 -> {
                titleText.text = item.commodity + " " + item.frequency + "次卡"
                infoText.text = "单价：" + price
            }
            6 -> {
                titleText.text = item.commodity + " " + item.frequency + "次卡"
                infoText.text = "剩余次数：" + item.frequencyLimit
            }
            4 -> {
                titleText.text = item.commodity + " " + "充值"
                // Top-up (4) and face-value types (3, 12, 13) show unitPrice directly and ignore
                // payChannel.
                infoText.text = "充值金额：" + item.unitPrice.toMoneyString()
            }
            3, 12, 13 -> {
                titleText.text = item.commodity
                infoText.text = "面额：" + item.unitPrice.toMoneyString()
            }
            else -> {
                titleText.text = item.commodity
                infoText.text = "单价：" + price
            }
        }
        addBtn.setTextColor(sexStyle.font.getColor2())
        reduceBtn.setTextColor(sexStyle.font.getColor2())
        // The reduce button is always styled disabled here, even though it is hidden above.
        styleButton(reduceBtn, false)
        numText.text = describe(item.sellTypeId, item.amount)
        return view
    }

    /**
     * Type 4 and any unlisted type give an empty string; types 1, 3, 12 and 13 share the same
     * sheet wording.
     */
    private fun describe(sellTypeId: Int, amount: Int): String {
        return when (sellTypeId) {
            0 -> "服务" + amount + "次"
            1 -> "购买" + amount + "张"
            2 -> "购买" + amount + "个"
            3, 12, 13 -> "购买" + amount + "张"
            4 -> ""
            6 -> "划" + amount + "次"
            14 -> "数量：" + amount
            else -> ""
        }
    }
}
