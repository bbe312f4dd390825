package com.dortabex.cashier.app.manage

import android.content.Intent
import com.dortabex.cashier.app.manage.activity.SVCEditActivity
import com.dortabex.cashier.application.CApp
import com.dortabex.cashier.testing.answer
import com.dortabex.cashier.testing.dialogSaying
import com.dortabex.cashier.testing.startServer
import com.dortabex.cashier.testing.tap
import com.dortabex.cashier.testing.toastOf
import com.dortabex.cashier.testing.waitUntil
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.LooperMode

/** A card type of the price list edited field by field on its own screen (SVCEdit), each change saved at once. */
@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(qualifiers = "w360dp-h2000dp")
class StoredValueCardEditTest {
    @Test
    fun aCardTypesAmountAndMonthsAreSavedAndAnOutOfRangeDiscountIsRefused() {
        val server = startServer()
        try {
            val (cards, snid) = addDiscountCardType(server)
            val vip = server.rows("commodities") { it["sell_type_id"].asInt == 3 }.single()["snid"].asInt
            val stored = { server.rows("commodities") { it["snid"].asInt == vip }.single() }
            val edit = Robolectric.buildActivity(SVCEditActivity::class.java,
                Intent(cards.get(), SVCEditActivity::class.java).putExtra("commodity", CApp.database.commodityDao()[vip])).setup().get()

            edit.tap("充值金额")
            dialogSaying("充值金额").answer("2000")
            assertTrue(waitUntil { stored()["unit_price"].asDouble == 2000.0 })
            edit.tap("售出后有效月数")
            dialogSaying("售出后有效月数").answer("24")
            assertTrue(waitUntil { stored()["months"].asInt == 24 })
            assertEquals(2000.0, stored()["unit_price"].asDouble, 0.0) // the second save keeps the first change

            edit.tap("剪发", prefix = true)
            dialogSaying("设置折扣").tap("设置折扣") // the action sheet (a save's progress dialog may still show over it)
            assertEquals("折扣数值越界", toastOf { dialogSaying("设置折扣").answer("150") })
            assertEquals(8.0, JSONObject(stored()["dc_pay_range"].asString).getJSONArray("$snid").getDouble(0), 0.0)
        } finally {
            server.stop()
        }
    }
}
