/*
 * First-run welcome screen that loops a raw video behind a phone-login button. The one MediaPlayer
 * is loaded each time the video surface is created. Its prepared listener starts playback and its
 * completion listener rewinds, which gives the loop. It pauses and restarts with the activity
 * lifecycle and is released in onDestroy. While the "did" preference is empty, each resume shows
 * the first-launch dialog, and the dialog's callback starts AppInitializer and AppScene.setup.
 */
package com.dortabex.cashier.app.main.activity

import android.graphics.Color
import android.media.MediaPlayer
import android.os.Build
import android.os.Bundle
import android.view.SurfaceHolder
import android.view.View
import android.view.WindowManager
import com.dortabex.cashier.application.BaseActivity
import com.blankj.utilcode.util.ScreenUtils
import com.dortabex.cashier.R
import com.dortabex.cashier.application.CApp
import com.dortabex.cashier.application.business.AppScene
import com.dortabex.cashier.extension.colorOf
import com.dortabex.cashier.extension.launchActivity
import com.dortabex.cashier.extension.setRoundBackground
import databinding.ActivityWelcomeBinding
import helper.AppInitializer
import rd.DialogHelper
import kotlin.math.roundToInt

class WelcomeActivity : BaseActivity() {
    private lateinit var binding: ActivityWelcomeBinding
    private fun onLoginClicked(view: View) {
        launchActivity(this, LoginActivity::class.java)
    }

    /**
     * One player serves the whole activity lifetime. It is reused across surface re-creations
     * through reset and released only in onDestroy.
     */
    private val mediaPlayer: MediaPlayer = MediaPlayer()

    private fun startPlayback(mediaPlayer: MediaPlayer) {
        mediaPlayer.start()
    }

    /**
     * Wired as the completion listener: seeking to 0 and starting again makes the video loop
     * without end.
     */
    private fun restartPlayback(mediaPlayer: MediaPlayer) {
        mediaPlayer.seekTo(0)
        mediaPlayer.start()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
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
        supportActionBar?.hide()
        window.decorView.systemUiVisibility =
            (View.SYSTEM_UI_FLAG_LAYOUT_STABLE //防止状态栏隐藏时布局发生变化，视图layout不会收到通知
                    or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN)
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        binding = ActivityWelcomeBinding.inflate(layoutInflater)
        setContentView(binding.root)
        title = "欢迎"

        mediaPlayer.setOnPreparedListener(this::startPlayback)
        mediaPlayer.setOnCompletionListener(this::restartPlayback)
        binding.surfaceView.holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS)
        // The surface buffer is fixed to the full screen width and height. Together with the crop
        // scaling mode below, the video fills the screen.
        binding.surfaceView.holder.setFixedSize(
            ScreenUtils.getScreenWidth(),
            ScreenUtils.getScreenHeight()
        )
        binding.surfaceView.holder.setKeepScreenOn(true)
        binding.surfaceView.holder.addCallback(object : SurfaceHolder.Callback {
            override fun surfaceCreated(holder: SurfaceHolder) {

                // Any failure while opening, loading or preparing the video is only printed; the
                // player stays unprepared and no video shows.
                runCatching {
                    val afd = resources.openRawResourceFd(R.raw.welcome)
                    // reset returns the player to Idle, which setDataSource needs. This matters
                    // after surfaceDestroyed has stopped it and the surface is created again.
                    mediaPlayer.reset()
                    mediaPlayer.setDisplay(holder)
                    try {
                        mediaPlayer.setDataSource(afd)
                    } finally {
                        // The player no longer needs the caller's descriptor once setDataSource
                        // returns, so closing it in finally releases it even if that call throws.
                        afd.close()
                    }
                    mediaPlayer.setVideoScalingMode(MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING)
                    // prepare is synchronous; when it finishes, the prepared listener calls start.
                    mediaPlayer.prepare()
                }.onFailure { it.printStackTrace() }

            }

            override fun surfaceChanged(
                holder: SurfaceHolder,
                format: Int,
                width: Int,
                height: Int
            ) {
            }

            override fun surfaceDestroyed(holder: SurfaceHolder) {
                // The player is stopped when the surface goes away; the next surfaceCreated resets
                // it and loads the video again.
                mediaPlayer.stop()
            }
        })

        binding.welcomeButton.text = "手机号登录"
        // 70% of ScreenUtils.getScreenWidth(), rounded; for example, 1080 gives 756.
        binding.welcomeButton.layoutParams.width = (ScreenUtils.getScreenWidth() * 0.7).roundToInt()
        // White background with rounded corners of radius 24.
        binding.welcomeButton.setRoundBackground(colorOf(R.color.white), 24f)
        binding.welcomeButton.setOnClickListener(this::onLoginClicked)


    }


    override fun onDestroy() {
        super.onDestroy()
        // The player is paused if it is still playing at this point, then released.
        if (mediaPlayer.isPlaying) {
            mediaPlayer.pause()
        }
        mediaPlayer.release()
    }

    override fun onPause() {
        super.onPause()
        mediaPlayer.pause()
    }

    override fun onResume() {
        super.onResume()
        // This resumes the playback that onPause paused.
        mediaPlayer.start()
        if (CApp.preferences().getString("did", "") == "") {
            // The dialog appears on every resume for as long as "did" stays empty. Its callback
            // runs AppInitializer.start and then AppScene.setup with an empty callback.
            DialogHelper.showFirstLaunchDialog(this) {
                AppInitializer.start()
                AppScene.setup { }


            }
        }
    }

}
