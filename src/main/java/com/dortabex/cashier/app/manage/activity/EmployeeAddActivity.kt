/*
 * Creates an employee from a name alone. submitForm posts a JSON body to "user" with the current
 * shop's sid, role 2, phone "0" and sex 0. When the call succeeds and returns a JSONObject,
 * openEditScreen reloads settings, leaves this screen and opens EmployeeEditActivity for the
 * returned uid with the "new" flag set. The HUD shown in submitForm is handed to openEditScreen
 * and dismissed on each outcome.
 */
package com.dortabex.cashier.app.manage.activity

import android.app.ActivityOptions
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.RecyclerView
import app.ui.ids.ViewIds
import com.fenbenor.data.ShopRepository as ShopData
import com.kaopiz.kprogresshud.KProgressHUD
import com.dortabex.cashier.R
import com.dortabex.cashier.application.BaseActivity
import com.dortabex.cashier.utils.ApiClient
import com.dortabex.cashier.utils.DataLoader
import com.dortabex.cashier.utils.DialogUtils
import com.dortabex.cashier.utils.FormBuilder
import com.dortabex.cashier.utils.ThemeManager
import org.json.JSONObject

class EmployeeAddActivity : BaseActivity() {
    private val form = FormBuilder(this)

    private fun submitForm() {
        // A missing or empty name is rejected before any request is made.
        if (form.getValues()["real_name"] == null || form.getValues()["real_name"] == "") {
            DialogUtils.showAlert(this, "请填写员工名称")
            return
        }
        val d = JSONObject().apply {
            // If there is no current shop, the value is null; org.json's put then leaves out the
            // "sid" key entirely.
            put("sid", ShopData.UserManager.currentShop()?.sid)
            put("role", 2)
            put("real_name", form.getValues()["real_name"])
            put("phone_number", "0")
            put("sex", 0)
        }
        val hud = KProgressHUD(this)
        hud.show()
        ApiClient.instance.post("user", d) { code, msg, data ->
            if (code == 0) {
                if (data is JSONObject) {
                    // optInt yields 0 when "uid" is absent, and EmployeeEditActivity treats uid 0
                    // as a parameter error.
                    openEditScreen(hud, data.optInt("uid"))
                } else {
                    hud.dismiss()
                    DialogUtils.showAlert(this, "数据格式错误")
                }
            } else {
                hud.dismiss()
                DialogUtils.showAlert(this, msg)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_recycler)
        title = "添加员工"
        intent.putExtra("title", title.toString())
        form.addTextRow("real_name", "名称", "填写名称或艺名")
        form.addHeaderRow()
        form.addButtonRow("保存", ThemeManager.primaryColor) { submitForm() }
        val rv = findViewById<RecyclerView>(ViewIds.recycler)
        form.bindRecyclerView(rv)
    }

    private fun openEditScreen(hud: KProgressHUD, uid: Int) {
        // The editor looks the uid up in the local database and shows an error if it is missing.
        // The editor opens only after this refresh reports c == 0.
        DataLoader.refreshSettings { c, m, _ ->
            if (c == 0) {
                hud.dismiss()
                // Back handling closes the add screen before the editor starts. The "new" extra
                // makes the editor request a QR code on its first resume.
                onBackPressed()
                startActivity(
                    Intent(this, EmployeeEditActivity::class.java).putExtra("uid", uid)
                        .putExtra("new", true),
                    ActivityOptions.makeSceneTransitionAnimation(this).toBundle()
                )
            } else {
                hud.dismiss()
                DialogUtils.showAlert(this, m)
            }
        }
    }
}
