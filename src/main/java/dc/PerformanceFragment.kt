package dc

import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.dortabex.cashier.R
import com.dortabex.cashier.app.manage.performance.PerformanceSetActivity
import com.dortabex.cashier.application.CApp
import com.dortabex.cashier.data.Bills
import com.dortabex.cashier.extension.DateFormatter
import com.dortabex.cashier.extension.formatMoney
import com.dortabex.cashier.extension.launch
import lc.ActionItem
import od.BalanceItemRow
import od.ItemAdapter
import od.SpacerItem
import session.AppSession
import java.util.Calendar
import java.util.Date

/**
 * 未设置: the bills the signed-in user opened in the last 7 days whose performance and commission are
 * not set yet; a tap opens the bill's setting screen (PerformanceSetActivity, extra "bid"). The list is
 * read again whenever the tab shows.
 */
open class PerformanceFragment : Fragment() {
    protected val adapter = ItemAdapter()

    /** Midnight 7 days ago. */
    protected fun weekAgo(): Date = Calendar.getInstance().apply {
        add(Calendar.DAY_OF_MONTH, -7)
        set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
    }.time

    protected open fun bills(): List<Bills.Bill> =
        CApp.db.bills().unprocessed(AppSession.current().shop().id(), AppSession.current().user().id(), weekAgo())

    protected open val emptyText = "没有需要设置业绩的票据"
    protected open val locked = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        RecyclerView(inflater.context).apply {
            setBackgroundResource(R.color.white)
            this@PerformanceFragment.adapter.attach(this)
        }

    override fun onResume() {
        super.onResume()
        val bills = bills()
        adapter.clear()
        adapter.add(SpacerItem().build())
        if (bills.isEmpty()) adapter.add(ActionItem(emptyText, 240).build())
        bills.forEach { bill ->
            val buyer = if (bill.memberId > 0) CApp.db.accounts()[bill.memberId]?.name ?: "未知" else "散客"
            adapter.add(BalanceItemRow("$buyer  ${DateFormatter.format(bill.createdAt)}", bill.amount.formatMoney())
                .icon(R.mipmap.ticket)
                .onClick {
                    activity?.launch(Intent(activity, PerformanceSetActivity::class.java)
                        .putExtra("bid", bill.id).putExtra("lock", locked))
                }.build())
        }
        adapter.refresh()
    }
}
