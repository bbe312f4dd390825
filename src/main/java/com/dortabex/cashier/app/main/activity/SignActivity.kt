/*
 * First sign-in screen: it applies the current theme, shows the app name and opens Sign2Activity
 * when the sign button is tapped.
 */
package com.dortabex.cashier.app.main.activity

import android.app.Activity
import android.os.Bundle
import android.view.View
import com.blankj.utilcode.util.AppUtils
import com.dortabex.cashier.extension.launchActivity
import databinding.ActivitySignBinding
import rd.Theme

class SignActivity : Activity() {
    private lateinit var binding: ActivitySignBinding
    private fun openSign2(view: View) {
        launchActivity(this, Sign2Activity::class.java)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme is set before super.onCreate and inflation so that the views are created with
        // it.
        val theme = Theme.currentTheme()
        setTheme(theme)

        super.onCreate(savedInstanceState)
        binding = ActivitySignBinding.inflate(layoutInflater)
        setContentView(binding.root)
        title = "登录/注册"
        intent.putExtra("title", "登录&注册")
        binding.infoText.text = AppUtils.getAppName()
        binding.signButton.setOnClickListener(this::openSign2)
    }

}
