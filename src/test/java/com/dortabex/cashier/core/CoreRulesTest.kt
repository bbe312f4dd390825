package com.dortabex.cashier.core

import com.dortabex.cashier.application.CApp
import com.dortabex.cashier.testing.startServer
import com.dortabex.cashier.testing.waitUntil
import com.dortabex.cashier.utils.AccountPrefs
import com.dortabex.cashier.utils.ApiClient
import com.fenbenor.data.ShopRepository
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.LooperMode
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.PAUSED)
class CoreRulesTest {

    private fun call(send: ((Int, String, Any) -> Unit) -> Unit): Triple<Int, String, Any> {
        var result: Triple<Int, String, Any>? = null
        send { code, info, data -> result = Triple(code, info, data) }
        assertTrue(waitUntil { result != null })
        return result!!
    }

    @Test
    fun requestsAndRepliesTravelEncryptedAndRefusalsCarryTheServersInfo() {
        val server = startServer()
        try {
            val (code, _, data) = call { ApiClient.put("device", JSONObject(mapOf("app" to "test")), it) }
            assertEquals(0, code)
            assertTrue((data as JSONObject).has("open_aid"))

            val refused = call { ApiClient.post("phone", JSONObject(mapOf("phone_number" to "123", "action" to "login")), it) }
            assertEquals(4, refused.first)
            assertEquals("手机号格式错误！", refused.second)
        } finally {
            server.stop()
        }
        System.setProperty("cashier.server", "http://127.0.0.1:9")
        assertEquals(1, call { ApiClient.get("sync/shops", mapOf("at" to "0"), it) }.first)
    }

    @Test
    fun syncFillsTheLocalShopsFromTheServer() {
        val server = startServer()
        try {
            assertEquals(0, call { ApiClient.post("shop", JSONObject(mapOf("shop_name" to "云端店")), it) }.first)
            var synced: Int? = null
            ShopRepository.syncShops { code, _, _ -> synced = code }
            assertTrue(waitUntil { synced != null })
            assertEquals(0, synced)
            assertEquals(listOf("云端店"), CApp.database.shopDao().listShops().map { it.shopName })
        } finally {
            server.stop()
        }
    }

    @Test
    fun localShopsAreThoseOfThisDevice() {
        val dao = CApp.database.shopDao()
        val device = AccountPrefs.instance.deviceId.lowercase(Locale.getDefault())
        for ((sid, did) in listOf(1 to device, 2 to "another-device", 3 to device))
            dao.insertShop(ShopRepository.Shop().apply { this.sid = sid; shopName = "店$sid"; deviceId = did })
        assertEquals(listOf(1, 3), dao.listShops().map { it.sid }.sorted())
        assertEquals("店2", dao.get(2)!!.shopName)
    }
}
