/*
 * Edits the commodity held in ShopData.plugins, with form fields chosen by the shop category of
 * ShopData.album. For every category except Surcharge, it adds a switch row for each prepaid card
 * of the active shop, so this commodity can be put into that card's range with a discount or a
 * price. On submit, any empty field stops the save. Otherwise the fields, ids and a "sync" object
 * keyed by card snid are sent with a PUT, then DataLoader.refreshOrders runs before the success
 * dialog. The dirty flag on formBuilder decides whether leaving asks about unsaved changes.
 */
package com.dortabex.cashier.app.manage.activity

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Switch
import android.widget.TextView
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.ToastUtils
import com.kaopiz.kprogresshud.KProgressHUD
import app.shop.menu.state.PrepaidCard
import com.dortabex.cashier.R
import com.dortabex.cashier.app.shop.model.ShopCate
import com.dortabex.cashier.application.BaseActivity
import com.dortabex.cashier.application.CApp
import com.fenbenor.data.CommoditySync
import com.fenbenor.data.ShopRepository as ShopData
import com.fenbenor.extension.formatCurrency
import com.fenbenor.extension.toColor
import com.dortabex.cashier.utils.DataLoader
import com.dortabex.cashier.utils.DialogUtils
import com.dortabex.cashier.utils.FormBuilder
import com.dortabex.cashier.utils.ThemeManager
import com.dortabex.cashier.utils.ApiClient
import kotlinx.android.synthetic.main.activity_recycler.*
import org.json.JSONObject

class EditCommodityActivity : BaseActivity() {

    /**
     * Holds every form row and the dirty flag. onBackPressed reads the flag and submit clears it.
     */
    private val formBuilder = FormBuilder(this)

    override fun onBackPressed() {
        if (formBuilder.dirty) {
            // The real back navigation runs only from this dialog callback, so an edited form
            // cannot be left silently.
            showUnsavedDialog {
                super.onBackPressed()
            }
        } else {
            super.onBackPressed()
        }
    }

    /**
     * Read once when the activity is built; null means there is nothing to edit. CommodityRow
     * reads ShopData.plugins again on its own, so both expect the same commodity.
     */
    private val commodity = ShopData.plugins
    /**
     * Only the card rows are kept here. populateForm fills it and submit walks it to build "sync".
     */
    private var rows: MutableList<CommodityRow> = mutableListOf()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_recycler)

        if (commodity == null) {
            // The form is still empty, so dirty is false and this goes straight to the default
            // back handling.
            onBackPressed()
        } else {
            // The title uses the commodity's own sellTypeId, while the form fields come from the
            // album's category.
            title = "修改${ShopCate.fromValue(commodity.sellTypeId)?.displayName}"
            populateForm()
            intent.putExtra("title", title.toString())
        }
    }

    private fun submit() {
        val data = JSONObject()
        val values = formBuilder.values
        val json = JSONObject(values)
        // Any empty string aborts before anything is sent; for example, a cleared name field only
        // shows the alert.
        values.forEach {
            if (it.value == "") {
                DialogUtils.showAlert(this, "表单填写不完整")
                return
            }
        }
        json.put("snid", commodity!!.snid)
        json.put("sid", ShopData.activeShop!!.sid)
        // The category id comes from the album, not from the commodity.
        json.put("sell_type_id", ShopData.album!!.shopCate.raw)
        // Falls back to the stored name when the form has no "commodity" field.
        if (!json.has("commodity")) json.put("commodity", commodity!!.name)
        for (row in rows) {
            // Each entry is keyed by card snid. A card that was saved before but is now switched
            // off sends an empty string instead of a pair.
            if (row.isIncluded) data.put(row.tag, row.buildSyncValue)
        }
        json.put("sync", data)
        val hud = KProgressHUD.create(this)
        hud.show()
        // On success, the commodities are reloaded before the success message, so the previous
        // screen sees the change.
        ApiClient.put("commodity", json) { code, info, _ ->
            if (code == 0) {
                // Cleared as soon as the PUT succeeds. The progress HUD stays up until the refresh
                // finishes.
                formBuilder.dirty = false
                DataLoader.refreshOrders { code, info, _ ->
                    hud.dismiss()
                    if (code == 0) {
                        // Cleared again just before onBackPressed, so that call skips the
                        // unsaved-changes dialog.
                        formBuilder.dirty = false
                        DialogUtils.showSuccessThen(this@EditCommodityActivity) {
                            this@EditCommodityActivity.onBackPressed()
                        }
                    } else {
                        DialogUtils.showAlert(this@EditCommodityActivity, info)
                    }
                }
            } else {
                // The PUT failed, so no refresh happens; the HUD is closed and the server message
                // is shown.
                hud.dismiss()
                DialogUtils.showAlert(this, info)
            }
        }
    }

    @SuppressLint("SetTextI18n")
    private fun populateForm() {
        // Clearing first stops repeated calls from stacking the fields twice.
        formBuilder.clear()
        // Each row's tag becomes its key in formBuilder.values and so in the submitted JSON.
        when (ShopData.album!!.shopCate) {
            ShopCate.TimeCard -> {
                formBuilder.addTextRow("commodity", "卡名称", "填写卡名称", commodity?.name ?: "")
                // When the commodity has no months value, a time card defaults to 3 and a counting
                // card (below) to 120.
                formBuilder.addIntegerRow(
                    "months",
                    "有效月数",
                    "填写月数",
                    commodity?.months ?: 3,
                    "个月"
                )
                formBuilder.addDecimalRow("unit_price", "总价", "填写总价", commodity?.price, true, "元")
            }
            ShopCate.Surcharge -> {
                formBuilder.addTextRow("commodity", "费用名", "填写费用名", commodity?.name ?: "")
                formBuilder.addDecimalRow("unit_price", "单价", "填写单价", commodity?.price, true, "元")
            }
            ShopCate.CountingCard -> {
                formBuilder.addTextRow("commodity", "项目名称", "填写项目名称", commodity?.name ?: "")
                formBuilder.addIntegerRow("frequency", "次数", "填写次数", commodity?.frequency, "次")
                formBuilder.addDecimalRow("unit_price", "总价", "填写总价", commodity?.price, true, "元")
                formBuilder.addIntegerRow("months", "有效月数", "填写月数", commodity?.months ?: 120, "个月")
            }
            ShopCate.Project -> {
                formBuilder.addTextRow("commodity", "项目名称", "填写项目名称", commodity?.name ?: "")
                formBuilder.addDecimalRow("unit_price", "原价", "填写原价", commodity?.price, true, "元")
            }
            ShopCate.Product -> {
                formBuilder.addTextRow("commodity", "商品名称", "填写商品名称", commodity?.name ?: "")
                formBuilder.addDecimalRow("unit_price", "原价", "填写原价", commodity?.price, true, "元")
            }
            else -> {
                // Any other category closes the screen.
                onBackPressed()
            }
        }

        // Surcharges get no card section.
        if (ShopData.album!!.shopCate != ShopCate.Surcharge) {
            formBuilder.addTipRow("是否加入至下列卡的划卡范围")
            val commodities =
                CApp.database.commodityDao.listBySid(ShopData.activeShop!!.sid)
            // Keeps only prepaid card categories and groups them by sellTypeId, so each group gets
            // its own heading row.
            val grouped = commodities.filter { it.sellTypeId in PrepaidCard.cardCateIds }.groupBy { it.sellTypeId }
            grouped.forEach { (key, value) ->
                LogUtils.d(key, value)
                val subtitle = ShopCate.fromValue(key)?.displayName ?: ""
                formBuilder.addTipRow(subtitle)
                value.forEach {
                    // The card's snid is the row tag and becomes the key inside "sync".
                    val row = CommodityRow(it.snid.toString(), it, null)
                    rows.add(row)
                    formBuilder.addRow(row)
                }
            }
        }
        // The save button is added last, after every field and card row, and then the rows are
        // bound to the layout's recycler.
        formBuilder.apply {
            addButtonRow(
                "保存",
                ThemeManager.backgroundColor
            ) { submit() }
            bindRecyclerView(recycler)
        }
    }

    /**
     * The commodity here is a prepaid card, not the commodity being edited.
     */
    private class CommodityRow(
        override val tag: String,
        private val commodity: CommoditySync.Commodity,
        override var view: View? = null
    ) : FormBuilder.RowItem {

        private var selected = false
        private var hasDiscount = false
        private var priceText = ""

        init {
            // 读取当前商品已保存的划卡设置
            try {
                // dcPayRange is a JSON object keyed by edited-commodity snid. For edited snid 123,
                // {"123":[8.5,1]} switches the row on with priceText "8.5". Any parse error leaves
                // the row off.
                val json = JSONObject(commodity.dcPayRange)
                if (json.has(ShopData.plugins!!.snid.toString())) {
                    val array = json.optJSONArray(ShopData.plugins!!.snid.toString())
                    if (array.length() == 2) {
                        selected = true
                        hasDiscount = true
                        priceText = array.getDouble(0).toString()
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        /**
         * A row saved before counts as included even when switched off, so its empty value is
         * still sent.
         */
        val isIncluded: Boolean get() = if (hasDiscount) true else selected

        val buildSyncValue: String
            get() {
                // Defaults are discount "10" and flag "0"; the flag is "1" for discount and
                // prerogative cards. A discount card with priceText "8.5" gives "[8.5,1]".
                var discount = "10"
                var v2 = "0"
                if (commodity.sellTypeId == ShopCate.DiscountCard.raw ||
                    commodity.sellTypeId == ShopCate.PrerogativeCard.raw
                ) v2 = "1"
                if (priceText.isNotEmpty()) discount = priceText
                // A row saved before but no longer selected returns "" instead of the pair.
                val result = "[$discount,$v2]"
                // 已添加，但未被选中
                return if (hasDiscount && !selected) "" else result

            }

        override fun createView(parent: ViewGroup?): View {
            // Needs a non-null parent for its context; the row uses the row_pick_set layout.
            return LayoutInflater.from(parent!!.context)
                .inflate(R.layout.row_pick_set, parent, false)
        }

        /**
         * Left empty: this row's state changes only through its switch.
         */
        override fun setValue(tag: String, value: Any) {

        }

        override fun bindView(v: View) {
            val tv = v.findViewById<TextView>(R.id.row_pick_set_title)
            tv.text = commodity.name
            val pr = v.findViewById<Switch>(R.id.row_pick_set_picker)
            val subtitle =
                if (commodity.sellTypeId == ShopCate.DiscountCard.raw ||
                    commodity.sellTypeId == ShopCate.PrerogativeCard.raw
                ) "折扣" else "价格"
            // Selected discount cards show "8.5折", price cards show a currency amount, and
            // unselected rows show "不加入".
            pr.text = if (selected) if (subtitle == "折扣") priceText +
                    "折"
            else priceText.toDouble().formatCurrency() else "不加入"
            pr.isChecked = selected
            pr.setTextColor(ThemeManager.backgroundColor.toColor())
            // selected is set before the dialog opens. If formatPrice returns "", unchecking the
            // switch runs this listener again with false, so selected goes back to false.
            pr.setOnCheckedChangeListener { v, isChecked ->
                selected = isChecked
                if (isChecked) {
                    DialogUtils.showDecimalInputDialog(
                        v.context,
                        "",
                        "划【" + commodity.name + "】\n消费此" + ShopData.album!!.shopCate.displayName + "时的" + subtitle,
                        "输入" + subtitle,
                        "",
                        completion = {
                            priceText = formatPrice(commodity, it)
                            if (priceText == "") {
                                pr.isChecked = false
                                pr.text = "不加入"
                            } else {
                                pr.text = if (subtitle == "折扣") "${priceText}折" else {
                                    it.formatCurrency()
                                }
                            }
                        }
                    )
                } else {
                    pr.text = "不加入"
                }
            }
        }

        // 根据规则格式化价格
        private fun formatPrice(commodity: CommoditySync.Commodity, input: Double): String {
            // Discount input must be in [0,100). Below 1 it is multiplied by 10 and above 10
            // divided by 10, so 0.85 and 85 both become 8.5. An input of 0 becomes 10.0.
            var input = input
            var discountRaw = ""
            when (ShopCate.fromValue(commodity.sellTypeId)) {
                ShopCate.DiscountCard, ShopCate.PrerogativeCard -> {
                    if (input < 0 || input >= 100) {
                        ToastUtils.showShort("折扣越界")
                    } else {
                        if (input < 1)
                            input *= 10
                        if (input > 10)
                            input /= 10
                        discountRaw = (if (input == 0.0 || input == 100.0) 10.0 else input).toString()
                    }
                }
                // Special price cards keep any positive amount as is. Out-of-range input and other
                // card types return "", which the caller treats as not included.
                ShopCate.SpecialPriceCard -> {
                    if (input > 0) {
                        discountRaw = input.toString()
                    } else {
                        ToastUtils.showShort("金额越界")
                    }
                }
                else -> {}
            }
            return discountRaw
        }
    }
}
