/*
 * Settings screen for the Bluetooth receipt printer, driven by the list of Link rows in menuLinks.
 * Choosing a printer goes checkBluetooth, then enableBluetooth (which may ask the system to turn
 * Bluetooth on and resume in onActivityResult), then showPairedDevices; if nothing is paired, or
 * the user rejects the paired list, it asks for permissions and then scans for six seconds. The
 * chosen name is saved to ShopRepository.printerName and copied into the first row's detail. The
 * test-print row sends a mostly empty JSON receipt through a fresh BluetoothPrinter. onDestroy
 * stops any discovery, releases the printer and unregisters the broadcast receiver.
 */
package com.dortabex.cashier.app.setting.activity

import android.Manifest
import android.app.AlertDialog
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.support.v4.app.ActivityOptionsCompat
import android.widget.ListView
import app.ui.ids.ViewIds
import app.bluetooth.printer.BluetoothPrinter
import app.setting.printer.adapter.PrinterSettingAdapter
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.ToastUtils
import com.kaopiz.kprogresshud.KProgressHUD
import com.dortabex.cashier.R
import com.dortabex.cashier.app.ec.activity.EcActivity
import com.dortabex.cashier.app.shop.model.Link
import com.dortabex.cashier.application.BaseActivity
import com.fenbenor.data.ShopRepository
import com.fenbenor.extension.getColor2
import com.dortabex.cashier.utils.BroadcastHelper
import com.dortabex.cashier.utils.DialogUtils
import com.dortabex.cashier.utils.PermissionHelper
import org.json.JSONArray
import org.json.JSONObject

class PrinterSettingActivity : BaseActivity() {
    private val deviceAdapter = PrinterSettingAdapter(this)
    /**
     * The code passed with the enable-Bluetooth request; onActivityResult compares against it to
     * continue to the paired-device list.
     */
    private val requestEnableCode = 1
    /**
     * Stays null until the first test print, and is replaced on each later test print.
     */
    private var printer: BluetoothPrinter? = null

    /**
     * Rows with id -1, an empty title and no action sit between the action rows; the chooser row
     * must stay at index 0, because both selection dialogs write the printer name into
     * getLinks()[0].detail.
     */
    private val menuLinks: Array<Link<Any>> = arrayOf(
        Link(0, "选择蓝牙小票机", ShopRepository.printerName) { checkBluetooth() },
        Link(-1, "", null),
        Link(0, "打印测试票据", "点击打印") {
            printTestReceipt()
        },
        Link(-1, "", null),
        Link(0, "在淘宝上购买", "前往") { showDisclaimer() })

    fun getLinks() = menuLinks

    private fun checkBluetooth() {
        // A null default adapter means the device has no Bluetooth hardware, so the flow stops at
        // an alert.
        val mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
        if (mBluetoothAdapter == null) {
            // Device does not support Bluetooth
            DialogUtils.showAlert(this, "此设备不支持蓝牙")
        } else {
            enableBluetooth()
        }
    }


    /**
     * Location is requested alongside the Bluetooth permissions because Android returns no
     * discovery results without it; scanning starts only from the callback passed to
     * requestPermission.
     */
    private fun requestPermissions() {
        PermissionHelper.apply {
            setPermissions(
                    Manifest.permission.BLUETOOTH,
                    Manifest.permission.BLUETOOTH_ADMIN,
                    Manifest.permission.ACCESS_COARSE_LOCATION
            )
            requestPermission(this@PrinterSettingActivity, "搜索周边蓝牙设备需要手机的蓝牙与位置权限！") {
                scanForDevices()
            }
        }
    }

    private fun showPairedDevices() {
        val mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
        if (mBluetoothAdapter.bondedDevices.size > 0) {
            val pairedDevices = mBluetoothAdapter.bondedDevices.toList()
            // -1 means no item is preselected, so pressing the confirm button without picking a
            // device changes nothing.
            var selectedPosition = -1
            // The names are mapped in the same order as pairedDevices, so the chosen index i
            // points back to the matching device.
            AlertDialog.Builder(this).setSingleChoiceItems(pairedDevices.map {
                it.name
            }.toTypedArray(), selectedPosition) { _, i -> selectedPosition = i }
                    .setTitle("从已配对的设备中选择").setPositiveButton("确定") { _, _ ->
                        if (selectedPosition > -1) {
                            ShopRepository.printerName = pairedDevices[selectedPosition].name
                            getLinks()[0].detail = pairedDevices[selectedPosition].name
                            deviceAdapter.notifyDataSetChanged()
                        }
                    }.setNegativeButton("没有我要的打印机") { _, _ ->
                        requestPermissions()
                    }.show().getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(getColor2(R.color.okColor))
        } else {
            requestPermissions()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Any result other than RESULT_OK, whatever the request code, shows the toast saying that
        // turning on Bluetooth was refused.
        if (resultCode == RESULT_OK) {
            if (requestCode == requestEnableCode) {
                showPairedDevices()
            } else if (requestCode == 2) {
                printer?.connectToBondedDevice()
            }
        } else {
            ToastUtils.showShort("开启蓝牙被拒绝")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_printer_setting)
        title = "蓝牙小票打印机"
        intent.putExtra("title", title.toString())
        findViewById<ListView>(ViewIds.printer_setting_list).adapter = deviceAdapter
    }

    override fun onDestroy() {
        super.onDestroy()
        val mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
        // Discovery keeps running until it is cancelled, so a scan started by scanForDevices is
        // stopped if the user leaves within the six seconds.
        if (mBluetoothAdapter != null && mBluetoothAdapter.isDiscovering) {
            mBluetoothAdapter.cancelDiscovery()
        }
        printer?.release()

        BroadcastHelper.unregisterReceiver(this)
    }

    private fun scanForDevices() {
        // Collects the devices reported by ACTION_FOUND broadcasts during the scan; the contains
        // check drops repeat reports, since BluetoothDevice equality compares addresses.
        val devices = mutableListOf<BluetoothDevice>()
        val progress = KProgressHUD.create(this)
        progress.show()
        progress.setLabel("正在搜索")
        BroadcastHelper.registerReceiver(this, BluetoothDevice.ACTION_FOUND) {
            if (it != null) {
                val device = it.getParcelable<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE)
                if (device != null) {
                    LogUtils.d(device.name, device.type, device.bondState, device.address, device.bluetoothClass)
                    if (!devices.contains(device))
                        devices.add(device)
                }
            }
        }
        val mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
        mBluetoothAdapter.startDiscovery()
        // Stop the scan after six seconds and offer the devices found so far
        Handler().postDelayed({
            // The activity may have been closed during the wait; returning here keeps a dialog
            // from being shown on a destroyed activity.
            if (isDestroyed)
                return@postDelayed
            if (mBluetoothAdapter.isDiscovering) {
                mBluetoothAdapter.cancelDiscovery()
            }
            progress.dismiss()
            if (devices.size == 0)
                DialogUtils.showAlert(this, "没有搜索到蓝牙设备，建议您重新搜索或购买一台！")
            else {
                var selectedPosition = -1
                AlertDialog.Builder(this).setSingleChoiceItems(devices.map {
                    // Discovered devices may have no name, so the address is shown instead and the
                    // list stays aligned with devices.
                    it.name ?: it.address ?: ""
                }.toTypedArray(), selectedPosition) { _, i -> selectedPosition = i }
                        .setTitle("从搜索到的设备中选择").setPositiveButton("确定") { _, _ ->
                            if (selectedPosition > -1) {
                                // An unnamed device is saved as "~", since it has no name to
                                // store.
                                ShopRepository.printerName = devices[selectedPosition].name ?: "~"
                                getLinks()[0].detail = devices[selectedPosition].name ?: "~"
                                deviceAdapter.notifyDataSetChanged()
                            }
                        }.setNegativeButton("还是没有我要的打印机") { dialog, _ ->
                            dialog.dismiss()
                            DialogUtils.showAlert(this, "建议您重新搜索一次或新购买一台！")
                        }.show()
            }
        }, 6000)
    }

    /**
     * Bluetooth is present but may be off; if so, the system enable dialog is shown and the flow
     * continues in onActivityResult.
     */
    private fun enableBluetooth() {
        val mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter()

        if (!mBluetoothAdapter.isEnabled) {
            val enableBtIntent = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
            startActivityForResult(enableBtIntent, requestEnableCode)
        } else {
            showPairedDevices()
        }
    }

    private fun showDisclaimer() {
        AlertDialog.Builder(this).setTitle("免责声明").setMessage("打印机销售服务由淘宝店家提供。如在购买过程中遇到问题请咨询淘宝店客服或淘宝客服。")
                .setPositiveButton("知道了") { _, _ ->
                    startActivity(Intent(this, EcActivity::class.java), ActivityOptionsCompat.makeSceneTransitionAnimation(this).toBundle())
                }.show()
    }

    private fun printTestReceipt() {
        // The receipt has empty header, body and footer arrays, so only the shop name and phone
        // are filled; placeholder values are used when no shop is active.
        val json = JSONObject()
        json.put("shop_name", ShopRepository.activeShop?.shopName ?: "test")
        json.put("tel", ShopRepository.activeShop?.tel ?: "4000000000")
        json.put("header", JSONArray())
        json.put("body", JSONArray())
        json.put("footer", JSONArray())
        // The previous printer is released before a new one is created, so at most one
        // BluetoothPrinter is held at a time.
        printer?.release()
        printer = BluetoothPrinter(this)
        printer?.print(json)
    }
}
