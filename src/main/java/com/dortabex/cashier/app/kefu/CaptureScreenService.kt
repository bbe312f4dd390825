/*
 * A foreground service that runs screen capture while it is started with the action "start" and
 * stops it on the action "stop". For "start", onStartCommand first posts the ongoing notification
 * through showForegroundNotification and then passes the same intent to
 * ScreenCaptureStarter.start. The notification's 挂断 action sends a "stop" intent back to this
 * service, which calls stopSelf. onDestroy then stops the ScreenRecorder singleton. Binding is not
 * supported, so the service can only be started.
 */
package com.dortabex.cashier.app.kefu

import android.annotation.TargetApi
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.drawable.Icon
import android.os.Build
import android.os.IBinder
import capture.ScreenCaptureStarter
import capture.ScreenRecorder
import com.dortabex.cashier.R
import com.dortabex.cashier.app.main.activity.SplashActivity

class CaptureScreenService : Service() {
    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    @TargetApi(Build.VERSION_CODES.O)
    private fun showForegroundNotification() {
        val builder: Notification.Builder =
            Notification.Builder(this.applicationContext) //获取一个Notification构造器
        val nfIntent = Intent(this, SplashActivity::class.java) //点击后跳转的界面，可以设置跳转数据

        // This intent targets this same service with the action "stop", which onStartCommand
        // handles; it is wrapped below as the request code 1 service PendingIntent.
        var stopIntent = Intent(this, CaptureScreenService::class.java)
        stopIntent.action = "stop"


        builder.setContentIntent(
            PendingIntent.getActivity(
                this,
                0,
                nfIntent,
                PendingIntent.FLAG_IMMUTABLE
            )
        )  // 设置PendingIntent
            .setLargeIcon(BitmapFactory.decodeResource(this.resources, R.drawable.ic_launcher))  // 设置下拉列表中的图标(大图标)
            .setContentTitle("录屏中")  // 设置下拉列表里的标题
            .setSmallIcon(R.drawable.ic_launcher)  // 设置状态栏内的小图标
            .setContentText("is running......")
            .setWhen(System.currentTimeMillis())  // 设置该通知发生的时间
            .addAction(
                Notification.Action.Builder(
                    Icon.createWithResource(this, R.mipmap.remove),
                    "挂断",
                    PendingIntent.getService(
                        this,
                        1,
                        stopIntent,
                        PendingIntent.FLAG_IMMUTABLE
                    )
                ).build()
            )
        // The channel id set here must match the id of the channel created in the next block,
        // which is created before startForeground posts the notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {//Android 8.0上要加上以下逻辑
            val id = "notification_id"
            builder.setChannelId(id) //定义NotificationChannel
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {//Android 8.0上要加上以下逻辑
            val id = "notification_id"
            val nm =
                getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            val channel = NotificationChannel(
                id,
                "kefu",
                NotificationManager.IMPORTANCE_LOW
            )
            nm.createNotificationChannel(channel)
        }

        val notification: Notification = builder.build() // 获取构建好的Notification
        notification.defaults = Notification.DEFAULT_SOUND //设置为默认的声音
        // The notification goes up before ScreenCaptureStarter.start runs; stopForeground(true) in
        // the "stop" branch and in onDestroy removes notification 110 again.
        startForeground(110, notification)
    }

    override fun onDestroy() {
        // The safe call makes this a no-op when ScreenRecorder has no instance, for example when
        // the service never got a "start" intent.
        ScreenRecorder.getInstance()?.stop()
        stopForeground(true)
        super.onDestroy()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Kotlin's nullable String equals returns false for a null action. A null intent therefore
        // matches neither branch, and the service stays as it is.
        if (intent != null && intent.action.equals("start")) {
            showForegroundNotification()
            ScreenCaptureStarter.start(intent)
        } else if (intent?.getAction().equals("stop")) {
            // "stop" (the notification's 挂断) leaves the foreground and drops the notification;
            // the service then ends, and onDestroy stops the recorder.
            stopForeground(true)
            stopSelf()
        }
        // Returns the base Service's default restart mode. A restart with a null intent falls
        // through both branches above.
        return super.onStartCommand(intent, flags, startId)
    }
}
