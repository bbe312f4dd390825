/*
 * Edits the current session account's phone, name and sex and manages its WeChat subscription, all
 * shown as rows in one ItemAdapter. bindSettings rebuilds the whole list from the current user and
 * is called again after every save attempt and every successful WeChat change. Each edit is
 * written onto the user object first and then sent by saveUser. If the reply is null, the snapshot
 * taken in the last bindSettings is put back. onCreate leaves at once when the session has no
 * current account.
 */
package com.dortabex.cashier.app.manage.member

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.View
import com.blankj.utilcode.util.LogUtils
import com.kaopiz.kprogresshud.KProgressHUD
import com.dortabex.cashier.R
import com.dortabex.cashier.application.CApp
import com.dortabex.cashier.extension.ColorUtils
import com.fenbenor.extension.toPhoneNumberFmt as formatPhone
import com.dortabex.cashier.extension.loadImage
import kd.SessionManager.Checkout as Account
import items.MemberCardItem
import com.dortabex.cashier.application.BaseActivity
import kd.SessionManager
import ld.ActivityAccountSettingBinding
import nd.AlertDialogBuilder
import od.BalanceItemRow
import od.ItemAdapter
import od.SpacerItem
import org.json.JSONObject
import rd.ApiRequest
import common.ChangeDetector
import rd.DialogHelper
import rd.Theme
import java.util.Date

class EditMemberActivity : BaseActivity() {
    private lateinit var binding: ActivityAccountSettingBinding
    /**
     * Consulted only in onBackPressed, to decide whether to ask before leaving.
     */
    private val changeDetector = ChangeDetector(this)

    /**
     * Posts the user id to wx/qr, reads the url field of the reply, and passes it to
     * DialogHelper.bindWechat together with the still-showing hud. The hud is dismissed here only
     * when the reply is null or something throws.
     */
    private fun requestWechatQr() {
        val user = SessionManager.BalanceActions.current()?.user ?: return
        val map = mapOf("id" to user.id)
        val hud = KProgressHUD.create(this).show()
        ApiRequest("wx/qr").post(JSONObject(map).toString()) { rs ->
            if (rs == null) {
                hud.dismiss()
            } else {
                try {
                    val rs = JSONObject(rs)
                    val qr = rs.optString("url","")
                    DialogHelper.bindWechat(
                            this,
                            hud,
                            user,
                            qr
                    ) { rs ->
                            rs?.let {
                                // On a non-null bind result, the new open id and the current time
                                // are stored on the user. The user is then written to the database
                                // and put into the session as a new Account, and the list is
                                // rebuilt to show the subscribed state.
                                LogUtils.i(rs)
                                user.wxOpenId = rs.optString("wx_open_id")
                                user.subscribeTime = Date()
                                CApp.instance().database().updateShopAccount(user)
                                SessionManager.BalanceActions.update(Account(user))
                                bindSettings()
                            }
                        }
                } catch (t: Throwable) {
                    // Any failure in parsing the reply or opening the dialog lands here, which
                    // closes the hud and shows the message.
                    hud.dismiss()
                    DialogHelper.showError(t.localizedMessage)
                }
            }
        }
    }

    /**
     * Sends a user PUT with the uid and empty WeChat fields. On a null reply it only closes the
     * hud. Otherwise it drops the local open id, saves the user and rebuilds the list.
     */
    private fun unbindWechat() {
        val user = SessionManager.BalanceActions.current()?.user ?: return
        val map = mapOf(
            "uid" to user.id,
            "wx_open_id" to "",
            "nickname" to "",
            "headimgurl" to ""
        )
        val hud = KProgressHUD.create(this).show()
        ApiRequest("user").put(JSONObject(map).toString()) {
            hud.dismiss()
            if (it == null) return@put
            // A null wxOpenId is what makes bindSettings show the unsubscribed branch.
            user.wxOpenId = null
            CApp.instance().database().updateShopAccount(user)
            DialogHelper.showSuccess(this)
            bindSettings()
        }
    }

    /**
     * One adapter serves the whole screen; bindSettings clears and refills it each time.
     */
    private val adapter = ItemAdapter()

    // Puts back the editable fields as they were when the screen was last bound
    private var restoreFields: (() -> Unit)? = null

    /**
     * Rebuilds every row from the current user: the WeChat card, a header, the phone, name and sex
     * rows, and a bottom spacer. It then submits the list.
     */
    @SuppressLint("SetTextI18n")
    private fun bindSettings() {
        val user = SessionManager.BalanceActions.current()?.user ?: return
        val phone = user.phone
        val callName = user.callName
        val sex = user.sex
        // The snapshot is retaken at each bind, so it holds the values the screen last showed.
        // saveUser replays it when the reply is null.
        restoreFields = {
            user.phone = phone
            user.callName = callName
            user.sex = sex
        }
        adapter.clear()
        adapter.add(MemberCardItem().bind {
            // A non-null wxOpenId gives the avatar and a danger-coloured button that unbinds.
            // Otherwise the screen shows the default icon, a hint text and a button that requests
            // a QR code.
            if (user.wxOpenId != null) {
                loadImage(it.image, user.avatar, R.mipmap.icon_user)
                it.title.text = ""
                it.hint.visibility = View.GONE
                it.actionButton.backgroundTintList = ColorUtils.tintList(R.color.dangerColor)
                it.actionButton.text = "拒绝此微信号的订阅"
                it.actionButton.setOnClickListener {
                    unbindWechat()
                }
            } else {
                it.image.setImageResource(R.mipmap.icon_user)
                it.title.text = "${user.callName} 的消息未被订阅"
                it.hint.visibility = View.VISIBLE
                it.hint.setTextColor(
                    ColorUtils.color(Theme.primary()))
                it.hint.text =
                    if (user.role == 3) "一键订阅，随时随地查余额、收通知、自主充值"
                    else "一键订阅，随时随地查业绩、看提成、收服务通知"
                it.actionButton.backgroundTintList = ColorUtils.tintList(Theme.primary())
                it.actionButton.text = "点击生成微信订阅码"
                it.actionButton.setOnClickListener {
                    requestWechatQr()
                }
            }
        }.build())
        adapter.add(SpacerItem("基本资料").build())
        adapter.add(BalanceItemRow("手机号", user.phone.formatPhone()).onClick {
            DialogHelper.promptInput(
                this,
                "手机号",
                "填写新的11位手机号",
                ""
            ) {
                // The new value goes onto the user object before saveUser runs, so the account is
                // changed before the server answers.
                user.phone = it
                saveUser()
            }
        }.build())
        adapter.add(BalanceItemRow("称呼", user.callName).onClick {
            DialogHelper.promptSimpleInput(this, "称呼", "填写称呼") {
                user.callName = it
                saveUser()
            }
        }.build())
        adapter.add(
            BalanceItemRow(
                "性别",
                if (user.sex == 0) "设置"
                else if (user.sex == 1) "男"
                else "女"
            ).onClick {
                AlertDialogBuilder(this).addOption("男") {
                    user.sex = 1
                    saveUser()
                }.addOption("女") {
                    user.sex = 2
                    saveUser()
                }.build().show()
            }.build())
        adapter.add(SpacerItem(" ").height(66f).build())
        adapter.submit()
    }


    /**
     * PUTs uid, real_name, phone_number and sex from the user object to user. On a null reply the
     * last snapshot is restored, so a name changed from A to B goes back to A, and then the list
     * is rebuilt.
     */
    private fun saveUser() {
        val user = SessionManager.BalanceActions.current()?.user ?: return
        LogUtils.i(user)
        val map = mapOf(
            "uid" to user.id,
            "real_name" to user.callName,
            "phone_number" to user.phone,
            "sex" to user.sex
        )
        val hud = KProgressHUD.create(this).show()
        ApiRequest("user").put(JSONObject(map).toString()) {
            hud.dismiss()
            if (it == null) {
                restoreFields?.invoke()
                bindSettings()
                return@put
            }
            // Only a non-null reply reaches the local database write.
            CApp.instance().database().updateShopAccount(user)
            DialogHelper.showSuccess(this)
            bindSettings()
        }
    }

    // Ask for confirmation before leaving while there are unsaved changes
    override fun onBackPressed() {
        if (changeDetector.hasChanges()) {
            // super.onBackPressed runs only inside the confirmLeave callback.
            confirmLeave {
                super.onBackPressed()
            }
        } else {
            super.onBackPressed()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityAccountSettingBinding.inflate(layoutInflater)
        setContentView(binding.root)
        if (SessionManager.BalanceActions.current() == null) {
            // Without a session account there is nothing to bind, so this leaves before the list
            // is set up. It goes through the overridden onBackPressed.
            onBackPressed()
            return
        }
        title = "修改会员资料"
        intent.putExtra("title", title.toString())
        // Attached before the first bindSettings call fills and submits the rows.
        adapter.attach(binding.recycler)
        bindSettings()
    }
}
