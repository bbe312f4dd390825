/*
 * Shows the bills behind one cashier's card-consumption entry and lets a boss-role user open each
 * one and mark it checked. onCreate reads the cashier, filter and expend-item extras, binds the
 * adapter, then loadBills posts the filter to the server. On success the list replaces bills and
 * updateUI rebuilds the whole adapter from it. When the detail screen returns an "item" extra, the
 * matching bill's checked flag is set and the list is rebuilt.
 */
package com.dortabex.cashier.app.manage.bill_check

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.activity.result.ActivityResultCallback
import androidx.activity.result.contract.ActivityResultContracts
import com.dortabex.cashier.extension.registerForActivityResult
import com.blankj.utilcode.util.LogUtils
import com.kaopiz.kprogresshud.KProgressHUD
import com.dortabex.cashier.R
import com.dortabex.cashier.extension.ColorUtils
import com.dortabex.cashier.extension.DateFormatter
import com.dortabex.cashier.extension.MoneyFormat2
import com.dortabex.cashier.application.BaseActivity
import kotlinx.serialization.builtins.ListSerializer
import ld.ActivityAccountSettingBinding
import od.BillItemView
import od.ItemAdapter
import od.SpacerItem
import rd.ApiJson
import rd.ApiRequest
import session.AppSession
import billing.BillListItem
import billcheck.Cashier
import billcheck.ExpendItem
import billcheck.FilterParam
import card.CardType
import model.UserRole

class EDCCListSubActivity : BaseActivity() {

    private lateinit var binding: ActivityAccountSettingBinding

    //携带参数
    private var cashier = Cashier(0, "") //收银员
    private var filterParam = FilterParam() //筛选参数
    private var expendItem = ExpendItem()

    private var bills: List<BillListItem> = listOf()

    private val adapter = ItemAdapter()

    // Marks the bill returned from the detail screen as checked
    private val getResult =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult(),
            ActivityResultCallback {
                // A result without data, or without a serializable "item" extra, is ignored.
                val data = it.data?.getSerializableExtra("item") ?: return@ActivityResultCallback
                if (data is BillListItem) {
                    // Matches by id, so every entry with that id is flagged; the list itself is
                    // not replaced.
                    bills.forEachIndexed { index, i ->
                        if (i.id == data.id) {
                            bills[index].checked = true
                        }
                    }
                    updateUI()
                }
            })

    private fun updateUI() {
        adapter.clear()
        // The header line shows the date, the operator, the bill count, then either the consumed
        // amount when isAmount is true, or a count whose unit depends on whether type equals
        // CardType.Redeem.value.
        val headerInfo =
            DateFormatter.format(filterParam.date) + "\n操作员：" + cashier.name + "\n单数：" + bills.size + "单\n" + (if (expendItem.isAmount) "耗卡：" + MoneyFormat2.format(
                expendItem.amount
            ) else (if (expendItem.type == CardType.Redeem.value) "个" else "次") + "数：" + expendItem.count)
        adapter.add(SpacerItem(headerInfo).height(88f).build())
        bills.forEach { bill ->
            adapter.add(
                BillItemView(bill.title ?: "", MoneyFormat2.format(bill.amount)).icon(
                    R.mipmap.icon_user, bill.userName
                ).onBind {
                    // The unchecked marker is only set when the current user has the Boss role and
                    // the cashier name is not "老板"; otherwise statusText is left as the view bound
                    // it.
                    if (cashier.name == "老板" || AppSession.current().user.role != UserRole.Boss.value) return@onBind
                    it.statusText.text = if (bill.checked) "" else "未核对"
                    it.statusText.setTextColor(ColorUtils.getColor(R.color.dangerColor))
                }.onClick {
                    openDetail(bill, binding.recycler)
                }.build()
            )
        }
        adapter.add(SpacerItem(" ").height(66f).build())
        adapter.commit()
    }

    private fun openDetail(it: BillListItem, v: View) {
        // isCheckEnable uses the same role and cashier test as the row marker, plus the bill not
        // yet being checked, so checking is only offered for bills shown as unchecked.
        getResult.launch(
            Intent(
                this, BillDetailActivity::class.java
            ).putExtra("item", it).putExtra(
                "isCheckEnable",
                (cashier.name != "老板") && (!it.checked) && (AppSession.current().user.role == UserRole.Boss.value)
            )
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityAccountSettingBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // These casts throw if an extra is missing or of another type, so the caller must pass all
        // three.
        cashier = intent.getSerializableExtra("cashier") as Cashier
        filterParam = intent.getSerializableExtra("param") as FilterParam
        expendItem = intent.getSerializableExtra("item") as ExpendItem
        title = expendItem.name + " 账单"
        intent.putExtra("title", "耗卡账单")
        // The adapter is bound before loading, so the commit in updateUI has a recycler to fill.
        adapter.bind(binding.recycler)
        loadBills()
    }

    private fun loadBills() {
        val hud = KProgressHUD(this).show()
        LogUtils.i(ApiJson.encode(FilterParam.serializer(), filterParam))
        ApiRequest("analysis/cashier/expend/debit_card/stocks").post(ApiJson.encode(
            FilterParam.serializer(), filterParam
        )) {
            // The HUD is dismissed before parsing, so it closes even when decoding fails.
            hud.dismiss()
            // Any decode or UI exception is swallowed, leaving the previous bills and screen;
            // until a first success the list stays empty.
            runCatching {
                bills = ApiJson.decode(ListSerializer(BillListItem.serializer()), it ?: "")
                LogUtils.i(bills)
                updateUI()
            }
        }
    }
}
