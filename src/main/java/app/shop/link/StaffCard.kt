package app.shop.link

import android.annotation.SuppressLint
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import app.buy.bill.Bill
import com.blankj.utilcode.util.LogUtils
import com.kaopiz.kprogresshud.KProgressHUD
import com.dortabex.cashier.R
import com.dortabex.cashier.application.CApp
import com.fenbenor.data.ShopRepository
import com.fenbenor.data.UserSync
import com.fenbenor.extension.getColor2
import com.fenbenor.extension.getColorStateList
import com.fenbenor.extension.loadCircleImg
import com.dortabex.cashier.utils.ApiClient
import com.dortabex.cashier.utils.DialogUtils
import com.dortabex.cashier.utils.FormBuilder
import com.dortabex.cashier.utils.ThemeManager
import org.json.JSONObject
import java.util.Date

/**
 * A form row for one staff member's WeChat subscription. Tapping it either unbinds the account or
 * requests a subscription QR code.
 */
class StaffCard(private val activity: AppCompatActivity) : FormBuilder.RowItem {
    private var bindButton: Button? = null
    private var avatarView: ImageView? = null
    private var nameView: TextView? = null
    private var tipView: TextView? = null
    var user = UserSync.User()
    override var view: View? = null
    private var openId: String = ""

    override val tag: String
        get() = openId

    override fun createView(parent: ViewGroup?): View {
        val quickView = activity.layoutInflater.inflate(R.layout.card_staff, parent, false)
        return quickView
    }

    /**
     * Must run before any refresh, since refreshBindView dereferences these views with !!.
     */
    override fun bindView(v: View) {
        bindButton = v.findViewById(R.id.card_staff_bind_btn)
        avatarView = v.findViewById(R.id.card_staff_icon)
        nameView = v.findViewById(R.id.card_staff_bind_state_tip)
        tipView = v.findViewById(R.id.card_staff_detail)
        refreshBindView()
    }


    @SuppressLint("SetTextI18n")
    private fun refreshBindView() {
        // A unionId longer than 5 characters counts as bound. For example, "" (length 0) shows the
        // unbound state.
        if (user.unionId.length > 5) {
            LogUtils.d(user.headImgUrl)
            // Shorter URLs skip loading, leaving whatever image the view already had.
            if (user.headImgUrl.length > 5) {
                avatarView!!.loadCircleImg(activity, user.headImgUrl, R.mipmap.icon_user)
            }
            nameView!!.text = user.nickname
            tipView!!.visibility = View.GONE
            bindButton!!.backgroundTintList = R.color.warnColor.getColorStateList()
            bindButton!!.text = "拒绝此微信号的订阅"
            bindButton!!.setOnClickListener { unbindWeChat() }
        } else {
            avatarView!!.setImageResource(R.mipmap.icon_user)
            nameView!!.text = "${user.realName} 的消息未被订阅"
            tipView!!.visibility = View.VISIBLE
            tipView!!.setTextColor(ThemeManager.primaryColor.getColor2())
            // Role 3 gets balance and top-up wording. Every other role gets performance and
            // commission wording.
            tipView!!.text = if (user.role == 3) "一键订阅，随时随地查余额、收通知、自主充值" else "一键订阅，随时随地查业绩、看提成、收服务通知"
            bindButton!!.backgroundTintList = ThemeManager.primaryColor.getColorStateList()
            bindButton!!.text = "点击生成微信订阅码"
            bindButton!!.setOnClickListener { requestQrCode() }
        }
    }

    private fun unbindWeChat() {
        // The binding is cleared on the server by sending empty strings. uid identifies the user.
        val param = mapOf<String, Any?>("uid" to user.uid, "unionid" to "", "nickname" to "", "headimgurl" to "")
        val hud = KProgressHUD.create(activity)
        hud.show()
        ApiClient.put("user", JSONObject(param)) { code, msg, _ ->
            hud.dismiss()
            // The local record is cleared and saved only after the server accepts. The view then
            // redraws in the unbound state.
            if (code == 0) {
                user.unionId = ""
                user.nickname = ""
                user.headImgUrl = ""
                CApp.database.userDao.save(user)
                DialogUtils.showSuccessHud(activity)
                refreshBindView()
            } else {
                DialogUtils.showAlert(activity, msg)
            }
        }
    }

    override fun setValue(tag: String, value: Any) {

    }

    /**
     * Proceeds only with code 0, a JSONObject and a non-empty url. Otherwise the server message is
     * shown.
     */
    fun requestQrCode() {
        val param = mapOf<String, Any>("id" to user.uid)
        val hud = KProgressHUD.create(activity)
        hud.show()
        ApiClient.post("wxQr", JSONObject(param)) { code, msg, d ->
            if (code == 0 && d is JSONObject && d.optString("url", "") != "") {
                // The hud is handed to the QR dialog, which decides when to close it.
                DialogUtils.showLoginQr(activity, hud, user, d.optString("url", "")) {
                    // A null result leaves the user unchanged.
                    if (it != null) {
                        LogUtils.d(it)
                        user.unionId = it.optString("unionid")
                        user.nickname = it.optString("nickname")
                        user.headImgUrl = it.optString("headimgurl")
                        // updateAt is stamped locally before saving.
                        user.updateAt = Date()
                        CApp.database.userDao.save(user)
                        ShopRepository.cachedAlbum = Bill(user)
                        refreshBindView()
                    }
                }
            } else {
                hud?.dismiss()
                DialogUtils.showAlert(activity, msg)
            }
        }
    }

}
