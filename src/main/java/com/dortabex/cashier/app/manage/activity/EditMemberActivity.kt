/*
 * Lets the signed-in account edit its own member record (phone number, name, sex) and save it to
 * the server. onCreate checks for an account, then initForm builds the rows from the cached
 * account's member, and the save button calls submitForm. submitForm validates and formats the
 * values, sends them with a PUT to "user", reloads settings through DataLoader, and then writes
 * the phone number and name into the cached account. form.isDirty is shared between submitForm and
 * onBackPressed, so leaving with unsaved edits asks for confirmation first.
 */
package com.dortabex.cashier.app.manage.activity

import android.os.Bundle
import android.widget.ListView
import app.shop.link.StaffCard
import app.ui.ids.ViewIds
import com.fenbenor.data.ShopRepository as ShopData
import com.fenbenor.extension.toPhoneNumberFmt
import com.kaopiz.kprogresshud.KProgressHUD
import com.dortabex.cashier.R
import com.dortabex.cashier.application.BaseActivity
import com.dortabex.cashier.utils.ApiClient
import com.dortabex.cashier.utils.DataLoader
import com.dortabex.cashier.utils.DialogUtils
import com.dortabex.cashier.utils.FormBuilder
import com.dortabex.cashier.utils.ThemeManager
import org.json.JSONObject

class EditMemberActivity : BaseActivity() {
    private val form = FormBuilder(this)
    private val memberModel = StaffCard(this)

    override fun onBackPressed() {
        if (form.isDirty) {
            showUnsavedDialog { super.onBackPressed() }
        } else {
            super.onBackPressed()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edit_member)
        // Without an account the screen leaves before initForm, because initForm dereferences
        // currentAccount() and its member with !!.
        if (ShopData.UserManager.currentAccount() == null) {
            onBackPressed()
            return
        }
        title = "修改会员资料"
        intent.putExtra("title", title.toString())
        initForm()
    }

    private fun submitForm() {
        val user = memberModel.user
        val d = form.getValues()
        // The phone row has no default value, so a blank phone means "keep the current number".
        // This substitution runs before the blank check so that it does not trigger the
        // incomplete-form alert.
        if (d["phone_number"] == "") d["phone_number"] = user.phoneNumber
        // Any other blank value aborts the save; because forEach is inline, the return exits
        // submitForm itself.
        d.forEach { (t, u) ->
            if (u == "") {
                DialogUtils.showAlert(this, "表单填写不完整")
                return
            }
        }
        d["uid"] = user.uid
        // Formatting happens after validation, and the formatted string is both what is sent and
        // what is later cached.
        d["phone_number"] = d["phone_number"].toString().toPhoneNumberFmt()
        val hud = KProgressHUD.create(this)
        hud.show()
        ApiClient.instance.put("user", JSONObject(d)) { code, msg, _ ->
            if (isDestroyed) return@put
            if (code == 0) {
                // The dirty flag is cleared as soon as the PUT succeeds, so the later
                // onBackPressed does not prompt, even if the settings refresh then fails.
                form.isDirty = false
                DataLoader.refreshSettings { c, m, _ ->
                    ShopData.UserManager.currentAccount()!!.member!!.phoneNumber = d["phone_number"].toString()
                    ShopData.UserManager.currentAccount()!!.member!!.realName = d["real_name"].toString()
                    hud.dismiss()
                    if (c == 0) DialogUtils.showSuccessThen(this) { onBackPressed() }
                    else DialogUtils.showAlert(this, m)
                }
            } else {
                hud.dismiss()
                DialogUtils.showAlert(this, msg)
            }
        }
    }

    private fun initForm() {
        val user = ShopData.UserManager.currentAccount()!!.member!!
        memberModel.user = user
        form.addRow(memberModel)
        form.addTipRow("基本资料")
        form.addFieldRow("phone_number", "手机号", "填写新的11位手机号")
        form.addTextRow("real_name", "名称", "填写昵称/姓名", defaultValue = memberModel.user.realName)
        form.addSexRow("sex", "性别", memberModel.user.sex)
        form.addButtonRow("保存", ThemeManager.primaryColor) { submitForm() }
        val lv = findViewById<ListView>(ViewIds.edit_member_list)
        form.bindListView(lv)
    }
}
