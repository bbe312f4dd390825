package com.dortabex.cashier.app.shop

import app.ui.ids.ViewIds
import cashier.server.UploadSeeds
import com.dortabex.cashier.app.main.activity.BootActivity
import com.fenbenor.data.ShopRepository
import com.dortabex.cashier.testing.pullDown
import com.dortabex.cashier.testing.toastOf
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

/** Job 101: the app's calls to its server, when the network is gone and when the server has signed the account out. */
@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.PAUSED)
class ApiCallsTest {
    @Test
    fun withoutTheNetworkTheUserIsTold() {
        val server = startServer()
        val home = try { openNewShop() } finally { server.stop() }
        val told = toastOf { pullDown(home.findViewById<SmartRefreshLayout>(ViewIds.f_ticketing_refresh)) } // 首页 pulled down, offline
        assertEquals("未连网，只能查看会员结余！", told)
    }

    @Test
    fun anAccountTheServerSignedOutIsClearedAndTheAppStartsAgain() {
        val server = startServer()
        try {
            val home = openNewShop()
            val sid = ShopRepository.activeShop!!.sid // the account of this shop's boss is gone on the server
            val aid = server.table("users").entrySet().map { it.value.asJsonObject }
                .first { it.get("sid").asInt == sid && it.get("role").asInt == 1 }.get("open_aid").asString
            server.table("accounts").remove(aid)
            val told = toastOf { pullDown(home.findViewById<SmartRefreshLayout>(ViewIds.f_ticketing_refresh)) }
            assertEquals("账号已退出", told)
            assertEquals("", AccountPrefs.accountUuid)
            next(BootActivity::class.java) // the app starts again
        } finally {
            server.stop()
        }
    }
}
