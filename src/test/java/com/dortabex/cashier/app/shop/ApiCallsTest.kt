package com.dortabex.cashier.app.shop

import app.ui.ids.ViewIds
import cashier.server.UploadSeeds
import com.dortabex.cashier.app.main.activity.BootActivity
import com.dortabex.cashier.app.plugin.pullDown
import com.dortabex.cashier.testing.next
import com.dortabex.cashier.testing.openNewShop
import com.dortabex.cashier.testing.startServer
import com.dortabex.cashier.testing.waitUntil
import com.dortabex.cashier.utils.AccountPrefs
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.LooperMode
import org.robolectric.shadows.ShadowToast

/** Job 101: the app's calls to its server, when the network is gone and when the server has signed the account out. */
@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.PAUSED)
class ApiCallsTest {
    @Test
    fun withoutTheNetworkTheUserIsTold() {
        val server = startServer()
        val home = try { openNewShop() } finally { server.stop() }
        ShadowToast.reset()
        pullDown(home.findViewById<SmartRefreshLayout>(ViewIds.f_ticketing_refresh)) // 首页 pulled down, offline
        assertTrue(waitUntil { ShadowToast.getTextOfLatestToast() == "未连网，只能查看会员结余！" })
    }

    @Test
    fun anAccountTheServerSignedOutIsClearedAndTheAppStartsAgain() {
        val server = startServer()
        try {
            val home = openNewShop()
            val aid = AccountPrefs.accountUuid
            UploadSeeds.table(server, "accounts").remove(aid) // the account is gone on the server
            pullDown(home.findViewById<SmartRefreshLayout>(ViewIds.f_ticketing_refresh))
            assertTrue(waitUntil { ShadowToast.getTextOfLatestToast() == "账号已退出" })
            assertEquals("", AccountPrefs.accountUuid)
            next(BootActivity::class.java)
        } finally {
            server.stop()
        }
    }
}
