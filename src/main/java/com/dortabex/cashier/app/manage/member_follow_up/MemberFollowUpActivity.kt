/*
 * Sorts every account of the current session's shop into one of three groups by how long ago it
 * last consumed, using three-month and twelve-month cutoffs, and shows each group in its own
 * MemberListFragment page of a tabbed ViewPager. Groups are keyed 0 for recent, 1 for suitable to
 * revisit and 2 for suspected lost. Pages are added as revisit, recent, lost, and each tab's label
 * is read back from its fragment's title by position.
 */
package com.dortabex.cashier.app.manage.member_follow_up

import android.os.Bundle
import android.support.v4.app.Fragment
import com.dortabex.cashier.extension.FragmentStateAdapter
import bc.MemberListFragment
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import com.dortabex.cashier.application.CApp
import com.dortabex.cashier.data.ShopAccounts.ShopAccount
import com.dortabex.cashier.application.BaseActivity
import databinding.ActivityGdbFriendCardBinding
import session.AppSession
import java.util.Calendar

class MemberFollowUpActivity : BaseActivity() {
    private val tabs = mutableListOf<MemberListFragment>();
    lateinit var binding: ActivityGdbFriendCardBinding
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = ActivityGdbFriendCardBinding.inflate(layoutInflater);
        setContentView(binding.root)
        title = "客情维护"
        intent.putExtra("title", title)
        val appdb = CApp.getDatabase()
        val members = appdb.ShopAccountDao()
            .findByShop(AppSession.getInstance().shop.shopID)

        //依据lastConsume的值，分成三类
        val membersGrouped = mutableMapOf<Int, MutableList<ShopAccount>>()
        for (member in members) {
            // Both cutoffs are computed again from the current clock for each member, so one loop
            // run can use boundaries that differ by a few milliseconds.
            val threeMonthsAgo = Calendar.getInstance()
            val oneYearAgo = Calendar.getInstance()
            threeMonthsAgo.add(Calendar.MONTH, -3)
            oneYearAgo.add(Calendar.MONTH, -12)
            // For example, consumption 5 months ago is on or before the 3-month cutoff and after
            // the 12-month one, so it gets 1. Exactly 12 months ago fails the strict > test and
            // gets 2. Last week is after the 3-month cutoff and gets 0.
            val key = if (member.lastConsume <= threeMonthsAgo.time) {
                if (member.lastConsume > oneYearAgo.time) 1 else 2  // 1: 适宜回访，2: 疑似流失
            } else {
                0  // 0: 近期消费
            }
            // A list is created only for keys that actually occur, so a group with no members has
            // no map entry.
            membersGrouped.getOrPut(key) { mutableListOf() }.add(member)
        }

        //创建三个fragment
        val revisitFragment = MemberListFragment();
        // An absent group becomes an empty list, so all three tabs always exist even when a group
        // has no members.
        revisitFragment.setMembers(membersGrouped[1] ?: emptyList())
        revisitFragment.setTitle("适宜回访")
        tabs.add(revisitFragment)


        val recentFragment = MemberListFragment();
        recentFragment.setMembers(membersGrouped[0] ?: emptyList())
        recentFragment.setTitle("近期消费")
        tabs.add(recentFragment)

        val lostFragment = MemberListFragment();
        lostFragment.setMembers(membersGrouped[2] ?: emptyList())
        lostFragment.setTitle("疑似流失")
        tabs.add(lostFragment)



        //将每个fragment分别添加到viewpager中
        binding.viewPager.adapter = object : FragmentStateAdapter(this) {
            override fun getItemCount(): Int {
                //根据tabs来确定数量
                return tabs.size
            }

            // The same pre-built instances are handed out, so each page shows the fragment that
            // setMembers and setTitle were called on.
            override fun createFragment(position: Int): Fragment {
                //返回tabs中的fragment
                return tabs[position]
            }
        }

        TabLayoutMediator(binding.tabs, binding.viewPager) { tab, position ->
            configureTab(tab, position)
        }.attach()

    }

    private fun configureTab(tab: TabLayout.Tab, position: Int) {
        // Tab positions follow the insertion order of tabs, which is also the page order.
        tab.text = tabs[position].getTitle()
    }
}
