/*
 * Shows the technical service fee page for the active shop and lets the user pay for a chosen
 * package through WeChat. onCreate sets up a hidden pay button, renders once with an empty
 * placeholder, then loadServiceInfo fetches the fee info, decodes it into TechService, selects the
 * last package, reveals the button and renders again. renderPage rebuilds the whole cell list from
 * service and selectedIndex, and the button text shows the discounted price of the selected
 * package. payWithWechat posts the shop id, package id and first coupon id to the server, passes
 * the reply to WechatHelper.pay, and on success syncs the shop, sets the isNeedSync preference and
 * leaves the page.
 */
package com.dortabex.cashier.app.shop.activity

import android.annotation.SuppressLint
import android.graphics.Bitmap
import android.graphics.Rect
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.blankj.utilcode.util.SizeUtils
import com.blankj.utilcode.util.ToastUtils
import com.kaopiz.kprogresshud.KProgressHUD
import com.dortabex.cashier.R
import com.dortabex.cashier.application.CApp
import com.dortabex.cashier.application.BaseActivity as CashierBaseActivity
import com.dortabex.cashier.utils.ApiClient
import com.dortabex.cashier.utils.DialogUtils
import com.dortabex.cashier.utils.ThemeManager
import com.dortabex.cashier.utils.WeChatHelper as WechatHelper
import com.fenbenor.data.ShopRepository
import com.fenbenor.extension.formatCurrency
import com.fenbenor.extension.getColor2 as color
import com.fenbenor.extension.getColorStateList as colorStateList
import kotlinx.android.synthetic.main.activity_recycler_button.button as recycler_button_button
import kotlinx.android.synthetic.main.activity_recycler_button.recycler as recycler_button_recycler
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import lib.cashier.common.ui.cells.CellAdapter
import lib.cashier.common.ui.cells.CellBinder
import lib.cashier.common.ui.cells.LinkCell
import lib.cashier.common.ui.cells.LinkHigherCell
import lib.cashier.common.ui.cells.SectionCell
import lib.cashier.common.ui.cells.SubtitleCell
import lib.cashier.common.widget.recycler.holder.CellViewHolder
import org.json.JSONObject

class TechServiceFeeActivity : CashierBaseActivity() {
    /**
     * Index into service.packages of the package to buy; it is set when info loads and when a
     * package is tapped, and drives both the price shown and the pid sent.
     */
    private var selectedIndex = 0
    private val adapter = CellAdapter()
    /**
     * Read once when the activity is constructed; it decides the button tint in onCreate and
     * whether payWithWechat goes ahead.
     */
    private val wxInstalled = WechatHelper.isWXAppInstalled

    private fun payWithWechat() {
        // Returns before the HUD is shown, so nothing is left on screen when WeChat is missing.
        if (!wxInstalled) {
            DialogUtils.showAlert(this, "请先安装微信，再付款！")
            return
        }
        val shop = ShopRepository.activeShop ?: return
        val store = JSONObject()
        store.put("sid", shop.sid)
        // The button becomes visible only after a non-empty package list loads, and at that point
        // selectedIndex is the last package, so it is in range.
        store.put("pid", service.packages[selectedIndex].pid)
        // Only the first coupon is sent, or 0 when there is none; renderPage prices the order with
        // that same first coupon.
        store.put("cid", service.coupons.firstOrNull()?.cid ?: 0)
        // The HUD cannot be cancelled, so every branch of the callback below must dismiss it
        // itself.
        val hud = KProgressHUD(this)
        hud.setCancellable(false)
        hud.show()
        ApiClient.post("trade/wx", store) { code, msg, data ->
            if (code == 0) {
                if (data is JSONObject) {
                    WechatHelper.pay(data) { success ->
                        if (success) {
                            // After a successful payment the active shop is refreshed from the
                            // server, and the HUD stays up until that sync calls back.
                            ShopRepository.activeShop!!.syncFromServer { _, _, _ ->
                                hud.dismiss()
                                CApp.preferences.edit().putBoolean("isNeedSync", true)
                                    .apply()
                                DialogUtils.showSuccessThen(this) {
                                    this.onBackPressed()
                                }
                            }
                        } else {
                            hud.dismiss()
                            ToastUtils.showShort("支付失败")
                        }
                    }
                } else {
                    hud.dismiss()
                    ToastUtils.showShort("数据格式错误")
                }
            } else {
                hud.dismiss()
                ToastUtils.showShort(msg)
            }
        }
    }

    /*
    服务费信息
     */
    @Serializable
    private data class TechService(
        val tip: String,
        @SerialName("is_vip")
        val isVip: Boolean,
        val packages: List<TechServicePackage>,
        val coupons: List<TechServiceCoupon>,
        val supports: List<TechServiceSupoort>,
    )

    @Serializable
    private data class TechServicePackage(
        val pid: Int,
        val title: String,
        val desc: String,
        val price: Double,
    )

    @Serializable
    private data class TechServiceCoupon(
        val cid: Int,
        val title: String,
        val desc: String,
        val discount: Double,
    )

    @Serializable
    private data class TechServiceSupoort(
        val title: String,
        val desc: String,
    )

    /**
     * Empty placeholder so renderPage can run before loading finishes; with it only the shop
     * header and spacer cells appear.
     */
    private var service = TechService("", false, listOf(), listOf(), listOf())

    private fun loadServiceInfo() {
        val hud = KProgressHUD(this)
        hud.setCancellable(false)
        hud.show()
        ApiClient.get("trade", mapOf("sid" to ShopRepository.activeShop?.sid.toString())) { code, msg, data ->
            hud.dismiss()
            // On a non-zero code the server message is shown and the pay button stays hidden.
            if (code == 0) {
                try {
                    // ignoreUnknownKeys lets the reply carry extra fields, but a missing declared
                    // field or a wrong type throws, which the catch below shows as an alert.
                    service = Json { ignoreUnknownKeys = true }.decodeFromString(TechService.serializer(), data.toString())
                    // Defaults to the last package; with no packages this becomes -1, the pay
                    // button stays hidden and renderPage then skips the price line.
                    selectedIndex = service.packages.size - 1
                    // The button is revealed only here, so a shop with no packages never gets a
                    // way to pay.
                    if (service.packages.isNotEmpty()) {
                        recycler_button_button.visibility = View.VISIBLE
                    }
                    renderPage()
                } catch (e: Exception) {
                    e.printStackTrace()
                    DialogUtils.showAlert(this, e.localizedMessage ?: "")
                }
            } else {
                ToastUtils.showShort(msg)
            }
        }
    }

    @SuppressLint("UseCompatLoadingForDrawables")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_recycler_button)
        title = "技术服务费"
        intent.putExtra("title", title.toString())
        adapter.attach(recycler_button_recycler)
        recycler_button_button.text = "微信支付"
        // A bitmap icon is rescaled to a 22dp square; other drawable types are kept at their own
        // size, and either kind is tinted white.
        var icon: Drawable? = getDrawable(R.mipmap.wepay)
        when (icon) {
            is BitmapDrawable -> {
                val px = SizeUtils.dp2px(22f)
                val bitmap = icon.bitmap
                icon = BitmapDrawable(
                    resources,
                    Bitmap.createScaledBitmap(bitmap, px, px, true)
                )
            }
        }
        icon?.setTintList(colorStateList(R.color.white))
        val rect = Rect(300, 0, 0, 0)
        icon?.bounds = rect

        recycler_button_button.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null)
        // The button is tinted with the primary color only when WeChat is installed, otherwise
        // with the background color.
        if (wxInstalled) {
            recycler_button_button.backgroundTintList = colorStateList(ThemeManager.primaryColor)
        } else {
            recycler_button_button.backgroundTintList = colorStateList(ThemeManager.backgroundColor)
        }
        recycler_button_button.setOnClickListener {
            payWithWechat()
        }
        // Hidden until loadServiceInfo finds at least one package.
        recycler_button_button.visibility = View.GONE
        // First render uses the placeholder service, so the shop header shows while the request is
        // in flight.
        renderPage()

        loadServiceInfo()
    }

    /**
     * Clears and rebuilds every cell from service and selectedIndex on each call; with no active
     * shop it returns and leaves the list as it was.
     */
    private fun renderPage() {
        val shop = ShopRepository.activeShop ?: return
        adapter.clear()
        adapter.add(
            SubtitleCell(shop.shopName, service.tip).apply {
                setIcon(R.mipmap.service_icon)
                setBinder(object : CellBinder {
                    // The header icon is tinted with the theme's primary color each time the cell
                    // is bound.
                    override fun onBind(rvh: CellViewHolder, i: Int) {
                        rvh.itemView.findViewById<ImageView>(R.id.cell_sub2_icon).imageTintList =
                            colorStateList(ThemeManager.primaryColor)
                    }
                })
            }.build()
        )
        adapter.add(SectionCell().apply { setHeight(8f) }.build())
        // Each support entry becomes an info row with a muted icon and its detail text in the ok
        // color.
        service.supports.forEach {
            adapter.add(LinkCell(it.title, it.desc).apply {
                setIcon(R.mipmap.info)
                setBinder(object : CellBinder {
                    override fun onBind(rvh: CellViewHolder, i: Int) {
                        rvh.itemView.findViewById<ImageView>(R.id.cell_link_icon).imageTintList =
                            colorStateList(R.color.muted)
                        rvh.itemView.findViewById<TextView>(R.id.cell_link_detail)
                            .setTextColor(color(R.color.okColor))
                    }
                })
            }.build())
        }
        adapter.add(SectionCell("可选套餐：").build())
        service.packages.forEachIndexed { index, it ->
            adapter.add(LinkHigherCell(it.title, it.desc).apply {
                setIcon(R.mipmap.check_alt)
                // Tapping a package stores its index and re-renders the list, so the check mark
                // moves and the price on the button updates.
                setOnClick {
                    selectedIndex = index
                    renderPage()
                }
                setBinder(object : CellBinder {
                    override fun onBind(rvh: CellViewHolder, i: Int) {
                        // Only the row whose index equals selectedIndex shows the filled check;
                        // all others show check_alt.
                        rvh.itemView.findViewById<ImageView>(R.id.cell_link_higher_icon)
                            .setImageResource(if (index == selectedIndex) R.mipmap.check else R.mipmap.check_alt)
                    }
                })
            }.build())
        }
        // 折扣按十分制计算，10 表示不打折
        // The first coupon's discount is the one applied, matching the coupon sent with the order.
        val discount = service.coupons.firstOrNull()?.discount ?: 10.0
        // Coupons are listed with a check icon and no click handler, so the user cannot choose
        // among them.
        if (service.coupons.isNotEmpty()) {
            adapter.add(SectionCell("优惠券：").build())
            service.coupons.forEach {
                adapter.add(LinkHigherCell(it.title, it.desc).apply {
                    setIcon(R.mipmap.check)
                }.build())
            }
        }
        if (service.packages.isNotEmpty()) {
            // Example: price 100.0 with a first coupon discount of 8.0 gives 100.0 * 8.0 / 10 =
            // 80.0; with no coupon the discount is 10.0 and the full 100.0 is shown.
            recycler_button_button.text = (service.packages[selectedIndex].price * discount / 10).formatCurrency()
        }
        adapter.add(SectionCell().apply { setHeight(30f) }.build())

        // Refresh runs once after all cells are added, so the list redraws a single time per
        // render.
        adapter.refresh()
    }
}
