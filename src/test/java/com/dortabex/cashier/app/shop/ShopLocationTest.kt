package com.dortabex.cashier.app.shop

import android.app.Activity
import app.ui.ids.ViewIds
import com.amap.api.maps2d.CameraUpdateFactory
import com.amap.api.maps2d.MapView
import com.amap.api.maps2d.model.LatLng
import com.dortabex.cashier.app.main.activity.MapActivity
import com.dortabex.cashier.app.shop.activity.ShopEditActivity
import com.dortabex.cashier.testing.tap
import com.dortabex.cashier.testing.openTab
import com.dortabex.cashier.testing.startServer
import com.dortabex.cashier.testing.withText
import com.dortabex.cashier.testing.next
import com.dortabex.cashier.testing.openNewShop
import com.dortabex.cashier.testing.waitUntil
import com.fenbenor.data.ShopRepository
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.LooperMode
import org.robolectric.shadows.ShadowDialog

/** Job 12: the shop's place is picked on the map; 确定 looks the point up in the geocoder and fills in the address. */
@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(qualifiers = "w411dp-h1200dp")
class ShopLocationTest {
    private fun openMap(): Pair<ShopEditActivity, MapActivity> {
        val home = openNewShop()
        home.openTab(com.dortabex.cashier.R.id.shop_nav_shop)
        home.tap("我的小店")
        val edit = next(ShopEditActivity::class.java)
        edit.tap("点击指定") // the 门店坐标 row, while the shop has no place yet
        return edit to next(MapActivity::class.java)
    }

    /** The user pans the map until the pin stands on the point, then taps 确定. */
    private fun confirmAt(map: MapActivity, point: LatLng) {
        map.findViewById<MapView>(ViewIds.map_map).map.moveCamera(CameraUpdateFactory.newLatLngZoom(point, 16f))
        waitUntil(300) { false }
        shadowOf(map).clickMenuItem(1)
    }

    @Test
    fun aPlaceOnTheMapFillsInTheShopsAddress() {
        val server = startServer("""{"regions": {"1": {"province": "广东省", "city": "深圳市", "district": "南山区", "street": "科技南路", "lat": 22.5405, "lng": 113.9532}}}""")
        try {
            val (edit, map) = openMap()
            confirmAt(map, LatLng(22.5410, 113.9530))
            assertTrue("map not closed", waitUntil { map.isFinishing })
            shadowOf(edit).receiveResult(map.intent, shadowOf(map).resultCode, shadowOf(map).resultIntent)
            val sid = ShopRepository.activeShop!!.sid
            assertTrue(waitUntil { server.table("shops").getAsJsonObject("$sid").get("district").asString == "南山区" })
            val shop = server.table("shops").getAsJsonObject("$sid")
            assertEquals("广东省", shop.get("province").asString)
            assertEquals("深圳市", shop.get("city").asString)
            assertEquals("科技南路", shop.get("addr").asString)
            val local = ShopRepository.activeShop!! // kept by the app too, as the shop's details show them
            assertTrue(waitUntil { local.district == "南山区" })
            assertEquals("广东省", local.province)
            assertTrue(local.coordinate, local.coordinate.matches(Regex("\\(113\\.9\\d*,22\\.5\\d*\\)"))) // (lng,lat) of the pin
        } finally {
            server.stop()
        }
    }

    @Test
    fun aPlaceTheGeocoderDoesNotKnowIsRefused() {
        val server = startServer("{}")
        try {
            val (_, map) = openMap()
            confirmAt(map, LatLng(10.0, 150.0)) // out at sea
            assertTrue(waitUntil { ShadowDialog.getShownDialogs().any { it.isShowing && it.window!!.decorView.withText("解析地失败").isNotEmpty() } })
            assertTrue(!map.isFinishing)
        } finally {
            server.stop()
        }
    }
}
