/*
 * Verifies an SMS code for the phone number passed in the intent, then acts on the auth action
 * that was also passed in. onCreate reads both extras and checks the number, and a text watcher on
 * the code field calls verifyCode once four characters are entered. verifyCode asks
 * PhoneAuthHelper to check the code. On success it saves the number and, depending on the action,
 * refreshes the session through DataLoader before entering the shop screen or going back.
 * startShop loads shops from the local database into ShopRepository, opens ShopActivity and later
 * finishes the other activities.
 */
package com.dortabex.cashier.app.main.activity

import android.annotation.SuppressLint
import android.app.ActivityOptions
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.text.Editable
import android.text.TextWatcher
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.blankj.utilcode.util.SizeUtils
import com.fenbenor.data.ShopRepository
import com.kaopiz.kprogresshud.KProgressHUD
import com.dortabex.cashier.R
import com.dortabex.cashier.app.shop.activity.ShopActivity
import com.dortabex.cashier.application.BaseActivity
import com.dortabex.cashier.application.CApp
import com.dortabex.cashier.utils.AccountPrefs
import com.dortabex.cashier.utils.DataLoader
import com.dortabex.cashier.utils.DialogUtils
import com.dortabex.cashier.utils.PhoneAuthHelper
import app.ui.ids.ViewIds
import java.util.regex.Pattern

// 手机号验证界面
class PhoneVerifyActivity : BaseActivity() {
    /**
     * Set from the "pn" extra in onCreate, used by verifyCode for the check and saved to
     * AccountPrefs once a code is accepted.
     */
    private var phoneNumber: String = ""
    private var action: PhoneAuthHelper.AuthAction = PhoneAuthHelper.AuthAction.LOGIN

    @SuppressLint("SetTextI18n")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_phone_verify)

        title = "手机号验证"
        // Copies the title into this activity's own intent extras, so anything reading the intent
        // later sees it.
        intent.putExtra("title", title.toString())

        phoneNumber = intent.getStringExtra("pn")
        // The "action" extra must hold a PhoneAuthHelper.AuthAction, or this cast throws.
        action = intent.getSerializableExtra("action") as PhoneAuthHelper.AuthAction

        // Check Phone Number
        val p = Pattern.compile("^1[3|4|5|6|7|8|9]\\d{9}\$")
        val m = p.matcher(phoneNumber)
        if (!m.matches()) {
            // On a mismatch the confirm button leaves through onBackPressed, while the setup below
            // still runs behind the dialog.
            DialogUtils.showConfirm(this, "手机号格式错误") { _, _ ->
                onBackPressed()
            }
        }
        findViewById<TextView>(ViewIds.phone_verify_pn).text = "手机号：$phoneNumber"
        findViewById<EditText>(ViewIds.phone_verify_edit).addTextChangedListener(codeWatcher)
    }

    override fun onResume() {
        super.onResume()
        findViewById<EditText>(ViewIds.phone_verify_edit).requestFocus()
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE)
    }

    private val codeWatcher = object : TextWatcher {
        override fun afterTextChanged(p0: Editable?) {
        }

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            // Fires only when the length is exactly four, for example on typing the fourth digit.
            // Clearing the field after each check drops it to zero, so the next code can trigger
            // again.
            if (s != null && s.length == 4) {
                verifyCode(s.toString())
            }
        }

        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
        }
    }

    private fun startShop() {
        // The DAO result must be non-null, or the !! throws before any navigation.
        val shops = CApp.database.shopDao().listShops()!!
        ShopRepository.shops = shops
        ShopRepository.loadActiveShop()

        val shopActivityIntent = Intent(this, ShopActivity::class.java)
        startActivity(shopActivityIntent, ActivityOptions.makeSceneTransitionAnimation(this).toBundle())
        // The 1500 ms delay lets the scene transition start before FinishOtherActivities closes
        // everything except ShopActivity and BootActivity.
        Handler().postDelayed(FinishOtherActivities, 1500)
    }

    private fun verifyCode(code: String) {
        val loading = KProgressHUD(this)
        loading.setCancellable(false)
        val icon = ImageView(this)
        icon.setImageResource(R.mipmap.ok)
        icon.layoutParams = ViewGroup.LayoutParams(SizeUtils.dp2px(10F), SizeUtils.dp2px(10F))
        // The callback can arrive after the activity is destroyed; the guard below then skips all
        // view work.
        PhoneAuthHelper.verifySmsCode(this, phoneNumber, action, code) check@{ ok ->
            if (this.isDestroyed) return@check
            val codeEdit = this.findViewById<EditText>(ViewIds.phone_verify_edit)
            // Cleared on success and failure alike, so a rejected code has to be retyped in full.
            codeEdit.text.clear()
            if (ok) {
                // Success.
                // Save Phone Number
                AccountPrefs.instance.devicePhoneNumber = phoneNumber
                loading.show()
                loading.setCustomView(icon)
                when (action) {
                    PhoneAuthHelper.AuthAction.LOGIN -> {
                        loading.setLabel("同步门店")
                        // Inside this callback, code is the refresh result and not the SMS code; 0
                        // means the session synced and the shop screen opens.
                        DataLoader.refreshSession { code, _, _ ->
                            if (code == 0) {
                                loading.dismiss()
                                startShop()
                            } else {
                                loading.dismiss()
                                DialogUtils.showConfirm(this, "同步门店失败，下次打开App时生效。") { _, _ ->
                                    onBackPressed()
                                }
                            }
                        }
                    }
                    PhoneAuthHelper.AuthAction.REG -> {
                        loading.setLabel("同步名下门店")
                        DataLoader.refreshSession { code, _, _ ->
                            loading.dismiss()
                            if (code == 0) {
                                onBackPressed()
                            } else {
                                DialogUtils.showConfirm(this, "同步门店失败，下次打开App时生效。") { _, _ ->
                                    onBackPressed()
                                }
                            }
                        }
                    }
                    // A number change needs no session refresh, so it returns at once.
                    PhoneAuthHelper.AuthAction.CHANGE -> {
                        loading.dismiss()
                        onBackPressed()
                    }
                    else -> loading.dismiss()
                }
            }
        }
    }
}
