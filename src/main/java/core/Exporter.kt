package core

import android.app.Activity
import com.blankj.utilcode.util.ToastUtils
import com.dortabex.cashier.app.shop.model.ShopCate
import com.dortabex.cashier.application.CApp
import com.dortabex.cashier.data.MemberData
import com.dortabex.cashier.utils.WeChatHelper
import com.fenbenor.data.ShopRepository
import com.fenbenor.extension.format
import com.fenbenor.extension.toMoneyNumberString
import java.math.BigDecimal
import java.util.Calendar
import java.util.Date

/**
 * Shares the current shop's figures from the local database as text to a WeChat chat: the members' balances
 * (what each member's cards hold, and what they owe), and this month's performance and commission of each
 * employee.
 */
object Exporter {
    fun shareMemberBalance(activity: Activity) {
        val shop = ShopRepository.activeShop ?: return
        val lines = mutableListOf("【${shop.shopName}】会员结余 ${Date().format("yyyy-MM-dd")}")
        var total = BigDecimal.ZERO
        for (member in CApp.db().memberDao().findUsers(shop.sid, "")) {
            val held = MemberData.ofMember(member.uid).map { card ->
                when (card.type()) {
                    ShopCate.CountingCard.raw -> "${card.name} 剩余${card.remaining}次"
                    ShopCate.IntegralCard.raw -> "${card.name} 积分${card.points}"
                    ShopCate.TimeCard.raw, ShopCate.PrerogativeCard.raw -> "${card.name} 至${card.expireDate.format("yyyy-MM-dd")}"
                    else -> "${card.name} 余额${card.balance.toMoneyNumberString()}".also { total += card.balance }
                }
            }.toMutableList()
            val owed = member.arrears ?: BigDecimal.ZERO
            if (owed.signum() > 0) held += "欠款${owed.toMoneyNumberString()}"
            if (held.isEmpty()) continue
            lines += "${member.realName.ifBlank { member.nickname }} ${member.phoneNumber}：${held.joinToString("，")}"
        }
        lines += "储值余额合计：${total.toMoneyNumberString()}"
        share(lines)
    }

    fun shareStaffPerformance(activity: Activity) {
        val shop = ShopRepository.activeShop ?: return
        val now = Date()
        val from = Calendar.getInstance().apply {
            set(Calendar.DAY_OF_MONTH, 1)
            set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
        }.time
        val lines = mutableListOf("【${shop.shopName}】员工业绩与提成 ${from.format("yyyy-MM-dd")} 至 ${now.format("yyyy-MM-dd")}")
        for (staff in CApp.db().userDao().listUsersByRole(shop.sid)) {
            val rows = CApp.db().billPerformanceDao().listByEmployee(shop.sid, staff.uid, from, Date(now.time + 1000))
            val performance = rows.fold(BigDecimal.ZERO) { sum, it -> sum + (it.performance ?: BigDecimal.ZERO) }
            val commission = rows.fold(BigDecimal.ZERO) { sum, it -> sum + (it.commission ?: BigDecimal.ZERO) }
            lines += "${staff.realName.ifBlank { staff.nickname }}：业绩${performance.toMoneyNumberString()}，提成${commission.toMoneyNumberString()}"
        }
        share(lines)
    }

    /** Hands the text to WeChat; without WeChat to take it the user is told. */
    private fun share(lines: List<String>) {
        if (!WeChatHelper.shareText(lines.joinToString("\n"), 0)) ToastUtils.showShort("分享失败")
    }
}
