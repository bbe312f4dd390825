/*
 * Launch screen that picks the first destination. onResume sends users with no "did" preference to
 * WelcomeActivity, and otherwise restores AppSession and enters AppScene. The splash finishes
 * itself one second after each pause. When other activities already exist, it finishes in onCreate
 * and does none of this.
 */
package com.dortabex.cashier.app.main.activity

import session.AppSession
import android.annotation.SuppressLint
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.WindowManager
import android.support.v7.app.AppCompatActivity
import com.blankj.utilcode.util.ActivityUtils
import com.dortabex.cashier.application.CApp
import com.dortabex.cashier.application.business.AppScene
import com.dortabex.cashier.extension.launchActivity
import databinding.ActivitySplashBinding

@SuppressLint("CustomSplashScreen")
class SplashActivity : AppCompatActivity() {
    private lateinit var binding: ActivitySplashBinding
    private fun finishSplash() {
        finish()


    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // When ActivityUtils.getActivityList() returns more than one entry, this splash closes at once and skips all
        // setup.
        if (ActivityUtils.getActivityList().size > 1) {
            // Finishing inside onCreate makes Android skip onResume, so the routing below does not
            // run either.
            finish()
            return
        }
        // The screen is locked to portrait. On Android P and newer, content draws into the cutout
        // area behind transparent system bars; older versions only clear the translucent bar
        // flags.
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val lp = window.attributes
            lp.layoutInDisplayCutoutMode =
                WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
            window.statusBarColor = Color.TRANSPARENT
            window.navigationBarColor = Color.TRANSPARENT
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION)
        }
        // runCatching keeps a failure to hide the action bar from aborting onCreate.
        runCatching { supportActionBar?.hide() }
        window.decorView.systemUiVisibility =
            (View.SYSTEM_UI_FLAG_LAYOUT_STABLE //防止状态栏隐藏时布局发生变化，视图layout不会收到通知
                    or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN)
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)

        binding = ActivitySplashBinding.inflate(layoutInflater)
        setContentView(binding.root)

        intent.putExtra("title", "启动")

    }

    override fun onPause() {
        super.onPause()
        // Every pause schedules finishSplash 1000 ms later. Coming back within that second does
        // not cancel it, so the splash still closes.
        Handler(Looper.getMainLooper()).postDelayed({ finishSplash() }, 1000)
    }

    override fun onResume() {
        super.onResume()

        // A missing "did" and an empty one both read as "" and lead to WelcomeActivity.
        if (CApp.preferences().getString("did", "") == "") {
            launchActivity(this, WelcomeActivity::class.java)
        } else {
            AppSession.restore()
            AppScene.enter()
        }
    }

}
