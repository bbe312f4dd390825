/*
 * Loads a bill's print data and prints it when the screen opens. It also shows a small menu with a
 * printer-settings button and a back button. The printer field is shared by three paths: the
 * request callback creates it, the activity-result callback connects it, and onDestroy releases
 * it.
 */
package com.dortabex.cashier.app.cashier.activity

import android.app.Activity
import android.graphics.Typeface
import android.os.Bundle
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import com.kaopiz.kprogresshud.KProgressHUD
import com.dortabex.cashier.R
import com.dortabex.cashier.app.setting.activity.PrinterSettingActivity
import com.dortabex.cashier.extension.ColorUtils
import com.dortabex.cashier.extension.openActivity
import com.dortabex.cashier.extension.registerForActivityResult
import db.Printer
import core.shared.base.ui.list.HeaderRow
import eb.TitleRow
import com.dortabex.cashier.application.BaseActivity
import ld.ActivityAccountSettingBinding
import od.ButtonCell as ButtonItem
import od.ItemAdapter
import od.SpacerItem
import org.json.JSONObject
import rd.ApiRequest
import rd.DialogHelper

class AutoPrintActivity : BaseActivity() {
    private val adapter = ItemAdapter()
    private lateinit var binding: ActivityAccountSettingBinding

    private var printer: Printer? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityAccountSettingBinding.inflate(layoutInflater)
        setContentView(binding.root)
        adapter.attach(binding.recycler)
        buildMenu()
        fetchAutoPrintBill()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Null when the request failed before a Printer was created, in which case there is
        // nothing to release.
        printer?.release()
    }

    private fun fetchAutoPrintBill() {
        val hud = KProgressHUD.create(this).show()
        // The bill id comes from the "bid" extra; a missing extra is sent as an empty open_bid
        // rather than failing here.
        ApiRequest("bill/print")
            .addParam("open_bid", intent.getStringExtra("bid") ?: "")
            .get {
                hud.dismiss()
                // The response can arrive after the screen has closed. Returning here avoids
                // creating a Printer after onDestroy has already run, since that printer would
                // never be released.
                if (isDestroyed) return@get
                // A missing or malformed response makes JSONObject throw; runCatching catches it,
                // so nothing prints. A missing one was already reported by ApiRequest's alert; a
                // malformed one shows a toast.
                runCatching {
                    // The field is assigned before render, so if render throws, the printer is
                    // still released in onDestroy.
                    printer = Printer(this, resultLauncher)
                    printer?.render(JSONObject(it ?: ""))
                }.onFailure { _ ->
                    if (it != null) DialogHelper.showToast("打印失败")
                }
            }

    }

    // region Menu Construction

    private fun buildMenu() {
        // Clearing first means a repeat call rebuilds the list rather than appending duplicate
        // rows.
        adapter.clear()

        // Head
        adapter.add(HeaderRow().build())
        adapter.add(SpacerItem().height(28f).build())
        adapter.add(
            TitleRow("自动打印", "")
                .styler { holder, _ ->
                    with(holder.itemView.findViewById<TextView>(R.id.row_text)) {
                        background = null
                        setTextColor(ColorUtils.resolve(R.color.text))
                        textSize = 22f
                        typeface = Typeface.DEFAULT_BOLD
                    }
                }
                .build()
        )
        adapter.add(SpacerItem().height(65f).build())
        adapter.add(ButtonItem("设置").onClick { openPrinterSettings() }.build())

        adapter.add(SpacerItem().height(24f).build())

        adapter.add(ButtonItem("返回").onClick { goBack() }.build())
        adapter.add(SpacerItem(" ").height(66f).build())
        adapter.commit()
    }

    // endregion

    // region Navigation Helpers

    private fun openPrinterSettings() {
        openActivity(this, PrinterSettingActivity::class.java)
    }


    private fun goBack() {
        onBackPressed()
    }


    // endregion

    private val resultLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { oBt_result ->
        if (oBt_result.resultCode == Activity.RESULT_OK) {
            // The launcher is handed to Printer when it is created. An OK result connects the
            // printer, and a result arriving while printer is still null does nothing.
            printer?.connect()
        } else {
            DialogHelper.showToast("开启蓝牙被拒绝")

        }
    }
}
