/*
 * Shows the items of one shop category as cards in a two-column grid. create sets the category on
 * a new fragment. Once the activity is created, the grid gets its layout manager and adapter, and
 * loadItems fetches the category's items through ShopNavigator. A successful load replaces the
 * items list shared with the adapter; a failed one shows a toast with the error message. Each card
 * shows the picture, title, final price, struck-through reserve price and, while a coupon is
 * usable, the coupon text. Tapping a card records the click and opens either the coupon link or
 * the item link.
 */
package app.taobao.list

import android.annotation.SuppressLint
import android.graphics.Paint
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.support.constraint.ConstraintLayout
import android.support.v4.app.Fragment
import android.support.v7.widget.GridLayoutManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import app.adapter.MessageRecyclerAdapter
import app.adapter.MessageViewHolder
import com.blankj.utilcode.util.SizeUtils
import com.blankj.utilcode.util.LogUtils
import com.dortabex.cashier.R
import com.fenbenor.extension.getColorStateList
import com.fenbenor.extension.loadImg
import com.fenbenor.extension.toMoneyString
import com.dortabex.cashier.utils.DialogUtils
import com.dortabex.cashier.utils.ShopNavigator
import kotlinx.android.synthetic.main.fragment_list.*
import java.math.BigDecimal
import java.util.Date

class TaobaoListFragment : Fragment() {
    companion object Factory {
        /**
         * Exposes the companion object itself under this name.
         */
        val FACTORY get() = this
        fun create(category: ShopNavigator.Category): TaobaoListFragment {
            return TaobaoListFragment().withCategory(category)
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        LogUtils.d(category, "ok", items.size)
        fragment_list.layoutManager = GridLayoutManager(context, 2)
        fragment_list.adapter = adapter
        loadItems()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_list, container, false)
    }

    /**
     * Until withCategory is called, the category has an empty id, which loadItems treats as
     * nothing to load, and a placeholder title.
     */
    private var category = ShopNavigator.Category("", "加载中...")
    private val items = mutableListOf<ShopNavigator.Item>()

    /**
     * Returns the same fragment so the call can be chained after construction, as create does. It
     * must run before onActivityCreated calls loadItems for the first load to use this category.
     */
    fun withCategory(cate: ShopNavigator.Category): TaobaoListFragment {
        category = cate
        return this
    }

    fun getCategoryName(): String {
        return category.categoryTitle
    }

    fun loadItems() {
        // An empty category id skips the request, so the current items stay as they are.
        if (category.categoryId != "")
            ShopNavigator.loadItems(category) { code, msg, list ->
                if (code == 0) {
                    LogUtils.d(category, "ok", list.size)
                    // On success the old items are replaced wholesale rather than appended to. On
                    // failure, a null message becomes an empty toast text.
                    items.clear()
                    items.addAll(list)
                    adapter.notifyDataSetChanged()
                } else {
                    DialogUtils.showGlobalToast(msg ?: "")
                }
            }
    }

    /**
     * This anonymous adapter reads the fragment's items list directly, so any change to items must
     * be followed by a notify call, as loadItems does.
     */
    private val adapter = object : MessageRecyclerAdapter() {
        // Each call builds a new drawable, so every card gets its own background: white with an
        // 8dp radius here, gold with a 10dp radius for the coupon below.
        private fun boxBackground(): GradientDrawable {
            return GradientDrawable().run {
                cornerRadius = SizeUtils.dp2px(8f).toFloat()
                setColor(getColorStateList(R.color.white))
                return@run this
            }
        }

        private fun couponBackground(): GradientDrawable {
            return GradientDrawable().run {
                cornerRadius = SizeUtils.dp2px(10f).toFloat()
                setColor(getColorStateList(R.color.gold))
                return@run this
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MessageViewHolder {
            return MessageViewHolder(
                LayoutInflater.from(parent.context).inflate(R.layout.cell_taobao_item, parent, false))
        }

        @SuppressLint("SetTextI18n")
        override fun onBindViewHolder(holder: MessageViewHolder, position: Int) {
            val item = items[position]
            val box = holder.itemView.findViewById<ConstraintLayout>(R.id.cell_taobao_item_box)
            val pic = holder.itemView.findViewById<ImageView>(R.id.cell_taobao_item_pic)
            val coupon = holder.itemView.findViewById<TextView>(R.id.cell_taobao_item_coupon)
            val title = holder.itemView.findViewById<TextView>(R.id.cell_taobao_item_title)
            val price = holder.itemView.findViewById<TextView>(R.id.cell_taobao_item_price)
            val coverPrice = holder.itemView.findViewById<TextView>(R.id.cell_taobao_item_cover_price)
            box.background = boxBackground()
            pic.loadImg(context!!, item.picUrl, R.mipmap.cover)
            title.text = item.title
            // Converting through the value's text form means the BigDecimal holds the digits as
            // printed; for example, a value printed as 12.5 becomes exactly 12.5 before
            // formatting.
            price.text = BigDecimal(item.finalPrice.toString()).toMoneyString()
            // Or-ing the flag keeps every existing paint flag and adds strike-through to them.
            coverPrice.paint.flags = coverPrice.paint.flags or Paint.STRIKE_THRU_TEXT_FLAG
            coverPrice.text = BigDecimal(item.reservePrice.toString()).toMoneyString()
            // The link defaults to the item page and switches to the coupon link only when the
            // coupon is shown.
            var url = item.itemUrl
            // A coupon shows only when some remain and its end time is still after now. With 0
            // remaining or an expired end time, the view is hidden, which also clears it on a
            // recycled card.
            if (item.couponRemainCount > 0 && item.couponEndTime > Date()) {
                coupon.visibility = View.VISIBLE
                coupon.background = couponBackground()
                coupon.text = "💴${item.couponInfo}"
                url = item.couponClickUrl
            } else {
                coupon.visibility = View.GONE
            }
            // The listener captures this bind's url, so a recycled holder opens the current item's
            // link. The click is saved under the category title before the page opens.
            box.setOnClickListener {
                item.saveClick(category.categoryTitle, false)
                ShopNavigator.openUrl(url)
            }
        }

        // The count reads the same items list that onBindViewHolder indexes, so positions match
        // the list after each notify.
        override fun getItemCount(): Int = items.size
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
