/*
 * Shows the merchant's mall menu as a list. onCreate inflates the layout, attaches the adapter to
 * its recycler and fills it once through buildItems. buildItems adds a styled header and five
 * clickable rows separated by spacers. Each row's style object tints its icon. Each row's handler
 * does one of three things: launches a mini program with the session's sid in the path, opens an
 * activity, or shows the QR code fragment once a merchant exists.
 */
package com.dortabex.cashier.app.mall

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import com.dortabex.cashier.R
import com.dortabex.cashier.app.main.activity.FragmentActivity
import com.dortabex.cashier.app.mall.MallHeaderStyle.styleHeader
import com.dortabex.cashier.app.mall.MiniProgramStyle.miniProgramTintIcon
import com.dortabex.cashier.app.mall.QrCodeStyle.qrCodeTintIcon
import com.dortabex.cashier.app.mall.SalesDetailStyle.salesDetailTintIcon
import com.dortabex.cashier.app.mall.ServicePackageStyle.servicePackageTintIcon
import com.dortabex.cashier.app.mall.ShopVideoStyle.shopVideoTintIcon
import com.dortabex.cashier.app.shop.activity.ActivityBillsActivity
import com.dortabex.cashier.app.shop.activity.TechServiceFeeActivity as ShopASFActivity
import com.dortabex.cashier.extension.launchActivity
import com.dortabex.cashier.extension.startIntent
import com.dortabex.cashier.application.BaseActivity
import ld.ActivityAccountSettingBinding
import od.BalanceItemRow
import od.EmptyItem
import od.ItemAdapter
import od.SpacerItem
import rd.DialogHelper
import rd.MiniProgramLauncher
import session.AppSession
import fragment.ShopQrCodeFragment

class MyMallActivity : BaseActivity() {
    /**
     * One adapter lives for the activity's lifetime; buildItems refills it instead of replacing
     * it.
     */
    private val adapter = ItemAdapter()

    /**
     * Evaluated on every call, so the check follows the session as it is when the row is tapped.
     */
    private fun hasMerchant(): Boolean = AppSession.current().account().merchant != null

    lateinit var binding: ActivityAccountSettingBinding

    private fun buildItems() {
        // Clearing first keeps a repeated call from stacking duplicate rows.
        adapter.clear()

        adapter.add(
            EmptyItem("我的商城", "")
                .style(styleHeader)
                .build()
        )

        adapter.add(SpacerItem().build())

        adapter.add(
            BalanceItemRow("进入商城", "打开微信小程序")
                .icon(R.mipmap.mini_program_icon)
                .bind(miniProgramTintIcon)
                .onClick(::openMiniProgram)
                .build()
        )

        adapter.add(SpacerItem().build())

        adapter.add(
            BalanceItemRow("商城小程序码", "查看")
                .icon(R.mipmap.qr_icon)
                .bind(qrCodeTintIcon)
                .onClick { openShopQrCode(this@MyMallActivity, it) }
                .build()
        )

        adapter.add(SpacerItem().build())

        adapter.add(
            BalanceItemRow("售卖明细", "")
                .icon(R.mipmap.price_list_icon)
                .bind(salesDetailTintIcon)
                .onClick { openSalesDetail(this@MyMallActivity, it) }
                .build()
        )

        adapter.add(SpacerItem().build())

        adapter.add(
            BalanceItemRow("技术服务费包年", "购买")
                .icon(R.mipmap.service_icon)
                .bind(servicePackageTintIcon)
                .onClick { openServicePackage(this@MyMallActivity, it) }
                .build()
        )

        adapter.add(SpacerItem().build())

        adapter.add(
            BalanceItemRow("门店形象视频", "上传")
                .icon(R.mipmap.upgrade)
                .bind(shopVideoTintIcon)
                .onClick(::openVideoUpload)
                .build()
        )

        // The last spacer is taller than the separators, leaving extra room below the final row.
        adapter.add(SpacerItem(" ").height(66f).build())

        // Called once, after every row has been added.
        adapter.submit()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityAccountSettingBinding.inflate(layoutInflater).also {
            setContentView(it.root)
        }
        // Attached before buildItems runs, so the rows are submitted to an adapter already bound
        // to the recycler.
        adapter.attachTo(binding.recycler)
        setTitle("")
        intent.putExtra("title", "我的商城")
        buildItems()
    }

    // --- handlers ---
    private fun openMiniProgram(view: View?) {
        // The sid is read at tap time, so the path always carries the current session's account.
        val path = "pages/mall?a=1&sid=${AppSession.current().account().sid}"
        MiniProgramLauncher.launch(path, MiniProgramCallback.onResult)
    }

    private fun openShopQrCode(ctx: Context, view: View?) {
        if (!hasMerchant()) {
            // Without a merchant the QR page is not opened; a message asks the user to open a
            // payment merchant first.
            DialogHelper.showMessage("请先开通收款商户")
            return
        }
        // The fragment is set on FragmentActivity before the launch, and only the title travels in
        // the Intent.
        FragmentActivity.setFragment(ShopQrCodeFragment())
        startIntent(ctx, Intent(ctx, FragmentActivity::class.java).putExtra("title", "商城小程序码"))
    }

    private fun openSalesDetail(ctx: Context, view: View?) {
        ctx.launchActivity(ActivityBillsActivity::class.java)
    }

    private fun openServicePackage(ctx: Context, view: View?) {
        ctx.launchActivity(ShopASFActivity::class.java)
    }

    private fun openVideoUpload(view: View?) {
        // Works like the mall entry, but sends the sid as open_sid and uses its own result
        // handler.
        val path = "/single/shop/video/upload?open_sid=${AppSession.current().account().sid}"
        MiniProgramLauncher.launch(path, VideoUploadCallback.onResult)
    }
}
