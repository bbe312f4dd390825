/*
 * Lets the user fill in one discount item (name, count, unit and value) through a list of tappable
 * rows, then returns it to the caller. rebuildItemList redraws every row from the shared item.
 * Each row's input callback checks the entry, writes it into item, marks the screen dirty and
 * redraws. The add button checks all four fields again before putting item into the result intent
 * and leaving. onBackPressed asks for confirmation while isDirty is set, so the add handler clears
 * it first.
 */
package com.dortabex.cashier.app.marketing.mng

import android.content.DialogInterface
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.support.v7.app.AlertDialog
import com.dortabex.cashier.R
import com.dortabex.cashier.application.CashierBaseActivity
import com.dortabex.cashier.extension.colorOf
import com.dortabex.cashier.extension.roundTo
import com.dortabex.cashier.extension.toPriceText
import core.shared.base.ui.list.DetailRow
import core.shared.base.ui.list.HeaderRow
import core.shared.base.ui.list.RowAdapter
import core.shared.base.util.Alerts
import java.io.Serializable

class RPGAddItemActivity : CashierBaseActivity() {
    /**
     * Serializable, so the whole item can travel as an intent extra in the result.
     */
    data class Item(var commodity: String, var value: Double, var frequency: Int, var unit: String) : Serializable

    private val itemAdapter = RowAdapter()
    /**
     * Starts blank and zero, which the rows show as prompts and the add button rejects until each
     * field is filled.
     */
    private val item = Item("", 0.0, 0, "")
    /**
     * Clears and rebuilds all rows from item, so every accepted edit calls it again; the click
     * handlers write straight into item rather than into a copy of its fields.
     */
    fun rebuildItemList() {
        itemAdapter.clear()
        itemAdapter.add(
            HeaderRow().apply {
                setHeight(30.0f)
            }.build()
        )
        // An empty name shows a prompt instead, and accepted names are 1 to 12 characters.
        itemAdapter.add(DetailRow("优惠项名称", if (item.commodity == "") "点击填写一个项目名" else item.commodity).apply {
            setOnClick(View.OnClickListener {
                Alerts.inputText(this@RPGAddItemActivity, "优惠项名称", "1 ~ 12个字之间") { m ->
                    if (m.length !in 1..12) {
                        Alerts.toast("项目名不宜过长或过短")
                    } else {
                        isDirty = true
                        item.commodity = m
                        rebuildItemList()
                    }
                }
            })
        }.build()
        )

        itemAdapter.add(DetailRow("次数/数量", "${item.frequency}").apply {
            setOnClick(View.OnClickListener {
                Alerts.inputNumber(this@RPGAddItemActivity, "次数/数量", "0 ~ 100 之间") { d ->
                    d.toInt().let {
                        if (it !in 1..99) {
                            Alerts.toast("数量不合法")
                        } else {
                            isDirty = true
                            item.frequency = it
                            rebuildItemList()
                        }
                    }
                }
            })
        }.build()
        )

        itemAdapter.add(
            DetailRow("单位名称", if (item.unit == "") "点击填写" else item.unit).apply {
                setOnClick(View.OnClickListener {
                    Alerts.inputText(this@RPGAddItemActivity, "单位名称", "5个字之内;如：次、瓶、张") { m ->
                        if (m.length !in 1..4) {
                            Alerts.toast("单位名不宜过长或过短")
                        } else {
                            isDirty = true
                            item.unit = m
                            rebuildItemList()
                        }
                    }
                })
            }.build()
        )

        itemAdapter.add(
            DetailRow("价值", if (item.value <= 0) "点击填写" else item.value.toPriceText()).apply {
                setOnClick(View.OnClickListener {
                    Alerts.inputNumber(this@RPGAddItemActivity, "价值", "1~10000 之间(价值 = [次数、数量] x 优惠项单价)") { d ->
                        if (d in 1.0..9999.0) {
                            isDirty = true
                            item.value = d.roundTo(2)
                            rebuildItemList()
                        } else {
                            Alerts.toast("价值金额越界")
                        }
                    }
                })
            }.build()
        )

        itemAdapter.notifyChanged()
    }

    // Set while edits have not yet been handed back to the caller.
    private var isDirty = false
    /**
     * With unsaved edits a dialog appears: the positive button only dismisses it and stays on this
     * screen, while the negative one leaves through the base back handling.
     */
    override fun onBackPressed() {
        if (isDirty) {
            AlertDialog.Builder(this).apply {
                setTitle("没有保存")
                setMessage("不保存并退出")
                setPositiveButton("返回保存", null)
                setNegativeButton("不保存并退出") { _, _ -> super.onBackPressed() }
            }.create().apply {
                show()
                getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(colorOf(R.color.okColor))
                getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(colorOf(R.color.muted))
            }
        } else {
            super.onBackPressed()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_recycler_button)
        setTitle("添加优惠项")
        // Stores the title in this activity's own intent, which is the same intent later returned
        // as the result.
        intent.putExtra("title", title!!)
        findViewById<Button>(R.id.recycler_button_button).text = "添加"
        findViewById<Button>(R.id.recycler_button_button).setOnClickListener {
            if (item.commodity.length !in 1..12) {
                Alerts.toast("请填写项目名")
                return@setOnClickListener
            }
            if (item.frequency !in 1..99) {
                Alerts.toast("请填写数量")
                return@setOnClickListener
            }
            // Same unit bound as the input row: 1 to 4 characters.
            if (item.unit.isEmpty() || item.unit.length >= 5) {
                Alerts.toast("请填写单位")
                return@setOnClickListener
            }
            // Values from 1 up to but not including 10000 pass here.
            if (item.value < 1 || item.value >= 10000) {
                Alerts.toast("请填写价值")
                return@setOnClickListener
            }
            // The item goes back on the launching intent under "item".
            setResult(RESULT_OK, intent.putExtra("item", item))
            // Must be cleared before onBackPressed, otherwise the unsaved-changes dialog would
            // appear instead of the screen closing.
            isDirty = false
            onBackPressed()
        }
        // Rows are built before the adapter is attached to the list view.
        rebuildItemList()
        itemAdapter.attachTo(findViewById(R.id.recycler_button_recycler))
    }
}
