/*
 * Syncs one shop's data in the background. A START intent stores the Shop in ShopHolder and starts
 * five sync jobs that all report to progressCallback. A Timer created with the service runs
 * SyncNotificationTask at once and then every 10 seconds until onDestroy. startSync sets the
 * task's isRunning flag and runs it to show progress. On the fifth callback the service broadcasts
 * completion and clears the flag, and the notification returns to the summary.
 */
package com.dortabex.cashier.service.sync

import android.app.IntentService
import android.app.Service
import android.content.Context
import android.content.Intent
import com.blankj.utilcode.util.LogUtils
import com.fenbenor.data.BillPerformanceSync
import com.fenbenor.data.BillSync
import com.fenbenor.data.CommoditySync
import com.fenbenor.data.MemberCardSync
import com.fenbenor.data.ShopRepository.Shop
import com.fenbenor.data.UserSync
import com.dortabex.cashier.utils.BroadcastHelper
import java.util.Timer

class SyncService : IntentService("SyncService") {

    private val notifyTask = SyncNotificationTask()
    private val timer = Timer()
    companion object {
        // Sends the shop as a serializable "shop" extra with the START action; launch is an alias.
        fun start(context: Context, shop: Shop) { // 启动该服务并传入一个参数
            val intent = Intent(context, SyncService::class.java)
            intent.action = "com.dortabex.cashier.service.action.START"
            intent.putExtra("shop", shop)
            context.startService(intent)
            LogUtils.d(arrayOf(shop.sid, shop.shopName))
        }
        fun launch(context: Context, shop: Shop) = start(context, shop)
    }

    init {
        LogUtils.d("init")
        // Delay 0 and period 10,000 ms: the first notification check happens at once, then every
        // 10 seconds.
        timer.schedule(notifyTask, 0L, 10 * 1000L)
    }

    override fun onHandleIntent(intent: Intent?) { // 本方法中执行后台业务逻辑的处理

        when (intent?.action) {
            "com.dortabex.cashier.service.action.START" -> {
                // A missing or wrong-typed extra falls back to Shop(); startSync returns early if
                // its sid is 0.
                ShopHolder.shop = intent?.extras?.getSerializable("shop") as? Shop ?: Shop()
                startSync()
            }
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int { // 重写onStartCommand()方法，用来启动后台线程，并返回相关工作状态
        // Calling onStart keeps IntentService queuing the intent for onHandleIntent, while the
        // return value replaces IntentService's default restart mode with START_STICKY.
        onStart(intent, startId)
        return Service.START_STICKY // 参数START_STICKY，表示服务如果由于继承资源不足而被系统kill掉后，一旦资源变得有足够重新启动服务，系统会尝试重建服务
    }

    override fun onDestroy() {
        timer.cancel()
        super.onDestroy()
    }

    private fun startSync() {
        if(ShopHolder.shop.sid==0) return
        if(notifyTask.isRunning) return
        notifyTask.isRunning = true
        // Runs the task right away so the progress state shows without waiting for the next timer
        // tick.
        notifyTask.run()

        LogUtils.d("start")
        // Resets the count so callbacks from this round count from zero.
        completedTasks = 0

        BroadcastHelper.sendBroadcast2(BroadcastHelper.BroadcastActions.syncShopDataBeginAction,null)
        // A new thread is created only when this is called on the thread named "main"; otherwise
        // the jobs run on the calling thread.
        if(Thread.currentThread().name == "main"){
            Thread{
                startSyncTasks()
            }.start()
        }else{
            startSyncTasks()
        }
    }

    private var completedTasks: Int = 0 // 完成的任务数量
    /**
     * Each call counts one finished job, whatever its arguments.
     */
    private val progressCallback:(completion:Int, title:String,progress:Int)->Unit =  { c,info,p ->
        LogUtils.d(arrayOf(c,info,p))
        completedTasks+=1
        LogUtils.d(completedTasks)
        if (completedTasks == 5) { // 所有任务完成
            // 向界面发送广播告知更新UI
            LogUtils.d("sync OK")
            BroadcastHelper.sendBroadcast2(BroadcastHelper.BroadcastActions.syncShopDataCompleteAction,null)
            notifyTask.isRunning = false
            notifyTask.run()
        }
    }

    /**
     * The five calls here must match the 5 checked in progressCallback, or the completion
     * broadcast fires too early or never.
     */
    private fun startSyncTasks() {
        UserSync.syncUsers(ShopHolder.shop.sid,progressCallback)
        CommoditySync.sync(ShopHolder.shop.sid,progressCallback)
        MemberCardSync.syncPockets(ShopHolder.shop.sid,progressCallback)
        BillSync.sync(ShopHolder.shop.sid,progressCallback)
        BillPerformanceSync.fetchBillPerformances(ShopHolder.shop.sid, progressCallback)
    }

}
