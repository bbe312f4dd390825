package com.dortabex.cashier.app.shop

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.widget.Button
import app.ui.ids.ViewIds
import cashier.server.Server
import com.dortabex.cashier.R
import com.dortabex.cashier.app.ec.activity.EcActivity
import com.dortabex.cashier.app.main.activity.AboutUsActivity
import com.dortabex.cashier.app.shop.activity.CloudStorageActivity
import com.dortabex.cashier.app.shop.activity.OfficialWelfareActivity
import com.dortabex.cashier.app.shop.activity.OfficialWelfareDetailActivity
import com.dortabex.cashier.app.web.activity.BrowserActivity
import com.dortabex.cashier.testing.dialogSaying
import com.dortabex.cashier.testing.expect
import com.dortabex.cashier.testing.next
import com.dortabex.cashier.testing.openNewShop
import com.dortabex.cashier.testing.openTab
import com.dortabex.cashier.testing.startServer
import com.dortabex.cashier.testing.tap
import com.dortabex.cashier.testing.waitUntil
import com.fenbenor.data.ShopRepository
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.LooperMode

/** Jobs 14 (cloud storage), 16 (welfare), 17 (supplies) and 18 (about and support), from the 门店 tab of a boss. */
@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(qualifiers = "w411dp-h1200dp") // a tall phone: the whole 门店 list shows
class StoreScreensTest {
    private lateinit var server: Server

    private val published = """{
      "welfare": {
        "1": {"key": "open_gift", "poster": "", "title": "开业大礼包", "desc": "新店送打印纸", "info_link": "https://service.example/welfare/open",
          "link": "https://service.example/welfare/open/apply", "conditions": []},
        "2": {"key": "sms_gift", "poster": "", "title": "短信包", "desc": "绑定手机号送100条短信", "info_link": "https://service.example/welfare/sms",
          "link": "https://service.example/welfare/sms/apply", "conditions": ["phone"]}},
      "ec_categories": {"1": {"id": "1", "title": "打印纸"}, "2": {"id": "2", "title": "收银机"}},
      "ec_items": {
        "1": {"cid": "1", "num_iid": 501, "title": "热敏打印纸57mm", "pic_url": "", "coupon_click_url": "https://uland.taobao.example/coupon/501",
          "coupon_end_time": "2099-01-01T00:00:00.000Z", "coupon_info": "满20元减5元", "coupon_remain_count": 30, "item_url": "https://item.taobao.example/501",
          "reserve_price": 25.0, "final_price": 20.0},
        "2": {"cid": "2", "num_iid": 502, "title": "触屏收银机", "pic_url": "", "coupon_click_url": "https://uland.taobao.example/coupon/502",
          "coupon_end_time": "2099-01-01T00:00:00.000Z", "coupon_info": "满1000元减100元", "coupon_remain_count": 3, "item_url": "https://item.taobao.example/502",
          "reserve_price": 1299.0, "final_price": 1199.0}},
      "trade_packages": {"1": {"pid": 1, "title": "一年云存储", "desc": "365天", "price": 360.0}, "2": {"pid": 2, "title": "三年云存储", "desc": "1095天", "price": 900.0}},
      "trade_supports": {"1": {"title": "数据云端备份", "desc": "换手机不丢数据"}}
    }"""

    @Before
    fun start() {
        server = startServer(published)
    }

    @After
    fun stop() = server.stop()

    /** A new shop's 门店 tab → the row showing text: the screen it opens. */
    private fun <T : Activity> openFromStoreTab(text: String, cls: Class<T>): T {
        val shop = openNewShop()
        shop.openTab(R.id.shop_nav_shop)
        shop.tap(text)
        return next(cls)
    }

    @Test
    fun aWelfareOfferIsJoinedAndItsLinkOpensWhileAnUnmetOneIsRefused() {
        val list = openFromStoreTab("官方福利", OfficialWelfareActivity::class.java)

        list.tap("短信包") // needs a bound phone, which this new account has not
        val refused = next(OfficialWelfareDetailActivity::class.java)
        refused.expect("绑定手机号") // its condition, unmet
        refused.findViewById<Button>(ViewIds.official_welfare_btn).performClick()
        waitUntil(2000) { false }
        assertFalse(refused.isFinishing)
        assertFalse(server.table("welfare_joins").has("${ShopRepository.activeShop!!.sid}:sms_gift"))

        list.tap("开业大礼包")
        val detail = next(OfficialWelfareDetailActivity::class.java)
        detail.findViewById<Button>(ViewIds.official_welfare_btn).performClick()
        assertTrue(waitUntil { detail.isFinishing })
        assertEquals(Activity.RESULT_OK, shadowOf(detail).resultCode)
        assertTrue(server.table("welfare_joins").has("${ShopRepository.activeShop!!.sid}:open_gift"))
        shadowOf(list).receiveResult(Intent(list, OfficialWelfareDetailActivity::class.java), Activity.RESULT_OK, null)
        assertEquals("https://service.example/welfare/open/apply", next(BrowserActivity::class.java).intent.getStringExtra("url"))
    }

    @Test
    fun aSuppliesItemOpensItsCouponPageWithoutTheTaobaoApp() {
        openFromStoreTab("耗材", EcActivity::class.java).tap("热敏打印纸57mm")
        assertEquals("https://uland.taobao.example/coupon/501", next(BrowserActivity::class.java).intent.getStringExtra("url"))
    }

    @Test
    fun cloudStorageShowsThePackagesAndPaysOnlyThroughWeChat() {
        val cloud = openFromStoreTab("云存储", CloudStorageActivity::class.java)
        cloud.expect("三年云存储")
        cloud.expect("数据云端备份")
        // WeChat is not installed here: the pay button does nothing and no order is made
        cloud.findViewById<Button>(ViewIds.button).performClick()
        waitUntil(1000) { false }
        assertEquals(0, server.table("trades").size())
    }

    @Test
    fun supportsPhoneIsDialledOnceThePhonePermissionIsGiven() {
        openFromStoreTab("关于管店宝", AboutUsActivity::class.java).tap("客服电话")
        dialogSaying("点击拨打 010-55550100").tap("点击拨打 010-55550100")
        val app = RuntimeEnvironment.getApplication()
        assertTrue(waitUntil {
            generateSequence { shadowOf(app).nextStartedActivity }.any { it.action == Intent.ACTION_CALL && it.data == Uri.parse("tel:01055550100") }
        })
    }
}
