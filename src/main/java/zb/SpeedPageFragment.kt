package zb

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import base.BaseFragment
import card.CardType
import com.dortabex.cashier.extension.setEnabledStyle
import com.fenbenor.extension.toISOString
import com.dortabex.cashier.extension.toMoneyString
import com.kaopiz.kprogresshud.KProgressHUD
import kd.SessionManager
import ld.ImportMemberBalanceBinding
import od.BalanceItemRow
import od.ItemAdapter
import od.SpacerItem
import org.json.JSONObject
import rd.ApiRequest
import rd.DialogHelper
import rd.LocalDataSync
import java.util.Calendar

/**
 * One tab of the simplified balance import (ImportMemberBalanceSpeedActivity): what the current
 * checkout's member still holds on a card of one type, typed in and imported as a member card
 * (POST member_pocket, as BalanceAddActivity does). A stored-value card takes its name and money
 * balance, a counting card its project name and remaining count; both take the months it stays valid.
 */
class SpeedPageFragment : BaseFragment() {
    private var type = CardType.DiscountCard
    private var name = ""
    private var balance = 0.0
    private var months = 12
    private val adapter = ItemAdapter()

    fun setCardType(type: CardType) {
        this.type = type
        title = type.label
    }

    private val counting get() = type == CardType.CountingCard

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(com.dortabex.cashier.R.layout.import_member_balance, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val binding = ImportMemberBalanceBinding.bind(view)
        adapter.attachTo(binding.recyclerButtonRecycler)
        binding.recyclerButtonButton.apply {
            setEnabledStyle(true)
            text = "导入"
            setOnClickListener { submit() }
        }
        rebuild()
    }

    private fun rebuild() {
        val nameTitle = if (counting) "项目名称" else "卡名称"
        adapter.clear()
        adapter.add(SpacerItem().build())
        adapter.add(BalanceItemRow(nameTitle, name.ifBlank { "填写" }).onClick {
            DialogHelper.promptText(requireActivity(), nameTitle, "1~10个字之间") {
                if (it.length in 1..10) name = it else DialogHelper.alert(requireActivity(), "${nameTitle}字数越界")
                rebuild()
            }
        }.build())
        val balanceTitle = if (counting) "剩余次数" else "卡内余额"
        val balanceText = if (balance <= 0) "填写" else if (counting) "${balance.toInt()}次" else balance.toMoneyString()
        adapter.add(BalanceItemRow(balanceTitle, balanceText).onClick {
            DialogHelper.promptNumber(requireActivity(), balanceTitle, if (counting) "1~999之间" else "填写金额") {
                if (it > 0 && (!counting || it < 1000)) balance = it else DialogHelper.alert(requireActivity(), "${balanceTitle}不正确")
                rebuild()
            }
        }.build())
        adapter.add(BalanceItemRow("有效期", "${months}个月").onClick {
            DialogHelper.promptNumber(requireActivity(), "填写有效期月数", "1～120之间") {
                if (it.toInt() in 1..120) months = it.toInt() else DialogHelper.alert(requireActivity(), "有效期不正确")
                rebuild()
            }
        }.build())
        adapter.add(SpacerItem(" ").height(66f).build())
        adapter.refresh()
    }

    private fun submit() {
        val checkout = SessionManager.current() ?: return
        val member = checkout.member() ?: return
        if (name.isBlank() || balance <= 0) {
            DialogHelper.toast(if (name.isBlank()) "名称未填写" else "结余未填写")
            return
        }
        val expiry = Calendar.getInstance().apply { add(Calendar.MONTH, months) }.time
        val values = mutableMapOf<String, Any>(
            "sid" to checkout.shopId(), "uid" to member.uid, "bid" to 0, "card_name" to name,
            "sell_type_id" to type.code, "unit_price" to 0, "expire_at" to expiry.toISOString()
        )
        if (counting) {
            values["frequency"] = balance.toInt()
            values["frequency_balance"] = balance.toInt()
        } else values["money_balance"] = balance
        val activity = requireActivity()
        val hud = KProgressHUD.create(activity).show()
        ApiRequest("member_pocket").post(JSONObject(values as Map<*, *>).toString()) {
            hud.dismiss()
            if (it == null) return@post
            LocalDataSync.sync()
            DialogHelper.showSuccess(activity, "导入成功") { activity.onBackPressed() }
        }
    }
}
