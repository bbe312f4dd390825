/*
 * Collects one sub item, made of a name, a quantity and a unit, in a half-sheet form and returns
 * it to the caller. buildForm binds three form fields to the shared item, which starts with an
 * empty name, quantity 1 and unit 次. Each edit writes straight into item. The confirm button runs
 * adapter.validate() before anything is returned.
 */
package com.dortabex.cashier.app.mall.goods.add.subs

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.InputType
import android.view.inputmethod.InputMethodManager
import jb.HalfSheetActivity
import repository.GoodsRepository
import od.ButtonCell
import od.ItemAdapter
import od.SpacerItem
import rb.FormItemBuilder

class MGIAddSubActivity : HalfSheetActivity() {
    private val adapter = ItemAdapter()
    private var item = GoodsRepository.SubItem("", 1, "次")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        intent.putExtra("title", "添加项")
        binding.titleView.text = "添加项"

        adapter.attach(binding.halfRecycler)
        buildForm()
    }

    private fun buildForm() {
        adapter.clear()
        adapter.add(FormItemBuilder().configure {
            it.layout.hint = "名称："
            it.layout.counterMaxLength = 10
            it.layout.isCounterEnabled = true
            // The name field takes focus at once, and the keyboard is asked for 500 ms later on
            // the main looper.
            it.input.requestFocus()
            Handler(Looper.getMainLooper()).postDelayed({
                (getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).showSoftInput(
                    it.input, 0
                )
            }, 500)
        }.onChange { item.name = it }.validator {
            if (it.isBlank()) return@validator "不能为空"
            if (it.length < 2) return@validator "至少2个字"
            if (it.length > 10) return@validator "最多10个字"
            null
        }.build())

        adapter.add(FormItemBuilder().configure {
            it.layout.hint = "数量："
            it.layout.counterMaxLength = 2
            it.input.inputType = InputType.TYPE_CLASS_NUMBER
            it.input.setText(item.quantity.toString())
        }.onChange { item.quantity = it.toIntOrNull() ?: 0 }.validator {
            if (it.isBlank()) return@validator "不能为空"
            // Together these allow only 1 to 99, so "0" and "100" fail and "12" passes.
            if ((it.toIntOrNull() ?: 0) <= 0) return@validator "数量必须高于0"
            if ((it.toIntOrNull() ?: 0) > 99) return@validator "数量最高99"
            null
        }.build())

        adapter.add(FormItemBuilder().configure {
            it.layout.hint = "单位："
            it.layout.counterMaxLength = 10
            it.layout.isCounterEnabled = true
            it.input.setText(item.unit)
        }.onChange { item.unit = it }.validator {
            if (it.isBlank()) return@validator "不能为空"
            if (it.length > 10) return@validator "最多10个字"
            null
        }.build())

        adapter.add(SpacerItem().build())
        // If any field fails, nothing happens. Otherwise the item goes into this activity's own
        // intent under "item" with RESULT_OK, and the sheet closes through the back dispatcher.
        adapter.add(ButtonCell("确定").onClick {
            if (adapter.validate()) {
                setResult(RESULT_OK, intent.putExtra("item", item))
                onBackPressedDispatcher.onBackPressed()
            }
        }.build())
        adapter.add(SpacerItem().build())
        adapter.notifyChanged()
    }
}
