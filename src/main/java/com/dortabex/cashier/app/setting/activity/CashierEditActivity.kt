/*
 * An Android screen for editing one cashier record, loaded from the local user table by the "uid"
 * intent extra. onCreate loads the record, then buildForm fills a FormBuilder whose rows call
 * saveCashier, sendInvite or confirmUnbind, and the toolbar button leads through confirmDelete to
 * deleteCashier. Each server call goes through ApiClient behind a progress HUD and acts only when
 * the returned code is 0. The form's dirty flag is the shared state: leaving asks before unsaved
 * edits are dropped, and a successful save or unbind clears it first so the screen closes without
 * asking.
 */
package com.dortabex.cashier.app.setting.activity

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.widget.Button
import android.widget.ListView
import app.ui.ids.ViewIds
import com.blankj.utilcode.util.LogUtils
import com.kaopiz.kprogresshud.KProgressHUD
import com.dortabex.cashier.R
import com.dortabex.cashier.application.BaseActivity
import com.dortabex.cashier.application.CApp
import com.fenbenor.data.UserSync
import com.fenbenor.extension.getColorStateList
import com.fenbenor.extension.getColor2
import com.fenbenor.extension.phoneNumberFmt
import com.dortabex.cashier.utils.ApiClient
import com.dortabex.cashier.utils.DataLoader
import com.dortabex.cashier.utils.DialogUtils
import com.dortabex.cashier.utils.FormBuilder
import com.dortabex.cashier.utils.InviteUtils
import com.dortabex.cashier.utils.ThemeManager
import org.json.JSONObject
import java.util.regex.Pattern

class CashierEditActivity : BaseActivity() {
    /**
     * Set in onCreate; the methods below read it with !!, so they rely on that load having
     * succeeded.
     */
    private var cashier: UserSync.User? = null
    /**
     * Holds the row values keyed by row name ("privilege_data", "phone_number", "real_name") and
     * the dirty flag read in onBackPressed.
     */
    private val form = FormBuilder(this)

    override fun onBackPressed() {
        // With unsaved edits, the real back action runs only from the dialog's confirm callback.
        if (form.dirty) {
            showUnsavedDialog {
                super.onBackPressed()
            }
        } else {
            super.onBackPressed()
        }
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_cashier_edit)

        title = "收银员档案"

        intent.putExtra("title", title.toString())
        val uid = intent.getIntExtra("uid", 0)
        // 0 is the default when the extra is missing, so it counts as invalid; returning here
        // leaves the form unbuilt.
        if (uid == 0) {
            DialogUtils.showConfirm(this,"参数错误"){_,_ -> onBackPressed()}
            return
        }
        cashier = CApp.database.userDao().get(uid)
        if (cashier == null) {
            DialogUtils.showConfirm(this,"参数错误"){_,_ -> onBackPressed()}
            return
        }
        buildForm()
        form.bindListView(findViewById<ListView>(ViewIds.cashier_edit_list))
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        addTextMenuButton(menu, "删除")
        // The safe calls skip the warning tint if the action view or its button is not found.
        menu?.findItem(R.id.action_text_btn)?.actionView?.findViewById<Button>(R.id.menu_text_btn)?.backgroundTintList =
            getColorStateList(R.color.warnColor)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        return when (item?.itemId) {
            R.id.action_text_btn -> {
                confirmDelete()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    private fun deleteCashier() {
        val loading = KProgressHUD(this)
        loading.show()
        // The local row is removed only when the server returns code 0; otherwise the server
        // message m is shown and the record stays.
        ApiClient.delete("user", mapOf("uid" to cashier!!.uid.toString())) { c, m, d ->
            loading.dismiss()
            if (c == 0) {
                val db = CApp.database.userDao()
                db.removeUser(cashier!!)
                DialogUtils.showSuccessThen(this) {
                    onBackPressed()
                }
            } else {
                DialogUtils.showAlert(this, m)
            }
        }
    }

    private fun confirmDelete() {
        AlertDialog.Builder(this)
            .setTitle("警告")
            .setMessage("删除后，此账号将无权登录您的门店！确定删除么？")
            .setNegativeButton("以后再说", null)
            .setPositiveButton("确定并删除") { _, _ ->
                deleteCashier()
            }
            .show().apply {
                // The dialog buttons exist only after show(), which is why the colours are set on
                // the shown dialog.
                getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(getColor2(R.color.warnColor))
                getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(getColor2(R.color.muted))
            }
    }

    private fun sendInvite() {
        // Formats the number the same way saveCashier does before storing it, so an unchanged
        // number compares equal to the saved one.
        form.values["phone_number"] = form.values["phone_number"].toString().phoneNumberFmt()
        // The invite text is built from the stored record, not the form, so an edited number must
        // be saved before it can be invited.
        if (cashier!!.phoneNumber != form.values["phone_number"].toString()) {
            DialogUtils.showAlert(this, "请先点击更新，再邀请！")
            return
        }
        // matches() needs the whole string: 11 digits beginning with 1, then one listed digit,
        // then 9 more; 13812345678 passes, 12812345678 fails.
        val pattern = Pattern.compile("^1[3|4|5|6|7|8|9]\\d{9}")
        if (!pattern.matcher(form.values["phone_number"].toString()).matches()) {
            DialogUtils.showAlert(this, "手机号格式错误！")
            return
        }
        val sendIntent: Intent = Intent().apply {
            action = Intent.ACTION_SEND
            type = "text/plain"
            putExtra(Intent.EXTRA_SUBJECT, "")
            putExtra(Intent.EXTRA_TEXT, InviteUtils.buildInviteMessage(cashier!!))
        }
        startActivity(Intent.createChooser(sendIntent, ""))
    }

    private fun saveCashier() {
        val c = cashier!!
        // return leaves saveCashier itself, because forEach is inline; the switch value is a
        // Boolean, never "", so only text rows can fail here.
        form.values.forEach { (k, v) ->
            if (v == "") {
                DialogUtils.showAlert(this,"表单填写不完整")
                return
            }
        }
        form.values["phone_number"] = form.values["phone_number"].toString().phoneNumberFmt()
        val pattern = Pattern.compile("^1[3|4|5|6|7|8|9]\\d{9}")
        if (!pattern.matcher(form.values["phone_number"].toString()).matches()) {
            DialogUtils.showAlert(this, "手机号格式错误！")
            return
        }
        // The server gets privilege_data as a number: a switch set to true is sent as 1, false as
        // 0.
        val data = JSONObject(form.values)
        if (data.has("privilege_data")) {
            data.put("privilege_data", if (data.optBoolean("privilege_data")) 1 else 0)
        }
        data.put("uid", c.uid)
        LogUtils.d(data)

        val loading = KProgressHUD(this)
        loading.show()
        ApiClient.put("user", data) { code, m, d ->
            loading.dismiss()
            if (code == 0) {
                // Only the keys present in data are copied back, and each cast assumes the type
                // put in above, e.g. privilege_data is already an Int.
                if (data.has("real_name")) c.realName = data["real_name"] as String
                if (data.has("phone_number")) c.phoneNumber = data["phone_number"] as String
                if (data.has("sex")) c.sex = data["sex"] as Int
                if (data.has("privilege_data")) c.privilegeData = data["privilege_data"] as Int
                val db = CApp.database.userDao()
                db.insertUser(c)
                DialogUtils.showSuccessThen(this) {
                    // Clearing dirty before closing keeps onBackPressed from showing the
                    // unsaved-changes dialog.
                    form.dirty = false
                    onBackPressed()
                }
            } else {
                DialogUtils.showAlert(this, m)
            }
        }
    }

    private fun confirmUnbind() {
        AlertDialog.Builder(this)
            .setTitle("提示")
            .setMessage("解除后，员工端将自动删除本店数据。确定解除么？")
            .setPositiveButton("确定解除") { _, _ ->
                unbindDevice()
            }
            .setNegativeButton("取消", null)
            .show().apply {
                getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(getColor2(R.color.warnColor))
                getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(getColor2(R.color.muted))
            }
    }

    private fun buildForm() {
        // Rows are added in display order; clearing first keeps a repeated call from duplicating
        // them.
        form.clear()
        form.addTipRow("股东角色既能收银开单，又能查阅经营数据！")
        val cashier = cashier!!
        // The switch starts on when privilegeData is 1, and toggling it only changes the screen
        // title until the record is saved.
        form.addSwitchRow(
            "privilege_data", "", "股东", "收银员",
            cashier.privilegeData == 1
        ) { ck ->
            title = if (ck) "股东档案" else "收银员档案"
        }
        form.addTextRow("phone_number", "手机号", "填写11位手机号", cashier.phoneNumber)
        form.addTextRow("real_name", "名称", "填写名称", cashier.realName)
        form.addTipRow()
        form.addButtonRow("保存", ThemeManager.primaryColor) {
            saveCashier()
        }
        form.addTipRow()
        // A bound device can be unbound; otherwise an invite can be sent
        if (cashier.deviceId.isNotEmpty() && cashier.deviceId != "null") {
            // A deviceId that is empty or holds the text "null" counts as unbound.
            form.addButtonRow("解除绑定", R.color.warnColor) {
                confirmUnbind()
            }
        } else {

            form.addButtonRow("发送邀请", ThemeManager.primaryColor) {
                sendInvite()
            }
        }
    }

    /**
     * Clears the binding by sending an empty device_id, then refreshes settings before closing.
     * The HUD stays up through both calls and is dismissed in each branch.
     */
    private fun unbindDevice() {
        val cashier = cashier!!
        val data = JSONObject().apply {
            put("uid", cashier.uid)
            put("device_id", "")
        }
        val loading = KProgressHUD(this)
        loading.show()
        ApiClient.put("user", data) { c, m, d ->
            if (c == 0) {
                DataLoader.refreshSettings { c2, m2, d2 ->
                    loading.dismiss()
                    if (c2 == 0) {
                        DialogUtils.showSuccessThen(this) {
                            form.dirty = false
                            onBackPressed()
                        }
                    } else {
                        // A null message from the refresh is shown as an empty alert.
                        DialogUtils.showAlert(this, m2 ?: "")
                    }
                }
            } else {
                loading.dismiss()
                DialogUtils.showAlert(this, m)
            }
        }
    }
}
