/*
 * Shows a tabbed pager of SpeedPageFragment pages, one per card type, above a rendering of the
 * current shop's member card. Users whose features are not enabled see only the discount-card tab.
 * The fragments and tabTitles lists are index-aligned. The pager adapter reads fragments by
 * position, and TabLayoutMediator labels each tab from tabTitles at the same position.
 */
package com.dortabex.cashier.app.manage.activity

import android.os.Bundle
import android.support.v4.app.Fragment
import com.dortabex.cashier.extension.FragmentStateAdapter
import com.google.android.material.tabs.TabLayoutMediator
import com.dortabex.cashier.application.BaseActivity
import kd.SessionManager
import ld.ImportMemberBalanceSpeedBinding
import session.AppSession
import zb.SpeedPageFragment
import ab.MemberCardBinder as MemberCardRenderer
import card.CardType

class ImportMemberBalanceSpeedActivity : BaseActivity() {

    private lateinit var binding: ImportMemberBalanceSpeedBinding

    /**
     * Built when the activity is constructed; each fragment gets its card type before the adapter
     * receives it.
     */
    private var fragments:List<SpeedPageFragment> =    listOf<SpeedPageFragment>(
        SpeedPageFragment().apply { setCardType(CardType.DiscountCard) },
        SpeedPageFragment().apply { setCardType(CardType.CountingCard) },
    )
    private var tabTitles  = listOf("折扣储值卡", "次卡")


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ImportMemberBalanceSpeedBinding.inflate(layoutInflater)
        setContentView(binding.root)

        title = "导入会员结余"
        intent.putExtra("title", "精简导入会员结余")

        if(AppSession.current().user().features().enabled().not())
        {
            // Both lists are trimmed together to their first entry, so positions still match. This
            // runs before the adapter is built, so getItemCount returns 1.
            fragments= fragments.subList(0,1)
            tabTitles=tabTitles.subList(0,1)
        }
        val adapter = object : FragmentStateAdapter(this) {
            override fun getItemCount(): Int = fragments.size
            override fun createFragment(position: Int): Fragment = fragments[position]
        }
        binding.viewPager.adapter = adapter

        // 使用 TabLayoutMediator 绑定 ViewPager 与 TabLayout
        TabLayoutMediator(binding.tabLayout, binding.viewPager) { tab, position ->
            tab.text = tabTitles[position] // 设置每个标签的标题
        }.attach()

        val memberTpCard = binding.memberTpCard
        // Requires an active session that has details; each !! throws a NullPointerException if
        // either is null.
        val shop = SessionManager.current()!!
        val shopInfo = shop.details()!!
        MemberCardRenderer.bind(
            memberTpCard.cardMember, shopInfo
        )

    }
}
