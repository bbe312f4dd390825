/*
 * Builds a tabbed price list screen. onCreate first picks the pages from the session config, then
 * hands the same pages list to a pager adapter and a tab mediator. When the config reports
 * projects, there are four pages: a project page and a product page, then two member-card pages
 * that differ in isMemberCard. Otherwise there are only the product page and the member-card page.
 * The list has to be filled before the adapter is assigned, because item count, fragments and tab
 * titles are all read from it by index.
 */
package com.dortabex.cashier.app.manage.commodity

import android.os.Bundle
import android.support.v4.app.Fragment
import com.dortabex.cashier.extension.FragmentStateAdapter
import com.google.android.material.tabs.TabLayoutMediator
import com.dortabex.cashier.application.BaseActivity
import databinding.ActivityGdbFriendCardBinding
import tab.TabPage
import session.AppSession
import pricelist.CardTypePage
import pricelist.MemberCardPage
import card.CardType

class ShopPriceListActivity : BaseActivity() {
    private lateinit var binding: ActivityGdbFriendCardBinding
    /**
     * Empty until onCreate fills it. Its order is the tab order, since both the adapter and the
     * mediator look pages up by position.
     */
    private var pages: List<TabPage> = emptyList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityGdbFriendCardBinding.inflate(layoutInflater)
        setContentView(binding.root)
        title = "价目表"
        // Copies the title into the launching intent's extras as a string under the key "title".
        intent.putExtra("title", title.toString())
        if (AppSession.current().config().hasProjects()) {
            val projectPage = CardTypePage().apply {
                cardType = CardType.Project
                // The tab label is taken from the card type, so the two card-type pages differ
                // only in cardType.
                title = cardType.label()
            }
            val productPage = CardTypePage().apply {
                cardType = CardType.Product
                title = cardType.label()

            }
            val memberCardPage = MemberCardPage().apply {
                isMemberCard = true
                title = "会员卡"
            }
            // A second MemberCardPage with isMemberCard false, added only when projects exist.
            val sets = MemberCardPage().apply {
                isMemberCard = false
                title = "次卡/套盒"
            }
            pages = listOf(
                    projectPage,
                    productPage,
                    memberCardPage,
                    sets
            )
        } else {
            val productPage = CardTypePage().apply {
                cardType = CardType.Product
                title = cardType.label()
            }
            val memberCardPage = MemberCardPage().apply {
                isMemberCard = true
                title = "会员卡"
            }
            pages = listOf(
                    productPage,
                    memberCardPage
            )
        }
        binding.pager.adapter = object : FragmentStateAdapter(this) {
            override fun getItemCount(): Int {
                return pages.size
            }

            override fun createFragment(position: Int): Fragment {
                // Returns the instance already held in pages, cast to Fragment, rather than
                // building a new one.
                return pages[position] as Fragment
            }
        }
        // Each tab's text is the title of the page at the same index. For example, position 1 is
        // the product page when projects exist and the member-card page when they do not.
        TabLayoutMediator(
                binding.tabs,
                binding.pager
        ) { tab, position ->
            tab.text = pages[position].title
        }.attach()
    }
}
