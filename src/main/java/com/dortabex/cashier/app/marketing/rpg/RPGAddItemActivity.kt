/*
 * Collects one item or product as an Item through a list of tappable rows and returns it in the
 * "item" extra of a RESULT_OK result. Each row opens a DialogHelper prompt whose callback
 * validates the input, writes it into the single item, sets editing and rebuilds the list through
 * populateList. onSaveClicked checks every field again before returning, and onBackPressed asks
 * for confirmation while editing is set.
 */
package com.dortabex.cashier.app.marketing.rpg

import android.content.DialogInterface
import android.os.Bundle
import android.view.View
import android.support.v7.app.AlertDialog
import com.dortabex.cashier.R
import com.dortabex.cashier.extension.colorOf
import com.fenbenor.extension.formatCurrency as formatMoney
import com.dortabex.cashier.extension.getColorStateList
import com.dortabex.cashier.utils.ThemeManager
import com.dortabex.cashier.application.BaseActivity
import java.io.Serializable
import ld.RpgAddItemBinding
import lc.ActionItem
import od.BalanceItemRow
import od.ItemAdapter
import od.SpacerItem
import rd.DialogHelper

class RPGAddItemActivity : BaseActivity() {
    private val adapter = ItemAdapter()
    /**
     * Starts with an empty name, value 0.0, count 1 and a preset unit, so saving before a name is
     * entered fails the first check in onSaveClicked.
     */
    private val item = Item("", 0.0, 1, "个")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = RpgAddItemBinding.inflate(layoutInflater)
        setContentView(binding.root)
        title = "添加项目、商品"
        intent.putExtra("title", title!!)
        binding.recyclerButtonButton.backgroundTintList = getColorStateList(ThemeManager.primaryColor)
        binding.recyclerButtonButton.text = "添加"
        binding.recyclerButtonButton.setOnClickListener(::onSaveClicked)
        populateList()
        adapter.attach(binding.recyclerButtonRecycler)
    }
    private fun onSaveClicked(view: View) {
        // Checks run in field order and stop at the first failure, so each tap shows at most one
        // toast.
        if (item.commodity.length !in 1..12) {
            DialogHelper.toast("项目名不宜过长或过短")
            return
        }
        if (item.frequency !in 1..99) {
            DialogHelper.toast("数量不能为0或过多")
            return
        }
        // The unit must be 1 to 4 characters here; the all-digit rule is checked only in the unit
        // prompt.
        if (item.unit.isEmpty() || item.unit.length > 4) {
            DialogHelper.toast("单位名称不宜过长或过短")
            return
        }
        // The value must be at least 1 and below 100000.
        if (item.value < 1 || item.value >= 100000) {
            DialogHelper.toast("价值不宜过小或过大")
        } else {
            // putExtra returns the same intent, which becomes the result; Item is Serializable so
            // it can be put in the extras. editing is cleared first so onBackPressed leaves at
            // once instead of showing the discard dialog.
            setResult(RESULT_OK, intent.putExtra("item", item))
            editing = false
            onBackPressed()
        }
    }

    data class Item(
        var commodity: String,
        var value: Double,
        var frequency: Int,
        var unit: String
    ) : Serializable

    private fun onNameClicked(view: View?) {
        DialogHelper.promptText(this, "项目、商品名称", "1 ~ 10个字之间") {
            // Accepts 1 to 12 characters.
            if (it.length in 1..12) {
                editing = true
                item.commodity = it
                populateList()
            } else {
                DialogHelper.toast("项目名不宜过长或过短")
            }
        }
    }

    private fun onCountClicked(view: View?) {
        DialogHelper.promptNumber(this, "次数/数量", "0 ~ 100 之间") {
            if (it.toInt() in 1..99) {
                editing = true
                item.frequency = it.toInt()
                populateList()
            } else {
                DialogHelper.toast("数量不合法")
            }
        }
    }

    private fun onUnitClicked(view: View?) {
        DialogHelper.promptText(this, "单位名称", "5个字之内;如：次、瓶、张") {
            if (it.length in 1..4) {
                // matches needs the whole string to be digits, so "12" is rejected while "2x" is
                // accepted; empty input never gets here because of the length check.
                if (it matches "[0-9]*".toRegex()) {
                    DialogHelper.toast("单位名不能写数字")
                } else {
                    editing = true
                    item.unit = it
                    populateList()
                }
            } else {
                DialogHelper.toast("单位名不宜过长或过短")
            }
        }
    }

    private fun onPriceClicked(view: View?) {
        DialogHelper.promptValue(this, "价值", "价值 = [次数、数量] x 单价", "1~100000 之间", "") {
            // The range is inclusive, so 99999.0 passes and 99999.5 does not.
            if (it !in 1.0..99999.0) {
                DialogHelper.toast("价值金额越界")
            } else {
                editing = true
                // Any fraction is dropped: 12.75 is stored as 12.0.
                item.value = it.toInt().toDouble()
                populateList()
            }
        }
    }

    private var editing = false
    override fun onBackPressed() {
        // While editing is set, back opens a dialog whose positive button only closes it and whose
        // negative button calls the base onBackPressed to leave.
        if (editing) {
            val d = AlertDialog.Builder(this).setTitle("没有保存")
                .setMessage("不保存并退出")
                .setPositiveButton("返回保存", null).setNegativeButton("不保存并退出") { _, _ -> super.onBackPressed() }.create()
            d.show()
            // The buttons are looked up after show(), once the dialog's views exist.
            d.getButton(DialogInterface.BUTTON_POSITIVE)
                .setTextColor(colorOf(R.color.okColor))
            d.getButton(DialogInterface.BUTTON_NEGATIVE)
                .setTextColor(colorOf(R.color.muted))

        } else {
            super.onBackPressed()
        }
    }

    private lateinit var binding: RpgAddItemBinding
    /**
     * Rebuilds every row from item, so a change to item only shows after this is called again.
     */
    fun populateList() {
        adapter.clear()
        adapter.add(SpacerItem().height(30f).build())
        adapter.add(
            BalanceItemRow("项目、商品名称", if (item.commodity == "") "点击填写" else item.commodity)
                .onClick(::onNameClicked)
                .build()
        )
        adapter.add(
            BalanceItemRow("次数/数量", item.frequency.toString())
                .onClick(::onCountClicked)
                .build()
        )
        adapter.add(
            BalanceItemRow("单位名称", if (item.unit == "") "填写" else item.unit)
                .onClick(::onUnitClicked)
                .build()
        )
        adapter.add(
            BalanceItemRow("价值", if (item.value <= 0.0) "填写" else item.value.formatMoney())
                .onClick(::onPriceClicked)
                .build()
        )
        adapter.add(
            ActionItem("每次只能添加一个名称的项目或商品，可以多次或多个，不同名称的项目或商品分多次添加。", 120)
                .styler(RowStyler::styleRow)
                .build()

        )
        adapter.add(SpacerItem(" ").height(66f).build())
        adapter.submit()
    }
}
