/*
 * Sets up process-wide state when the application starts: a Room database named "shop" and a
 * private SharedPreferences, both published through the companion. ACRA crash reporting starts
 * only in builds without the debuggable flag, and logging is switched off in release builds. In
 * the main process only, a lifecycle tracker counts started activities to detect when the whole
 * app moves to the foreground or background. Those moves drive footprint sessions, the flushing of
 * queued logs, the sync flag and a restart after a day in the background.
 */
package com.dortabex.cashier.application

import android.app.Activity
import android.app.ActivityManager
import android.app.Application
import android.arch.persistence.room.Room
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.ApplicationInfo
import android.os.Build
import android.os.Bundle
import com.blankj.utilcode.util.ActivityUtils
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.Utils
import com.dortabex.cashier.app.main.activity.BootActivity
import com.dortabex.cashier.data.Bills
import com.dortabex.cashier.data.MemberData
import com.dortabex.cashier.data.ShopAccounts
import com.fenbenor.data.ApiLogger
import com.fenbenor.data.DB
import com.fenbenor.data.EcClickLogger
import com.fenbenor.data.FootprintTracker
import com.dortabex.cashier.utils.BroadcastHelper
import com.dortabex.cashier.utils.InstalledAppCache
import com.dortabex.cashier.utils.InviteUtils
import com.dortabex.cashier.utils.NotificationHelper
import org.acra.ACRA
import org.acra.annotation.AcraCore
import org.acra.annotation.AcraHttpSender
import org.acra.data.StringFormat
import org.acra.sender.HttpSender
import java.util.Date

@AcraCore(buildConfigClass = org.acra.BuildConfig::class,
    reportFormat = StringFormat.KEY_VALUE_LIST
)
@AcraHttpSender(httpMethod = HttpSender.Method.POST,
    uri = "https://reports.example/app/debacle"
)
class CApp : Application() {
    /**
     * CApp is Singleton
     */
    companion object {
        /**
         * Set in onCreate; reading shared, db or cache earlier throws
         * UninitializedPropertyAccessException. Every alias below returns the same objects.
         */
        lateinit var shared: CApp

        /**
         * Local database
         */
        lateinit var db: DB

        lateinit var cache: SharedPreferences

        val instance get() = shared
        fun instance() = shared
        val database get() = db
        fun database() = db
    fun commodityDao() = db.commodityDao()
        fun db() = db
        /**
         * JvmName gives the Java-visible method the name databaseOf, so it does not clash with the
         * getDatabase getter that the database property generates.
         */
        @JvmName("databaseOf") fun getDatabase() = db
        val preferences get() = cache
        fun preferences() = cache
        fun prefs() = cache
    }

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        // Starting ACRA in attachBaseContext puts crash reporting in place before onCreate runs;
        // debuggable builds skip it.
        if ((base.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) == 0) {
            ACRA.init(this)
        }
    }

    // The database and the other version's stores over it (com.dortabex.cashier.data), as read on the instance.
    fun database() = db
    fun bills() = Bills
    fun shopAccounts() = ShopAccounts
    fun cardStore() = MemberData

    /**
     * Override onCreate to initialize database
     */
    override fun onCreate() {
        super.onCreate()
        shared = this
        // allowMainThreadQueries lets DAO calls run on the UI thread.
        // fallbackToDestructiveMigration recreates the tables when a schema change has no
        // migration, so local data is lost on such an upgrade.
        db = Room.databaseBuilder(this, DB::class.java, "shop")
            .allowMainThreadQueries()
            .fallbackToDestructiveMigration()
            .build()
        // This file also stores the goBackgroundAt and isNeedSync keys written by the lifecycle
        // tracker.
        cache = getSharedPreferences("WX_APP_ID_PLACEHOLDER", Context.MODE_PRIVATE)

        Utils.init(this)
        // Non-debug builds turn off both the log switch and the console switch of LogUtils.
        if (!com.blankj.utilcode.util.AppUtils.isAppDebug()) {
            val config = LogUtils.getConfig()
            config.setLogSwitch(false)
            LogUtils.getConfig().setConsoleSwitch(false)
        }

        // Application.getProcessName exists only from API 28, so older versions search the running
        // processes instead. The package-name check keeps secondary processes from registering
        // callbacks or fetching messages.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            if (packageName == Application.getProcessName()) {
                // 仅在主进程中注册
                registerActivityLifecycleCallbacks(lifecycleCallbacks)
                // 拉取最新消息
                NotificationHelper.instance.fetchAppMessages()
            }
        } else {
            if (packageName == getCurrentProcessName()) {
                // 仅在主进程中注册
                registerActivityLifecycleCallbacks(lifecycleCallbacks)
                // 拉取最新消息
                NotificationHelper.instance.fetchAppMessages()
            }
        }
    }

    override fun onTerminate() {
        super.onTerminate()
        db.close()
    }

    /**
     * Returns the name of the running process whose pid matches this one. If none matches, it
     * returns the empty string, which never equals packageName, so onCreate skips the main-process
     * setup.
     */
    private fun getCurrentProcessName(): String {
        val pid = android.os.Process.myPid()
        val mActivityManager = applicationContext.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        var processName = ""
        for (appProcess in mActivityManager.runningAppProcesses) {
            if (appProcess.pid == pid) {
                processName = appProcess.processName
            }
        }
        return processName
    }

    /**
     * Each Application instance has one tracker, registered in onCreate only for the main process.
     */
    private val lifecycleCallbacks = ActivityLifecycleTracker()

    /**
     * ActivityLifecycleTracker
     */
    private class ActivityLifecycleTracker : Application.ActivityLifecycleCallbacks {
        // activityCount is started minus stopped activities. Going from 0 to 1 marks the app
        // entering the foreground, and going from 1 to 0 marks it entering the background.
        private var activityCount = 0
        private var session: FootprintTracker.Footprint? = null

        /**
         * 进入后台
         */
        private fun onEnterBackground() {
            // Closes the current footprint session and stores the time in milliseconds, which
            // onReturnToForeground compares against.
            session?.markLeft()
            session = null
            cache.edit().putLong("goBackgroundAt", Date().time).apply()
        }

        /**
         * 回到前台
         */
        private fun onReturnToForeground() {
            // The sync flag is set on every return, whether or not a restart follows.
            cache.edit().putBoolean("isNeedSync", true).apply()
            // 在后台24小时以上才重启
            val goBackgroundAt = cache.getLong("goBackgroundAt", 0)
            val nowTime = Date().time
            // The threshold is 86,400,000 ms. Returning after 25 hours gives 90,000,000, which is
            // greater, so the app restarts unless BootActivity is on top. A missing goBackgroundAt
            // reads as 0, which also exceeds the threshold.
            if (nowTime - goBackgroundAt > 24 * 3600 * 1000) {
                // 当前在BootActivity时不重启app
                if (ActivityUtils.getTopActivity()::class.java != BootActivity::class.java) {
                    // 在后台超过24小时，则重启app
                    cache.edit().putLong("goBackgroundAt", Date().time).apply()
                    // The timestamp is refreshed just before this, so the restarted app does not
                    // pass the 24-hour check again.
                    InstalledAppCache.restartApp()
                }
            }
            else {
                // 检查剪切板
                InviteUtils.instance.checkClipboard()
            }
            // 发送从后台返回前台广播
            BroadcastHelper.instance.sendBroadcast2(BroadcastHelper.BroadcastActions.instance.enterForegroundAction, null)
            // 拉取最新消息
            NotificationHelper.instance.fetchAppMessages()
        }

        override fun onActivityPaused(p0: Activity?) {
            // Only activities whose intent carries a "title" extra are reported: a pause counts as
            // the page being destroyed, and a resume as it being created.
            if (p0?.intent?.getStringExtra("title") != null)
                FootprintTracker.instance.onPageDestroyed(p0)
        }

        override fun onActivityStarted(p0: Activity) {
            // The first started activity opens an "App" footprint, flushes queued footprints, API
            // logs and clicks, and reloads the installed-app cache. onReturnToForeground is
            // skipped while BootActivity is on top.
            activityCount++
            if (activityCount == 1) {
                // 打开app，创建Footprint
                session = FootprintTracker.instance.createFootprint("App")
                // 队列中的事件优先上传
                FootprintTracker.instance.flushFootprints()
                ApiLogger.instance.flushLogs()
                EcClickLogger.instance.flushClicks()
                // 并且重新加载安装的app信息
                InstalledAppCache.loadCache()
                // 回到前台
                if (ActivityUtils.getTopActivity()::class.java != BootActivity::class.java)
                    onReturnToForeground()
            }
        }

        override fun onActivityResumed(p0: Activity?) {
            if (p0?.intent?.getStringExtra("title") != null)
                FootprintTracker.instance.onPageCreated(p0)
        }

        override fun onActivitySaveInstanceState(p0: Activity, p1: Bundle) {

        }

        // When the last started activity stops, the count reaches 0 and the app is treated as in
        // the background.
        override fun onActivityStopped(p0: Activity) {
            activityCount--
            if (activityCount == 0)
                onEnterBackground()
        }

        override fun onActivityCreated(p0: Activity, p1: Bundle?) {

        }

        override fun onActivityDestroyed(p0: Activity) {

        }
    }
}
