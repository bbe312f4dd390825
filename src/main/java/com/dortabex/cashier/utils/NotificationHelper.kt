/*
 * Handles push registration, notification permission prompts and pulling app messages through
 * report calls. fetchAppMessages starts a background chain that requests one message at a time,
 * saves each as a SyncRecord and broadcasts syncMsgAction, using the shared fetching flag to keep
 * chains from overlapping. checkNotificationPermission either reports the push registration id on
 * a worker thread or asks the user to enable notifications, remembering a refusal in preferences.
 * reportMessage sends a read report on a worker thread and, on success, marks the record synced
 * and broadcasts msgReadAction.
 */
package com.dortabex.cashier.utils

import JfCrypter.JfCrypter as JfCrypter_2
import android.Manifest
import android.app.ActivityManager
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Process
import android.support.v4.app.NotificationManagerCompat
import android.support.v4.content.ContextCompat
import com.blankj.utilcode.util.ActivityUtils
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.AppUtils
import com.xiaomi.mipush.sdk.MiPushClient
import com.dortabex.cashier.R
import com.dortabex.cashier.application.CApp
import com.fenbenor.data.SyncRecord
import com.fenbenor.extension.getColor2
import com.fenbenor.extension.toDate
import java.util.Date

object NotificationHelper {
    val instance get() = this
    /**
     * Blocks overlapping fetch chains. It is set before a fetch starts and cleared when a reply
     * does not have eight fields, the task throws, or no fetch starts for want of permission.
     */
    private var fetching = false
    /**
     * Push registration runs once, when the object is first used, and only in the process whose
     * name equals the package name, so other app processes skip it.
     */
    init {
        if (isMainProcess())
            MiPushClient.registerPush(CApp.instance, "YOUR_MIPUSH_APP_ID", "YOUR_MIPUSH_APP_KEY")
    }

    private fun isMainProcess() : Boolean {
        val am = CApp.instance.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val myPid = Process.myPid()
        val packageName = CApp.instance.packageName
        val processInfos = am.runningAppProcesses
        for (info in processInfos) {
            if (info.pid == myPid && packageName == info.processName) {
                return true
            }
        }
        return false
    }

    fun fetchAppMessages() {
        LogUtils.a("AppMsgFetch",fetching)
        if (fetching) return
        fetching = true
        // Without READ_PHONE_STATE no chain starts and the flag is reset right away, so a later
        // call can try again.
        if (ContextCompat.checkSelfPermission(
                CApp.instance,
                Manifest.permission.READ_PHONE_STATE
            ) == PackageManager.PERMISSION_GRANTED){
            val deviceId = AccountPrefs.deviceId
            // The name of the latest saved record is the cursor for the next request; with no
            // record yet, the device id is used.
            val latestSyncAt = CApp.database.syncRecordDao().getLatest()
            val name = latestSyncAt?.name ?: deviceId
            Thread(PushRegisterTask(deviceId,name)).start()
        } else fetching = false
    }

    private val isNotificationAskBlocked:Boolean
        get() = CApp.preferences.getBoolean("isNotificationAskBlock", false)
    private fun setNotificationAskBlocked(block:Boolean) {
        CApp.preferences.edit().putBoolean("isNotificationAskBlock",block).apply()
    }
    //检查通知权限
    fun checkNotificationPermission(context:Context){
        if (areNotificationsEnabled()){
            val regId = MiPushClient.getRegId(CApp.instance)
            regId?.apply {
                // The flag is "t" or "f" depending on AppUtils.isAppDebug(). The report is sent on its own
                // thread so the caller does not block.
                val flag = if (AppUtils.isAppDebug()) "t" else "f"
                Thread(DeviceReportTask(flag, this)).start()
            }
        }
        else{
            // Once the user picks the negative button, the flag is stored and the prompt stays
            // hidden on later calls.
            if (!isNotificationAskBlocked) {
                val dialog = AlertDialog.Builder(context)
                    .setMessage("你的手机没有给新消息通知权限")
                    .setNegativeButton("以后再说",SkipNotificationPromptListener)
                    .setPositiveButton("去设置",OpenNotificationSettingsListener)
                    .show()
                // Button colors are set after show(), since getButton returns the buttons only
                // once the dialog is shown.
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(getColor2(R.color.okColor))
                dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(getColor2(R.color.muted))
            }
        }
    }
    fun areNotificationsEnabled():Boolean {
        return NotificationManagerCompat.from(CApp.instance).areNotificationsEnabled()
    }
    /**
     * Each request sends "deviceId,name" and expects a comma-separated reply of eight fields.
     * tailrec turns the recursion into a loop, so long chains do not grow the stack.
     */
    private tailrec fun reportAndSaveMessage(deviceId:String,name:String) {
        LogUtils.a("AppMsgFetch","->",deviceId + "," + name)
        val resultStr= JfCrypter_2.report("AppMsgFetch",deviceId + "," + name)
        LogUtils.a("AppMsgFetch","<-",resultStr)
        val split = resultStr.split(",")

        // A reply that splits into any other count, such as one field when it has no comma, ends
        // the chain and clears fetching.
        if (split.size==8) {
            val syncRecord = SyncRecord().apply {
                this.name = split[0]
                code = split[1]
                type = split[2]
                description = split[3]
                note = split[4]
                // Dates that toDate cannot parse fall back to the current time.
                createdAt = split[5].toDate() ?: Date()
                updatedAt = split[6].toDate() ?: Date()
                // Only the exact text "true" marks the record synced; any other value gives false.
                synced = split[7]=="true"
            }
            CApp.database.syncRecordDao().save(syncRecord)

            val bundle = Bundle()
            bundle.putBoolean("checked", split[7]=="true")
            // Receivers get a "checked" flag matching the synced field.
            BroadcastHelper.sendBroadcast2(BroadcastHelper.BroadcastActions.syncMsgAction,bundle)

            // 继续拉取，直到返回结果不是 8 个字段
            reportAndSaveMessage(deviceId, syncRecord.name)
        }else{
            fetching = false
        }
    }

    class PushRegisterTask(private val deviceId: String, private val name: String) : Runnable{
        override fun run() {
            // Any exception in the chain ends it and clears fetching, so the next fetchAppMessages
            // call is not blocked.
            try {
                reportAndSaveMessage(deviceId, name)
            } catch (e:Exception){
                e.printStackTrace()
                fetching = false
            }
        }
    }
    class DeviceReportTask(private val flag: String, private val regId: String) : Runnable{
        override fun run() {
            try {
                // Reports as "deviceId,f,flag,regId"; a failure is only printed and nothing is
                // retried.
                val resultStr = JfCrypter_2.report(
                    "LogDeviceReport", AccountPrefs.deviceId + ",f," + flag + "," + regId
                )
                LogUtils.a("LogDeviceReport", AccountPrefs.deviceId, resultStr)
            } catch (e:Exception){
                e.printStackTrace()
            }
        }

    }
    object SkipNotificationPromptListener : DialogInterface.OnClickListener{
        override fun onClick(dialog: DialogInterface?, which: Int) {
            dialog?.dismiss()
            setNotificationAskBlocked(true)
        }
    }
    object OpenNotificationSettingsListener : DialogInterface.OnClickListener{
        override fun onClick(dialog: DialogInterface?, which: Int) {
            dialog?.dismiss()
            openNotificationSettings()
        }
    }
    /**
     * Runs on the reporting worker thread. On success the record is saved as synced before
     * msgReadAction is broadcast with its name under "msg_id", so receivers reading the database
     * see the new state.
     */
    class MessageReadCallback(private val msg:SyncRecord,private val complete: (Boolean) -> Unit) : (Boolean)->Unit {
        override fun invoke(success: Boolean) {
            if (success) {
                val bundle = Bundle()
                bundle.putString("msg_id",msg.name)

                msg.synced = true
                CApp.database.syncRecordDao().save(msg)

                BroadcastHelper.sendBroadcast2(BroadcastHelper.BroadcastActions.msgReadAction, bundle)

                complete(true)
            } else {
                complete(success)
            }
        }
    }
    class MessageReportTask(private val msgId: String, private val complete: (Boolean) -> Unit) : Runnable {
        override fun run() {
            // complete(true) follows any call that returns without throwing, whatever the report
            // returned. If complete itself throws, the catch calls complete(false) afterwards.
            try {
                JfCrypter_2.report("AppMsgReport",msgId)
                complete(true)
            } catch (e: Exception) {
                e.printStackTrace()
                complete(false)
            }
        }
    }
    fun reportMessage(msg:SyncRecord,complete: (Boolean) -> Unit) {
        reportMessageRead(msg.name, MessageReadCallback(msg, complete))
    }
    fun reportMessageRead(msgId:String,complete: (Boolean) -> Unit) {
        Thread(MessageReportTask(msgId, complete)).start()
    }
    fun openNotificationSettings() {
        val intent = Intent()
        // Both branches use the same action and differ only in the extras the settings screen
        // reads: "app_package" and "app_uid" below API 26, and the provider package extra from 26
        // on.
        if (Build.VERSION.SDK_INT < 26) {
            // Android 8.0 以下使用这种方式
            intent.action = "android.settings.APP_NOTIFICATION_SETTINGS"
            intent.putExtra("app_package", CApp.instance.packageName)
            intent.putExtra("app_uid", CApp.instance.applicationInfo.uid)
        } else {
            // Android 8.0 及以上使用这种方式
            intent.action = "android.settings.APP_NOTIFICATION_SETTINGS"
            intent.putExtra("android.provider.extra.APP_PACKAGE", CApp.instance.packageName)
        }

        ActivityUtils.startActivity(intent)
    }
}
