package com.dortabex.cashier.app.manage

import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.EditText
import com.dortabex.cashier.R
import com.dortabex.cashier.app.manage.activity.DebitCardActivity
import com.dortabex.cashier.app.manage.activity.DebitCardPickerActivity
import com.dortabex.cashier.testing.answer
import com.dortabex.cashier.testing.dialog
import com.dortabex.cashier.testing.expect
import com.dortabex.cashier.testing.lastToast
import com.dortabex.cashier.testing.next
import com.dortabex.cashier.testing.nextController
import com.dortabex.cashier.testing.startServer
import com.dortabex.cashier.testing.tap
import com.dortabex.cashier.testing.texts
import com.dortabex.cashier.testing.waitUntil
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.LooperMode

/** Job 41: a stored-value card type is set up with its pay range (划卡范围, which it must have) and the discount on it. */
@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(qualifiers = "w360dp-h2000dp")
class StoredValueCardTypeTest {
    /** The discount field of the (only) commodity in the card's range. */
    private fun rangeValue(a: android.app.Activity): EditText = a.findViewById(R.id.row_dc_range_item_edit)

    @Test
    fun aCardTypeNeedsItsRangeAndIsAddedWithItAndItsDiscountThenEdited() {
        val server = startServer()
        try {
            val (cards, card, snid) = openDiscountCardForm(server)
            card.get().findViewById<View>(R.id.debit_card_btn).performClick() // no range yet: refused
            assertTrue(waitUntil { lastToast() == "划卡范围必须设置" })
            assertEquals(1, server.rows("commodities").size) // no card type stored
            assertTrue(!card.get().isFinishing)
            card.setRangeAndSave("剪发", "8") // 8折
            assertTrue(waitUntil { server.rows("commodities") { it["sell_type_id"].asInt == 3 }.isNotEmpty() })
            val vip = server.rows("commodities") { it["sell_type_id"].asInt == 3 }.single()
            assertEquals("VIP卡", vip["commodity"].asString)
            assertEquals(1000.0, vip["unit_price"].asDouble, 0.0)
            assertEquals(8.0, JSONObject(vip["dc_pay_range"].asString).getJSONArray("$snid").getDouble(0), 0.0)
            assertTrue(waitUntil { card.get().isFinishing })

            cards.pause().resume()
            cards.get().tap("VIP卡") // an item: the card type opens with its range
            val edit = nextController(DebitCardActivity::class.java)
            assertTrue(edit.get().texts().contains("剪发"))
            rangeValue(edit.get()).setText("85") // read as 8.5折
            edit.get().findViewById<View>(R.id.debit_card_btn).performClick()
            assertTrue(waitUntil {
                JSONObject(server.rows("commodities") { it["snid"].asInt == vip["snid"].asInt }.single()["dc_pay_range"].asString)
                    .getJSONArray("$snid").getDouble(0) == 8.5
            })
        } finally {
            server.stop()
        }
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp") // a phone's screen: a range of nine items runs below it
    fun theBatchDiscountReachesEveryItemOfTheRangeTheRowsOffScreenToo() {
        val server = startServer()
        try {
            val (_, card, _) = openDiscountCardForm(server, *(2..9).map { "剪发$it" }.toTypedArray())
            card.get().tap("设置划卡范围")
            val picker = next(DebitCardPickerActivity::class.java)
            picker.expect("剪发9")
            shadowOf(picker).clickMenuItem(R.id.action_text_btn) // 全选
            picker.onBackPressed()
            card.pause().resume()
            val rows = card.get().findViewById<RecyclerView>(R.id.debit_card_list)
            rows.scrollToPosition(rows.adapter!!.itemCount - 1) // the user scrolls down to the last items
            assertTrue(waitUntil { card.get().texts().contains("剪发9") })
            rows.scrollToPosition(0) // and back up: the last rows are off the screen
            assertTrue(waitUntil { "剪发9" !in card.get().texts() })

            shadowOf(card.get()).clickMenuItem(R.id.action_text_btn) // 一键折扣
            dialog().answer("8")
            card.get().findViewById<View>(R.id.debit_card_btn).performClick()
            assertTrue(waitUntil { server.rows("commodities") { it["sell_type_id"].asInt == 3 }.isNotEmpty() })
            val range = JSONObject(server.rows("commodities") { it["sell_type_id"].asInt == 3 }.single()["dc_pay_range"].asString)
            assertEquals(9, range.length())
            for (snid in range.keys()) assertEquals(snid, 8.0, range.getJSONArray(snid).getDouble(0), 0.0)
        } finally {
            server.stop()
        }
    }
}
