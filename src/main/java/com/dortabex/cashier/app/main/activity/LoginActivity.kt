/*
 * Login screen that reuses the shop-add layout and relabels its field and two buttons for phone
 * login. The login button asks PhoneAuthHelper to send a LOGIN SMS code. On success it opens
 * PhoneVerifyActivity with the number. A failure message mentioning 注册 opens RegFastActivity
 * (imported as ShopAddActivity), and any other failure is shown as a toast. A result with request
 * code 0, RESULT_OK and a true isCompletion extra leads to enterShop, which loads the active shop,
 * opens ShopActivity and finishes this screen later.
 */
package com.dortabex.cashier.app.main.activity

import android.app.Activity
import android.app.ActivityOptions
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.support.v4.app.ActivityOptionsCompat
import android.text.InputType
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import app.ui.ids.ViewIds
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.ToastUtils
import com.kaopiz.kprogresshud.KProgressHUD
import com.dortabex.cashier.R
import com.dortabex.cashier.app.shop.activity.ShopActivity
import com.dortabex.cashier.app.main.activity.RegFastActivity as ShopAddActivity
import com.dortabex.cashier.application.BaseActivity
import com.fenbenor.data.ShopRepository
import com.dortabex.cashier.utils.PhoneAuthHelper

/**
 * 登录方式：手机号 + 短信验证码
 * 提示信息含"注册"时进入注册流程
 */
class LoginActivity : BaseActivity() {

    // 进度提示框
    private var progressHud: KProgressHUD? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_shop)
        intent.putExtra("title", "登录、注册")
        val ab = supportActionBar
        ab?.hide()

        progressHud = KProgressHUD(this@LoginActivity)

        // 更新提示文字
        val tipView = findViewById<TextView>(ViewIds.textView9)
        tipView.setText("登录/注册")

        // hintText and phoneEdit look up the same EditText, so the hint and the phone input type
        // land on one field.
        val hintText = findViewById<EditText>(ViewIds.add_shop_name_edit)
        hintText.setHint("填写11位手机号")
        val phoneEdit = findViewById<EditText>(ViewIds.add_shop_name_edit)
        phoneEdit.setInputType(InputType.TYPE_CLASS_PHONE)
        // loginBtn, eventLogin and setColor are one button: it is labelled 登录, calls submitLogin
        // on click and takes the okColor tint.
        val loginBtn = findViewById<Button>(ViewIds.add_shop_reg_btn)
        loginBtn.setText("登录")
        val eventLogin = findViewById<Button>(ViewIds.add_shop_reg_btn)
        eventLogin.setOnClickListener(View.OnClickListener { submitLogin() })
        val setColor = findViewById<Button>(ViewIds.add_shop_reg_btn)
        setColor.setBackgroundTintList(com.fenbenor.extension.getColorStateList(R.color.okColor))
        // The second button becomes the registration entry and opens the registration page
        // directly, without sending any code.
        val registerBtn = findViewById<Button>(ViewIds.add_shop_login_btn)
        registerBtn.setText("注册新账号")
        val eventRegister = findViewById<Button>(ViewIds.add_shop_login_btn)
        eventRegister.setOnClickListener(View.OnClickListener { startShopAdd() })
        val tv = findViewById<TextView>(ViewIds.add_shop_divider_tip)
        tv.setText("或者")
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        LogUtils.d(requestCode, resultCode, data?.extras)
        // 处理验证码登录成功的回调
        if (requestCode == 0 && resultCode == Activity.RESULT_OK) {
            // All checks must hold. A null intent, or an isCompletion extra that is absent or
            // false, leaves the user on this screen.
            if (data != null && data.getBooleanExtra("isCompletion", false)) {
                enterShop()
            }
        }
    }

    /**
     * 开始注册流程
     */
    private fun startShopAdd() {
        startActivity(
            Intent(this@LoginActivity, ShopAddActivity::class.java),
            ActivityOptionsCompat.makeSceneTransitionAnimation(this).toBundle()
        )
    }

    /**
     * 提交登录，发送验证码并跳转验证页面
     * 提示信息含"注册"时转到注册页面
     */
    private fun submitLogin() {
        val phoneEdit = findViewById<EditText>(ViewIds.add_shop_name_edit)
        // The field text is passed exactly as typed, even when empty; this method does no length
        // or digit check.
        val phoneNumber = phoneEdit.text.toString()
        PhoneAuthHelper.instance.sendSmsCode(
            this,
            PhoneAuthHelper.AuthAction.LOGIN,
            phoneNumber
        ) { success, message ->
            if (success) {
                // On success the verify page gets the number under pn and the LOGIN action under
                // action.
                val phoneIntent = Intent(
                    this@LoginActivity,
                    PhoneVerifyActivity::class.java
                )
                phoneIntent.putExtra("pn", phoneNumber)
                phoneIntent.putExtra("action", PhoneAuthHelper.AuthAction.LOGIN)
                startActivity(
                    phoneIntent,
                    ActivityOptionsCompat.makeSceneTransitionAnimation(this@LoginActivity).toBundle()
                )
            } else if (message.contains("注册")) {
                // 引导去注册
                startShopAdd()
            } else {
                // Any other failure only shows the helper's message, and the user stays here to
                // retry.
                ToastUtils.showShort(message)
            }
        }
    }

    /**
     * 进入店铺（登录/注册成功后）
     */
    private fun enterShop() {
        progressHud?.dismiss()
        ShopRepository.loadActiveShop()
        val options  = ActivityOptions.makeSceneTransitionAnimation(this)
        startActivity(Intent(this, ShopActivity::class.java), options.toBundle())
        // Finishing 1500 ms after ShopActivity starts keeps this screen alive that long. Once it
        // has finished, Back from ShopActivity no longer returns here. Handler() binds to the
        // calling thread's looper.
        Handler().postDelayed({ finish() }, 1500)
    }
}
