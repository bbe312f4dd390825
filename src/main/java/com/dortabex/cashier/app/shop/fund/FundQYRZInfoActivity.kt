/*
 * Shows the certification state of FundStore.currentPage as a list, rebuilt in onResume so the
 * page refreshes after returning from FundQYRZActivity. The status is matched as "in-review"
 * (pending), "ok" (approved, with the daily withdrawal limit), or any other value, which is shown
 * as rejected with that value as the reason. The approved and rejected branches both offer a row
 * that opens FundQYRZActivity. onCreate only binds the adapter, and every list build happens in
 * showStatus.
 */
package com.dortabex.cashier.app.shop.fund

import android.content.Intent
import android.os.Bundle
import android.widget.ImageView
import androidx.core.app.ActivityOptionsCompat
import com.blankj.utilcode.util.SizeUtils
import com.dortabex.cashier.R
import com.dortabex.cashier.extension.ColorUtils
import com.dortabex.cashier.extension.MoneyFormat2
import com.dortabex.cashier.application.BaseActivity
import ld.ActivityAccountSettingBinding
import od.BalanceCell
import od.BalanceItemRow
import od.InfoCell
import od.ItemAdapter
import od.SpacerItem
import zc.FundStore

/**
 * 企业认证信息
 *
 * 显示认证状态和认证信息
 */
class FundQYRZInfoActivity : BaseActivity() {
    private lateinit var binding: ActivityAccountSettingBinding
    private val adapter = ItemAdapter()

    private fun showStatus() {
        // This returns before clear, so with no page the previously built rows stay on screen.
        val page = FundStore.currentPage ?: return
        this.adapter.clear()
        // Any status other than the two literals, including an empty string, falls into the
        // rejected branch.
        when (page.status) {
            "in-review" -> {
                this.adapter.add(
                    BalanceCell("审核中...", "状态")
                        .icon(R.mipmap.welfare)
                        .binder { rvh, _ ->
                            val icon = rvh.itemView.findViewById<ImageView>(R.id.cell_sub2_icon)
                            // Pending and approved use the goldLight tint. Rejected uses muted.
                            icon.imageTintList = ColorUtils.stateList(R.color.goldLight)
                        }
                        .build()
                )
            }
            "ok" -> {
                this.adapter.add(
                    BalanceCell("已通过", "状态")
                        .icon(R.mipmap.welfare)
                        .binder { rvh, _ ->
                            val icon = rvh.itemView.findViewById<ImageView>(R.id.cell_sub2_icon)
                            icon.imageTintList =
                                ColorUtils.stateList(R.color.goldLight)
                        }
                        .build()
                )
                this.adapter.add(
                    InfoCell("单日提现额度", MoneyFormat2.format(page.dailyLimit))
                        .build()
                )

                this.adapter.add(SpacerItem().build())

                this.adapter.add(BalanceItemRow("重新认证", "点击前往").onClick {
                    // 前往认证页面
                    startActivity(
                        Intent(this, FundQYRZActivity::class.java),
                        ActivityOptionsCompat.makeSceneTransitionAnimation(this).toBundle()
                    )
                }.build())
            }
            else -> {
                this.adapter.add(
                    BalanceCell("被驳回", "状态").icon(R.mipmap.welfare)
                        .binder { rvh, _ ->
                            val icon = rvh.itemView.findViewById<ImageView>(R.id.cell_sub2_icon)
                            icon.imageTintList = ColorUtils.stateList(R.color.muted)
                        }
                        .build()
                )

                this.adapter.add(SpacerItem("原因").build())

                // The raw status string itself is the reason text shown under "原因". The second
                // column is left empty.
                this.adapter.add(InfoCell(page.status, "")
                    .binder { rvh, _ ->
                        rvh.itemView.layoutParams.height = SizeUtils.dp2px(80f)
                    }
                    .build())

                this.adapter.add(SpacerItem().build())

                this.adapter.add(BalanceItemRow("重新认证", "点击前往").onClick {
                    startActivity(
                        Intent(this, FundQYRZActivity::class.java),
                        ActivityOptionsCompat.makeSceneTransitionAnimation(this).toBundle()
                    )
                }.build())
            }
        }

        // The bottom spacer is added after every branch, keeping the last row clear of the screen
        // edge.
        this.adapter.add(SpacerItem(" ").setHeight(66f).build())

        this.adapter.notifyChanged()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityAccountSettingBinding.inflate(layoutInflater)
        setContentView(binding.root)
        this.title = "企业认证状态"
        intent.putExtra("title", this.title.toString())
        this.adapter.bind(binding.recycler)
    }

    override fun onResume() {
        super.onResume()
        // Rebuilding here rather than in onCreate reflects status changes made while this activity
        // was in the background.
        showStatus()
    }
}
