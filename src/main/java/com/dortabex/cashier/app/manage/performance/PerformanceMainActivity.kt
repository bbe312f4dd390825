/*
 * Shows the performance and commission screen, with one page for ordinary users and two tabbed
 * pages for a boss or admin. The session decides which fragments go into the list, and the
 * ViewPager adapter pages over that list. TabLayoutMediator labels each tab from a fixed two-entry
 * title array by position. A selection listener flips a flag the first time the review tab is
 * chosen. The tab strip is then given thin muted dividers between tabs.
 */
package com.dortabex.cashier.app.manage.performance

import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.support.v4.app.Fragment
import com.dortabex.cashier.extension.FragmentStateAdapter
import com.blankj.utilcode.util.SizeUtils
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import com.dortabex.cashier.R
import com.dortabex.cashier.extension.ColorUtils
import dc.PerformanceFragment
import dc.PerformanceReviewFragment
import com.dortabex.cashier.application.BaseActivity
import ld.ActivityPerformanceMainBinding
import session.AppSession
import model.UserRole

class PerformanceMainActivity : BaseActivity() {
    private lateinit var binding: ActivityPerformanceMainBinding
    /**
     * The list must be filled before the adapter is set, and its order must match the title array
     * used by configureTab.
     */
    private var fragments = listOf<Fragment>()

    // 记录复核标签是否已被选中过
    private var reviewTabSelected = false

    private fun configureTab(tab: TabLayout.Tab, position: Int) {
        val tabTitles = arrayOf("未设置", "复核")
        // Position 0 maps to the first title and position 1 to the review title; a third page
        // would index past the array.
        tab.text = tabTitles[position]
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = "业绩/提成"
        intent.putExtra("title", title)
        binding = ActivityPerformanceMainBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Set up tabs and fragments
        fragments =
            if (AppSession.getInstance().accountProfile.role == UserRole.Boss.value ||
                AppSession.getInstance().isAdmin
            ) {
                listOf(PerformanceFragment(), PerformanceReviewFragment())
            } else {
                // The mediator is still attached when the tabs are hidden, but with one page it
                // only labels position 0.
                binding.tabs.visibility = View.GONE
                listOf(PerformanceFragment())  // 不需要标签页时
            }

        binding.viewPager.adapter = object : FragmentStateAdapter(this) {
            override fun createFragment(position: Int): Fragment = fragments[position]
            override fun getItemCount(): Int = fragments.size
        }

        TabLayoutMediator(binding.tabs, binding.viewPager) { tab, position ->
            configureTab(tab, position)
        }.attach()

        // 记录复核标签是否已被选中过
        binding.tabs.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab?) {
                // This matches on the tab text, so it depends on the label at index 1 of tabTitles
                // staying the same.
                if (tab?.text == "复核" && !reviewTabSelected) {
                    reviewTabSelected = true
                }
            }

            override fun onTabUnselected(tab: TabLayout.Tab?) {}
            override fun onTabReselected(tab: TabLayout.Tab?) {}
        })

        // Customizing the tab divider
        val tabStrip = binding.tabs.getChildAt(0) as? LinearLayout
        tabStrip?.apply {
            showDividers = LinearLayout.SHOW_DIVIDER_MIDDLE
            val divider = GradientDrawable().apply {
                setColor(ColorUtils.getColor(R.color.muted))
                // The 1dp intrinsic width sets the divider thickness between tabs, and its height
                // comes from the strip.
                setSize(SizeUtils.dp2px(1f), 0)
            }
            // This trims 12dp from the top and the bottom of each divider.
            dividerPadding = SizeUtils.dp2px(12f)
            dividerDrawable = divider
        }
    }

    companion object {
    }
}
