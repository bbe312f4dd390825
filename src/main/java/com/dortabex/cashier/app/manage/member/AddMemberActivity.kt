/*
 * Shows the add-member screen as two tabs over a pager. The fragments list supplies the pages, and
 * a separate label list in the tab mediator supplies the tab texts, matched by index.
 */
package com.dortabex.cashier.app.manage.member

import addmember.ManualAddFragment
import addmember.WechatMemberFragment
import android.os.Bundle
import android.support.v4.app.Fragment
import com.dortabex.cashier.extension.FragmentStateAdapter
import com.google.android.material.tabs.TabLayoutMediator
import com.dortabex.cashier.application.BaseActivity
import databinding.ActivityGdbFriendCardBinding

class AddMemberActivity : BaseActivity() {
    private lateinit var binding: ActivityGdbFriendCardBinding

    /**
     * Created once with the activity, and createFragment returns these same instances. Index 0 is
     * the manual page and index 1 the WeChat page.
     */
    private val fragments: List<Fragment> =
        listOf(
            ManualAddFragment(),
            WechatMemberFragment()
        )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityGdbFriendCardBinding.inflate(layoutInflater)
        setContentView(binding.root)
        title = "添加会员"
        // Copies the title into the launching intent's extras under "title".
        intent.putExtra("title", title.toString())
        binding.pager.adapter = object : FragmentStateAdapter(this) {
            override fun getItemCount(): Int {
                return fragments.size
            }

            override fun createFragment(position: Int): Fragment {
                return fragments[position]
            }
        }
        // This label list must keep the same length and order as fragments, or a tab shows the
        // wrong text or the index goes out of range.
        TabLayoutMediator(
            binding.tabs,
            binding.pager
        ) { tab, position ->
            tab.text =
                listOf(
                    "手动添加",
                    "微信会员"
                )[position]
        }.attach()
    }
}
