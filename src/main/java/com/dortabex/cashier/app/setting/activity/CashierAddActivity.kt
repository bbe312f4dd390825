/*
 * Adds a cashier or shareholder to the active shop. A FormBuilder lays out a switch, phone and
 * name rows in a ListView, and its save button validates the values and posts them to the "user"
 * endpoint. It then refreshes settings and, for an active shop, opens an SMS composer with an
 * invite before closing. The form's dirty flag is shared by the back handler and the save path.
 */
package com.dortabex.cashier.app.setting.activity

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.ListView
import com.blankj.utilcode.util.LogUtils
import com.kaopiz.kprogresshud.KProgressHUD
import com.dortabex.cashier.R
import com.dortabex.cashier.application.BaseActivity
import com.dortabex.cashier.application.CApp
import com.fenbenor.data.ShopRepository as ShopData
import com.fenbenor.data.UserSync
import com.fenbenor.extension.phoneNumberFmt
import com.dortabex.cashier.utils.ApiClient
import com.dortabex.cashier.utils.DataLoader
import com.dortabex.cashier.utils.DialogUtils
import com.dortabex.cashier.utils.FormBuilder
import com.dortabex.cashier.utils.InviteUtils
import com.dortabex.cashier.utils.ThemeManager
import org.json.JSONObject
import java.util.regex.Matcher
import java.util.regex.Pattern

class CashierAddActivity : BaseActivity() {
    private val formBuilder = FormBuilder(this)

    /**
     * A dirty form routes the back press through the unsaved-changes dialog, and super runs only
     * from its callback.
     */
    override fun onBackPressed() {
        if (formBuilder.dirty) {
            showUnsavedDialog { super.onBackPressed() }
        } else {
            super.onBackPressed()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_cashier_add)
        title = "添加收银员"
        intent.putExtra("title", "添加收银员")
        setupForm()

    }

    private fun submitForm() {
        // Any value equal to the empty string aborts the save, but the switch stores a Boolean, so
        // it never trips this check.
        for (kvp in formBuilder.values) {
            if (kvp.value == "") {
                DialogUtils.showAlert(this, "表单填写不完整")
                return
            }
        }

        // The number is normalized before matching, so the pattern checks the formatted value, and
        // that value is what gets posted.
        formBuilder.values["phone_number"] =
            formBuilder.values["phone_number"].toString().phoneNumberFmt()

        // The pattern with matches() requires exactly 11 characters: a 1, one character from the
        // class, then nine digits. For example, "13812345678" passes.
        val phonePattern: Pattern = Pattern.compile("^1[3|4|5|6|7|8|9]\\d{9}")
        val phoneMatcher: Matcher = phonePattern.matcher(formBuilder.values["phone_number"].toString())

        if (!phoneMatcher.matches()) {
            DialogUtils.showAlert(this, "手机号格式错误！")
            return
        }
        // All form values are copied, including the Boolean privilege_data, which is replaced
        // below with 1 or 0. Role 4 and sex 0 are fixed for every submission.
        val obj = JSONObject(formBuilder.values)
        obj.put("sid", ShopData.activeShop?.sid)
        obj.put("role", 4)
        obj.put("sex", 0)
        obj.put("privilege_data", run { if (formBuilder.values["privilege_data"] as Boolean) 1 else 0 })

        LogUtils.d(obj)
        // show hud
        val hud = KProgressHUD(this@CashierAddActivity)
        // The HUD is dismissed on every path: on an error, on a non-object response, or in
        // saveCashier's refresh callback.
        hud.show()

        ApiClient.instance.post("user", obj) { error, message, response ->
            if (error == 0) {
                formBuilder.dirty = false

                if (response is JSONObject) {
                    // optInt yields 0 if the response has no "uid".
                    saveCashier(hud, response.optInt("uid"), obj)
                } else {
                    hud.dismiss()
                    DialogUtils.showAlert(this, "数据格式错误")
                }
            } else {
                hud.dismiss()
                DialogUtils.showAlert(this, message)
            }
        }
    }

    private fun setupForm() {
        formBuilder.addTipRow("股东角色既能收银开单，又能查阅经营数据！")
        // The switch only retitles the screen here; its state is what submitForm reads under
        // "privilege_data".
        formBuilder.addSwitchRow("privilege_data", "", "股东", "收银员", false) { isChecked ->
            title = if (isChecked) "添加股东" else "添加收银员"
        }
        formBuilder.addFieldRow("phone_number", "手机号", "填写11位手机号")
        formBuilder.addTextRow("real_name", "名称", "填写名称")
        formBuilder.addTipRow()
        formBuilder.addButtonRow("保存", ThemeManager.primaryColor) {
            submitForm()
        }

        val listView = findViewById<ListView>(R.id.cashier_add_list)
        formBuilder.bindListView(listView)
    }

    private fun saveCashier(hud: KProgressHUD, uid: Int, obj: JSONObject) {
        // The sync flag is set before the refresh, whatever the refresh's outcome.
        CApp.preferences.edit().putBoolean("isNeedSync", true).apply()

        // Build the user used for the invitation SMS
        val user = UserSync.User()
        user.uid = uid
        user.realName = obj.optString("real_name")
        user.phoneNumber = obj.optString("phone_number")

        DataLoader.refreshSettings { error, message, _ ->
            hud.dismiss()
            if (error == 0) {
                if (ShopData.isActive) {
                    val intent = Intent(
                        Intent.ACTION_SENDTO,
                        Uri.parse("smsto:${user.phoneNumber}")
                    )
                    intent.putExtra("sms_body", InviteUtils.instance.buildInviteMessage(user))
                    startActivity(intent)
                }

                // Clear the dirty flag so leaving skips the unsaved-changes prompt
                formBuilder.dirty = false
                // Because dirty is false, this goes straight to super and leaves the screen. If
                // the refresh fails, the screen stays open and shows the alert instead.
                onBackPressed()
            } else {
                DialogUtils.showAlert(this, message ?: "")
            }
        }
    }
}
