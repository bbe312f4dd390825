package com.dortabex.cashier.app.manage

import android.app.Activity
import android.content.Intent
import app.buy.bill.Bill
import card.CardType
import cashier.server.Server
import com.dortabex.cashier.app.cashier.person
import com.dortabex.cashier.app.cashier.syncNow
import com.dortabex.cashier.app.manage.activity.ImportMemberBalanceActivity
import com.dortabex.cashier.app.manage.activity.ImportMemberBalanceSpeedActivity
import com.dortabex.cashier.app.manage.member.EditMemberActivity
import com.dortabex.cashier.application.CApp
import com.dortabex.cashier.testing.answer
import com.dortabex.cashier.testing.dialog
import com.dortabex.cashier.testing.expect
import com.dortabex.cashier.testing.openNewShop
import com.dortabex.cashier.testing.startServer
import com.dortabex.cashier.testing.tap
import com.dortabex.cashier.testing.texts
import com.dortabex.cashier.testing.toastOf
import com.dortabex.cashier.testing.waitUntil
import com.fenbenor.data.ShopRepository
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.LooperMode

/** The member screens' second copies (nothing opens them), where their rules differ from the built copies'. */
@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(qualifiers = "w360dp-h2000dp")
class MemberSecondCopyTest {
    /** A new shop with one member (synced to the app), for test: the server and the member's uid. */
    private fun withMember(name: String, phone: String, test: (Server, Int) -> Unit) {
        val server = startServer()
        try {
            openNewShop()
            val uid = server.person(name, phone, 3)
            syncNow()
            test(server, uid)
        } finally {
            server.stop()
        }
    }

    /** Makes the member's checkout the current one (as the member screens do) and starts the screen by its own intent. */
    private fun <T : Activity> openFor(uid: Int, cls: Class<T>, extras: Intent.() -> Unit = {}): T {
        ShopRepository.setCurrentBill(Bill(CApp.database.userDao.get(uid)!!))
        return Robolectric.buildActivity(cls, Intent(RuntimeEnvironment.getApplication(), cls).apply(extras)).setup().get()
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
}
