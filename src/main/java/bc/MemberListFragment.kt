package bc

import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.dortabex.cashier.R
import com.dortabex.cashier.app.manage.member_follow_up.MFUDetailActivity
import com.dortabex.cashier.data.ShopAccounts.ShopAccount
import com.dortabex.cashier.extension.DateFormatter
import com.dortabex.cashier.extension.launch
import lc.ActionItem
import od.BalanceItemRow
import od.ItemAdapter
import od.SpacerItem

/**
 * One tab of the follow-up screen: its members (name and phone, last purchase on the right); a tap
 * opens the member's follow-up details (MFUDetailActivity, extra "u").
 */
class MemberListFragment : Fragment() {
    private var members: List<ShopAccount> = emptyList()
    private var title = ""
    private val adapter = ItemAdapter()

    fun setMembers(members: List<ShopAccount>) {
        this.members = members
    }

    fun setTitle(title: String) {
        this.title = title
    }

    fun getTitle(): String = title

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        RecyclerView(inflater.context).apply {
            setBackgroundResource(R.color.white)
            this@MemberListFragment.adapter.attach(this)
        }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        adapter.clear()
        adapter.add(SpacerItem().build())
        if (members.isEmpty()) adapter.add(ActionItem("暂无会员", 240).build())
        members.forEach { m ->
            adapter.add(BalanceItemRow("${m.name}  ${m.phone}", "上次消费 ${DateFormatter.format(m.lastConsume, "yyyy-MM-dd")}")
                .onClick { activity?.launch(Intent(activity, MFUDetailActivity::class.java).putExtra("u", m)) }
                .build())
        }
        adapter.refresh()
    }
}
