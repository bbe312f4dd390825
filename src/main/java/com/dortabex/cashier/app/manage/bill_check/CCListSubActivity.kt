/*
 * Shows the bills of one cashier for one pay type. onCreate reads the cashier, filter and pay type
 * item from the launching intent, and loadStocks posts that filter to the server and replaces
 * billList. setupUI then rebuilds every row from billList. Tapping a bill opens BillDetailActivity
 * through detailLauncher. When that screen returns the bill, matching entries are marked checked
 * and the rows are redrawn locally, without another request. The three extras must be read before
 * loadStocks, because both the request body and the header row use them.
 */
package com.dortabex.cashier.app.manage.bill_check

import android.content.Intent
import android.os.Bundle
import androidx.activity.result.contract.ActivityResultContracts
import com.dortabex.cashier.extension.registerForActivityResult
import com.dortabex.cashier.application.BaseActivity
import billing.BillListItem
import billcheck.Cashier
import billcheck.FilterParam
import billcheck.PayTypeItem
import com.kaopiz.kprogresshud.KProgressHUD
import com.dortabex.cashier.R
import com.dortabex.cashier.extension.ColorUtils
import com.dortabex.cashier.extension.DateFormatter
import com.dortabex.cashier.extension.MoneyFormat2
import rd.ApiJson
import rd.ApiRequest
import rd.DialogHelper
import ld.ActivityAccountSettingBinding
import kotlinx.serialization.builtins.ListSerializer
import od.BillItemView
import od.ItemAdapter
import od.SpacerItem
import model.UserRole
import session.AppSession

class CCListSubActivity : BaseActivity() {
    lateinit var binding: ActivityAccountSettingBinding
    /**
     * These defaults only hold until onCreate replaces them with the intent extras.
     */
    private var cashier = Cashier(0, "") // 收银员
    private var filterParam =
        FilterParam() // 筛选内容
    private var payTypeItem = PayTypeItem() // 支付方式

    private var billList = emptyList<BillListItem>()
    private val adapter = ItemAdapter()

    /**
     * The returned "item" extra carries the bill that was opened; any other result, or no data,
     * leaves the list as it is.
     */
    private val detailLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            // 更新列表
            val item = it.data?.getSerializableExtra("item")
            if (item is BillListItem) {
                // Matching is by id, so every entry with that id is marked, not just the first
                // one.
                billList.forEachIndexed { index, billListItem ->
                    if (billListItem.id == item.id) {
                        billList[index].checked = true
                    }
                }
                setupUI()
            }
        }

    private fun loadStocks() {
        // The HUD is dismissed before the null check, so it also closes when the request yields no
        // JSON.
        val hud = KProgressHUD(this).show()
        ApiRequest("analysis/cashier/stocks")
            .postJson(ApiJson.encode(FilterParam.serializer(), filterParam)) { json ->
                hud.dismiss()
                // A null response returns quietly and keeps the previously shown bills.
                json ?: return@postJson

                // If decoding fails, an error dialog is shown and billList and the rows keep their
                // old contents.
                runCatching {
                    billList = ApiJson.decode(ListSerializer(BillListItem.serializer()), json)
                    setupUI()
                }.onFailure {
                    DialogHelper.showError(it.localizedMessage)
                }
            }
    }

    private fun setupUI() {
        // Clearing first lets setupUI run again after each detail result without duplicating rows.
        adapter.clear()
        // The header takes its count from billList, but its amount from the passed-in payTypeItem,
        // so the two can disagree if the server list changed. For example, 3 bills loaded with an
        // item amount of 120 show "单数：3单" and the formatted 120. Only the start date is printed.
        adapter.add(
            SpacerItem(
                DateFormatter.format(filterParam.start) +
                        "\n操作员：${cashier.name}" +
                        "\n单数：${billList.size}单" +
                        "\n收银：${MoneyFormat2.format(payTypeItem.amount)}"
            ).height(88f).build()
        )

        for (item in billList) {
            adapter.add(
                BillItemView(item.title ?: "", MoneyFormat2.format(item.amount))
                    .icon(R.mipmap.icon_user, item.userName)
                    .onBind {
                        // 仅老板查看他人账单时显示核对状态
                        if (cashier.name != "老板"
                            && AppSession.current().user().roleId() == UserRole.Boss.id()
                        ) {
                            it.detailLabel().setText(if (item.checked) "" else "未核对")
                            it.detailLabel().setTextColor(ColorUtils.getColor(R.color.dangerColor))
                        }
                    }
                    .onClick {
                        // isCheckEnable is true only for an unchecked bill viewed by a Boss-role
                        // user, when the cashier name is not "老板". It mirrors the status-label
                        // condition in onBind.
                        val i = Intent(this, BillDetailActivity::class.java)
                            .putExtra("item", item)
                            .putExtra(
                                "isCheckEnable",
                                cashier.name != "老板"
                                        && !item.checked
                                        && AppSession.current().user().roleId() == UserRole.Boss.id()
                            )
                        detailLauncher.launch(i)
                    }
                    .build()
            )
        }

        adapter.add(SpacerItem(" ").height(66f).build())

        adapter.commit()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityAccountSettingBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // These casts throw if the caller omitted an extra or passed another type.
        cashier = intent.getSerializableExtra("cashier") as Cashier
        filterParam = intent.getSerializableExtra("param") as FilterParam
        payTypeItem = intent.getSerializableExtra("item") as PayTypeItem

        title = payTypeItem.name + " 账单"
        intent.putExtra("title", "收银账单")

        adapter.attach(binding.recycler)

        loadStocks()
    }
}
