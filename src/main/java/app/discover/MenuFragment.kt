/*
 * Shows a management menu as a RecyclerView list built by ListBuilder, whose entries depend on the
 * active shop's role. The menu is built once in onActivityCreated and rebuilt each time the tab
 * becomes visible. The commission entry's detail text shows the recent bill count. While the tab
 * is visible, a FootprintTracker footprint is kept, and it is marked as left when the tab is
 * hidden.
 */
package app.discover

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import app.ui.ids.ViewIds
import com.fenbenor.data.BillSync
import com.fenbenor.data.FootprintTracker
import com.fenbenor.data.ShopRepository as UserManager
import com.dortabex.cashier.R
import com.dortabex.cashier.app.cashier.activity.PickMemberActivity
import com.dortabex.cashier.app.manage.activity.EmployeeListActivity
import com.dortabex.cashier.app.setting.activity.CashiersActivity
import com.dortabex.cashier.app.shop.activity.CommissionToSetListActivity
import com.dortabex.cashier.app.shop.activity.ShopPriceListActivity
import com.dortabex.cashier.app.shop.model.Link
import com.dortabex.cashier.utils.ListBuilder

class MenuFragment : Fragment() {

    companion object {
        fun create(): MenuFragment {
            return MenuFragment()
        }
    }

    /**
     * Null until onActivityCreated; every call goes through ?., so an earlier rebuildMenu only
     * refreshes commissionLink and the adapter.
     */
    private var presenter: ListBuilder? = null
    /**
     * Non-null only between becoming visible and being hidden.
     */
    private var menuHandle: FootprintTracker.Footprint? = null

    private fun refreshList() {
        // A count of 3 gives the detail "3张".
        commissionLink.detail = BillSync.countRecentBills().toString() + "张"
        // The view is null when the pager shows this tab again before re-creating its view.
        val rv = view?.findViewById<RecyclerView>(ViewIds.recycler)
        rv?.adapter?.notifyDataSetChanged()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.activity_recycler, container, false)
    }


    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        presenter = ListBuilder(activity!!)
        // 初始构建
        rebuildMenu()
        // Attached after the first build. view!! relies on onCreateView having returned the
        // inflated layout.
        presenter?.attachTo(view!!.findViewById<RecyclerView>(ViewIds.recycler))
    }

    /**
     * Kept as a single instance so refreshList can change its detail in place and both menu
     * variants show the same object.
     */
    private val commissionLink = Link(R.mipmap.list, "设置业绩与提成", "", CommissionToSetListActivity::class.java)
    private fun rebuildMenu() {
        // Clearing first keeps repeated rebuilds from stacking duplicate entries.
        presenter?.clear()
        val active = UserManager.activeShop
        // With no active shop, or any role other than 1, only the commission and price list
        // entries are shown.
        if (active != null && active.role == 1) {
            // 角色为 1：显示全部菜单
            presenter?.addSection()
            presenter?.addLinkHigher(Link(R.mipmap.employee_manage, "收银员、股东", "", CashiersActivity::class.java))
            presenter?.addLinkHigher(Link(R.mipmap.employee_manage, "员工", "", EmployeeListActivity::class.java))
            presenter?.addSection()
            presenter?.addLinkHigher(Link(R.mipmap.member_icon, "会员", "", PickMemberActivity::class.java))
            presenter?.addSection()
            presenter?.addLinkHigher(commissionLink)
            presenter?.addSection()
            presenter?.addLinkHigher(Link(R.mipmap.price_list_icon, "价目表", "", ShopPriceListActivity::class.java))
        } else {
            // 其他角色：仅业绩提成与价目表
            presenter?.addSection()
            presenter?.addLinkHigher(commissionLink)
            presenter?.addSection()
            presenter?.addLinkHigher(Link(R.mipmap.price_list_icon, "价目表", "", ShopPriceListActivity::class.java))
        }
        refreshList()
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        if (isVisibleToUser) {
            val listView = view?.findViewById<RecyclerView>(ViewIds.recycler)
            if (listView != null) {
                val manager = listView.layoutManager
                // Each time the tab is shown, the list returns to its top.
                manager?.scrollToPosition(0)
            }
            activity?.title = "管理"
            // 重建菜单
            rebuildMenu()
            // A fresh footprint is created on every show, replacing any earlier handle.
            menuHandle = FootprintTracker.createFootprint("管理")
        } else {
            // Setting the handle to null afterwards makes a repeated hide call do nothing.
            menuHandle?.apply {
                markLeft()
            }
            menuHandle = null
        }
    }

}
