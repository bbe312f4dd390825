/*
 * Registers a new shop from a form, then stores it locally as the active shop and opens the shop
 * screen. onCreate builds the rows: a shop name field, a business-type link that opens a
 * multi-choice dialog, a privacy link and a create button. The button posts the form values plus
 * the selected business types to the shop endpoint. On success, saveShopAndEnter writes the shop
 * and a boss user to the database, flags a sync and broadcasts the shop swap. After a success
 * dialog it finishes every activity except BootActivity and ShopActivity. businessHelper holds the
 * live selection, while shopDraft.businessTypes keeps the last confirmed one.
 */
package com.dortabex.cashier.app.main.activity

import android.content.Intent
import android.os.Bundle
import android.support.v4.app.ActivityOptionsCompat
import android.support.v7.app.AlertDialog
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import com.blankj.utilcode.util.ActivityUtils
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.ToastUtils
import com.fenbenor.data.ShopRepository
import com.fenbenor.data.UserSync
import com.kaopiz.kprogresshud.KProgressHUD
import com.dortabex.cashier.R
import com.dortabex.cashier.app.shop.activity.ShopActivity
import com.dortabex.cashier.app.shop.model.ShopBusinessType
import com.dortabex.cashier.app.shop.model.ShopRole
import com.dortabex.cashier.app.web.activity.BrowserActivity
import com.dortabex.cashier.application.BaseActivity
import com.dortabex.cashier.application.CApp
import com.fenbenor.extension.getColor2
import com.dortabex.cashier.utils.AccountPrefs
import com.dortabex.cashier.utils.ApiClient
import com.dortabex.cashier.utils.BroadcastHelper
import com.dortabex.cashier.utils.DialogUtils
import com.dortabex.cashier.utils.FormBuilder
import com.dortabex.cashier.utils.HttpMethod
import app.ui.ids.ViewIds
import org.json.JSONObject

/**
 * 快速注册
 */
class RegFastActivity : BaseActivity() {
    /**
     * Holds the last confirmed business types between dialog uses, and becomes the active shop
     * after a successful create.
     */
    private var shopDraft = ShopRepository.Shop()
    private var form = FormBuilder(this)
    /**
     * Starts with the same "[1]" selection that onCreate gives shopDraft, so a rejected dialog
     * choice has a matching value to revert to.
     */
    private var businessHelper = ShopBusinessType.Helper("[1]")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_recycler)

        title = "注册新账号"
        intent.putExtra("title", title.toString())
        shopDraft.businessTypes = "[1]"
        // The tag "shop_name" becomes the key sent in the request and the key read back from
        // form.values in saveShopAndEnter.
        form.addTextRow(tag = "shop_name", title = "店名", hint = "填写店名", defaultValue = null)
        form.addTipRow()
        // The click handler receives this row's view, which showBusinessTypeDialog uses to rewrite
        // the row's description after a valid choice.
        form.addActionLinkRow("业务范围", businessHelper.toString()) {
            showBusinessTypeDialog(it)
        }
        form.addTipRow()
        form.addActionLinkRow("隐私与安全", "点击查看") {
            startActivity(Intent(this, BrowserActivity::class.java).putExtra("url", "https://app.example/url/privacy"), ActivityOptionsCompat.makeSceneTransitionAnimation(this).toBundle())
        }
        form.addTipRow()
        form.addButtonRow("创建", R.color.okColor) {
            submitRegistration()
        }
        val recycler = findViewById<RecyclerView>(ViewIds.recycler)
        form.bindRecyclerView(recycler)
    }

    private fun submitRegistration() {
        val params = JSONObject(form.values as Map<*, *>)
        // Each submission starts from a fresh Shop that keeps the confirmed business types, which
        // saveShopAndEnter fills from the form and the reply.
        shopDraft = ShopRepository.Shop().apply { businessTypes = shopDraft.businessTypes }

        val method = HttpMethod.POST
        params.put("business_types", businessHelper.toJsonArray())
        val loading = KProgressHUD(this)
        loading.show()
        // Only a zero code with a JSONObject reply stores the shop; a non-zero code shows the
        // server message in an alert.
        ApiClient.instance.post("shop", params) { code, msg, data ->
            loading.dismiss()
            if (code == 0) {
                form.dirty = false
                if (data is JSONObject) {
                    saveShopAndEnter(data)
                }
            } else {
                DialogUtils.showAlert(this, msg)
            }
        }
    }

    private fun saveShopAndEnter(data: JSONObject) {
        val values = form.values
        // The cast needs a non-null String under "shop_name"; any other value throws here, before
        // anything is saved.
        shopDraft.shopName = values["shop_name"] as String
        shopDraft.businessTypes = businessHelper.toJsonArray().toString()
        // optInt yields 0 when the reply lacks "sid", and the same lookup fills the user row's sid
        // below.
        shopDraft.sid = data.optInt("sid")
        shopDraft.deviceId = AccountPrefs.instance.deviceId
        shopDraft.role = ShopRole.Boss.raw
        CApp.database.shopDao().insertShop(shopDraft)
        var user = UserSync.User()
        user.uid = data.optInt("uid")
        user.sid = data.optInt("sid")
        user.role = ShopRole.Boss.raw
        user.deviceId = AccountPrefs.instance.deviceId
        user.phoneNumber = AccountPrefs.instance.devicePhoneNumber
        CApp.database.userDao().updateUser(user) // the DAO's updateUser inserts a new row (UserSync.UserDao)
        ShopRepository.activeShop = shopDraft
        // Sets "isNeedSync" to true in the app preferences, which this code only writes and does
        // not read.
        CApp.preferences.edit().putBoolean("isNeedSync", true).apply()
        var bundle = Bundle()
        bundle.putSerializable("shop", shopDraft)
        BroadcastHelper.sendBroadcast2(BroadcastHelper.BroadcastActions.shopSwapAction, bundle)
        DialogUtils.showSuccessThen(this) {
            this.startActivity(Intent(this, ShopActivity::class.java), ActivityOptionsCompat.makeSceneTransitionAnimation(this).toBundle())
            // Uses the same filter as FinishOtherActivities, but runs right after the success
            // dialog instead of after a delay.
            val acts = ActivityUtils.getActivityList()
            for (a in acts) {
                if (a.javaClass != BootActivity::class.java && a.javaClass != ShopActivity::class.java) {
                    a.finish()
                }
            }
        }
    }

    private fun showBusinessTypeDialog(anchorView: View) {
        val builder = AlertDialog.Builder(this)
        // Each toggle changes businessHelper immediately; only the confirm button below checks the
        // selection and commits it.
        builder.setMultiChoiceItems(businessHelper.getLabels(), businessHelper.selectedFlags) { _, which, isChecked ->
            businessHelper.setSelected(which, isChecked)
        }
        // The selection must hold one to three types. For example, four checked gives count 4, so
        // the helper is rebuilt from shopDraft's last confirmed types and a toast explains why.
        builder.setPositiveButton("确定") { _, _ ->
            if (businessHelper.count < 1) {
                businessHelper = ShopBusinessType.Helper(shopDraft.businessTypes)
                ToastUtils.showShort("至少要有1种类型！")
            } else if (businessHelper.count > 3) {
                businessHelper = ShopBusinessType.Helper(shopDraft.businessTypes)
                ToastUtils.showShort("类型不能多于3种！")
            } else {
                LogUtils.d(businessHelper.toString())
                // Recorded here so that submitRegistration carries it over when it resets
                // shopDraft, and so that a later rejected choice can revert to it.
                shopDraft.businessTypes = businessHelper.toJsonArray().toString()
                val descLabel = anchorView.findViewById<View>(R.id.row_link_desc) as TextView
                descLabel.text = businessHelper.toString()
            }
        }
        // -1 is DialogInterface.BUTTON_POSITIVE, so the confirm button is drawn in the ok color.
        builder.show().getButton(-1).setTextColor(getColor2(R.color.okColor))
    }
}
