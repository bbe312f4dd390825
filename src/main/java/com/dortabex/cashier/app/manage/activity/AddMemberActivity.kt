/*
 * Collects a new member's phone, name and sex in a form, checks them, and creates the member
 * through the "user" API; it also offers a WeChat share link for self-registration. submitForm
 * validates and looks up the formatted phone locally. A new member is posted, then loadWeChatQr
 * refreshes settings, makes the member the current bill and asks "wxQr" for a URL that bindWeChat
 * shows as a QR dialog. The asynchronous steps share one progressHud, which each failure branch
 * dismisses. Every branch after the QR request ends in openMemberRecord.
 */
package com.dortabex.cashier.app.manage.activity

import android.app.ActivityOptions
import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.support.v4.app.ActivityOptionsCompat
import android.widget.ListView
import app.ui.ids.ViewIds
import app.buy.bill.Bill
import com.blankj.utilcode.util.LogUtils
import com.kaopiz.kprogresshud.KProgressHUD
import com.dortabex.cashier.R
import com.dortabex.cashier.app.cashier.activity.MemberDetailActivity
import com.dortabex.cashier.app.cashier.activity.MemberRecordActivity
import com.dortabex.cashier.application.BaseActivity
import com.dortabex.cashier.application.CApp
import com.fenbenor.data.ShopRepository
import com.fenbenor.extension.getColor2
import com.fenbenor.extension.toHeadImg
import com.fenbenor.extension.toPhoneNumberFmt
import com.dortabex.cashier.utils.ApiClient
import com.dortabex.cashier.utils.DataLoader
import com.dortabex.cashier.utils.DialogUtils
import com.dortabex.cashier.utils.FormBuilder
import com.dortabex.cashier.utils.ThemeManager
import com.dortabex.cashier.utils.WeChatHelper
import org.json.JSONObject
import java.util.Date

class AddMemberActivity : BaseActivity() {
    /**
     * Built in buildForm; its dirty flag drives the back-press prompt and is cleared once the
     * server accepts the member.
     */
    private var form: FormBuilder? = null
    /**
     * Created in submitForm and kept up through the chained requests; on success it is passed to
     * showLoginQr instead of being dismissed here.
     */
    private var progressHud: KProgressHUD? = null

    override fun onBackPressed() {
        // Ask before leaving a form that still has unsaved input
        if (form?.isDirty() == true) {
            showUnsavedDialog { super.onBackPressed() }
        } else {
            super.onBackPressed()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_member)
        title = "添加会员"
        intent.putExtra("title", title.toString())
        buildForm()
    }

    private fun openMemberRecord() {
        startActivity(
            Intent(this, MemberRecordActivity::class.java),
            ActivityOptions.makeSceneTransitionAnimation(this).toBundle()
        )
        // Close this screen once the record screen is up
        Handler().postDelayed({
            // Runs two seconds after the record screen is started, so the transition can play
            // before this activity closes.
            finishActivities(arrayOf(AddMemberActivity::class.java))
        }, 2000L)
    }

    private fun buildForm() {
        form = FormBuilder(this)
        // Throws if no shop is active; the shop is captured for the invite link below.
        val shop = ShopRepository.getActiveShop()!!
        form!!.addTipRow("手动添加")
        form!!.addFieldRow("phone_number", "手机号", "填写手机号")
        form!!.addTextRow("real_name", "称呼", "填写称呼/姓名")
        form!!.addSexRow("sex", "性别", 2)
        form!!.addTipRow()
        form!!.addButtonRow("保存", ThemeManager.primaryColor) { submitForm() }
        form!!.addTipRow("微信好友自助注册")
        // The invite link carries the shop's openSid; the share callback result is only logged.
        form!!.addIconLinkRow(R.mipmap.icon64_wx_logo, "微信会员自助注册", "点击邀请") { _ ->
            WeChatHelper.shareWebpageFromUrl(
                "https://shop.example/url/member_reg?sid=${shop.openSid}",
                "会员登记表【${shop.shopName}】",
                "${shop.city}${shop.district}${shop.shopName}店的新会员登记表",
                shop.icon.toHeadImg(), 0
            ) {
                LogUtils.d(it)
            }
        }

        form?.bindListView(findViewById<ListView>(ViewIds.add_member_list))
    }

    private fun submitForm() {
        val data = form!!.values
        // Any field holding an empty string blocks the submit; values that are not strings never
        // equal "" and pass.
        for ((_, v) in data) {
            if (v == "") {
                DialogUtils.showAlert(this, "表单填写不完整")
                return
            }
        }
        val phone = data["phone_number"]
        // Phone checks run only when the value is a String.
        if (phone is String) {
            val fPhone = phone.toPhoneNumberFmt()
            // The formatted number must be exactly 11 characters; a result of 10 or 12 is
            // rejected.
            if (fPhone.length != 11) {
                DialogUtils.showAlert(this, "手机号格式错误")
                return
            }
            // Looks up a user with this formatted phone, role 3, in the active shop, using sid 0
            // when no shop is active.
            val _member = CApp.database.userDao.findUserByName(
                fPhone,
                3,
                ShopRepository.getActiveShop()?.sid ?: 0
            )
            if (_member != null) {
                // Offers to start a bill for the existing member and open its detail screen; this
                // form stays open behind it.
                val dialog = AlertDialog.Builder(this).setTitle("提示").setMessage("该手机号会员已存在")
                    .setPositiveButton("前往结算") { _, _ ->
                        ShopRepository.setCurrentBill(
                            Bill(
                                _member
                            )
                        )
                        startActivity(
                            Intent(
                                this,
                                MemberDetailActivity::class.java
                            ), ActivityOptionsCompat.makeSceneTransitionAnimation(this).toBundle()
                        )
                    }
                    .setNegativeButton(
                        "取消", null
                    ).show()
                // Buttons are only available after show(), so colouring must follow it.
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(getColor2(R.color.okColor))
                dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(getColor2(R.color.muted))
                return
            }
            // Replaces the raw input so the server receives the formatted number.
            data["phone_number"] = fPhone
        }
        // sid and role are added after the empty-field loop, so they are not checked by it.
        data["sid"] = ShopRepository.getActiveShop()!!.sid
        data["role"] = 3
        LogUtils.d(JSONObject(data))
        progressHud = KProgressHUD(this)
        progressHud!!.show()
        ApiClient.post("user", JSONObject(data)) { code, message, res ->
            when (code) {
                0 -> {
                    // Cleared before the QR steps, so a later failure no longer triggers the
                    // unsaved prompt.
                    form?.updateDirty(false)
                    LogUtils.d(res)
                    if (res is JSONObject) {
                        loadWeChatQr(res, data)
                    } else {
                        progressHud?.dismiss()
                        DialogUtils.showAlert(this, "数据格式错误")
                    }
                }
                else -> {
                    progressHud?.dismiss()
                    DialogUtils.showAlert(this, message)
                }
            }
        }
    }

    private fun loadWeChatQr(res: JSONObject, data: MutableMap<String, Any>) {
        // The new member is read from the local database by the returned uid only after the
        // refresh reports code 0; the !! throws if no row is found.
        DataLoader.refreshSettings { code, msg, _ ->
            if (code == 0) {
                Bill(CApp.database.userDao.get(res.optInt("uid"))!!)
                ShopRepository.setCurrentBill(Bill(CApp.database.userDao.get(res.optInt("uid"))!!))
                // Requests a WeChat QR for the new member's uid.
                ApiClient.post("wxQr", JSONObject().apply {
                    put("id", res.optInt("uid"))
                }) { code, message, res ->
                    when (code) {
                        0 -> {
                            // A missing or empty url is treated as a format error; confirming
                            // still moves on to the record screen.
                            if (res is JSONObject && res.optString("url", "") != "") {
                                bindWeChat(res.optString("url"))
                            } else {
                                progressHud?.dismiss()
                                DialogUtils.showConfirm(this, "数据格式错误") { _, _ ->
                                    openMemberRecord()
                                }
                            }
                        }
                        else -> {
                            progressHud?.dismiss()
                            DialogUtils.showConfirm(this, message) { _, _ ->
                                openMemberRecord()
                            }
                        }
                    }
                }
            } else {
                // Here the member already exists on the server, yet the user stays on this form
                // with only an alert.
                progressHud?.dismiss()
                DialogUtils.showAlert(this, msg)
            }
        }
    }

    private fun bindWeChat(url: String) {
        // Throws if submitForm did not create the HUD; showLoginQr takes it over.
        val hud = progressHud!!
        DialogUtils.showLoginQr(
            this,
            hud,
            ShopRepository.getCurrentBill()!!.member!!,
            url
        ) { wechat ->
            if (wechat != null) {
                // Re-reads the current bill because it may have changed while the QR dialog was
                // open.
                if (ShopRepository.getCurrentBill()?.member != null) {
                    val member = ShopRepository.getCurrentBill()!!.member!!
                    // optString yields an empty string for any key missing from the WeChat reply.
                    member.unionId = wechat.optString("unionid")
                    member.nickname = wechat.optString("nickname")
                    member.headImgUrl = wechat.optString("headimgurl")
                    member.updateAt = Date()
                    // Persists the WeChat details, then wraps the updated member in a new current
                    // bill.
                    CApp.database.userDao.insertUser(
                        member
                    )
                    ShopRepository.setCurrentBill(Bill(member))
                }
            }
            // Runs whether or not WeChat details came back.
            openMemberRecord()
        }
    }

}
