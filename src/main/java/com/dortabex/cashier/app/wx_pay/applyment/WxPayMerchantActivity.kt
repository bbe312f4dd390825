/*
 * Shows the shop's payment-merchant status as a list of rows and picks one of three layouts from
 * the session shop's merchantId. onCreate attaches the adapter, shows a progress HUD and registers
 * a listener with ApplymentStore. Each time the store notifies, the listener dismisses the HUD and
 * calls reloadContent. reloadContent may show a prompt to apply, clears the adapter, refills the
 * rows and notifies the adapter once. onDestroy unregisters the listener; the rows open the
 * withdraw, bill, browser, applyment or mini-program screens.
 */
package com.dortabex.cashier.app.wx_pay.applyment

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import com.blankj.utilcode.util.LogUtils
import com.kaopiz.kprogresshud.KProgressHUD
import com.dortabex.cashier.R
import com.dortabex.cashier.app.shop.fund.FundActivity
import com.dortabex.cashier.app.shop.fund.FundWithdrawActivity
import com.dortabex.cashier.app.web.activity.BrowserActivity
import com.dortabex.cashier.extension.ColorUtils
import com.dortabex.cashier.extension.MoneyFormat2
import com.dortabex.cashier.extension.loadImage
import com.dortabex.cashier.extension.openActivity
import fd.ApplymentStore
import com.dortabex.cashier.application.BaseActivity
import ld.ActivityAccountSettingBinding
import nd.ActionDialog
import od.BalanceItemRow
import od.EmptyItem
import od.ItemAdapter
import od.LinkItem
import od.SpacerItem
import rd.MiniProgramLauncher
import session.AppSession

class WxPayMerchantActivity : BaseActivity() {
    lateinit var binding: ActivityAccountSettingBinding
    /**
     * Kept as a field so that the lambda added to ApplymentStore in onCreate is the same instance
     * handed to removeListener in onDestroy.
     */
    private lateinit var storeListener: () -> Unit
    /**
     * One adapter serves every rebuild. The build methods only append rows, so each caller clears
     * the adapter first and calls notifyDataChanged afterwards.
     */
    private val adapter = ItemAdapter()


    /**
     * 申请信息已加载、资料已填写且未设置分账比例时，弹出前往申请的对话框
     */
    private fun showApplymentDialog() {
        val applymentInfo = ApplymentStore.current() ?: return
        if (applymentInfo.detail().contact().email().isBlank()) {
            return
        }

        // reloadContent calls this on every store notification, so the dialog can appear again
        // after each notification until commissionRate is set.
        if (AppSession.current().shop.commissionRate != null) {
            return
        }
        ActionDialog(this) { h ->
            h.icon().visibility = View.VISIBLE
            h.icon().setImageResource(R.mipmap.wepay)
            h.title().text = "申请收款商户"
            h.subtitle().text = "前往申请我的收款商户"
        }
            .addButton("立即前往", ColorUtils.getColor(R.color.mainGreen)) {
                this.openActivity(WxPayMerchantApplymentActivity::class.java)
            }
            .addButton("取消", ColorUtils.getColor(R.color.gray)) {

            }
            .show()

    }

    /**
     * Rows for a shop that uses the shared platform merchant: a header showing the borrowed
     * status, withdraw and bill entries, the benefits page, and an entry to apply for its own
     * merchant.
     */
    private fun buildDefaultItems() {
        adapter.add(
            EmptyItem("云收银平台商户", "借用中")
                .bind { h ->
                    h.icon().visibility = View.VISIBLE
                    h.icon().setImageResource(R.mipmap.wepay)
                }
                .build()
        )

        adapter.add(SpacerItem(" ").height(22f).build())

        adapter.add(
            BalanceItemRow("提现", "")
                .onClick { _ ->
                    this.openActivity(FundWithdrawActivity::class.java)
                }
                .build()
        )
        adapter.add(
            BalanceItemRow("账单", "")
                .onClick { v ->
                    this.openActivity(FundActivity::class.java)
                }
                .build()
        )

        adapter.add(SpacerItem(" ").build())

        adapter.add(
            BalanceItemRow("使用门店【收款商户】收款的好处", "查看")
                .onClick { v ->
                    val intent = Intent(this, BrowserActivity::class.java)
                        .putExtra("url", "https://shop-app.example/url/about_wx_pay")
                    this.openActivity(intent)
                }
                .build()
        )

        adapter.add(SpacerItem(" ").height(32f).build())

        adapter.add(
            LinkItem("申请我的商户")
                .onClick { v ->
                    this.openActivity(WxPayMerchantApplymentActivity::class.java)
                }
                .build()
        )
        adapter.add(SpacerItem(" ").height(66f).build())


    }

    /**
     * Rows for a shop with its own merchant. If the store has no current info, this returns
     * without adding anything, and the list stays empty after reloadContent's clear. The settings,
     * commission and FAQ rows appear only when commissionRate is non-null.
     */
    private fun buildMerchantItems() {
        val info = ApplymentStore.current() ?: return
        adapter.add(
            EmptyItem(info.detail().merchantName(), "商户ID:${AppSession.current().shop.merchantId!!}")
                .bind { h ->
                    h.icon().visibility = View.VISIBLE
                    h.icon()
                        .loadImage(
                            "http://wx.qlogo.cn/mmhead/Q3auHgzwzM62iaRtDyp1rGsdjItibgnfIAWmgFYtPzquVIxGrMGibhkww/96",
                            R.mipmap.wepay
                        )
                }
                .build()

        )
        adapter.add(SpacerItem(" ").height(22f).build())
        adapter.add(
            BalanceItemRow("收款商户小程序", "前往")
                .icon(R.mipmap.mini_program_icon)
                .onClick { v ->
                    MiniProgramLauncher.launch("pages/sign/subject/subject", "YOUR_MINI_PROGRAM_ID") {
                    }
                }
                .build()
        )
        if (AppSession.current().shop.commissionRate != null) {
            adapter.add(
                SpacerItem("设置")
                    .build()
            )
            // The label divides commissionRate by 100 and passes the result to MoneyFormat2.format
            // with 2. For example, a rate of 30 becomes 0.3 before formatting.
            adapter.add(
                BalanceItemRow(
                    "分账最高${
                        MoneyFormat2.format(
                            (AppSession.current().shop.commissionRate?.toDouble() ?: 0.0).div(100),
                            2
                        )
                    }%",
                    "点击更新"
                )
                    .onClick { v ->
                        ApplymentStore.refresh(v.context) {
                            // This rebuilds only the merchant rows, without going through
                            // reloadContent. The dialog check and the merchantId branching
                            // therefore do not run from this callback.
                            adapter.clear()
                            buildMerchantItems()
                            adapter.notifyDataChanged()
                        }
                    }
                    .build()
            )
            adapter.add(SpacerItem("常见问题").build())
            // This reads the store again instead of using info. A null FAQ list adds no rows.
            ApplymentStore.current()?.faqs()?.forEach { faq ->
                adapter.add(
                    BalanceItemRow(faq.title(), faq.summary())
                        .onClick { v ->
                            val intent = Intent(this, BrowserActivity::class.java)
                                .putExtra("url", faq.url())
                            this.openActivity(intent)

                        }
                        .build()
                )
            }
        }
    }

    /**
     * Rows for a shop with no merchantId. The header's title and subtitle are set in bind, not in
     * the constructor. Unlike the platform layout, this one has no withdraw or bill rows.
     */
    private fun buildUnregisteredItems() {
        adapter.add(
            EmptyItem("", "")
                .bind { h ->
                    h.icon().visibility = View.VISIBLE
                    h.icon().setImageResource(R.mipmap.wepay)
                    h.title().text = "收款商户"
                    h.subtitle().text = "待申请"
                }
                .build()
        )
        adapter.add(SpacerItem(" ").build())
        adapter.add(
            BalanceItemRow("使用门店【收款商户】收款的好处", "查看")
                .onClick { v ->
                    val intent = Intent(this, BrowserActivity::class.java)
                        .putExtra("url", "https://shop-app.example/url/about_wx_pay")
                    this.openActivity(intent)
                }
                .build()
        )

        adapter.add(SpacerItem(" ").height(32f).build())

        adapter.add(
            LinkItem("申请我的商户")
                .onClick { v ->
                    this.openActivity(WxPayMerchantApplymentActivity::class.java)
                }
                .build()
        )
        adapter.add(SpacerItem(" ").height(66f).build())

        LogUtils.i(adapter)
    }

    /**
     * 重建内容
     */
    private fun reloadContent() {
        // The prompt check runs before the list is rebuilt, and it does not depend on which branch
        // below is taken.
        showApplymentDialog()
        adapter.clear()
        // A null merchantId means the shop has no merchant. The literal PLATFORM_MERCHANT_ID
        // selects the borrowed platform layout. Any other value means the shop has its own
        // merchant.
        if (AppSession.current().shop.merchantId == null) {
            buildUnregisteredItems()
        } else if (AppSession.current().shop.merchantId == "PLATFORM_MERCHANT_ID") {
            // 借用平台商户
            buildDefaultItems()
        } else {
            buildMerchantItems()
        }
        // A single notification after the full rebuild lets the recycler see the cleared and
        // refilled list together.
        adapter.notifyDataChanged()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityAccountSettingBinding.inflate(layoutInflater)
        setContentView(binding.root)
        title = "收款商户"
        intent.putExtra("title", title)
        // The adapter is attached before the listener is registered, so any notification after
        // registration renders into the bound recycler.
        adapter.attach(binding.recycler)

        // The HUD stays up until the store first calls the listener. Later calls dismiss the same
        // HUD again.
        val h = KProgressHUD(this).show()
        storeListener = {
            h.dismiss()

            reloadContent()
        }
        // Nothing is built here, so the list stays empty until ApplymentStore invokes this
        // listener.
        ApplymentStore.addListener(storeListener)


    }

    override fun onDestroy() {
        super.onDestroy()
        // This removes the same lambda instance that onCreate registered.
        ApplymentStore.removeListener(storeListener)
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {

        return super.onOptionsItemSelected(item)
    }
}
