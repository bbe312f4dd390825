/*
 * Collects one package item (name, count and value) and hands it back to the activity that started
 * it. On success, `submitItem` puts an RPGItem under the `rpg_item` extra with RESULT_OK, which
 * RPGroupAddActivity appends to its list. Invalid input shows a toast and keeps the screen open.
 */
package com.dortabex.cashier.app.plugin.redPackGroup.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.RecyclerView
import com.blankj.utilcode.util.ToastUtils
import com.dortabex.cashier.R
import app.ui.ids.ViewIds
import app.plugin.redpackgroup.RedPackGroupManager
import com.dortabex.cashier.application.BaseActivity
import com.dortabex.cashier.utils.FormBuilder
import org.json.JSONObject

/**
 * 添加拼团套餐项目
 */
class RPGroupItemAddActivity : BaseActivity() {
    private val form: FormBuilder = FormBuilder(this)

    private fun submitItem() {
        // Wrapping the values in a JSONObject lets the `opt` getters supply defaults. A missing
        // name becomes "", a missing count 0 and a missing value NaN, so each check below also
        // rejects absent input.
        val json = JSONObject(form.values)
        val name = json.optString("name")
        if (name.isEmpty()) {
            ToastUtils.showShort("请填写项目")
            return
        }
        val count = json.optInt("count")
        if (count < 1) {
            ToastUtils.showShort("请正确填写次数")
            return
        }
        val value = json.optDouble("value")
        // NaN must be tested explicitly because `optDouble` returns it for missing or unparseable
        // input, and a NaN fails `< 1` without being rejected. Example: 0.5 is rejected, while 1
        // is accepted.
        if (value.isNaN() || value < 1) {
            ToastUtils.showShort("请正确填写价值")
            return
        }

        val rpgItem = RedPackGroupManager.RPGItem(name, count, value)


        // Returns the launching intent itself, so any extras on it, such as the "title" set in
        // `onCreate`, also reach the caller.
        val data: Intent = intent
        data.putExtra("rpg_item", rpgItem)
        setResult(Activity.RESULT_OK, data)
        onBackPressed()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_recycler)
        title = "添加套餐项目"
        intent.putExtra("title", title.toString())

        form.rebuild()
        form.addTextRow("name", "项目名", "填写项目名")
        form.addIntegerRow("count", "次数", "填写次数")
        // Starts with no initial amount, unlike the price fields on the campaign form.
        form.addDecimalRow("value", "价值", "填写价值金额", null, true, "元")

        form.addButtonRow("添加", R.color.okColor) {
            submitItem()
        }
        val mRecyclerView = findViewById<RecyclerView>(ViewIds.recycler)
        form.bindRecyclerView(mRecyclerView)
    }

}
