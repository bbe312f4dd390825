package dc

import com.dortabex.cashier.application.CApp
import com.dortabex.cashier.data.Bills
import session.AppSession

/**
 * 复核 (the boss's and managers' tab): the shop's bills of the last 7 days whose performance was set,
 * opened read-only (extra "lock") to check them.
 */
class PerformanceReviewFragment : PerformanceFragment() {
    override fun bills(): List<Bills.Bill> = CApp.db.bills().processed(AppSession.current().shop().id(), weekAgo())
    override val emptyText = "没有需要复核的票据"
    override val locked = true
}
