/*
 * Shows a settings screen with two switches that control automatic voucher issuing after invoicing
 * and after WeChat payment, backed by a GET and a POST on the same endpoint. onCreate attaches the
 * adapter, starts loadSetting, then builds the items straight away from the all-false default
 * Setting. When the GET returns, the decoded Setting replaces it and the list is rebuilt and
 * refreshed. Each switch listener disables its switch and posts one key through saveSetting; the
 * callback writes the result into setting and enables the switch again.
 */
package com.dortabex.cashier.app.mall.issue.vouchers

import android.os.Bundle
import android.view.View
import android.widget.Toast
import widgets.ListItemBuilder
import com.kaopiz.kprogresshud.KProgressHUD
import com.dortabex.cashier.R
import com.dortabex.cashier.application.BaseActivity
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import ld.ActivityAccountSettingBinding
import od.EmptyItem
import od.ItemAdapter
import od.SpacerItem
import org.json.JSONObject
import rd.ApiJson
import rd.ApiRequest

class IssueVoucherSettingActivity : BaseActivity() {
    @Serializable
    data class Setting(
        @SerialName("on_cashier") var onCashier: Boolean,
        @SerialName("on_pay") var onPay: Boolean
    )

    private lateinit var binding: ActivityAccountSettingBinding
    private val adapter: ItemAdapter = ItemAdapter()
    /**
     * Holds the state that buildItems reads, so the switches show it only when the items are
     * rebuilt.
     */
    private var setting: Setting = Setting(false, false)

    private fun loadSetting() {
        // The progress indicator is dismissed first in the callback, so it closes on both success
        // and failure.
        val hud = KProgressHUD(this@IssueVoucherSettingActivity).show()
        ApiRequest("mall/issue/voucher/setting").get { body ->
            hud.dismiss()
            runCatching {
                // A null body is replaced before decoding. Any decoding error goes to onFailure
                // and shows the toast, and setting keeps its previous value because the assignment
                // never runs.
                setting = ApiJson.decodeFromString(Setting.serializer(), body ?: "")
                buildItems()
                adapter.refresh()
            }.onFailure {
                Toast.makeText(this@IssueVoucherSettingActivity, "加载设置失败", Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun buildItems() {
        // Clearing first lets loadSetting call this again without duplicating rows.
        adapter.clear()
        adapter.add(
            EmptyItem("自动发券设置", "设置自动发券场景")
                .configure {
                    it.icon().visibility = View.VISIBLE
                    it.icon().setImageResource(R.mipmap.share2)
                }
                .build()
        )
        adapter.add(SpacerItem().build())
        adapter.add(ListItemBuilder()
            .configure {
                it.title().text = "开票后自动发券"
                it.switchView().text = "关闭"
                // The old listener is removed before isChecked is set, because setting isChecked
                // would otherwise fire it and post a save.
                it.switchView().setOnCheckedChangeListener(null)
                if (setting.onCashier) {
                    it.switchView().isChecked = true
                    it.switchView().text = "开启"
                }
                it.switchView().setOnCheckedChangeListener { v, isChecked ->
                    // Ignore changes while a save request is still pending
                    if (!v.isEnabled) return@setOnCheckedChangeListener
                    v.isEnabled = false
                    saveSetting("on_cashier", isChecked) { ok ->
                        setting.onCashier = if (ok) {
                            v.isChecked = isChecked
                            v.text = if (isChecked) "开启" else "关闭"
                            isChecked
                        } else {
                            // On failure the stored value and the switch go back to the opposite
                            // of the requested state, i.e. what the server still holds.
                            v.isChecked = !isChecked
                            !isChecked
                        }
                        // The switch is enabled only after isChecked has been set. Setting it
                        // above fires this listener again, and that call returns early because the
                        // switch is still disabled.
                        v.isEnabled = true
                    }
                }
            }
            .build())
        adapter.add(
            ListItemBuilder()
                .configure {
                    it.title().text = "微信收款后发券"
                    it.switchView().text = "关闭"
                    it.switchView().setOnCheckedChangeListener(null)
                    if (setting.onPay) {
                        it.switchView().isChecked = true
                        it.switchView().text = "开启"
                    }
                    it.switchView().setOnCheckedChangeListener { v, isChecked ->
                        if (!v.isEnabled) return@setOnCheckedChangeListener
                        v.isEnabled = false
                        saveSetting("on_pay", isChecked) { ok ->
                            setting.onPay = if (ok) {
                                v.isChecked = isChecked
                                v.text = if (isChecked) "开启" else "关闭"
                                isChecked
                            } else {
                                // Same as the on_cashier branch, but the label text is left
                                // unchanged on failure here.
                                v.isChecked = !isChecked
                                !isChecked
                            }
                            v.isEnabled = true
                        }
                    }
                }
                .build()
        )
    }

    private fun saveSetting(key: String, value: Boolean, completion: (Boolean) -> Unit) {
        val hud = KProgressHUD(this@IssueVoucherSettingActivity).show()
        val jsonObject = JSONObject()
        // The body carries only the changed key, for example {"on_pay":true}, not the whole
        // Setting.
        jsonObject.put(key, value)
        ApiRequest("mall/issue/voucher/setting").post(jsonObject.toString()) { body ->
            hud.dismiss()
            // Any non-null body counts as success, whatever its content.
            completion(body != null)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityAccountSettingBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setTitle("")
        intent.putExtra("title", "自动发券设置")
        adapter.attach(binding.recycler)

        loadSetting()
        // This runs before the GET returns, so both switches first show as off, from the default
        // Setting.
        buildItems()
    }
}
