/*
 * Plays the video named by the `video` extra in portrait, showing a HUD until the player is
 * prepared. When the `lock` extra is true, the close button is hidden and back is ignored. The
 * lock is lifted only when playback completes, setup throws, or the no-video dialog is confirmed.
 * On completion the playback is recorded with `VideoState`, and `RESULT_OK` is returned with
 * `isCompletion=true`. Once the player reports info, a `Timer` refreshes the progress bar, and it
 * is cancelled on back or destroy.
 */
package com.dortabex.cashier.app.shop.activity

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.media.MediaPlayer
import android.net.Uri
import android.os.Bundle
import android.transition.Slide
import android.view.Gravity
import android.view.View
import com.blankj.utilcode.util.LogUtils
import com.kaopiz.kprogresshud.KProgressHUD
import com.yqritc.scalablevideoview.ScalableType
import com.dortabex.cashier.R
import com.dortabex.cashier.app.shop.model.VideoState
import com.dortabex.cashier.utils.DialogUtils
import com.dortabex.cashier.utils.ThemeManager
import kotlinx.android.synthetic.main.activity_cplayer.*
import java.util.Timer
import java.util.TimerTask

class CPlayerActivity : Activity() {

    /**
     * While true, `onBackPressed` does nothing, so every unlock path sets it to false before
     * calling `onBackPressed`.
     */
    private var locked: Boolean = false
    private var progressTimer: Timer? = null
    override fun onBackPressed() {
        if (!locked) {
            progressTimer?.cancel()
            super.onBackPressed()
        }
    }

    override fun onDestroy() {
        progressTimer?.cancel()
        super.onDestroy()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        setTheme(ThemeManager.themeStyle)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_cplayer)
        window.enterTransition = Slide(Gravity.RIGHT).setDuration(300)
        window.exitTransition = Slide(Gravity.LEFT).setDuration(300)
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        val videoPath = intent.getStringExtra("video")
        locked = intent.getBooleanExtra("lock", false)
        // With no path there is nothing to play, so the lock is dropped and confirming the dialog
        // closes the screen.
        if (videoPath == null) {
            DialogUtils.showConfirm(this, "没有视频") { _, _ ->
                locked = false
                onBackPressed()
            }
        } else {
            intent.putExtra("title", "视频")
            if (locked) {
                cplayer_close_btn.visibility = View.GONE
            }
            cplayer_progress.max = 100
            cplayer_close_btn.imageTintList =
                com.fenbenor.extension.getColorStateList(ThemeManager.primaryColor)
            val hud = KProgressHUD.create(this)
            hud.show()
            try {
                // Only strings starting with "https" use the path overload. Anything else, such as
                // a content or file URI, is parsed with `Uri.parse` and opened with this context.
                if (videoPath.startsWith("https")) {
                    cplayer_vv.setDataSource(videoPath)
                } else
                    cplayer_vv.setDataSource(this, Uri.parse(videoPath))

                cplayer_vv.prepare(MediaPlayer.OnPreparedListener {
                    hud.dismiss()
                    cplayer_vv.setScalableType(ScalableType.FIT_CENTER)
                    it.start()
                })
                // `setResult` runs before leaving, so the caller receives `isCompletion`.
                cplayer_vv.setOnCompletionListener {
                    // 更新视频播放信息
                    VideoState.logVideoPlayed(videoPath)
                    val data = Intent()
                    data.putExtra("isCompletion", true)
                    setResult(Activity.RESULT_OK, data)
                    LogUtils.d("setResult", Activity.RESULT_OK)
                    locked = false
                    onBackPressed()
                }
                // Each info event restarts the timer rather than adding another, and returning
                // true marks the event as handled.
                cplayer_vv.setOnInfoListener { mp, what, extra ->
                    scheduleProgressUpdates()
                    true
                }
            } catch (e: Exception) {
                e.printStackTrace()
                hud.dismiss()
                locked = false
                cplayer_close_btn.visibility = View.VISIBLE
            }
        }

        cplayer_close_btn.setOnClickListener {
            onBackPressed()
        }
    }

    /**
     * Any earlier timer is cancelled first. The task then runs on the `Timer`'s own thread, first
     * after 500 ms and then every 500 ms.
     */
    private fun scheduleProgressUpdates() {
        progressTimer?.cancel()
        progressTimer = Timer()
        progressTimer?.schedule(object : TimerTask() {
            override fun run() {
                try {
                    if (cplayer_vv != null)
                        // The value is integer percent: 30000 ms of 120000 ms gives 25. A zero
                        // duration throws an `ArithmeticException`, which the catch below
                        // swallows.
                        cplayer_progress.progress =
                            ((cplayer_vv.currentPosition * 100) / cplayer_vv.duration)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }, 500, 500)
    }
}
