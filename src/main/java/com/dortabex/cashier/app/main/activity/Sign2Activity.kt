/*
 * Phone-number step of sign-in. Input is checked on each keystroke to enable the submit button. On
 * submit, the number and the send time are saved to preferences, a verify code is requested, and
 * on success PhoneVerifyActivity opens with the extras "pn" and action "auth". One second after
 * creation, fillSavedPhone reads those saved preferences and jumps straight to verification if a
 * code was sent within the last 20 minutes.
 */
package com.dortabex.cashier.app.main.activity

import account.VerifyCode
import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.WindowManager
import com.dortabex.cashier.application.BaseActivity
import com.kaopiz.kprogresshud.KProgressHUD
import com.dortabex.cashier.application.CApp
import com.dortabex.cashier.extension.isValidPhone
import databinding.ActivitySign2Binding
import helper.Analytics
import java.util.Date

class Sign2Activity : BaseActivity() {
    private lateinit var progressHud: KProgressHUD
    private var resumed = false
    private lateinit var binding: ActivitySign2Binding

    // 20分钟内发送过验证码的号码直接进入验证页
    private fun fillSavedPhone() {
        val saved = CApp.preferences().getString("reg_phone_number", "")
        // The window is 20*60*1000 = 1,200,000 ms. For example, if reg_at was 600,000 ms ago, then
        // now minus 1,200,000 is below reg_at and the jump happens. A missing reg_at reads as 0,
        // and a blank number never jumps.
        if (!saved.isNullOrBlank() && Date().time - 20 * 60 * 1000 < CApp.preferences().getLong("reg_at", 0)) {
            binding.phoneInput?.setText(saved)
            val intent = Intent(this, PhoneVerifyActivity::class.java)
            intent.putExtra("pn", saved)
            intent.putExtra("action", "auth")
            startActivity(intent, android.support.v4.app.ActivityOptionsCompat.makeSceneTransitionAnimation(this).toBundle())
        }
    }

    private fun sendVerifyCode() {
        val pn = binding.phoneInput.text.toString()
        // The number and time are written before the send result is known. A failed send still
        // starts the 20-minute window used by fillSavedPhone.
        CApp.preferences().edit()
            .putString("reg_phone_number", pn)
            .putLong("reg_at", Date().time)
            .apply()
        Analytics.track(this, mapOf(Pair("发送验证码", pn)))
        // Only a true result opens the verify screen; on false, nothing further happens here.
        VerifyCode.send(this, pn) { ok ->
            if (ok) {
                val intent = Intent(this@Sign2Activity, PhoneVerifyActivity::class.java)
                intent.putExtra("pn", pn)
                intent.putExtra("action", "auth")
                startActivity(intent, android.support.v4.app.ActivityOptionsCompat.makeSceneTransitionAnimation(this@Sign2Activity).toBundle())
            }
        }
    }

    private fun onSubmitClicked(view: View) {
        sendVerifyCode()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivitySign2Binding.inflate(layoutInflater)
        setContentView(binding.root)
        // The "title" extra is written into this activity's own intent, while the visible title is
        // cleared.
        intent.putExtra("title", "登录&注册 输入手机号")
        title = ""
        progressHud = KProgressHUD(this)
        binding.submitButton.setOnClickListener(this::onSubmitClicked)
        binding.phoneInput.typeface = Typeface.createFromAsset(assets, "DINCond-Bold.otf")

        binding.phoneInput.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // An empty field uses the default typeface and any text uses the default bold.
                // After the first edit, this replaces the DIN font set in onCreate.
                if (s?.length == 0) {
                    binding.phoneInput.typeface = Typeface.DEFAULT
                } else {
                    binding.phoneInput.typeface = Typeface.DEFAULT_BOLD
                }
                // The button is enabled only while isValidPhone accepts the full current text. The
                // full text is also sent to Analytics on every change.
                binding.submitButton.isEnabled = s.toString().isValidPhone()
                Analytics.track(
                    this@Sign2Activity,
                    mapOf(Pair("输入手机号", s.toString()))
                )
            }

            override fun afterTextChanged(s: Editable?) {

            }
        })
        // fillSavedPhone runs once, 1000 ms after onCreate, on the main looper.
        Handler(Looper.getMainLooper()).postDelayed({ fillSavedPhone() }, 1000)
    }

    override fun onPause() {
        super.onPause()
        resumed = false
    }

    override fun onResume() {
        super.onResume()

        resumed = true
        binding.phoneInput.requestFocus()
        // Each resume puts focus on the phone field and asks for the soft keyboard to stay
        // visible.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE)

    }
}
