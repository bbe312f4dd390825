package com.dortabex.cashier.app.mall

import com.dortabex.cashier.R
import com.dortabex.cashier.app.mall.voucher.ShopVoucherActivity
import com.dortabex.cashier.app.mall.voucher.ShopVoucherAddActivity
import com.dortabex.cashier.app.mall.voucher.ShopVoucherDetailActivity
import com.dortabex.cashier.app.mall.voucher.ShopVouchersActivity
import com.dortabex.cashier.testing.answer
import com.dortabex.cashier.testing.dialog
import com.dortabex.cashier.testing.dialogSaying
import com.dortabex.cashier.testing.lastToast
import com.dortabex.cashier.testing.next
import com.dortabex.cashier.testing.openNewShop
import com.dortabex.cashier.testing.startServer
import com.dortabex.cashier.testing.tap
import com.dortabex.cashier.testing.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.LooperMode
import org.robolectric.fakes.RoboMenuItem
import ub.VoucherRepository

/** Job 90: create, list and write off cash vouchers (screens nothing in the app opens, started directly). */
@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.PAUSED)
class VoucherTest {
    private fun fill(add: ShopVoucherAddActivity, row: String, value: String) {
        add.tap(row)
        dialog().answer(value)
    }

    @Test
    fun aVoucherMadeOnTheAddScreenIsListedAndADiscountOverThePriceIsRefused() {
        val server = startServer()
        try {
            openNewShop()
            val list = Robolectric.buildActivity(ShopVouchersActivity::class.java).setup().get()
            assertTrue(waitUntil { rowTexts(recycler(list)).any { it.contains("暂无现金券") } })
            list.tap("添加现金券")
            val add = next(ShopVoucherAddActivity::class.java)

            fill(add, "定向使用于", "洗剪吹")
            fill(add, "商品/项目售价", "200")
            fill(add, "抵用金额", "250") // more than the price
            assertEquals("金额越界", lastToast())
            fill(add, "抵用金额", "50")
            fill(add, "送出后有效期", "3")
            assertTrue(rowTexts(recycler(add)).any { it.contains("售价200元洗剪吹，使用本券可抵用50元，3个月内到店有效。") })
            add.tap("创建")
            assertTrue(waitUntil { add.isFinishing })

            val again = Robolectric.buildActivity(ShopVouchersActivity::class.java).setup().get()
            assertTrue(waitUntil { rowTexts(recycler(again)).any { it.contains("50.00现金券") } })
            assertTrue(rowTexts(recycler(again)).any { it.contains("200.00洗剪吹[3个月有效期]") })
            assertEquals(1, VoucherRepository.list().size)

            // its detail, to send to a customer: the shop's basic info is missing, so it asks for it first
            VoucherRepository.select(VoucherRepository.list()[0])
            val detail = Robolectric.buildActivity(ShopVoucherDetailActivity::class.java).setup().get()
            dialogSaying("分享前请先完善门店基础信息").dismiss()
            detail.onOptionsItemSelected(RoboMenuItem(R.id.action_text_btn)) // 删除
            assertTrue(waitUntil { detail.isFinishing })
            val after = Robolectric.buildActivity(ShopVouchersActivity::class.java).setup().get()
            assertTrue(waitUntil { rowTexts(recycler(after)).any { it.contains("暂无现金券") } })
        } finally {
            server.stop()
        }
    }

    @Test
    fun aCustomersVoucherIsWrittenOffOnce() {
        var server = startServer()
        try {
            openNewShop()
            // a customer of the shop holds voucher 77 (left by the mini program)
            server = server.withRows("""{"member_vouchers":{"77":{"id":77,"sid":"SID","target":"洗剪吹",
                "price":200,"amount":50,"expire_at":"2099-01-01T00:00:00.000Z","write_off_at":null}}}""")
            VoucherRepository.select(VoucherRepository.Voucher(id = 77, target = "洗剪吹", price = 200.0, amount = 50.0))
            val voucher = Robolectric.buildActivity(ShopVoucherActivity::class.java).setup().get()
            assertTrue(rowTexts(recycler(voucher)).any { it.contains("售价200元洗剪吹") && it.contains("本券可抵用50元") })
            voucher.tap("核销")
            assertTrue(waitUntil { voucher.isFinishing })
            assertTrue(VoucherRepository.current()!!.writeOffTime != null)

            val second = Robolectric.buildActivity(ShopVoucherActivity::class.java).setup().get()
            second.tap("核销")
            dialogSaying("该券已核销")
        } finally {
            server.stop()
        }
    }
}
