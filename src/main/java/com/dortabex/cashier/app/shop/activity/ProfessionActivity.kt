/*
 * Shows a purchase screen for a yearly cloud-storage plan and carries out its payment. onCreate
 * picks the title from ShopRepository.isActive(), wires the list and pay button, then
 * loadProfessionInfo fetches the price and feature list from the "trade" endpoint. The inner
 * adapter rebuilds its header row from the activity's price field, and the callback appends one
 * row per "supports" entry. purchaseCloudStorage posts the shop's sid to the same endpoint, hands
 * the returned JSON to WeChatHelper.pay, and on success stores a new expiration date locally and
 * flags a sync. Both requests show a progress HUD that their callbacks dismiss.
 */
package com.dortabex.cashier.app.shop.activity

import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import app.adapter.MessageRecyclerAdapter
import app.adapter.MessageViewHolder
import com.blankj.utilcode.util.LogUtils
import com.kaopiz.kprogresshud.KProgressHUD
import com.dortabex.cashier.R
import com.dortabex.cashier.app.shop.model.Link
import com.dortabex.cashier.application.BaseActivity
import com.dortabex.cashier.application.CApp
import com.fenbenor.data.ShopRepository
import com.fenbenor.extension.getColor2
import com.fenbenor.extension.toMoneyString
import com.dortabex.cashier.utils.ApiClient
import com.dortabex.cashier.utils.DialogUtils
import com.dortabex.cashier.utils.ThemeManager
import com.dortabex.cashier.utils.WeChatHelper
import kotlinx.android.synthetic.main.activity_profession.*
import org.json.JSONObject
import java.math.BigDecimal
import java.util.Calendar
import java.util.Locale

class ProfessionActivity : BaseActivity() {
    /**
     * Declared before adapter on purpose: property initializers run in order and the adapter's
     * init block calls buildItems, which reads price, so the first header shows 360 per year until
     * the server answers.
     */
    private var price: Double = 360.0
    private val adapter = ProfessionAdapter()
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_profession)
        if (ShopRepository.isActive()) title = "云存储续费" else title = "购买云存储"
        // Copies the chosen title into this activity's own intent under the "title" key.
        intent.putExtra("title", title.toString())
        profession_list.layoutManager = LinearLayoutManager(this)
        profession_list.adapter = adapter
        profession_pay_btn.setOnClickListener {
            purchaseCloudStorage()
        }
        loadProfessionInfo()
    }

    private fun purchaseCloudStorage() {
        val params = JSONObject()
        // Without an active shop the request is sent with sid 0.
        params.put("sid", ShopRepository.getActiveShop()?.sid ?: 0)
        val vHud = KProgressHUD(this)
        vHud.show()
        ApiClient.instance.post("trade", params) { action: Int, result: String, data: Any ->
            if (action == 0) {
                if (data is JSONObject) {
                    // The HUD stays up for the whole payment and is dismissed only when the pay
                    // callback fires; a false result closes it without any message.
                    WeChatHelper.pay(data) { s ->
                        vHud.dismiss()
                        if (s) {
                            DialogUtils.showSuccessThen(this) {
                                // Paid: extend the shop's cloud storage by one year and mark it for sync
                                val shop = ShopRepository.getActiveShop()!!
                                val calendar = Calendar.getInstance(Locale.CHINA)
                                calendar.add(Calendar.YEAR, 1)
                                shop.expiration = calendar.time
                                CApp.database.shopDao().updateShop(shop)
                                // The flag is written only to preferences; whatever reads
                                // isNeedSync performs the upload.
                                CApp.preferences.edit().putBoolean("isNeedSync", true).apply()
                                onBackPressed()
                            }
                        }
                    }
                } else {
                    vHud.dismiss()
                    DialogUtils.showAlert(this, "数据格式错误")
                }
            } else {
                vHud.dismiss()
                DialogUtils.showAlert(this, result)
            }
        }
    }

    private fun loadProfessionInfo() {
        val vHud = KProgressHUD(this)
        vHud.show()
        ApiClient.instance.get("trade", mapOf("sid" to (ShopRepository.getActiveShop()?.sid ?: 0).toString())) { action: Int, result: String, data: Any ->
            vHud.dismiss()
            if (action == 0) {
                if (data is JSONObject) {
                    // A reply without "price" yields 0.0. buildItems then clears all rows, so
                    // supports rows from an earlier load are dropped rather than duplicated when a
                    // retry reloads.
                    price = data.optDouble("price", 0.0)
                    adapter.buildItems()
                    LogUtils.d(data)
                    if (data.has("supports") && data.optJSONObject("supports") != null) {
                        val supports = data.optJSONObject("supports")
                        val keys = supports.keys()
                        while (keys.hasNext()) {
                            val key = keys.next()
                            // Each supports key becomes a row title and its value the detail. The
                            // ok icon makes it a link row (view type 2), and rows follow the
                            // JSONObject's key order.
                            adapter.items.add(Link<Any>(R.mipmap.ok, key, supports.getString(key), null))
                        }
                    }
                    LogUtils.d(adapter.items.size)
                    for (v in adapter.items) {
                        LogUtils.d(arrayOf(v.icon, v.title))
                    }
                    adapter.notifyDataSetChanged()
                } else {
                    DialogUtils.showAlert(this, "数据格式错误")
                }
            } else {
                // On a failed request, confirming the dialog retries the whole load, which opens a
                // new HUD.
                DialogUtils.showConfirm(this, result) { _, _ ->
                    this.loadProfessionInfo()
                }
            }
        }
    }

    private inner class ProfessionAdapter : MessageRecyclerAdapter() {
        /**
         * Row order is fixed by buildItems: header, section spacer, then supports rows.
         */
        val items = ArrayList<Link<*>>()

        fun buildItems() {
            items.clear()
            items.add(Link<Any>(R.mipmap.upgrade, "云存储", "${BigDecimal(price.toString()).toMoneyString()}/年", null))
            items.add(Link<Any>("", "", ""))
        }

        init {
            buildItems()
        }

        override fun getItemCount(): Int = items.size

        // 0: header, 1: section (no icon), 2: link
        override fun getItemViewType(position: Int): Int {
            // The header is recognised only by its icon being R.mipmap.upgrade, so any other row
            // with that icon would also render as a header. A null icon selects the section
            // layout, and every other row becomes a link.
            return if (items[position].icon == R.mipmap.upgrade) 0
            else if (items[position].icon == null) 1 else 2
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MessageViewHolder {
            val vh: MessageViewHolder
            when (viewType) {
                0 -> {
                    val v = LayoutInflater.from(parent.context).inflate(R.layout.cell_header, parent, false)
                    vh = MessageViewHolder(v)
                }
                1 -> {
                    val v = LayoutInflater.from(parent.context).inflate(R.layout.cell_section, parent, false)
                    vh = MessageViewHolder(v)
                }
                else -> {
                    val v = LayoutInflater.from(parent.context).inflate(R.layout.cell_link, parent, false)
                    vh = MessageViewHolder(v)
                }
            }

            return vh
        }

        override fun onBindViewHolder(holder: MessageViewHolder, position: Int) {
            val item = items[position]
            when (holder.itemViewType) {
                0 -> {
                    val img = holder.itemView.findViewById<ImageView>(R.id.cell_header_icon)
                    img.setImageResource(item.icon!!)
                    // The header icon is tinted with the theme's primary colour on every bind.
                    img.imageTintList = com.dortabex.cashier.extension.getColorStateList(ThemeManager.primaryColor)
                    holder.itemView.findViewById<TextView>(R.id.cell_header_title).text = item.title
                    holder.itemView.findViewById<TextView>(R.id.cell_header_desc).text = item.detail
                    holder.itemView.isClickable = false
                }
                1 -> {
                    val txt = holder.itemView.findViewById<TextView>(R.id.cell_section_title)
                    // Section rows act as blank separators, so their title is always emptied.
                    txt.text = ""
                }
                else -> {
                    holder.itemView.isClickable = false
                    val img2 = holder.itemView.findViewById<ImageView>(R.id.cell_link_link_icon)
                    // Zeroing the trailing icon's size hides it without changing its visibility.
                    // This is reapplied on every bind, so recycled holders stay consistent.
                    img2.layoutParams.width = 0
                    img2.layoutParams.height = 0

                    val img = holder.itemView.findViewById<ImageView>(R.id.cell_link_icon)
                    // Link rows must carry a non-null icon; getItemViewType sends null-icon rows
                    // to type 1, so the !! holds for the rows built here.
                    img.setImageResource(item.icon!!)

                    val txt = holder.itemView.findViewById<TextView>(R.id.cell_link_title)
                    txt.text = item.title
                    val txt2 = holder.itemView.findViewById<TextView>(R.id.cell_link_detail)
                    txt2.text = item.detail
                    // Detail text, which is the supports value, is drawn larger and in okColor to
                    // stand out from the title.
                    txt2.setTextColor(getColor2(R.color.okColor))
                    txt2.textSize = 18f
                }
            }
        }
    }
}
