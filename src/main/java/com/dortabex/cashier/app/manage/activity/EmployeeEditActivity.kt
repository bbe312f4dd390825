/*
 * Edits an employee whose uid comes from the intent and whose record is read from the local
 * database. Two tabs share one form: tab 0 shows the StaffCard row, and tab 1 shows phone, name
 * and sex fields with a save button. showTab clears the form and rebuilds it on each tab change.
 * submitForm formats and validates the values, converts privilege_data, sends a PUT to "user" and
 * reloads settings. When opened with "new", the first resume requests a QR code, and isDirty
 * guards the back button.
 */
package com.dortabex.cashier.app.manage.activity

import android.os.Bundle
import android.support.design.widget.TabLayout
import android.widget.ListView
import app.shop.link.StaffCard
import app.ui.ids.ViewIds
import com.blankj.utilcode.util.LogUtils
import com.fenbenor.extension.toPhoneNumberFmt
import com.kaopiz.kprogresshud.KProgressHUD
import com.dortabex.cashier.R
import com.dortabex.cashier.application.BaseActivity
import com.dortabex.cashier.application.CApp
import com.dortabex.cashier.utils.ApiClient
import com.dortabex.cashier.utils.DataLoader
import com.dortabex.cashier.utils.DialogUtils
import com.dortabex.cashier.utils.FormBuilder
import com.dortabex.cashier.utils.ThemeManager
import org.json.JSONObject

class EmployeeEditActivity : BaseActivity() {
    private val form = FormBuilder(this)
    private val memberModel = StaffCard(this)
    private var qrRequested = false

    override fun onBackPressed() {
        if (form.isDirty) {
            showUnsavedDialog { super.onBackPressed() }
        } else {
            super.onBackPressed()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_employee_edit)
        title = "修改员工资料"
        intent.putExtra("title", title.toString())
        val uid = intent.getIntExtra("uid", 0)
        // 0 is getIntExtra's default for a missing extra, and it is also what EmployeeAddActivity
        // passes when the response has no uid.
        if (uid == 0) {
            //invalid uid
            DialogUtils.showConfirm(this, "参数错误") { _, _ ->
                onBackPressed()
            }
            return
        }
        val user = CApp.database.userDao().get(uid)
        if (user == null) {
            //data error
            DialogUtils.showConfirm(this, "参数错误") { _, _ ->
                onBackPressed()
            }
            return
        }
        // memberModel.user must be set before setupTabs, because showTab reads it for the card row
        // and the field defaults.
        memberModel.user = user
        setupTabs()
    }

    override fun onResume() {
        super.onResume()
        // The extra stays on the intent, so a flag limits the QR request to the first resume of
        // this instance.
        if (intent.hasExtra("new") && !qrRequested) {
            qrRequested = true
            memberModel.requestQrCode()
        }
    }

    private fun showTab(tab: Int) {
        // Rows are rebuilt from memberModel.user on every switch, so tab 1 always starts from the
        // stored values. A position other than 0 or 1 binds an empty form.
        form.clear()
        when (tab) {
            0 -> {
                form.addRow(memberModel)
            }
            1 -> {
                form.addHeaderRow()
                form.addFieldRow("phone_number", "手机号", "填写11位手机号", memberModel.user.phoneNumber)
                form.addTextRow("real_name", "名称", "填写昵称/姓名", memberModel.user.realName)
                form.addSexRow("sex", "性别", memberModel.user.sex)
                form.addButtonRow("保存", ThemeManager.primaryColor) { submitForm() }
            }
        }
        val lv = findViewById<ListView>(ViewIds.employee_edit_list)
        form.bindListView(lv)
    }

    private fun setupTabs() {
        val tabLayout = findViewById<TabLayout>(ViewIds.ee_tab)
        tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabReselected(p0: TabLayout.Tab?) {

            }

            override fun onTabUnselected(p0: TabLayout.Tab?) {

            }

            override fun onTabSelected(p0: TabLayout.Tab?) {
                // A null tab falls back to tab 0.
                showTab(p0?.position ?: 0)
            }
        })
        // The listener fires only on changes, so the first tab is shown explicitly.
        showTab(0)
    }

    private fun submitForm() {
        val user = memberModel.user
        // The phone number is formatted in place in the form's value map before the JSONObject
        // copy, so d holds the formatted number and the blank check sees it.
        form.getValues()["phone_number"] = form.getValues()["phone_number"].toString().toPhoneNumberFmt()
        val d = JSONObject(form.getValues())
        form.getValues().forEach { (t, u) ->
            if (u == "") {
                DialogUtils.showAlert(this, "表单填写不完整")
                return
            }
        }
        // When present, the value is sent as 1 if optBoolean reads it as true, and 0 otherwise,
        // including for non-boolean values.
        if (d.has("privilege_data")) {
            d.put("privilege_data", if (d.optBoolean("privilege_data")) 1 else 0)
        }
        d.put("uid", user.uid)
        LogUtils.d(d)
        val hud = KProgressHUD(this)
        hud.show()
        ApiClient.instance.put("user", d) { code, msg, _ ->
            if (code == 0) {
                DataLoader.refreshSettings { c, m, _ ->
                    if (c == 0) {
                        hud.dismiss()
                        DialogUtils.showSuccessThen(this) {
                            // isDirty is cleared only after the success dialog, right before
                            // leaving, so back does not prompt. After a failed refresh, the form
                            // stays dirty.
                            form.isDirty = false
                            onBackPressed()
                        }
                    } else {
                        hud.dismiss()
                        DialogUtils.showAlert(this, m)
                    }
                }
            } else {
                hud.dismiss()
                DialogUtils.showAlert(this, msg)
            }
        }
    }
}
