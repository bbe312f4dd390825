package com.dortabex.cashier.utils

import com.blankj.utilcode.util.ActivityUtils
import com.blankj.utilcode.util.AppUtils
import com.dortabex.cashier.app.main.activity.BootActivity

/**
 * Which of the apps the cashier hands work to (WeChat, Taobao) are installed, reloaded each time
 * the app comes to the foreground; and the app restart that goes back to BootActivity.
 */
object InstalledAppCache {
    private val watched = arrayOf("com.tencent.mm", "com.taobao.taobao")
    val installed = mutableSetOf<String>()

    /**
     * 重新加载安装的app信息
     */
    fun loadCache() {
        installed.clear()
        watched.filterTo(installed) { AppUtils.isAppInstalled(it) }
    }

    /**
     * 重启进入Boot页面：关闭所有页面后打开BootActivity
     */
    fun restartApp() {
        ActivityUtils.finishAllActivities()
        ActivityUtils.startActivity(BootActivity::class.java)
    }
}
