package com.dortabex.cashier.host

import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import android.content.Intent
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothDevice
import java.io.ByteArrayOutputStream
import java.io.PipedOutputStream
import java.nio.charset.Charset
import java.util.UUID

/**
 * The phone's Bluetooth and its paired receipt printer, a plain stand-in played by the host (AppHost); not app code, not a test.
 * Bluetooth starts off; when the app asks to switch it on (ACTION_REQUEST_ENABLE) the user answers yes: it is on, and
 * RESULT_OK goes back to the screen that asked. The printer "Printer001" is paired; it takes what the app writes to its
 * Bluetooth (RFCOMM) socket and, when the app closes the socket, prints the receipt as text on the host's output: the
 * bytes decoded as the printer does (GB2312), its ESC/POS commands dropped, the paper cut shown as a line.
 */
class ReceiptPrinter {
    private val adapter = BluetoothAdapter.getDefaultAdapter()
    private val device: BluetoothDevice = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55")
    /** What reaches the printer over the socket. */
    private val paper = object : PipedOutputStream() {
        val bytes = ByteArrayOutputStream()
        override fun write(b: Int) = synchronized(bytes) { bytes.write(b) }
        override fun write(b: ByteArray, off: Int, len: Int) = synchronized(bytes) { bytes.write(b, off, len) }
    }
    private lateinit var socket: BluetoothSocket

    init {
        shadowOf(adapter).setEnabled(false)
        shadowOf(device).setName(NAME)
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED)
        shadowOf(adapter).setBondedDevices(setOf(device))
        load()
    }

    /** A fresh socket for the next connection (Robolectric hands every device the same one), writing onto the paper. */
    private fun load() {
        ShadowBluetoothDevice.reset()
        socket = device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"))
        shadowOf(socket).setOutputStream(paper)
    }

    /** The user answers the app's request to switch Bluetooth on with yes; false when the intent is no such request. */
    fun answer(by: Activity?, intent: Intent): Boolean {
        if (intent.action != BluetoothAdapter.ACTION_REQUEST_ENABLE) return false
        shadowOf(adapter).setEnabled(true)
        println("(the phone asks to switch Bluetooth on: the user allows it)")
        by?.let { shadowOf(it).receiveResult(intent, Activity.RESULT_OK, null) }
        return true
    }

    /** Once the app has written to the printer and closed the socket, the receipt comes out. */
    fun poll() {
        val sent = synchronized(paper.bytes) { if (socket.isConnected || paper.bytes.size() == 0) return else paper.bytes.toByteArray().also { paper.bytes.reset() } }
        load()
        val text = ByteArrayOutputStream()
        var i = 0
        while (i < sent.size) {
            val b = sent[i].toInt()
            when {
                // ESC @, ESC i (cut), ESC 2 take no argument; the other ESC and GS commands the app sends take one byte
                b == 0x1B && sent.getOrNull(i + 1)?.toInt() == 0x69 -> { if (!text.toString().endsWith(CUT)) text.write(CUT.toByteArray()); i += 2 }
                b == 0x1B -> i += if (sent.getOrNull(i + 1)?.toInt() in listOf(0x40, 0x32)) 2 else 3
                b == 0x1D -> i += 3
                else -> { text.write(b); i++ }
            }
        }
        println("(receipt printer $NAME prints:)")
        String(text.toByteArray(), Charset.forName("GB2312")).trimEnd('\n').lines().forEach { println("  | $it") }
    }

    companion object {
        const val NAME = "Printer001"
        const val CUT = "\n------------ (cut) ------------\n"
    }
}
