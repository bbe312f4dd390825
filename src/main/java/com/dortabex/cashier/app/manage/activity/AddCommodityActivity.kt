/*
 * Builds and submits a form that creates one commodity of a sell category, taken from the current
 * shop album or from the intent's type extra. setupForm adds the fields for that category and,
 * except for surcharges, one switch row per locally stored prepaid card, so the new item can be
 * added to that card's range. submit rejects any empty field, adds the shop id, the category and a
 * sync object built from the switched-on card rows, then posts to the commodity endpoint. On
 * success it refreshes orders before closing, and the form's dirty flag decides whether leaving
 * asks for confirmation first.
 */
package com.dortabex.cashier.app.manage.activity

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Switch
import android.widget.TextView
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.ToastUtils
import com.kaopiz.kprogresshud.KProgressHUD
import com.dortabex.cashier.R
import app.shop.menu.state.PrepaidCard
import com.dortabex.cashier.app.shop.model.ShopCate
import com.dortabex.cashier.application.BaseActivity
import com.dortabex.cashier.application.CApp
import com.fenbenor.data.CommoditySync
import com.fenbenor.data.ShopRepository
import com.fenbenor.extension.formatCurrency
import com.fenbenor.extension.getColor2
import com.dortabex.cashier.utils.ApiClient
import com.dortabex.cashier.utils.DataLoader
import com.dortabex.cashier.utils.DialogUtils
import com.dortabex.cashier.utils.FormBuilder
import com.dortabex.cashier.utils.ThemeManager
import kotlinx.android.synthetic.main.activity_recycler.*
import org.json.JSONObject

/**
 * 添加商品
 * 传入type
 */
class AddCommodityActivity : BaseActivity() {

    /**
     * Defaults to the current album's category, so ShopRepository.album must be set before this
     * activity is constructed or the !! throws.
     */
    private var category: ShopCate = ShopRepository.album!!.shopCate
    private val form: FormBuilder = FormBuilder(this)
    /**
     * Filled by setupForm with one row per listed card; submit reads them to build the sync
     * object.
     */
    private var items = mutableListOf<CommodityItem>()

    /**
     * With unsaved input, back navigation first shows a confirmation dialog, and only its callback
     * performs the real back action.
     */
    override fun onBackPressed() {
        if (form.dirty) {
            showUnsavedDialog {
                super.onBackPressed()
            }
        } else super.onBackPressed()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_recycler)
        if (intent.hasExtra("type")) {
            // A type value that matches no category keeps the default category instead of failing.
            category = ShopCate.fromValue(intent.getIntExtra("type", 0)) ?: category
        }
        title = "添加${category.displayName}"
        intent.putExtra("title", title.toString())
        setupForm()
    }

    private fun submit() {
        val sync = JSONObject()
        // The field map is copied into the request body, but any empty value aborts the submit
        // with an alert before anything is sent.
        val values = form.getValues()
        val body = JSONObject(values)
        values.forEach {
            if (it.value == "") {
                DialogUtils.showAlert(this, "表单填写不完整")
                return
            }
        }
        body.put("sid", ShopRepository.activeShop!!.sid)
        body.put("sell_type_id", category.raw)
        // Only switched-on rows are synced, keyed by the card's sid; e.g. a discount card set to
        // 8.5 adds the value [8.5,1] under that sid.
        items.forEach {
            if (it.isChecked()) {
                sync.put(it.tag, it.toSyncString())
            }
        }
        body.put(
            "sync",
            sync
        )
        LogUtils.d(body)
        val loading = KProgressHUD.create(this)
        loading.show()
        // On code 0 the orders are refreshed next, and the loading HUD is dismissed only when that
        // second call returns; on failure it is dismissed at once.
        ApiClient.post(
            "commodity",
            body
        ) { code: Int, m: String, _: Any ->
            if (code == 0) {
                // Cleared before the refresh, so even if the refresh fails the user can leave
                // without the unsaved-changes prompt.
                form.dirty = false
                DataLoader.refreshOrders { c: Int, ms: String, _: Any ->
                    loading.dismiss()
                    if (c == 0) {
                        form.dirty = false
                        DialogUtils.showSuccessThen(this) {
                            // Because dirty is now false, this closes the activity without the
                            // confirmation dialog.
                            onBackPressed()
                        }
                    } else {
                        DialogUtils.showAlert(this, ms)
                    }
                }
            } else {
                loading.dismiss()
                DialogUtils.showAlert(this, m)
            }
        }
    }

    private fun setupForm() {
        form.clear()
        // Fields are keyed by request parameter names: commodity and unit_price for every listed
        // category, plus frequency and months (default 12) for counting cards, and months (default
        // 3) for time cards.
        when (category) {
            ShopCate.Project -> {
                form.addTextRow(
                    "commodity",
                    "项目名称",
                    "填写项目名称"
                )
                form.addDecimalRow(
                    "unit_price",
                    "原价",
                    "填写原价",
                    null,
                    true,
                    "元"
                )
            }
            ShopCate.Product -> {
                form.addTextRow(
                    "commodity",
                    "商品名称",
                    "填写商品名称"
                )
                form.addDecimalRow(
                    "unit_price",
                    "原价",
                    "填写原价",
                    null,
                    true,
                    "元"
                )
            }
            ShopCate.CountingCard -> {
                form.addTextRow(
                    "commodity",
                    "项目名称",
                    "填写项目名称"
                )
                form.addIntegerRow(
                    "frequency",
                    "次数",
                    "填写次数",
                    null,
                    "次"
                )
                form.addDecimalRow(
                    "unit_price",
                    "总价",
                    "填写总价",
                    null,
                    true,
                    "元"
                )
                form.addIntegerRow(
                    "months",
                    "有效月数",
                    "填写月数",
                    12,
                    "个月"
                )
            }
            ShopCate.TimeCard -> {
                form.addTextRow(
                    "commodity",
                    "卡名称",
                    "填写时段卡名称"
                )
                form.addIntegerRow(
                    "months",
                    "有效月数",
                    "填写月数",
                    3,
                    "个月"
                )
                form.addDecimalRow(
                    "unit_price",
                    "总价",
                    "填写总价",
                    null,
                    true,
                    "元"
                )
            }
            ShopCate.Surcharge -> {
                form.addTextRow(
                    "commodity",
                    "费用名",
                    "填写费用名，如：一次性毛巾"
                )
                form.addDecimalRow(
                    "unit_price",
                    "单价",
                    "填写单价",
                    null,
                    true,
                    "元"
                )
            }
            else -> onBackPressed()
        }

        // Surcharges get no card section, so their submitted sync object is always empty.
        if (category != ShopCate.Surcharge) {
            // add sync item
            form.addTipRow("是否加入至下列卡的划卡范围")
            // use Map
            val commodities = CApp.database.commoditySyncDao()
                .listByShop(ShopRepository.activeShop!!.sid)
            // The stored-value cards are grouped by their sell type. Each group then gets one
            // heading row followed by its cards.
            val mCommodity = mutableMapOf<Int, MutableList<CommoditySync.Commodity>>()


            // Cards are grouped by sell type in first-seen order; e.g. cards with types A, B, A
            // give group A with two rows, then group B with one.
            for (c in commodities.filter { it.sellTypeId in PrepaidCard.cardCateIds }) {
                if (mCommodity[c.sellTypeId] == null) {
                    mCommodity[c.sellTypeId] = mutableListOf()
                }
                mCommodity[c.sellTypeId]!!.add(c)
            }
            mCommodity.forEach { m ->
                LogUtils.d(m.key, m.value)
                // A sell type with no matching ShopCate gets a heading with empty text.
                form.addTipRow(
                    ShopCate.fromValue(m.key)?.displayName ?: ""
                )
                m.value.forEach {
                    // The card's sid becomes the row tag and therefore its key in the submitted
                    // sync object.
                    val row = CommodityItem(it.sid.toString(), it)
                    items.add(row)
                    form.addRow(row)
                }
            }
        }

        form.addButtonRow(
            "保存",
            ThemeManager.primaryColor
        ) {
            submit()
        }
        form.bindRecyclerView(recycler)
    }

    /**
     * One prepaid card as a form row: a switch toggles whether the new item is included, and
     * switching it on asks for a discount or price, which is kept in value.
     */
    private class CommodityItem(
        override val tag: String,
        private val commodity: CommoditySync.Commodity,
        override var view: View? = null
    ) : FormBuilder.RowItem {
        private var checked = false
        fun isChecked(): Boolean {
            return checked
        }

        private var value = ""

        /**
         * Returns the text [value,flag]: value falls back to 10 when nothing was entered, and flag
         * is 1 for discount and prerogative cards, otherwise 0; e.g. a special-price card with
         * 25.0 gives [25.0,0].
         */
        fun toSyncString(): String {
            return "[" + (if (value == "") "10" else value) + "," + (
                    when (commodity.sellTypeId) {
                        ShopCate.DiscountCard.raw, ShopCate.PrerogativeCard.raw -> "1"
                        else -> "0"
                    }) + "]"
        }

        override fun createView(group: ViewGroup?): View {
            return LayoutInflater.from(group!!.context).inflate(
                R.layout.row_pick_set,
                group,
                false
            )
        }

        /**
         * Left empty because this row keeps its state in checked and value, which are set from the
         * switch and the dialog rather than through the form.
         */
        override fun setValue(tag: String, value: Any) {
        }

        override fun bindView(view: View) {
            val label = view.findViewById<TextView>(R.id.row_pick_set_title)
            label.text = commodity.commodity
            val sw = view.findViewById<Switch>(R.id.row_pick_set_picker).apply {
                text = "不加入"
                setTextColor(getColor2(ThemeManager.primaryColor))
            }
            // Switching on opens a number dialog and runs the input through formatValue; an empty
            // result unchecks the switch, which fires this listener again with isChecked false and
            // resets checked and the label.
            sw.setOnCheckedChangeListener { buttonView, isChecked ->
                checked = isChecked
                if (isChecked) {
                    val unitName =
                        when (commodity.sellTypeId) {
                            ShopCate.DiscountCard.raw, ShopCate.PrerogativeCard.raw -> "折扣"
                            else -> "价格"
                        }
                    DialogUtils.showDecimalInputDialog(
                        buttonView.context,
                        "",
                        "划【${commodity.commodity}】\n消费此${ShopRepository.album!!.shopCate.displayName}时的${unitName}",
                        "输入${unitName}",
                        "",
                        completion = { d ->
                            value = commodity.formatValue(d)
                            if (value == "") {
                                // clear
                                sw.isChecked = false
                                sw.text = "不加入"
                            } else {
                                // Discounts show the normalized value with the discount suffix,
                                // e.g. 85 entered shows as 8.5; prices show the entered number
                                // formatted as currency.
                                sw.text = if (unitName == "折扣") (value + "折") else d.formatCurrency()
                            }
                        }
                    )
                } else {
                    sw.text = "不加入"
                }
            }
        }

        /**
         * Normalizes the entered number for the card's type and returns an empty string for
         * rejected input, which the caller treats as clearing the row.
         */
        private fun CommoditySync.Commodity.formatValue(d: Double): String {
            return when (ShopCate.fromValue(this@formatValue.sellTypeId)) {
                ShopCate.DiscountCard, ShopCate.PrerogativeCard -> {
                    // Discounts must lie in [0, 100); anything else shows a toast and yields an
                    // empty string.
                    if (!(d >= 0 && d < 100)) {
                        ToastUtils.showShort("折扣越界")
                        ""
                    } else {
                        // Scales any entry to the 0–10 range: 0.85 becomes 8.5, 85 becomes 8.5, 8
                        // stays 8.0, and 0 becomes 10.0.
                        var d1 = d
                        if (d1 < 1) d1 *= 10
                        if (d1 > 10) d1 /= 10
                        if (d1 == 0.0 || d1 == 100.0) d1 = 10.0
                        d1.toString()
                    }
                }
                // Special-price cards accept any positive amount unchanged; zero or a negative
                // amount is rejected with a toast.
                ShopCate.SpecialPriceCard ->
                    if (!(d > 0)) {
                        ToastUtils.showShort("金额越界")
                        ""
                    } else d.toString()
                else -> ""
            }
        }
    }


}
