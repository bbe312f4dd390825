/*
 * Prints a receipt, built from JSON, on a Bluetooth printer whose name equals
 * ShopRepository.printerName. print stores the receipt text in the shared fields and then calls
 * initAdapter. That either asks to enable Bluetooth, or connects to a bonded device with the
 * matching name, or asks for permissions and starts a discovery that the ACTION_FOUND receiver
 * ends at the first device with that name. pairOrConnect and the bond-state receiver create the
 * bond when needed, and each successful path ends in connectSocket, which writes control bytes
 * from escCommands and GB2312 text on a background thread. The receivers registered in init stay
 * active until release, and one progress HUD shows each stage.
 */
package app.bluetooth.printer

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import android.content.DialogInterface
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.ToastUtils
import com.fenbenor.data.ShopRepository
import com.fenbenor.extension.getColor2
import com.kaopiz.kprogresshud.KProgressHUD
import com.dortabex.cashier.R
import com.dortabex.cashier.utils.BroadcastHelper
import com.dortabex.cashier.utils.DialogUtils
import com.dortabex.cashier.utils.PermissionHelper
import com.dortabex.cashier.utils.ReceiptFormatter
import org.json.JSONObject
import java.io.OutputStream
import java.nio.charset.Charset
import java.util.LinkedList
import java.util.UUID

class BluetoothPrinter (private val activity: AppCompatActivity) {

    companion object {
    }

    /**
     * Set only by initAdapter; later methods dereference it with !!, so connectToBondedDevice and
     * discovery need print to have run initAdapter first.
     */
    private var adapter: BluetoothAdapter? = null
    /**
     * The chosen printer, set by the bonded-device lookup, the ACTION_FOUND receiver or the
     * bond-state receiver; the discovery-finished receiver reads null as "not found".
     */
    private var device: BluetoothDevice? = null
    private var socket: BluetoothSocket? = null

    /**
     * Passed to createRfcommSocketToServiceRecord to open the socket in connectSocket.
     */
    private val sppUuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")

    private val progressHud = KProgressHUD(activity)

    /**
     * shopName, tel and receipt are written by buildReceipt on the main thread and read later by
     * the worker thread in connectSocket.
     */
    private var shopName = ""
    private var tel = ""
    private var receipt = ""
    /**
     * Indexed by position through writeInit and writeCommand; connectSocket uses only indices 0,
     * 5, 15 and 17.
     */
    private val escCommands = arrayOf(
            byteArrayOf(0x1B, 0x40),
            byteArrayOf(0x1B, 0x4D, 0x00), // 1B 4D 00 字体 A（12×24）
            byteArrayOf(0x1B, 0x4D, 0x01), // 1B 4D 01 字体 B（9×17）
            byteArrayOf(0x1D, 0x21, 0x00), // 1D 21 00 正常
            byteArrayOf(0x1D, 0x21, 0x02), // 1D 21 02 加高
            byteArrayOf(0x1D, 0x21, 0x11), // 1D 21 11 双倍大小
            byteArrayOf(0x1B, 0x45, 0x00), // 1B 45 00 取消粗体
            byteArrayOf(0x1B, 0x45, 0x01), // 1B 45 01 设置粗体
            byteArrayOf(0x1B, 0x7B, 0x00), // 1B 7B 00 取消倒置打印
            byteArrayOf(0x1B, 0x7B, 0x01), // 1B 7B 01 设置倒置打印
            byteArrayOf(0x1D, 0x42, 0x00), // GS B 取消黑白反显
            byteArrayOf(0x1D, 0x42, 0x01), // GS B 设置黑白反显
            byteArrayOf(0x1B, 0x56, 0x00), // 1B 56 00 取消顺时针旋转90°
            byteArrayOf(0x1B, 0x56, 0x01), // 1B 56 01 设置顺时针旋转90°
            byteArrayOf(0x1B, 0x61, 0x00), // 1B 61 00 左
            byteArrayOf(0x1B, 0x61, 0x01), // 1B 61 01 中
            byteArrayOf(0x1B, 0x61, 0x02), // 1B 61 02 右
            byteArrayOf(0x1B, 0x69), // 1B 69 切刀
            byteArrayOf(0x1B, 0x2D, 0x00), // 1B 2D 00 取消下划线
            byteArrayOf(0x1B, 0x2D, 0x01), // 1B 2D 01 下划线（1点）
            byteArrayOf(0x1B, 0x2D, 0x02), // 1B 2D 02 下划线（2点）
            byteArrayOf(0x1B, 0x32), // 1B 32
            byteArrayOf(0x1B, 0x33, 0x02) // 1B 33 02 设置行间距
    )

    init {
        /// 接收扫描到的蓝牙设备
        BroadcastHelper.instance.registerReceiver(activity, BluetoothDevice.ACTION_FOUND) { bundle ->
            if (bundle == null) return@registerReceiver

            val dev = bundle.getParcelable<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE)
            LogUtils.d(dev)
            // The printer is matched by exact name, and discovery is cancelled on the first match
            // so that later results are ignored.
            if (dev?.name == ShopRepository.printerName) {
                adapter!!.cancelDiscovery()
                device = dev
                pairOrConnect()
            }
        }

        /// 扫描完成
        BroadcastHelper.instance.registerReceiver(activity, BluetoothAdapter.ACTION_DISCOVERY_FINISHED) { _ ->
            LogUtils.d("ACTION_DISCOVERY_FINISHED", device)
            // A null device means no name matched during the scan, including a scan cut short by
            // the 6-second cancel in startDiscovery.
            if (device == null) {
                progressHud.dismiss()
                DialogUtils.showAlert(activity, "没有搜索到蓝牙小票机，请确认是否开机，并重试！")
            }
        }

        /// 配对状态变化
        BroadcastHelper.instance.registerReceiver(activity, BluetoothDevice.ACTION_BOND_STATE_CHANGED) { bundle ->
            LogUtils.d(bundle)
            if (bundle == null) return@registerReceiver

            val dev = bundle.getParcelable<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE)
            // BOND_BONDED goes straight to connecting and BOND_NONE offers a retry; the
            // intermediate BOND_BONDING state is ignored.
            if (dev != null && dev.bondState == BluetoothDevice.BOND_BONDED) {
                device = dev
                connectSocket()
            } else if (dev != null && dev.bondState == BluetoothDevice.BOND_NONE) {
                val builder = AlertDialog.Builder(activity)
                builder.setTitle("匹配失败")
                builder.setMessage("新设备初始PIN码通常是：0000\n要不要再匹配一次？")
                builder.setNegativeButton("取消") { _, _ -> progressHud.dismiss() }
                // A retry calls createBond again on the same device, so its result comes back
                // through this same receiver.
                builder.setPositiveButton("再试一次", RetryBondListener(dev))
                val dialog = builder.show()
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(getColor2(R.color.okColor))
                dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(getColor2(R.color.muted))
            }
        }

        // These labels are preset for the discovery stage; later stages change only the main
        // label.
        progressHud.setLabel("正在搜索")
        progressHud.setDetailsLabel("小票机：" + ShopRepository.printerName)
        progressHud.setCancellable(false)
    }

    /**
     * Errors thrown while building the receipt, such as a missing shop address or a bad header
     * entry, show a dialog with the exception message; connection errors happen on the worker
     * thread and are handled there.
     */
    fun print (data: JSONObject) {
        try {
            buildReceipt(data)

            initAdapter()

        } catch (e: Exception) {
            e.printStackTrace()

            val builder = AlertDialog.Builder(activity)
            builder.setTitle("票据数据解析失败")
            builder.setMessage(e.message)
            builder.setPositiveButton("关闭", null)
            builder.show()
        }
    }

    /**
     * Uses the first bonded device whose name matches; with none, it falls back to permission
     * checks and discovery.
     */
    fun connectToBondedDevice() {
        val devices = adapter!!.bondedDevices.filter { dev ->
            dev.name == ShopRepository.printerName
        }

        if (devices.isEmpty()) {
            requestPermissions()
        } else {
            device = devices[0]
            connectSocket()
        }
    }

    private fun writeInit (ostream: OutputStream) {
        ostream.write(escCommands[0])
    }

    /**
     * which is a position in escCommands; an index out of range throws, and connectSocket catches
     * that.
     */
    private fun writeCommand (ostream: OutputStream, which: Int) {
        ostream.write(escCommands[which])
    }

    /**
     * Unregisters the receivers, stops any running scan and closes the socket only while it is
     * connected.
     */
    fun release () {
        BroadcastHelper.instance.unregisterReceiver(activity)
        if (adapter != null && adapter!!.isDiscovering) adapter!!.cancelDiscovery()
        if (socket != null && socket!!.isConnected) {
            try {
                socket!!.close()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * For example, header ["单号:123"] becomes the pair 单号→123, and the body strings become one list
     * under an empty key.
     */
    private fun buildReceipt (json: JSONObject) {
        shopName = json.optString("shop_name", "-")
        tel = json.optString("tel", "-")

        val title = LinkedHashMap<String, String>()
        val jTitle = json.optJSONArray("header")
        for (i in 0 until jTitle.length()) {
            // Trailing empty pieces are dropped, so "a:b:c" keeps a→b, while "a:" leaves one
            // piece, makes pair[1] throw and sends print to its error dialog.
            val pair = jTitle.optString(i).split(":".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
            title[pair[0]] = pair[1]
        }

        receipt = "\n" + ReceiptFormatter.instance.formatPairs(title) + "_____________________________\n"

        val body = json.optJSONArray("body")
        if (body != null) {
            val listTitle = LinkedList<String>()
            for (i in 0 until body.length()) {
                listTitle.add(body.optString(i))
            }

            val map = LinkedHashMap<String, LinkedList<String>>()
            map[""] = listTitle
            receipt += ReceiptFormatter.instance.formatLists(map)

            receipt += "_____________________________\n"
        }

        val fot = json.optJSONArray("footer")
        if (fot != null) {
            for (i in 0 until fot.length()) {
                receipt += fot.optString(i) + "\n"
            }
        }

        receipt += "\n签字：______________________\n"
        // activeShop!! throws when no shop is active, and print catches that.
        receipt += "地址：" + ShopRepository.activeShop!!.addr + "\n\n"
    }

    /**
     * Bonding starts only after the user taps the acknowledgement, and its outcome arrives through
     * the bond-state receiver.
     */
    private fun pairOrConnect () {
        if (device!!.bondState != BluetoothDevice.BOND_BONDED) {
            progressHud.setLabel("正在配对")

            val builder = AlertDialog.Builder(activity)
            builder.setTitle("提示")
            builder.setMessage("初次使用前需要配对，新设备初始PIN码通常是：0000")
            builder.setPositiveButton("知道了") { _, _ ->
                device!!.createBond()
            }
            builder.show()
        } else {
            connectSocket()
        }
    }

    private fun connectSocket () {
        // The bonded-device path skips startDiscovery, so the HUD may not be showing yet.
        if (!progressHud.isShowing) progressHud.show()
        progressHud.setLabel("正在连接")

        // connect blocks, so all I/O runs on a new thread, and HUD changes are posted back to the
        // main looper.
        Thread {
            try {
                // If device is null, socket stays null, connect is skipped, and socket!! throws
                // into the catch path.
                socket = device?.createRfcommSocketToServiceRecord(sppUuid)
                // 连接
                socket?.connect()

                val ostream = socket!!.outputStream
                Handler(Looper.getMainLooper()).post {
                    progressHud.setLabel("正在发送指令")
                }

                // 初始化
                writeInit(ostream)

                // 双倍大小
                writeCommand(ostream, 5);
                // 居中
                writeCommand(ostream, 15)

                // 打印标题
                var ticket = "\n" + shopName + "\n"
                // All text is encoded as GB2312 so that the Chinese characters reach the printer
                // as bytes.
                ostream.write(ticket.toByteArray(Charset.forName("GB2312")))

                // 恢复常规
                writeCommand(ostream, 0)

                ostream.flush()
                // Each line is flushed on its own; because receipt ends with "\n\n", the split
                // gives two trailing empty strings, and each prints as a blank line.
                for (line in receipt.split("\n")) {
                    ostream.write((line + "\n").toByteArray(Charset.forName("GB2312")))
                    ostream.flush()
                }

                // 恢复常规
                writeCommand(ostream, 0)

                // 居中
                writeCommand(ostream, 15)

                // The four newlines feed paper past the hotline line before the cut commands.
                ticket = "美丽热线：" + tel + "\n\n\n\n"
                ostream.write(ticket.toByteArray(Charset.forName("GB2312")))

                // 恢复常规
                writeCommand(ostream, 0)

                // 切刀
                writeCommand(ostream, 17)
                writeCommand(ostream, 17)
                writeCommand(ostream, 17)

                ostream.flush()

                // The socket is closed after every print, so each print opens a new one.
                socket?.close()

                // 完成
                Handler(Looper.getMainLooper()).post {
                    progressHud.dismiss()

                    DialogUtils.showSuccessHud(activity)
                }
            } catch (ex: Exception) {
                ex.printStackTrace()

                Handler(Looper.getMainLooper()).post {
                    progressHud.dismiss()

                    ToastUtils.showShort("连接小票机失败")
                }
                // The socket is closed after any failure, whether in connect or in a write.
                try { socket?.close() } catch (ex2: Exception) { ex2.printStackTrace() }
            }
        }.start()
    }

    /// 扫描周边的蓝牙打印设备
    private fun requestPermissions () {
        // Discovery starts only in the granted callback, and location permission is requested
        // together with the two Bluetooth permissions.
        PermissionHelper.instance.setPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.ACCESS_COARSE_LOCATION)
        PermissionHelper.instance.requestPermission(activity, "搜索周边蓝牙设备需要手机的蓝牙与位置权限！") {
            startDiscovery()
        }
    }

    private fun initAdapter () {
        val bluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
        adapter = bluetoothAdapter
        if (adapter == null) {
            DialogUtils.showAlert(activity, "此设备不支持蓝牙")
        } else {
            if (!adapter!!.isEnabled) {
                val intent = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
                // Request code 2; in this branch print ends without connecting.
                activity.startActivityForResult(intent, 2)
            } else {
                connectToBondedDevice()
            }
        }
    }

    private fun startDiscovery () {
        adapter!!.startDiscovery()

        progressHud.show()

        // 6秒
        val handler = Handler()
        handler.postDelayed({
            if (adapter!!.isDiscovering) adapter!!.cancelDiscovery()
        }, (6 * 1000).toLong())
    }
}
