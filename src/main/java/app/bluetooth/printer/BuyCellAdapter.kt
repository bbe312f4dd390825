/*
 * Shows each item of the shared ShopRepository.album as a list row and lets the user change how
 * many of each item to buy. getView reads the item straight from the album by position and picks
 * the title and info text by sellTypeId. It wires the add and reduce buttons to change item.amount
 * in place. After every click the count label is redrawn and onChange is called so the owner can
 * react to the new amounts. The album and its member must be set before the list is shown, since
 * every read uses non-null assertions.
 */
package app.bluetooth.printer

import android.annotation.SuppressLint
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.TextView
import app.buy.bill.BuyItem
import com.dortabex.cashier.R
import com.fenbenor.data.ShopRepository
import com.fenbenor.extension.formatDate
import com.fenbenor.extension.getColor2
import com.fenbenor.extension.getColorStateList
import com.fenbenor.extension.toDiscountString
import com.fenbenor.extension.toMoneyString

class BuyCellAdapter(private val activity: AppCompatActivity, private val onChange: () -> Unit) : BaseAdapter() {
    override fun getCount(): Int {
        // Throws if album is null, and the row count follows the album's item list at the moment
        // the list asks.
        return ShopRepository.album!!.items.size
    }

    override fun getItem(position: Int): Any {
        // Returns the position rather than the item, because getView reads items from the album
        // itself.
        return position
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    /**
     * Enabled buttons are tinted white and disabled ones with the disabled colour, so the state
     * and the look always change together.
     */
    private fun setButtonState(button: Button, state: Boolean) {
        if (state) {
            button.isEnabled = true
            button.backgroundTintList = getColorStateList(R.color.white)
        } else {
            button.isEnabled = false
            button.backgroundTintList = getColorStateList(R.color.disabled)
        }
    }

    /**
     * Builds the amount label for a sell type. For example, type 6 with count 3 gives "划3次", while
     * types without a case, such as 4, get an empty label.
     */
    private fun formatCountText(sellType: Int, count: Int): String {
        return when (sellType) {
            0 -> "服务" + count + "次"
            1 -> "购买" + count + "张"
            2 -> "购买" + count + "个"
            3 -> "购买" + count + "张"
            6 -> "划" + count + "次"
            7 -> "购买" + count + "张"
            8 -> "划" + count + "次"
            12 -> "购买" + count + "张"
            13 -> "购买" + count + "张"
            14 -> "数量：" + count
            else -> ""
        }
    }

    @SuppressLint("SetTextI18n")
    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val sexStyle = MemberCardRenderer.styleForSex(ShopRepository.album!!.member!!.sex)
        val item = ShopRepository.album!!.items[position] as BuyItem
        val view = convertView ?: activity.layoutInflater.inflate(R.layout.cell_buy, parent, false)
        val titleText = view.findViewById<TextView>(R.id.cell_buy_title_text)
        val infoText = view.findViewById<TextView>(R.id.cell_buy_info_text)
        val numText = view.findViewById<TextView>(R.id.cell_buy_num_text)
        val addButton = view.findViewById<Button>(R.id.cell_buy_btn_add)
        val reduceButton = view.findViewById<Button>(R.id.cell_buy_btn_reduce)
        if (ShopRepository.album!!.isSync) {
            addButton.visibility = View.GONE
            reduceButton.visibility = View.GONE
        }
        // Uses the pay channel's price when one is set and the item's unitPrice otherwise. Only
        // the type 1 and default branches below show this value, and the others read unitPrice
        // directly.
        val itemPrice = if (ShopRepository.album!!.payChannel == null)
            item.unitPrice.toMoneyString()
        else {
            ShopRepository.album!!.payChannel!!.priceFor(item).toMoneyString()
        }
        when (item.sellTypeId) {
            1 -> {
                titleText.text = item.commodity + " " + item.frequency + "次卡"
                infoText.text = "单价：" + itemPrice
            }
            7 -> {
                titleText.text = item.commodity
                infoText.text = "单价：" + item.unitPrice.toMoneyString()
            }
            3, 12, 13 -> {
                titleText.text = item.commodity + " " + item.discount.toDiscountString()
                infoText.text = "面额：" + item.unitPrice.toMoneyString()
            }
            4 -> {
                titleText.text = item.commodity + " " + "充值"
                infoText.text = "充值金额：" + item.unitPrice.toMoneyString()
            }
            6 -> {
                titleText.text = item.commodity + " " + item.frequency + "次卡"
                infoText.text = "剩余次数：" + item.frequencyLimit
            }
            8 -> {
                titleText.text = item.commodity
                infoText.text = "有效期截止：" + item.expireAt.formatDate("yyyy-MM-dd")
            }
            else -> {
                titleText.text = item.commodity
                infoText.text = "单价：" + itemPrice
            }
        }
        // 字体
        addButton.setTextColor(sexStyle.font.getColor2())
        reduceButton.setTextColor(sexStyle.font.getColor2())

        // 按钮
        setButtonState(addButton, true)
        // Reduce starts disabled at amount 1, so the buttons never take the amount below 1.
        setButtonState(reduceButton, item.amount > 1)
        numText.text = formatCountText(item.sellTypeId, item.amount)
        addButton.setOnClickListener {
            // Sell types below 4 and type 14 grow without a cap. Any other type stops at
            // frequencyLimit, where the click disables add instead: with limit 3 and amount 3, the
            // amount stays 3. Reduce is enabled and onChange runs in every case.
            if (item.sellTypeId < 4) {
                item.amount += 1
            } else if (item.sellTypeId == 14) {
                item.amount += 1
            } else if (item.amount < item.frequencyLimit) {
                item.amount += 1
            } else {
                setButtonState(addButton, false)
            }
            setButtonState(reduceButton, true)
            numText.text = formatCountText(item.sellTypeId, item.amount)
            onChange()
        }
        reduceButton.setOnClickListener {
            // Lowering the amount to 1 disables reduce, so 2 becomes 1 and reduce turns off. Add
            // is re-enabled because the amount is now below any cap.
            if (item.amount > 1) {
                item.amount -= 1
                setButtonState(addButton, true)
                if (item.amount == 1) {
                    setButtonState(reduceButton, false)
                }
            } else {
                setButtonState(reduceButton, false)
            }
            numText.text = formatCountText(item.sellTypeId, item.amount)
            onChange()
        }
        return view
    }
}
