package com.dortabex.cashier.app.cashier

import android.app.AlertDialog
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import com.dortabex.cashier.R
import com.dortabex.cashier.app.cashier.activity.TicketActivity
import com.dortabex.cashier.app.setting.activity.PrinterSettingActivity
import com.dortabex.cashier.app.shop.model.ShopCate
import com.dortabex.cashier.application.CApp
import com.dortabex.cashier.testing.dialog
import com.dortabex.cashier.testing.dialogSaying
import com.dortabex.cashier.testing.expect
import com.dortabex.cashier.testing.message
import com.dortabex.cashier.testing.next
import com.dortabex.cashier.testing.ok
import com.dortabex.cashier.testing.ServerTest
import com.dortabex.cashier.testing.tap
import com.dortabex.cashier.testing.waitUntil
import com.dortabex.cashier.testing.syncNow
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.nio.charset.Charset
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.LooperMode
import org.robolectric.shadows.ShadowBluetoothDevice

/** The printer end of a Bluetooth connection: connects at once and keeps every byte the app sends. */
@Implements(BluetoothSocket::class)
class PrinterSocket {
    companion object {
        val sent = ByteArrayOutputStream()
        fun text(): String = synchronized(sent) { String(sent.toByteArray(), Charset.forName("GB2312")) }
        fun bytes(): ByteArray = synchronized(sent) { sent.toByteArray() }
    }

    private var open = false

    @Implementation
    fun connect() { open = true }

    @Implementation
    fun isConnected() = open

    @Implementation
    fun getOutputStream(): OutputStream = object : OutputStream() {
        override fun write(b: Int) = synchronized(sent) { sent.write(b) }
        override fun write(b: ByteArray, off: Int, len: Int) = synchronized(sent) { sent.write(b, off, len) }
    }

    @Implementation
    fun getInputStream(): InputStream = ByteArrayInputStream(ByteArray(0))

    @Implementation
    fun close() { open = false }
}

/** A paired printer of that name, Bluetooth on. */
fun pairedPrinter(name: String) {
    val adapter = BluetoothAdapter.getDefaultAdapter()
    shadowOf(adapter).setEnabled(true)
    val device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55")
    shadowOf(device).setName(name)
    shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED)
    shadowOf(adapter).setBondedDevices(setOf(device))
}

/** Jobs 56-58: the e-receipt and cancelling a bill, printing it over Bluetooth, the printer settings. */
@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(shadows = [PrinterSocket::class])
class TicketTest : ServerTest() {
    @Before
    fun resetPrinter() {
        synchronized(PrinterSocket.sent) { PrinterSocket.sent.reset() }
    }

    private fun ticket(): TicketActivity {
        val home = openShopSelling(ShopCate.Project)
        server.commodity("剪发", 30, ShopCate.Project)
        server.commodity("洗头", 20, ShopCate.Project)
        syncNow()
        return walkInTicket(home, "剪发")
    }

    private fun printed(): String {
        assertTrue("nothing printed", waitUntil { PrinterSocket.bytes().let { it.size > 2 && it[it.size - 2] == 0x1B.toByte() && it.last() == 0x69.toByte() } })
        return PrinterSocket.text()
    }

    @Test
    fun cancellingTheTicketTakesTheBillOffTheLists() {
        val ticket = ticket()
        val uuid = ticket.intent.getStringExtra("tid")!!
        assertEquals("新电子小票", ticket.intent.getStringExtra("title"))
        syncNow()
        assertEquals(30.0, CApp.database.billDao()[uuid]!!.payFees!!.toDouble(), 0.001)
        val sold = { server.table("commodities").entrySet().map { it.value.asJsonObject }.single { it["commodity"].asString == "剪发" }["volume"].asInt }
        assertEquals(1, sold())
        shadowOf(ticket).clickMenuItem(R.id.action_text_btn) // 撤单
        assertEquals("确定将此票撤销掉么？", dialog().message())
        dialog().ok()
        assertTrue(waitUntil { server.bills().isEmpty() })
        assertEquals(0, sold()) // the cancelled bill's sale is taken back from the sales count
        syncNow()
        assertNull(CApp.database.billDao()[uuid])
    }

    @Test
    fun theReceiptGoesToThePairedPrinterInGb2312() {
        pairedPrinter("Printer001")
        val ticket = ticket()
        ticket.tap(R.id.ticket_print_btn)
        val text = printed()
        val bytes = PrinterSocket.bytes()
        assertEquals(listOf<Byte>(0x1B, 0x40, 0x1D, 0x21, 0x11, 0x1B, 0x61, 0x01), bytes.take(8)) // init, double size, centred
        assertTrue(text, text.contains("我的小店"))
        assertTrue(text, text.contains("剪发 x1 ￥30.00"))
        assertTrue(text, text.contains("现金：￥30.00"))
        assertTrue(text, text.contains("类型") && text.contains("项目"))
    }

    @Test
    fun withoutThePairedPrinterTheSearchFindsNothing() {
        pairedPrinter("别的设备")
        val ticket = ticket()
        ticket.tap(R.id.ticket_print_btn)
        val adapter = BluetoothAdapter.getDefaultAdapter()
        assertTrue(waitUntil { adapter.isDiscovering })
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(6))
        ticket.sendBroadcast(android.content.Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)) // the radio, when the search ends
        dialogSaying("没有搜索到蓝牙小票机，请确认是否开机，并重试！")
        assertEquals(0, PrinterSocket.bytes().size)
    }

    @Test
    fun aPairedPrinterIsChosenInSettingsAndPrintsTheTestSlip() {
        pairedPrinter("小票机A")
        val ticket = ticket()
        ticket.tap(R.id.ticket_printer_setting_btn)
        val settings = next(PrinterSettingActivity::class.java)
        settings.tap("选择蓝牙小票机")
        val pick = dialog() as AlertDialog
        pick.listView.performItemClick(pick.listView, 0, 0)
        pick.ok()
        assertEquals("小票机A", CApp.preferences.getString("printer", ""))
        settings.expect("小票机A")
        settings.tap("打印测试票据")
        assertTrue(printed().contains("我的小店"))
    }

    @Test
    fun autoPrintAsksToTurnBluetoothOnThenPrintsTheBillItIsGiven() {
        pairedPrinter("Printer001")
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false)
        ticket()
        val bid = server.bills().single()["bid"].asInt
        val auto = org.robolectric.Robolectric.buildActivity(com.dortabex.cashier.app.cashier.activity.AutoPrintActivity::class.java,
            android.content.Intent().putExtra("bid", "$bid")).setup().get()
        var ask: android.content.Intent? = null
        // the request to switch Bluetooth on, among the screens started for a result (others may come first)
        assertTrue(waitUntil { shadowOf(auto).nextStartedActivityForResult?.takeIf { it.intent.action == BluetoothAdapter.ACTION_REQUEST_ENABLE }?.also { ask = it.intent } != null })
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, ask!!.action)
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true) // the user says yes
        shadowOf(auto).receiveResult(ask, android.app.Activity.RESULT_OK, null)
        assertTrue(printed().contains("剪发 x1 ￥30.00"))
    }
}
