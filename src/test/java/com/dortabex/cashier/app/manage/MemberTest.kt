package com.dortabex.cashier.app.manage

import android.app.DatePickerDialog
import android.support.v7.widget.SearchView
import android.view.View
import app.ui.ids.ViewIds
import cashier.server.Server
import com.dortabex.cashier.R
import com.dortabex.cashier.app.cashier.activity.MemberDetailActivity
import com.dortabex.cashier.app.cashier.activity.MemberRecordActivity
import com.dortabex.cashier.app.cashier.activity.PickMemberActivity
import com.dortabex.cashier.app.manage.activity.AddMemberActivity
import com.dortabex.cashier.app.manage.activity.BalanceAddActivity
import com.dortabex.cashier.app.manage.activity.BalanceEditActivity
import com.dortabex.cashier.app.manage.activity.CardRecordActivity
import com.dortabex.cashier.app.manage.activity.EditMemberActivity
import com.dortabex.cashier.app.manage.activity.MemberArrearsActivity
import com.dortabex.cashier.app.manage.activity.MemberImportBalanceActivity
import com.dortabex.cashier.app.shop.activity.ShopActivity
import com.dortabex.cashier.application.CApp
import com.dortabex.cashier.testing.dialog
import com.dortabex.cashier.testing.dialogSaying
import com.dortabex.cashier.testing.longTap
import com.dortabex.cashier.testing.next
import com.dortabex.cashier.testing.nextController
import com.dortabex.cashier.testing.ok
import com.dortabex.cashier.testing.openNewShop
import com.dortabex.cashier.testing.openTab
import com.dortabex.cashier.testing.startServer
import com.dortabex.cashier.testing.tap
import com.dortabex.cashier.testing.texts
import com.dortabex.cashier.testing.type
import com.dortabex.cashier.testing.waitUntil
import com.google.gson.JsonObject
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import java.util.Calendar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.LooperMode
import org.robolectric.shadows.ShadowPopupMenu

/** Jobs 28-35: members added, found, edited and deleted; their card balances imported and changed; card records; arrears. */
@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(qualifiers = "w360dp-h2000dp") // a tall screen: the long forms show every row
class MemberTest {
    /** Home → 添加会员, the form filled in and saved, as the user does. */
    private fun submitMember(shop: ShopActivity, phone: String, name: String) {
        shop.openTab(R.id.shop_nav_index)
        shop.findViewById<View>(ViewIds.cell_ts_add_btn).performClick()
        val add = next(AddMemberActivity::class.java)
        add.type("填写手机号", phone)
        add.type("填写称呼/姓名", name)
        add.tap("保存")
    }

    /** A member added from home; the member subscribes by scanning the QR; their record opens. */
    private fun addMember(shop: ShopActivity, server: Server, phone: String, name: String): ActivityController<MemberRecordActivity> {
        submitMember(shop, phone, name)
        dialogSaying("微信扫一扫关注公众号")
        server.rows("users") { it["phone_number"].asString == phone }.single().addProperty("unionid", "oWx_$phone") // scanned in WeChat
        return nextController(MemberRecordActivity::class.java)
    }

    @Test
    fun aMemberIsAddedAndFoundByName() {
        val server = startServer()
        try {
            val shop = openNewShop()
            submitMember(shop, "1370000", "张三")
            dialogSaying("手机号格式错误").dismiss()
            assertEquals(0, server.rows("users") { it["role"].asInt == 3 }.size)

            val record = addMember(shop, server, "13700000001", "张三").get()
            assertTrue("张三" in record.texts())
            val row = server.rows("users") { it["role"].asInt == 3 }.single()
            assertEquals("张三", row["real_name"].asString)
            assertEquals("oWx_13700000001", CApp.database.userDao().get(row["uid"].asInt)!!.unionId)

            // the same phone again: the app offers to bill the known member instead (a new shop: no category, no tab)
            submitMember(shop, "13700000001", "张三")
            dialogSaying("该手机号会员已存在").ok()
            assertTrue("张三" in next(MemberDetailActivity::class.java).texts())
            assertEquals(1, server.rows("users") { it["role"].asInt == 3 }.size)

            shop.openTab(R.id.shop_nav_manage)
            shop.tap("会员")
            val pick = next(PickMemberActivity::class.java)
            waitUntil(300) { false }
            (shadowOf(pick).optionsMenu.findItem(R.id.action_search).actionView as SearchView).setQuery("张", false)
            pick.tap("张三")
            assertTrue("张三" in next(MemberRecordActivity::class.java).texts())
        } finally {
            server.stop()
        }
    }

    @Test
    fun aMemberIsRenamedThenDeleted() {
        val server = startServer()
        try {
            val shop = openNewShop()
            val record = addMember(shop, server, "13700000001", "张三").get()
            record.findViewById<View>(ViewIds.member_record_card).performClick()
            val edit = next(EditMemberActivity::class.java)
            edit.type("填写昵称/姓名", "")
            edit.tap("保存")
            dialogSaying("表单填写不完整").dismiss()
            edit.type("填写昵称/姓名", "张四")
            edit.tap("保存")
            assertTrue(waitUntil { edit.isFinishing })
            assertEquals("张四", server.rows("users") { it["role"].asInt == 3 }.single()["real_name"].asString)

            shadowOf(record).clickMenuItem(4) // 删除会员档案 (the boss)
            dialog().ok()
            assertTrue(waitUntil { record.isFinishing })
            assertEquals(0, server.rows("users") { it["role"].asInt == 3 }.size)
        } finally {
            server.stop()
        }
    }

    @Test
    fun aCountingCardBalanceIsImportedItsExpiryChangedAndItsRecordsAndArrearsShown() {
        val server = startServer()
        try {
            val shop = openNewShop()
            // the price list gets 次卡 and a 洗头 card of 10 uses
            shop.openPriceList().addCommodity("次卡", "填写项目名称" to "洗头", "填写次数" to "10", "填写总价" to "200", "填写月数" to "12")

            val recordCtl = addMember(shop, server, "13700000001", "张三")
            val record = recordCtl.get()
            shadowOf(record).clickMenuItem(1) // 导入结余
            val pickType = next(MemberImportBalanceActivity::class.java)
            pickType.tap("洗头10次卡")
            val balance = next(BalanceAddActivity::class.java)
            balance.type("填写剩余次数", "5")
            balance.tap("保存")
            dialogSaying("有效期不正确").dismiss() // no expiry date yet
            balance.tap("有效期截至")
            val next = Calendar.getInstance().apply { add(Calendar.MONTH, 6) }
            (dialog() as DatePickerDialog).apply { updateDate(next[Calendar.YEAR], next[Calendar.MONTH], next[Calendar.DAY_OF_MONTH]) }.ok()
            balance.tap("保存")
            assertTrue(waitUntil { balance.isFinishing })
            val pocket = server.rows("member_pockets").single()
            assertEquals(5, pocket["frequency_balance"].asInt)
            assertEquals("洗头", pocket["card_name"].asString)
            val mpid = pocket["mpid"].asInt

            // the member comes back for two washes and owes for one (the bills checkout stores)
            val uid = pocket["uid"].asInt
            bill(server, pocket["sid"].asInt, uid, mpid, 2, 0.0, 0)
            bill(server, pocket["sid"].asInt, uid, 0, 3, 25.0, 0)
            bill(server, pocket["sid"].asInt, uid, 0, 4, 0.0, 3, fee = 15.0)
            for (b in 10..69) bill(server, pocket["sid"].asInt, uid, 0, b, 1.0, 0) // later ones owing 1 each: 61 owing bills, three pages of 30

            recordCtl.pause().resume()
            record.longTap("洗头", prefix = true)
            ShadowPopupMenu.getLatestPopupMenu().let { shadowOf(it).onMenuItemClickListener.onMenuItemClick(it.menu.findItem(2)) } // 修改
            val editCard = next(BalanceEditActivity::class.java)
            editCard.tap("有效期：")
            val later = Calendar.getInstance().apply { add(Calendar.YEAR, 1) }
            (dialog() as DatePickerDialog).apply { updateDate(later[Calendar.YEAR], later[Calendar.MONTH], later[Calendar.DAY_OF_MONTH]) }.ok()
            editCard.tap("保存")
            assertTrue(waitUntil { editCard.isFinishing })
            assertTrue(server.rows("member_pockets").single()["expire_at"].asString.startsWith("%04d-%02d".format(later[Calendar.YEAR], later[Calendar.MONTH] + 1)))

            recordCtl.pause().resume()
            record.longTap("洗头", prefix = true)
            ShadowPopupMenu.getLatestPopupMenu().let { shadowOf(it).onMenuItemClickListener.onMenuItemClick(it.menu.findItem(1)) } // 消费记录
            val records = next(CardRecordActivity::class.java)
            assertTrue(waitUntil { records.texts().any { it.contains("￥") } }) // the bill that used the card

            shadowOf(record).clickMenuItem(3) // 欠还款账单
            val arrears = next(MemberArrearsActivity::class.java)
            val more = arrears.findViewById<SmartRefreshLayout>(R.id.member_arrears_list_refresh)
            assertTrue(waitUntil { more.autoLoadMore(); arrears.texts(tall = true).any { it.contains("25.00") } }) // pulled up twice, the third page: 40 owed, 15 paid back
        } finally {
            server.stop()
        }
    }

    /** A bill row as the checkout's server side keeps it. */
    private fun bill(server: Server, sid: Int, uid: Int, mpid: Int, bid: Int, arrears: Double, repaymentBid: Int, fee: Double = 30.0) {
        val b = JsonObject()
        b.addProperty("bid", 9000 + bid)
        b.addProperty("uuid", "u-$bid")
        b.addProperty("sid", sid)
        b.addProperty("buyer_uid", uid)
        b.addProperty("creator_uid", 0)
        b.addProperty("member_card_id", mpid)
        b.addProperty("sell_type_id", if (mpid > 0) 6 else 0)
        b.addProperty("pay_fees", fee)
        b.addProperty("arrears", arrears)
        b.addProperty("repayment_bid", if (repaymentBid > 0) 9000 + repaymentBid else 0)
        b.addProperty("mark", "")
        b.addProperty("create_at", "${java.time.LocalDate.of(2026, 1, 1).plusDays(bid - 1L)}T10:00:00.000Z")
        server.put("bills", "u-$bid", b)
    }
}
