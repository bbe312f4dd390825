/*
 * Keeps one status notification up to date with today's revenue, bill count and card consumption
 * for the shop in ShopHolder. run sets up the manager and channel on first use, sums today's bills
 * from the local database, then hands off to loadLogoAndPost. loadLogoAndPost picks the large icon
 * and calls postNotification, either directly or from a download callback. SyncService sets
 * isRunning from outside. That flag switches the notification between an indeterminate progress
 * bar and the expanded summary text.
 */
package com.dortabex.cashier.service.sync

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Build
import android.support.v4.app.NotificationCompat
import com.blankj.utilcode.util.ImageUtils
import com.fenbenor.extension.toMoneyString
import com.dortabex.cashier.R
import com.dortabex.cashier.app.main.activity.BootActivity
import com.dortabex.cashier.application.CApp
import com.fenbenor.extension.toHeadImg
import com.dortabex.cashier.utils.ApiClient
import java.util.Calendar
import java.util.Locale
import java.util.TimerTask

class SyncNotificationTask: TimerTask() {
    /**
     * Set by SyncService around a sync; while true, postNotification shows the syncing message and
     * progress bar instead of the summary.
     */
    var isRunning = false
    private var notificationManager: NotificationManager? = null
    private var app: CApp = CApp.instance
    private var title = ""
    private var text = ""

    /**
     * A 1x1 placeholder until the first run replaces it with the launcher icon.
     */
    private var largeIcon: Bitmap? = Bitmap.createBitmap(1,1,Bitmap.Config.RGB_565)
    /**
     * Icon URL of the last successful download; it is reset to empty on failure, so the next run
     * tries again.
     */
    private var lastLogoUrl = ""

    private fun postNotification(){
        var notificationBuilder = NotificationCompat.Builder(app, "sync")
        notificationBuilder.setAutoCancel(false)
        notificationBuilder.setSound(null)
        notificationBuilder.setLargeIcon(largeIcon)
        notificationBuilder.setContentTitle(title)
        notificationBuilder.setContentText(text)
        notificationBuilder.setContentIntent(PendingIntent.getActivity(app, 0, Intent(app, BootActivity::class.java), 0))
        notificationBuilder.setSmallIcon(R.mipmap.ic_launcher_overlay)
        notificationBuilder.setWhen(System.currentTimeMillis())
        // The timer re-posts this notification under the same id, so only the first post alerts.
        notificationBuilder.setOnlyAlertOnce(true)
        if (isRunning){
            // Overrides the summary text set above for as long as a sync is running.
            notificationBuilder.setContentText("数据同步中... ")
            notificationBuilder.setProgress(100, 0, true)
        }else{
            val bigTextStyle = NotificationCompat.BigTextStyle()
            bigTextStyle.setBigContentTitle(title)
            bigTextStyle.bigText(text)
            notificationBuilder.setStyle(bigTextStyle)

        }
        // The fixed id 100 makes each post replace the previous notification instead of adding
        // another.
        notificationManager?.notify(100, notificationBuilder.build())
    }

    override fun run() {
        // Runs on the first call only; on API 26+ the "sync" channel must exist before notify is
        // called.
        if(notificationManager==null){
            notificationManager = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O){
                val chan = NotificationChannel("sync", "同步",
                    NotificationManager.IMPORTANCE_LOW)
                notificationManager?.createNotificationChannel(chan)
            }

            largeIcon = BitmapFactory.decodeResource(app.resources,R.drawable.ic_launcher)
        }

        // A sid of 0 means no shop is set, so nothing is posted.
        if(ShopHolder.shop.sid==0) return

        //今日营收
        val todayBegin = Calendar.getInstance(Locale.CHINA)
        // Truncates to today's local midnight (14:35 becomes 00:00:00.000), so the sums cover
        // today's bills only.
        todayBegin.set(todayBegin.get(Calendar.YEAR),todayBegin.get(Calendar.MONTH),todayBegin.get(Calendar.DAY_OF_MONTH),0,0,0)
        todayBegin.set(Calendar.MILLISECOND, 0)

        var allIncome = CApp.database.billDao().sumNonMemberFeesSince(ShopHolder.shop.sid,todayBegin.time).toMoneyString()
        var billCount = CApp.database.billDao().countSince(ShopHolder.shop.sid,todayBegin.time)
        var cardConsume = CApp.database.billDao().sumMemberFeesSince(ShopHolder.shop.sid,todayBegin.time).toMoneyString()
        title = ShopHolder.shop.shopName
        text = "今日业绩：${allIncome} | 开单：${billCount} | 耗卡：$cardConsume"

        loadLogoAndPost()
    }

    private fun loadLogoAndPost() {
        // An icon string shorter than 5 characters counts as no logo and falls back to the
        // launcher icon.
        if(ShopHolder.shop.icon.length<5){
            largeIcon = (BitmapFactory.decodeResource(app.resources, R.drawable.ic_launcher))
            postNotification()
        }else{
            // An unchanged URL reuses the bitmap already decoded, so no new download is made.
            if(ShopHolder.shop.icon==lastLogoUrl){
                postNotification()
                return
            }
            // The notification is posted inside the callback; err 0 means the bytes arrived and
            // are decoded into the icon.
            ApiClient.download(ShopHolder.shop.icon.toHeadImg()){err,raw->
                lastLogoUrl = if (err==0) ShopHolder.shop.icon else ""
                largeIcon = if (err==0) ImageUtils.bytes2Bitmap(raw) else (BitmapFactory.decodeResource(app.resources, R.drawable.ic_launcher))
                postNotification()
            }
        }
    }
}
