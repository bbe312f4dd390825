package com.dortabex.cashier.app.manage

import android.app.Activity
import android.content.Intent
import app.buy.bill.Bill
import card.CardType
import cashier.server.Server
import com.dortabex.cashier.R
import com.dortabex.cashier.app.cashier.activity.MemberRecordActivity
import com.dortabex.cashier.app.cashier.commodity
import com.dortabex.cashier.app.cashier.person
import com.dortabex.cashier.app.manage.activity.ImportMemberBalanceActivity
import com.dortabex.cashier.app.manage.activity.ImportMemberBalanceSpeedActivity
import com.dortabex.cashier.app.manage.commodity.ShopPriceListActivity
import com.dortabex.cashier.app.manage.member.AddMemberActivity
import com.dortabex.cashier.app.manage.member.EditMemberActivity
import com.dortabex.cashier.app.shop.model.ShopCate
import com.dortabex.cashier.application.CApp
import com.dortabex.cashier.testing.answer
import com.dortabex.cashier.testing.dialog
import com.dortabex.cashier.testing.expect
import com.dortabex.cashier.testing.openNewShop
import com.dortabex.cashier.testing.start
import com.dortabex.cashier.testing.startServer
import com.dortabex.cashier.testing.startedIntent
import com.dortabex.cashier.testing.syncNow
import com.dortabex.cashier.testing.tap
import com.dortabex.cashier.testing.texts
import com.dortabex.cashier.testing.toastOf
import com.dortabex.cashier.testing.type
import com.dortabex.cashier.testing.waitUntil
import com.fenbenor.data.ShopRepository
import com.google.android.material.tabs.TabLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.LooperMode

/** The member screens' second copies (nothing opens them), where their rules differ from the built copies'. */
@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(qualifiers = "w360dp-h2000dp")
class MemberSecondCopyTest {
    /** A new shop, registered as a user does, for test. */
    private fun withShop(test: (Server) -> Unit) {
        val server = startServer()
        try {
            openNewShop()
            test(server)
        } finally {
            server.stop()
        }
    }

    /** A new shop with one member (synced to the app), for test: the server and the member's uid. */
    private fun withMember(name: String, phone: String, test: (Server, Int) -> Unit) = withShop { server ->
        val uid = server.person(name, phone, 3)
        syncNow()
        test(server, uid)
    }

    /** Makes the member's checkout the current one (as the member screens do), then starts the screen. */
    private fun <T : Activity> openFor(uid: Int, cls: Class<T>, extras: Intent.() -> Unit = {}): T {
        ShopRepository.setCurrentBill(Bill(CApp.database.userDao.get(uid)!!))
        return start(cls, Intent(RuntimeEnvironment.getApplication(), cls).apply(extras))
    }

    /** manage/member/EditMemberActivity saves each field as it is answered; leaving unchanged sends nothing. */
    @Test
    fun editMemberSavesEachFieldAtOnce() = withMember("张三", "13900000001") { server, uid ->
        val row = { server.table("users").getAsJsonObject("$uid") }
        val stamp = row()["update_at"].asString
        val edit = openFor(uid, EditMemberActivity::class.java)
        edit.expect("张三")
        edit.onBackPressed()
        assertTrue(edit.isFinishing)
        assertEquals(stamp, row()["update_at"].asString)

        openFor(uid, EditMemberActivity::class.java).tap("称呼")
        dialog().answer("李四")
        assertTrue(waitUntil { row()["real_name"].asString == "李四" })
        assertTrue(waitUntil { CApp.database.userDao.get(uid)?.realName == "李四" })
    }

    /** The simplified import: a shop without services gets only the 折扣储值卡 tab; the typed balance becomes the member's card. */
    @Test
    fun speedImportAddsAStoredValueCard() = withMember("王五", "13900000002") { server, uid ->
        val speed = openFor(uid, ImportMemberBalanceSpeedActivity::class.java)
        speed.expect("折扣储值卡")
        assertFalse(speed.texts().contains("次卡"))
        speed.tap("卡名称")
        dialog().answer("老会员卡")
        speed.tap("卡内余额")
        dialog().answer("88")
        speed.tap("导入")
        assertTrue(waitUntil { server.rows("member_pockets") { it["uid"].asInt == uid }.isNotEmpty() })
        val card = server.rows("member_pockets") { it["uid"].asInt == uid }.single()
        assertEquals("老会员卡", card["card_name"].asString)
        assertEquals(3, card["sell_type_id"].asInt)
        assertEquals(88.0, card["money_balance"].asDouble, 0.001)
    }

    /** manage/activity/ImportMemberBalanceActivity: nothing is sent before the card has a name; then the typed count becomes the member's card. */
    @Test
    fun importCountingCardBalance() = withMember("赵六", "13900000003") { server, uid ->
        val import = openFor(uid, ImportMemberBalanceActivity::class.java) { putExtra("cate", CardType.CountingCard) }
        assertEquals("名称未填写", toastOf { import.tap("导入") })
        import.tap("项目名称")
        dialog().answer("洗剪吹")
        import.tap("项目剩余次数")
        dialog().answer("5")
        import.tap("导入")
        assertTrue(waitUntil { server.rows("member_pockets") { it["uid"].asInt == uid }.isNotEmpty() })
        val card = server.rows("member_pockets") { it["uid"].asInt == uid }.single()
        assertEquals("洗剪吹", card["card_name"].asString)
        assertEquals(CardType.CountingCard.code, card["sell_type_id"].asInt)
        assertEquals(5, card["frequency_balance"].asInt)
    }

    /** manage/member/AddMemberActivity, tab 手动添加: the member is saved and their record opens, with no WeChat step. */
    @Test
    fun addMemberByHand() = withShop { server ->
        val add = start(AddMemberActivity::class.java)
        add.type("填写手机号", "13900000004")
        add.type("填写称呼/姓名", "孙七")
        add.tap("保存")
        startedIntent(MemberRecordActivity::class.java)
        assertEquals("孙七", server.rows("users") { it["phone_number"].asString == "13900000004" }.single()["real_name"].asString)
    }

    /** manage/commodity/ShopPriceListActivity: a shop without services gets the tabs 商品 and 会员卡; a tab lists its commodities. */
    @Test
    fun priceListTabsListTheCommodities() = withShop { server ->
        server.commodity("洗发水", 30, ShopCate.Product)
        syncNow()
        val list = start(ShopPriceListActivity::class.java)
        list.expect("洗发水")
        val tabs = list.findViewById<TabLayout>(R.id.gdb_friend_card_tabs)
        assertEquals(listOf("商品", "会员卡"), (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() })
    }
}
